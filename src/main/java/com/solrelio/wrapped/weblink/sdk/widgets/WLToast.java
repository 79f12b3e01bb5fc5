/*
 * Shows a short-lived message either as a normal platform Toast or, when a Dialog is held, as that
 * dialog. In dialog mode, show() displays the dialog on the presentation if one is set, or through
 * WLDialog.showDialog otherwise, and posts a dismissal on a shared Handler. Position, margin, text
 * and view getters and setters don't apply to a dialog, so in that mode they log a warning and
 * return 0 or null, or do nothing. setView becomes the dialog's content. With no dialog, every
 * call passes straight to Toast.
 */
package com.solrelio.wrapped.weblink.sdk.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.weblink.sdk.WLPresentation;

public class WLToast extends Toast {
    /**
     * Created with the no-argument constructor during class initialization, so it binds to the
     * Looper of whichever thread first loads this class; every instance posts its dismissals
     * through it.
     */
    private static final Handler handler = new Handler();
    private WLPresentation presentation;
    private Dialog dialog;
    /**
     * Mirror of the value given to setDuration, read by show() in dialog mode; the default 0 is
     * not LENGTH_LONG, so it gives the 3000 ms delay.
     */
    private int duration;

    @Override
    public void cancel() {
        // In dialog mode the dialog is cancelled instead of the toast, because a Toast that was
        // never shown has nothing to cancel.
        if (dialog != null) {
            dialog.cancel();
        } else {
            super.cancel();
        }
    }

    @Override
    public int getDuration() {
        // Valid in both modes, because setDuration forwards every value to Toast as well as
        // recording it.
        return super.getDuration();
    }

    @Override
    public int getGravity() {
        if (dialog != null) {
            MCSLogger.logFormatted(MCSLogger.warningLevel, "WLToast", "getGravity: unsupported functionality!");
            return 0;
        } else {
            return super.getGravity();
        }
    }

    @Override
    public float getHorizontalMargin() {
        if (dialog != null) {
            MCSLogger.logFormatted(MCSLogger.warningLevel, "WLToast", "getHorizontalMargin: unsupported functionality!");
            return 0;
        } else {
            return super.getHorizontalMargin();
        }
    }

    @Override
    public float getVerticalMargin() {
        if (dialog != null) {
            MCSLogger.logFormatted(MCSLogger.warningLevel, "WLToast", "getVerticalMargin: unsupported functionality!");
            return 0;
        } else {
            return super.getVerticalMargin();
        }
    }

    @Override
    public View getView() {
        if (dialog != null) {
            MCSLogger.logFormatted(MCSLogger.warningLevel, "WLToast", "getView: unsupported functionality!");
            return null;
        } else {
            return super.getView();
        }
    }

    @Override
    public int getXOffset() {
        if (dialog != null) {
            MCSLogger.logFormatted(MCSLogger.warningLevel, "WLToast", "getXOffset: unsupported functionality!");
            return 0;
        } else {
            return super.getXOffset();
        }
    }

    @Override
    public int getYOffset() {
        if (dialog != null) {
            MCSLogger.logFormatted(MCSLogger.warningLevel, "WLToast", "getYOffset: unsupported functionality!");
            return 0;
        } else {
            return super.getYOffset();
        }
    }

    @Override
    public void setDuration(int duration) {
        // Recorded before forwarding so show() can pick the dismissal delay without asking Toast.
        this.duration = duration;
        super.setDuration(duration);
    }

    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        if (dialog != null) {
            MCSLogger.logFormatted(MCSLogger.warningLevel, "WLToast", "setGravity: unsupported functionality!");
        } else {
            super.setGravity(gravity, xOffset, yOffset);
        }
    }

    @Override
    public void setMargin(float horizontalMargin, float verticalMargin) {
        if (dialog != null) {
            MCSLogger.logFormatted(MCSLogger.warningLevel, "WLToast", "setMargin: unsupported functionality!");
        } else {
            super.setMargin(horizontalMargin, verticalMargin);
        }
    }

    @Override
    public void setText(int resId) {
        if (dialog != null) {
            MCSLogger.logFormatted(MCSLogger.warningLevel, "WLToast", "setText: unsupported functionality!");
        } else {
            super.setText(resId);
        }
    }

    @Override
    public void setView(View view) {
        // Setting the view is the one customization that works in dialog mode: the view replaces
        // the dialog's whole content.
        if (dialog != null) {
            dialog.setContentView(view);
        } else {
            super.setView(view);
        }
    }

    @Override
    public void show() {
        if (dialog != null) {
            // LENGTH_LONG maps to 6000 ms and any other value to 3000 ms, counted from the moment
            // show() is called.
            int delay = 3000;
            if (duration == LENGTH_LONG) {
                delay = 6000;
            }

            if (presentation != null) {
                WLDialog.showOnPresentation(presentation, dialog);

                // Dismisses the same dialog that was shown, whether or not it is still visible.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, delay);
            } else {
                WLDialog.showDialog(dialog);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, delay);
            }
        } else {
            super.show();
        }
    }

    @Override
    public void setText(CharSequence s) {
        if (dialog != null) {
            MCSLogger.logFormatted(MCSLogger.warningLevel, "WLToast", "setText: unsupported functionality!");
        } else {
            super.setText(s);
        }
    }

    /**
     * Protected, so instances come only from subclasses or classes in this package.
     */
    protected WLToast(Context context){
        super(context);
    }
}
