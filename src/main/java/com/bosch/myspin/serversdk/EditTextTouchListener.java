/*
 * Handles touches on views whose keyboard behaviour KeyboardHandler manages, and shares the
 * handler's current editText and keyboard fields with it. A touch on a focusable view takes focus,
 * and on release an EditText becomes the handler's current field and the keyboard is shown; a
 * touch on a non-focusable view hides the keyboard. The cursor in the current field is then moved
 * to the touched character, and the event is passed on to the listener stored for the view in
 * ViewListenerRegistry.
 */
package com.bosch.myspin.serversdk;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.bosch.myspin.serversdk.utils.Logger;

final class EditTextTouchListener implements View.OnTouchListener {
    final Window window;
    final KeyboardHandler handler;

    EditTextTouchListener(KeyboardHandler keyboardHandler, Window window) {
        handler = keyboardHandler;
        this.window = window;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // With no window the event is returned unconsumed, so nothing below runs and no registered
        // listener is called.
        if (window == null) {
            Logger.logDebug(KeyboardHandler.logComponent, "KeyboardHandler/checkChildForEditText, onTouch,"
                                                   + " keyboard has been already dismissed from the activity, touch event will not be further processed.");
            return false;
        } else {
            if (v.isFocusableInTouchMode()) {
                // Focus is requested on every action, but the field is only switched and the
                // keyboard shown on ACTION_UP, so a press and drag shows the keyboard once, on
                // release.
                v.requestFocus();
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    if (v instanceof EditText) {
                        handler.editText = (EditText)v;
                        Logger.logDebug(KeyboardHandler.logComponent, "KeyboardHandler/show keyboard on touch");
                        handler.showKeyboard();
                    }
                }
            } else {
                handler.hideKeyboard();
            }
            // getOffsetForPosition needs a laid-out field, so the cursor is left alone until the
            // field has a layout.
            if (handler.editText != null && handler.editText.getLayout() != null) {
                int position = handler.editText.getOffsetForPosition(event.getX(), event.getY());
                // add shift to skip processing characters
                if (position < handler.editText.getText()
                                      .length() && position > 0 && handler.editText.getText()
                                                                            .toString()
                                                                            .charAt(position
                                                                                        - 1) == '\u202a') {
                    // Example: the offset is 5 and the character at index 4 is the marker, so the
                    // cursor goes to 8; offsets 0 and the text length are never shifted.
                    position += 3;
                }
                if (handler.keyboard != null) {
                    handler.keyboard.removeFlyin();
                }
                handler.editText.setSelection(position);
            }
            // The registered listener runs after the keyboard handling, its result is ignored, and
            // the event is always reported as consumed.
            View.OnTouchListener listener = ViewListenerRegistry.getInstance()
                                                           .getTouchListener(v);
            if (listener != null) {
                listener.onTouch(v, event);
            }
            return true;
        }
    }

}
