/*
 * A GL surface view whose screen flags follow the same two-wheeler rule as
 * BoschCarlink.registerForEvents, falling back to BOSCH_FLAGS when the SDK query throws.
 */
package hr.zalritro.arthur.bosch;

import android.content.Context;

import com.bosch.myspin.serversdk.MySpinException;

import hr.zalritro.arthur.common.MGLSurfaceView;

public class BoschGLDialogView extends MGLSurfaceView
{
    private static final String TAG = "BoschGLDialogView";

    @SuppressWarnings("unused")
    public BoschGLDialogView(Context context)
    {
        super(context);
    }

    @Override
    public int getScreenFlags()
    {
        // Queries the SDK on every call rather than reading state cached by BoschCarlink.
        try
        {
            if (BoschCarlink.myspin().isTwoWheeler() && BoschCarlink.myspin().requiresFocusControl())
                return BoschCarlink.BOSCH_2W_FLAGS;
        }
        catch (MySpinException ignored) { }
        return BoschCarlink.BOSCH_FLAGS;
    }

    @Override
    protected int getPreferredPixelFormat()
    {
        return 0;
    }

}
