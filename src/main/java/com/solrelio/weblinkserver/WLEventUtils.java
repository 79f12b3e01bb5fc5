/*
 * Turns remote input into Android events. Characters become KeyEvents through a fixed character
 * table, and mouse and touch commands become MotionEvents. Existing MotionEvents can be copied
 * with their pointers shifted or scaled. The command converters keep their state in a caller-owned
 * MotionContext, which holds the down time of a down command for the moves and up that follow it,
 * so the same context must be passed for the whole gesture.
 */
package com.solrelio.weblinkserver;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.solrelio.weblink.core.commandhandling.MouseCommand;
import com.solrelio.weblink.core.commandhandling.TouchCommand;

@SuppressLint("InlinedApi")
public final class WLEventUtils {	
	
	//******************* constants *******************
			
	 private static final SparseArray<KeyData> keyMap;
	 /**
	  * Keys of keyMap are char values, and each entry gives the Android key code and meta state
	  * that type that character.
	  */
	 static
	 {
		 keyMap = new SparseArray<WLEventUtils.KeyData>();
		 // Lowercase letters map to their letter key with meta state 0, that is, no modifier.
		 keyMap.put('q', new KeyData(KeyEvent.KEYCODE_Q, 0));
		 keyMap.put('w', new KeyData(KeyEvent.KEYCODE_W, 0));
		 keyMap.put('e', new KeyData(KeyEvent.KEYCODE_E, 0));
		 keyMap.put('r', new KeyData(KeyEvent.KEYCODE_R, 0));
		 keyMap.put('t', new KeyData(KeyEvent.KEYCODE_T, 0));
		 keyMap.put('y', new KeyData(KeyEvent.KEYCODE_Y, 0));
		 keyMap.put('u', new KeyData(KeyEvent.KEYCODE_U, 0));
		 keyMap.put('i', new KeyData(KeyEvent.KEYCODE_I, 0));
		 keyMap.put('o', new KeyData(KeyEvent.KEYCODE_O, 0));
		 keyMap.put('p', new KeyData(KeyEvent.KEYCODE_P, 0));
		 keyMap.put('a', new KeyData(KeyEvent.KEYCODE_A, 0));
		 keyMap.put('s', new KeyData(KeyEvent.KEYCODE_S, 0));
		 keyMap.put('d', new KeyData(KeyEvent.KEYCODE_D, 0));
		 keyMap.put('f', new KeyData(KeyEvent.KEYCODE_F, 0));
		 keyMap.put('g', new KeyData(KeyEvent.KEYCODE_G, 0));
		 keyMap.put('h', new KeyData(KeyEvent.KEYCODE_H, 0));
		 keyMap.put('j', new KeyData(KeyEvent.KEYCODE_J, 0));
		 keyMap.put('k', new KeyData(KeyEvent.KEYCODE_K, 0));
		 keyMap.put('l', new KeyData(KeyEvent.KEYCODE_L, 0));
		 keyMap.put('z', new KeyData(KeyEvent.KEYCODE_Z, 0));
		 keyMap.put('x', new KeyData(KeyEvent.KEYCODE_X, 0));
		 keyMap.put('c', new KeyData(KeyEvent.KEYCODE_C, 0));
		 keyMap.put('v', new KeyData(KeyEvent.KEYCODE_V, 0));
		 keyMap.put('b', new KeyData(KeyEvent.KEYCODE_B, 0));
		 keyMap.put('n', new KeyData(KeyEvent.KEYCODE_N, 0));
		 keyMap.put('m', new KeyData(KeyEvent.KEYCODE_M, 0));
		 
		 // Uppercase letters reuse the lowercase key code with meta state 1, which is
		 // KeyEvent.META_SHIFT_ON, so 'Q' becomes KEYCODE_Q with shift held.
		 keyMap.put('Q', new KeyData(KeyEvent.KEYCODE_Q, 1));
		 keyMap.put('W', new KeyData(KeyEvent.KEYCODE_W, 1));
		 keyMap.put('E', new KeyData(KeyEvent.KEYCODE_E, 1));
		 keyMap.put('R', new KeyData(KeyEvent.KEYCODE_R, 1));
		 keyMap.put('T', new KeyData(KeyEvent.KEYCODE_T, 1));
		 keyMap.put('Y', new KeyData(KeyEvent.KEYCODE_Y, 1));
		 keyMap.put('U', new KeyData(KeyEvent.KEYCODE_U, 1));
		 keyMap.put('I', new KeyData(KeyEvent.KEYCODE_I, 1));
		 keyMap.put('O', new KeyData(KeyEvent.KEYCODE_O, 1));
		 keyMap.put('P', new KeyData(KeyEvent.KEYCODE_P, 1));
		 keyMap.put('A', new KeyData(KeyEvent.KEYCODE_A, 1));
		 keyMap.put('S', new KeyData(KeyEvent.KEYCODE_S, 1));
		 keyMap.put('D', new KeyData(KeyEvent.KEYCODE_D, 1));
		 keyMap.put('F', new KeyData(KeyEvent.KEYCODE_F, 1));
		 keyMap.put('G', new KeyData(KeyEvent.KEYCODE_G, 1));
		 keyMap.put('H', new KeyData(KeyEvent.KEYCODE_H, 1));
		 keyMap.put('J', new KeyData(KeyEvent.KEYCODE_J, 1));
		 keyMap.put('K', new KeyData(KeyEvent.KEYCODE_K, 1));
		 keyMap.put('L', new KeyData(KeyEvent.KEYCODE_L, 1));
		 keyMap.put('Z', new KeyData(KeyEvent.KEYCODE_Z, 1));
		 keyMap.put('X', new KeyData(KeyEvent.KEYCODE_X, 1));
		 keyMap.put('C', new KeyData(KeyEvent.KEYCODE_C, 1));
		 keyMap.put('V', new KeyData(KeyEvent.KEYCODE_V, 1));
		 keyMap.put('B', new KeyData(KeyEvent.KEYCODE_B, 1));
		 keyMap.put('N', new KeyData(KeyEvent.KEYCODE_N, 1));
		 keyMap.put('M', new KeyData(KeyEvent.KEYCODE_M, 1));
		 
		 keyMap.put('0', new KeyData(KeyEvent.KEYCODE_0, 0));
		 keyMap.put('1', new KeyData(KeyEvent.KEYCODE_1, 0));
		 keyMap.put('2', new KeyData(KeyEvent.KEYCODE_2, 0));
		 keyMap.put('3', new KeyData(KeyEvent.KEYCODE_3, 0));
		 keyMap.put('4', new KeyData(KeyEvent.KEYCODE_4, 0));
		 keyMap.put('5', new KeyData(KeyEvent.KEYCODE_5, 0));
		 keyMap.put('6', new KeyData(KeyEvent.KEYCODE_6, 0));
		 keyMap.put('7', new KeyData(KeyEvent.KEYCODE_7, 0));
		 keyMap.put('8', new KeyData(KeyEvent.KEYCODE_8, 0));
		 keyMap.put('9', new KeyData(KeyEvent.KEYCODE_9, 0));
		 
		 // Backspace and newline become the DEL and ENTER keys, and '*', '/', '=' and the
		 // parentheses use numeric keypad key codes.
		 keyMap.put('\b', new KeyData(KeyEvent.KEYCODE_DEL, 0));
		 keyMap.put('\n', new KeyData(KeyEvent.KEYCODE_ENTER, 0));
		 keyMap.put(' ', new KeyData(KeyEvent.KEYCODE_SPACE, 0));
		 keyMap.put(',', new KeyData(KeyEvent.KEYCODE_COMMA, 0));
		 keyMap.put('@', new KeyData(KeyEvent.KEYCODE_AT, 0));
		 keyMap.put('#', new KeyData(KeyEvent.KEYCODE_POUND, 0));
		 keyMap.put('*', new KeyData(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 0));
		 keyMap.put('(', new KeyData(KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN, 0));
		 keyMap.put(')', new KeyData(KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN, 0));
		 keyMap.put('-', new KeyData(KeyEvent.KEYCODE_MINUS, 0));
		 keyMap.put('+', new KeyData(KeyEvent.KEYCODE_PLUS, 0));
		 keyMap.put('=', new KeyData(KeyEvent.KEYCODE_NUMPAD_EQUALS, 0));
		 keyMap.put('[', new KeyData(KeyEvent.KEYCODE_LEFT_BRACKET, 0));
		 keyMap.put(']', new KeyData(KeyEvent.KEYCODE_RIGHT_BRACKET, 0));
		 keyMap.put('\\', new KeyData(KeyEvent.KEYCODE_BACKSLASH, 0));
		 keyMap.put('/', new KeyData(KeyEvent.KEYCODE_NUMPAD_DIVIDE, 0));
		 keyMap.put(';', new KeyData(KeyEvent.KEYCODE_SEMICOLON, 0));
		 keyMap.put('\'', new KeyData(KeyEvent.KEYCODE_APOSTROPHE, 0));
		 keyMap.put('"', new KeyData("\""));
		 keyMap.put('?', new KeyData("?"));
		 keyMap.put('.', new KeyData(KeyEvent.KEYCODE_PERIOD, 0));
		 
		 // Shifted symbols reuse a key code from above with meta state 1, e.g. '_' is
		 // KEYCODE_MINUS with shift and '!' further down is KEYCODE_1 with shift.
		 keyMap.put('_', new KeyData(KeyEvent.KEYCODE_MINUS, 1));
		 keyMap.put('<', new KeyData(KeyEvent.KEYCODE_COMMA, 1));
		 keyMap.put('>', new KeyData(KeyEvent.KEYCODE_PERIOD, 1));
		 keyMap.put('{', new KeyData(KeyEvent.KEYCODE_LEFT_BRACKET, 1));
		 keyMap.put('}', new KeyData(KeyEvent.KEYCODE_RIGHT_BRACKET, 1));
		 keyMap.put('|', new KeyData(KeyEvent.KEYCODE_BACKSLASH, 1));
		 keyMap.put(':', new KeyData(KeyEvent.KEYCODE_SEMICOLON, 1));
		 keyMap.put('"', new KeyData(KeyEvent.KEYCODE_APOSTROPHE, 1));
		 keyMap.put('?', new KeyData(KeyEvent.KEYCODE_SLASH, 1));
		 
		 keyMap.put('!', new KeyData(KeyEvent.KEYCODE_1, 1));
		 keyMap.put('$', new KeyData(KeyEvent.KEYCODE_4, 1));
		 keyMap.put('%', new KeyData(KeyEvent.KEYCODE_5, 1));
		 keyMap.put('^', new KeyData(KeyEvent.KEYCODE_6, 1));
		 keyMap.put('&', new KeyData(KeyEvent.KEYCODE_7, 1));
	 }
	 
