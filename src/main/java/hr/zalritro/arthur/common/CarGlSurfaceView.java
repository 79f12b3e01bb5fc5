/*
 * Surface view whose pixel format, DPI, screen flags and key handling are taken from CarLinks. The
 * base view is the fallback for DPI and for keys the link maps rather than consumes.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.view.KeyEvent;

import hr.zalritro.arthur.common.carlink.CarLinks;

public class CarGlSurfaceView extends MGLSurfaceView {
	public CarGlSurfaceView(final Context context) {
		super(context);
	}
	
	@Override protected int getPreferredPixelFormat() {
		if (CarLinks.getInstance().isLinkActive("hr.zalritro.arthur.flyaudio.FlyAudioPlugin")) {
			return 0;
		}
		
		return 256;
	}
	
	@Override public int getDpi() {
		// A dpi of 0 from the car link means no override, so the base view's own value is used.
		int r = CarLinks.getInstance().dpi(this);
		if (r != 0)
			return r;
		
		return super.getDpi();
	}
	
	@Override public int getScreenFlags() {
		return CarLinks.getInstance().mainScreenFlags();
	}
	
	@Override public boolean onKeyDown(int p_keyCode, KeyEvent p_keyEvent) {
		int l_code = CarLinks.getInstance().mapKey(p_keyCode, p_keyEvent);
		// -1 means the key was consumed by the car link
		if (l_code == -1)
			return true;
		
		return super.onKeyDown(l_code, p_keyEvent);
	}
	
	@Override public boolean onKeyUp(int p_keyCode, KeyEvent p_keyEvent) {
		// Uses the same mapping as onKeyDown, so the base view receives the translated code on
		// release as well as on press.
		int l_code = CarLinks.getInstance().mapKey(p_keyCode, p_keyEvent);
		if (l_code == -1)
			return true;
		
		return super.onKeyUp(l_code, p_keyEvent);
	}
}
