/*
 * GL surface view whose preferred pixel format and screen flags are fixed constants overriding the
 * base class; it adds no other behaviour.
 */
package hr.zalritro.arthur.wlcommon;

import android.content.Context;

import hr.zalritro.arthur.common.MGLSurfaceView;

public class AppGLDialogView
    extends MGLSurfaceView
{
    private static final String
        TAG = "WeblinkView";

    static final int
        FLAGS = 131103;

    public AppGLDialogView(Context context)
    {
        super(context);
    }

    @Override
    protected int getPreferredPixelFormat() {
        return 512;
    }

    @Override
    public int getScreenFlags()
    {
        return FLAGS;
    }
}