	 /**
	  * Holds either a key code with a meta state or a text string; text is non-null only when the
	  * String constructor was used, and that selects the text branch of createKeyEvent.
	  */
	 private static final class KeyData
	 {
		 int keyCode;
		 int metaState;
		 String text;
		 
		 KeyData(int keyCode, int metaState)
		 {
			 this.keyCode = keyCode;
			 this.metaState = metaState;
		 }
		 
		 /**
		  * Both the down time and the event time are the current uptime. A text entry yields one
		  * KeyEvent carrying the characters on key down and null on key up, so the text is
		  * delivered once per press.
		  */
		 KeyEvent createKeyEvent(boolean isDown)
		 {
			 long time = SystemClock.uptimeMillis();
			 return text != null ? 
					(isDown? new KeyEvent(time, text, 0, 0) : null) :				
					new KeyEvent(time, time, isDown? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode, 0, metaState);
		 }		 
		 
		 KeyData(String text)
		 {
			 this.text = text;
		 }
	 }
	 
	//******************* public methods *******************
		 
	public static final KeyEvent createKeyEvent(int action, int keyCode)
	{
		KeyEvent keyEvent = null;
		// The keyCode parameter is looked up as a character, e.g. 'a' finds KEYCODE_A; a character
		// with no entry leaves keyEvent null.
		KeyData keyData = keyMap.get(keyCode);
		if(keyData != null)
		{ 
			// action 2 means key down
			keyEvent = keyData.createKeyEvent(action == 2);	
		}

		return keyEvent;
	}
		 
