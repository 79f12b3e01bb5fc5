package hr.zalritro.arthur.bosch;

import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;

import hr.zalritro.arthur.common.TextInputCallback;

/**
 * Gives a head unit's focus key to the presentation's text editor while the editor has the focus.
 */
class FocusInputHandler
{
    /**
     * Returns true when the focused editor used the key. Otherwise, with no editor focused or a
     * key that the editor does not use, the caller sends the key to the engine.
     */
    static boolean handleFocusControlEvent(MySpinFocusControlEvent event, Window window)
    {
        View focused = window.getCurrentFocus();
        if ( !(focused instanceof TextInputCallback.EditorView) || !focused.isShown() )
            return false;
        int action = event.getAction();
        if ( action == 2000 )
            return false;
        int keyCode = event.getKeyCode();
        // 1000..1003 are mySPIN focus control key codes
        switch ( keyCode )
        {
            case 1000:
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case 1001:
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case 1002:
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case 1003:
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
        }
        return window.superDispatchKeyEvent(new KeyEvent(
                action == KeyEvent.ACTION_DOWN ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode));
    }
}
