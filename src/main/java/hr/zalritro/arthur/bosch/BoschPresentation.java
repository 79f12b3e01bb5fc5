/*
 * Shows content on a secondary display as an Android Presentation, stacking a GL view and a
 * full-size text editor in one RelativeLayout. onCreate builds that layout, and onStart and onStop
 * tell the MySpin SDK when the presentation window appears and goes away. The nested editor is
 * driven by a TextInputCallback. It forwards text changes through the callback's watcher, marks
 * input done on editor actions, routes the back key, and picks its background from the callback's
 * text colour.
 */
package hr.zalritro.arthur.bosch;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.TextInputCallback;

public class BoschPresentation extends Presentation {
    private static final String TAG = "BoschPresentation";

    private BoschGLDialogView mView;

    public BoschPresentation(Context context, Display display) {
        super(context, display);
    }

    private void createEditControl(ViewGroup content) {
        Context context = content.getContext();

        CustomEdit vwEdit = new CustomEdit(context);
        vwEdit.setTag(Integer.valueOf(TextInputCallback.EDITOR_ID));
        // The editor is added after the GL view and fills the same area, so the RelativeLayout
        // draws it on top.
        content.addView(vwEdit, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        ViewGroup content = new RelativeLayout(getContext());
        mView = new BoschGLDialogView(getContext());
        content.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        createEditControl(content);

        setContentView(content);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On start the SDK gets this presentation's window together with the activity from App; on
        // stop it gets only the window.
        MySpinServerSDK.sharedInstance().onPresentationStarted(getWindow(), App.getCurrentActivity());
    }

    @Override
    protected void onStop() {
        super.onStop();
        MySpinServerSDK.sharedInstance().onPresentationStopped(getWindow());
    }

    /**
     * Both keyboard hooks are overridden to do nothing, so the hideKeyboard call in the
     * editor-action listener has no effect here.
     */
    static class CustomEdit extends TextInputCallback.EditorView {
        final static int bosch_background_light = 0xFFFFFFFF;
        final static int bosch_background_dark = 0x00000000;
        /**
         * Top padding in pixels; the bottom padding is a fixed 2 and the sides are 0.
         */
        final static int bosch_offset = 16;

        public CustomEdit(Context context) {
            super(context);
            setPadding(0, bosch_offset, 0, 2);
        }

        /**
         * Weighted luminance check: white gives darkness 1 - 255/255 = 0 (not dark), black gives 1
         * (dark), and mid grey 128 gives about 0.498, which is still not dark because the test is
         * strictly above 0.5.
         */
        private boolean isColorDark(int color) {
          double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
          return darkness > 0.5;
        }

        @Override
        protected void hideKeyboard() {
        }

        @Override
        protected void showKeyboard() {
        }

        @Override
        protected void initialize(TextInputCallback callback) {
            // Removing the watcher before adding it keeps it from being registered twice if
            // initialize runs again with the same callback.
            removeTextChangedListener(callback.getTextWatcher());
            addTextChangedListener(callback.getTextWatcher());

            setOnEditorActionListener((TextView view, int actionId, KeyEvent keyEvent) -> {
                hideKeyboard();
                // Done is true for IME_NULL (sent for Enter on a hardware keyboard) or for the
                // callback's return key after conversion by cvtReturnType; returning true consumes
                // every editor action.
                callback.setDone(actionId == EditorInfo.IME_NULL || actionId == TextInputCallback.cvtReturnType(callback.getReturnKey()));
                return true;
            });

            setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    try {
                        // Back is consumed without forwarding unless the device is a two-wheeler
                        if (!BoschCarlink.myspin().isTwoWheeler()) {
                            return true;
                        }
                    } catch (MySpinException e) {
                    }
                    // Both the down and the up event reach native code for the callback's display,
                    // and the last argument tells which of the two it is.
                    Natives.key(callback.getDisplayId(), keyCode, event.getMetaState(), event.getAction() == KeyEvent.ACTION_DOWN);
                    return true;
                }

                // Keys other than back return false, so the view's default key handling still
                // runs.
                return false;
            });
        }

        @Override
        protected void update(TextInputCallback callback) {
            super.update(callback);
            // The base update runs first. A dark text colour then gets an opaque white background,
            // and any other colour gets a fully transparent one.
            setBackgroundColor(isColorDark(callback.getTextColor()) ? bosch_background_light : bosch_background_dark);
        }
    }
}
