/*
 * Builds the content of a Weblink presentation on an external display: a wrapper layout with a
 * full-size AppGLDialogView and, on top of it, a full-size CustomEdit text field. CustomEdit shows
 * and hides the keyboard through WEBLINK and forwards the back key to Natives. It reports editor
 * actions as done or not done through its TextInputCallback. It also turns off the selection menu,
 * long click and suggestions, and hides the selection from canPaste.
 */
package hr.zalritro.arthur.weblink;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import com.solrelio.wrapped.weblink.sdk.WEBLINK;
import com.solrelio.wrapped.weblink.sdk.WLDisplay;
import com.solrelio.wrapped.weblink.sdk.WLPresentation;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.TextInputCallback;

public class ExternalPresentation extends WLPresentation {
    public ExternalPresentation(Context context, WLDisplay wlDisplay) {
        super(context, wlDisplay);
    }

    /**
     * A plain RelativeLayout subclass whose constructors only pass their arguments on.
     */
    static class WrapperView extends RelativeLayout {

        public WrapperView(Context context) {
            super(context);
        }

        public WrapperView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public WrapperView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }
    }

    static class CustomEdit extends TextInputCallback.TextInputView {
        /**
         * Top padding in pixels for the text; the bottom padding is 2.
         */
        final static int y_offset = 14;

        public CustomEdit(Context context) {
            super(context);
            setPadding(0, y_offset, 0,2);
        }

        // Forwards the back key to the native side
        private static boolean handleBackKey(TextInputCallback callback, View view, int keyCode, KeyEvent event) {
            // keyCode 4 is KeyEvent.KEYCODE_BACK and action 0 is ACTION_DOWN, so the last argument
            // is true on press and false on release. Returning true consumes the key; every other
            // key returns false and gets normal handling.
            if (keyCode == 4) {
                Natives.key(callback.getDisplayId(), keyCode, event.getMetaState(), event.getAction() == 0);
                return true;
            }
            return false;
        }


        /**
         * onPrepareActionMode clears the menu, so a selection action mode shows no items. Item
         * clicks are reported as handled.
         */
        private static class ActionModeCallbackInterceptor implements ActionMode.Callback
        {
            @Override
            public boolean onActionItemClicked(ActionMode arg0, MenuItem arg1)
            {
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode arg0, Menu arg1)
            {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode arg0)
            {

            }

            @Override
            public boolean onPrepareActionMode(ActionMode arg0, Menu arg1)
            {
                arg1.clear();

                return true;
            }
        }

        // Report no selection when queried from canPaste
        @Override
        public int getSelectionStart() {

            // The whole current stack is walked on each call. A frame named canPaste in any class
            // makes this return -1, so TextView.canPaste sees no valid selection.
            StackTraceElement st[] = Thread.currentThread().getStackTrace();

            for (StackTraceElement stack : st) {
                if (stack.getMethodName().equals("canPaste")) {
                    return -1;
                }
            }
            return super.getSelectionStart();
        }

        @Override
        protected void initialize(TextInputCallback callback) {
            // Removing the watcher before adding it keeps a second initialize on the same view
            // from registering it twice.
            removeTextChangedListener(callback.getTextWatcher());
            addTextChangedListener(callback.getTextWatcher());
            setOnEditorActionListener(
                    (v, actionId, event) -> {
                        hideKeyboard();

                        boolean isDone = false;
                        // Done is true for IME_ACTION_UNSPECIFIED (0) or for the action that
                        // cvtReturnType maps from the callback's return key. Any other action,
                        // such as NEXT when the return key maps to DONE, reports false. The
                        // keyboard is hidden either way.
                        isDone = actionId == EditorInfo.IME_ACTION_UNSPECIFIED || (actionId == TextInputCallback.cvtReturnType(callback.getReturnKey()));

                        callback.setDone(isDone);
                        return true;
                    }
            );
            setOnKeyListener(
                    (v, keyCode, event) ->
                            handleBackKey(callback, v, keyCode, event)
            );
            // Together with the cleared action menu and the disabled long click, this leaves no
            // text selection menu to show.
            setCustomSelectionActionModeCallback(new ActionModeCallbackInterceptor());
            this.setLongClickable(false);
        }

        @Override
        public boolean isSuggestionsEnabled() {
            return false;
        }

        @Override
        protected void hideKeyboard() {
            WEBLINK.getInstance().hideKeyboard();
        }

        @Override
        protected void showKeyboard() {
            WEBLINK.getInstance().showKeyboard(this, false);
        }
    }

    private void createEditControl(ViewGroup resultView)  {
        final Context context = resultView.getContext();
        final CustomEdit textEdit = new CustomEdit(context);
        // The tag is the boxed EDITOR_ID value, set on the field before it is added.
        textEdit.setTag(Integer.valueOf(TextInputCallback.EDITOR_ID));

        // Added after the GL view; later children of a RelativeLayout draw on top, so the field
        // lies over the GL surface.
        resultView.addView(textEdit, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The GL view goes into the wrapper first and the edit field second, and only then does
        // the wrapper become the content view.
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        WrapperView wrapperView = new WrapperView(context);
        AppGLDialogView glDialogView = new AppGLDialogView(getContext());

        wrapperView.addView(glDialogView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        createEditControl(wrapperView);
        setContentView(wrapperView);
    }
}