	/**
	 * Builds a new event with every pointer moved by (ofsX, ofsY) and the times, action, states,
	 * device, source and flags taken from e, which is only read; a pointer at (10, 20) with offset
	 * (5, -5) ends at (15, 15).
	 */
	public static final MotionEvent offsetMotionEvent(MotionEvent e, int ofsX, int ofsY)
	{
		MotionEvent event = null;
		
		if(e != null)
		{
			int pointerCount = e.getPointerCount();
			PointerProperties[] properties = new PointerProperties[pointerCount];
			PointerCoords[] coords = new PointerCoords[pointerCount];
			
			for(int i = 0; i < pointerCount; i++)
			{
				coords[i] = new PointerCoords();
				properties[i] = new PointerProperties();
				e.getPointerProperties(i, properties[i]);
				e.getPointerCoords(i, coords[i]);
				coords[i].x += ofsX;
				coords[i].y += ofsY;
			}
			event = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), e.getAction(), pointerCount, 
					properties, coords,	e.getMetaState(), e.getButtonState(), e.getXPrecision(), 
					e.getYPrecision(), e.getDeviceId(), e.getEdgeFlags(), e.getSource(), e.getFlags());
		}
		
		return event;
	}	
	
	/**
	 * Each pointer becomes (x * scaleX + ofsX, y * scaleY + ofsY), with scaling before the offset,
	 * so x = 100, scaleX = 0.5, ofsX = 10 gives 60, not 55.
	 */
	public static MotionEvent scaleMotionEvent(MotionEvent e, int ofsX, int ofsY, float scaleX, float scaleY)
	{
		MotionEvent event = null;			
		if(e != null)
		{
			int pointerCount = e.getPointerCount();
			PointerProperties[] properties = new PointerProperties[pointerCount];
			PointerCoords[] coords = new PointerCoords[pointerCount];
			
			for(int i = 0; i < pointerCount; i++)
			{
				coords[i] = new PointerCoords();
				properties[i] = new PointerProperties();
				e.getPointerProperties(i, properties[i]);
				e.getPointerCoords(i, coords[i]);
				
				float x = coords[i].x;
				float y = coords[i].y;
				x *= scaleX;
				y *= scaleY;
				x += ofsX;
				y += ofsY;
								
				coords[i].x = x;
				coords[i].y = y;
			}
			event = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), e.getAction(), pointerCount, 
					properties, coords,	e.getMetaState(), e.getButtonState(), e.getXPrecision(), 
					e.getYPrecision(), e.getDeviceId(), e.getEdgeFlags(), e.getSource(), e.getFlags());
		}
		
		return event;
	}	
	
	/**
	 * Per-stream state for the command converters: a mouse down sets isDown and a mouse up clears
	 * it, and downTime is the gesture start that later events report.
	 */
	public static final class MotionContext
	{
		private boolean isDown = false;
		private long downTime = 0;
		
		/**
		 * After a reset, mouse moves return null until a new down arrives.
		 */
		public void reset()
		{
			isDown = false;
			downTime = 0;
		}
	}
	
	/**
	 * Mouse actions 2, 1 and 3 become single-pointer ACTION_DOWN, ACTION_MOVE and ACTION_UP
	 * events. A move with no down before it, or any other action value, returns null.
	 */
	public static final MotionEvent mouseCommandToMotionEvent(MotionContext c, MouseCommand mouseCommand, int ofsX, int ofsY, float scaleX, float scaleY)
	{
		MotionEvent event = null;
		
		if(c != null)
		{
			long eventTime = SystemClock.uptimeMillis();
			// The offset is subtracted after scaling, the opposite sign to scaleMotionEvent, and
			// the int cast truncates toward zero: x = 200, scaleX = 1.5, ofsX = 20 gives 280.
			int x = (int)(mouseCommand.getX() * scaleX - ofsX);
			int y = (int)(mouseCommand.getY() * scaleY - ofsY);				

			int action = MotionEvent.ACTION_CANCEL;
			switch(mouseCommand.getAction())
			{
			case 1:
				if(c.isDown)
				{
					action = MotionEvent.ACTION_MOVE;
					event = MotionEvent.obtain(c.downTime, eventTime, action, x, y, 0);	
				}
				break;
			// An up is emitted even without a prior down, and it carries whatever downTime the
			// context holds.
			case 3:
				c.isDown = false;
				action = MotionEvent.ACTION_UP;
				event = MotionEvent.obtain(c.downTime, eventTime, action, x, y, 0);	
				break;
			case 2:
				c.isDown = true;
				c.downTime = SystemClock.uptimeMillis();
				action = MotionEvent.ACTION_DOWN;
				event = MotionEvent.obtain(c.downTime, eventTime, action, x, y, 0);
				break;			
			}			
		}
		
		return event;
	}

	/**
	 * Touch actions 0, 1 and 2 become down, move and up events holding every point of the command,
	 * and any other value returns null. Each point keeps its id, is marked as a finger and is
	 * placed at (mX * scaleX - ofsX, mY * scaleY - ofsY) with pressure and size 1.
	 */
	public static final MotionEvent touchCommandToMotionEvent(MotionContext c, TouchCommand touchCommand, int ofsX, int ofsY, float scaleX, float scaleY)
	{
		MotionEvent event = null;
		
		if(c != null)
		{
			long eventTime = SystemClock.uptimeMillis();
			
			int action = -1;
			// Moves and ups reuse the down time stored by the last touch down; only a down
			// replaces it.
			long downTime = c.downTime;
			
			switch(touchCommand.getAction())
			{
			case 0:
				action = 0; // MotionEvent.ACTION_DOWN
				downTime = eventTime;	
				c.downTime = downTime;
				break;
			case 1:
				action = 2; // MotionEvent.ACTION_MOVE
				break;
			case 2:
				action = 1; // MotionEvent.ACTION_UP
				break;
			}
					
			if(action != -1)
			{
				int pointerCount = touchCommand.getPointCount();
				MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointerCount];
				MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerCount];
				
				
				for(int i = 0; i < pointerCount; i++)
				{
					TouchCommand.TouchPoint tp = touchCommand.getTouchPoint(i);

					properties[i] = new MotionEvent.PointerProperties();
					coords[i] = new MotionEvent.PointerCoords();
					
					properties[i].id = tp.mID;
					properties[i].toolType = 1; // MotionEvent.TOOL_TYPE_FINGER
					coords[i].setAxisValue(0, tp.mX * scaleX - ofsX);
					coords[i].setAxisValue(1, tp.mY * scaleY - ofsY);
					coords[i].pressure = 1;
					coords[i].size = 1;
					
					// Only the first point whose state is 1 or 8 changes a move action, because
					// action no longer equals 2 after that; a second finger at index 1 going down
					// gives (1 << 8) + 5 = 261.
					if(action == 2)
					{
						// ACTION_POINTER_DOWN / ACTION_POINTER_UP for pointer index i
						if(tp.mState == 1)
							action = (i << 8) + 5;
						else if(tp.mState == 8)
							action = (i << 8) + 6;
					}
				
				}
				// Meta state, button state, device id, edge flags, source and flags are all 0, and
				// both precisions are 1.
				event = MotionEvent.obtain(downTime, eventTime, action, pointerCount, properties, coords,0,0, 1, 1,0,0,0,0);
			}
		}
		
		return event;
	}
}
