/*
 * Builds the content shown on an external display: a relative-layout wrapper holding a full-size
 * GL view with a full-size text editor laid over it. The editor hooks its text watcher, editor
 * action and back key to the TextInputCallback given to initialize. It hides selection actions,
 * long click, suggestions and paste availability. It shows and hides the keyboard through the
 * WEBLINK SDK singleton.
 */
package hr.zalritro.arthur.wlcommon;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solrelio.wrapped.weblink.sdk.WEBLINK;
import com.solrelio.wrapped.weblink.sdk.WLDisplay;
import com.solrelio.wrapped.weblink.sdk.WLPresentation;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.TextInputCallback;

public class ExternalPresentation  
    extends WLPresentation
{
    static class CustomEdit extends TextInputCallback.EditorView
    {
        /**
         * Top padding in pixels set in the constructor; the bottom padding is fixed at 2 and the
         * sides at 0.
         */
        static final int
                y_offset = 14;

        public CustomEdit(Context context)
        {
            super( context );

            super.setPadding( 0, y_offset, 0, 2 );
        }

        @Override
        public int getSelectionStart()
        {
            // report no selection when queried from canPaste
            StackTraceElement[] arr = Thread.currentThread().getStackTrace();
            // A frame matches on its method name alone, whatever class it belongs to, and a full
            // stack trace is taken on every call.
            for (StackTraceElement frame : arr) {
                if (frame.getMethodName().equals("canPaste"))
                    return -1;
            }
            return super.getSelectionStart();
        }

        @Override
        protected void initialize( final TextInputCallback cb )
        {
            // remove the listeners and reset them.
            removeTextChangedListener( cb.getTextWatcher() );
            // Removing before adding keeps repeated initialize calls from stacking a second copy
            // of the watcher, provided getTextWatcher returns the same object.
            addTextChangedListener( cb.getTextWatcher() );

            setOnEditorActionListener(
                    (v, actionId, event) -> {
                        // Any editor action, whatever its id, marks the callback done and is
                        // consumed.
                        cb.setDone( true );
                        return true;
                    }
            );


            setOnKeyListener( (view, key, ev) -> {
                // Only the back key is sent to native code, with the display id, meta state and
                // whether it is a key-down; it is consumed, and all other keys return false for
                // default handling.
                if( key == KeyEvent.KEYCODE_BACK ) {

                    Natives.key( cb.getDisplayId(), key, ev.getMetaState(),
                            ev.getAction() == KeyEvent.ACTION_DOWN );
                    return true;}
                return false; } );

            // disable the select/cut/copy/paste/share/etc action buttons
            setCustomSelectionActionModeCallback(new ActionModeCallbackInterceptor());
            // With long click off and the interceptor in place, no selection menu can offer
            // actions.
            setLongClickable(false);
        }

        @Override
        protected void showKeyboard()
        {
            WEBLINK.M0().z1( this, false );
        }

        @Override
        protected void hideKeyboard()
        {
            WEBLINK.M0().T0();
        }

        @Override
        public boolean isSuggestionsEnabled()
        {
            return false;
        }

        private static class ActionModeCallbackInterceptor implements ActionMode.Callback {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Clearing the menu on every prepare leaves the action mode with no buttons, while
                // returning true still lets the mode exist.
                menu.clear();
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Reports any item as handled, though the cleared menu offers none.
                return true;
            }
        }
    }

    /**
     * RelativeLayout subclass with only the three standard constructors; it is the root container
     * for the presentation content.
     */
    static class WrapperView extends RelativeLayout
    {

        public WrapperView(Context context, AttributeSet attrs, int defStyle)
        {
            super( context, attrs, defStyle );
        }

        public WrapperView(Context context, AttributeSet attrs)
        {
            super( context, attrs );
        }

        public WrapperView(Context context)
        {
            super( context );
        }
    }

    private void createEditControl(ViewGroup parent) {
        Context context = parent.getContext();

        View v = new CustomEdit(context);
        // The editor is tagged with the boxed EDITOR_ID so it can be told apart from the GL view
        // in the same parent.
        v.setTag(Integer.valueOf(TextInputCallback.EDITOR_ID));
        parent.addView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }


    public ExternalPresentation(Context context, WLDisplay display)
    {
        super( context, display );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        // The GL view is added first and the editor second, so the editor is drawn above it at the
        // same full size.
        ViewGroup viewlayout = new WrapperView( getContext() );
        viewlayout.addView( new AppGLDialogView( getContext() ), new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        createEditControl( viewlayout );
        setContentView( viewlayout );
    }
}
