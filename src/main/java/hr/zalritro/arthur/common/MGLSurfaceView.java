/*
 * Hosts a native screen and renderer on an Android surface and forwards input to it.
 * surfaceChanged() reuses or creates the ScreenData for the subclass's getScreenFlags() and
 * creates the native screen on first use. It then creates the renderer or rebinds it to the new
 * surface, unpauses, paints and subscribes to FrameScheduler, so onFrame() paints each frame.
 * surfaceDestroyed() pauses the screen and unsubscribes, and onDetachedFromWindow() destroys the
 * renderer. Bar, cutout and window-flag data from computeInsets() is sent to native when the
 * insets change.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.util.Pair;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.navigation.DisplayFlags;

public abstract class MGLSurfaceView
	extends SurfaceView
	implements FrameScheduler.FrameListener, SurfaceHolder.Callback2 {
	private final FrameScheduler mLooper;
	private final TouchEventSender mMultiTouchController;
	private final int mRenderingKind;
	/**
	 * Zero until surfaceChanged() has a screen; while it is zero, the input handlers pass events
	 * to the base class or return false.
	 */
	private long mScreenId = 0;
	/**
	 * Null until the first surfaceChanged(), so requestRefresh(), surfaceRedrawNeeded() and
	 * onFrame() rely on that having run.
	 */
	private ScreenData mScreenData = null;

	public MGLSurfaceView(Context ctx) {
		super(ctx);
		getHolder().addCallback(this);
		// 0 when software rendering is forced, else 1 + getPreferredPixelFormat(), which is 257 by
		// default. Only an even kind switches the surface to RGB_565: forced software (0) does,
		// 257 keeps the holder's format, and a subclass returning 1 gives 2 and RGB_565.
		mRenderingKind = Natives.isSoftRenderingForced() ? 0 : (1 + getPreferredPixelFormat());
		if ((mRenderingKind & 0x1) == 0) {
			getHolder().setFormat(PixelFormat.RGB_565);
		}
		mMultiTouchController = new TouchEventSender();
		mLooper = FrameScheduler.peekInstance();
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	/**
	 * Walks up the parent chain to the nearest ViewGroup, or null if there is none.
	 */
	private ViewGroup findParentViewGroup()
	{
		ViewParent pp = getParent();
		while (pp != null && !(pp instanceof ViewGroup)) {
			pp = pp.getParent();
		}
		return (ViewGroup) pp;
	}

	/**
	 * Returns (flags, insets). The flags gain a bit each for status bars, navigation bars and
	 * FLAG_LAYOUT_NO_LIMITS on the window. The insets are the per-side maximum of status bars,
	 * navigation bars and cutout safe area, e.g. status top 24 and navigation bottom 48 give (0,
	 * 24, 0, 48). Null input gives (0, NONE).
	 */
	private Pair computeInsets(WindowInsetsCompat insetsCompat)
	{
		if(insetsCompat == null)
		{
			return new Pair(0, Insets.NONE);
		}

		int flags = 0;

		Insets sysInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.statusBars());
		if (sysInsets != Insets.NONE) {
			flags += Natives.FLAG_STATUS_BAR;
		}
		Insets navInsets = insetsCompat.getInsets(
				WindowInsetsCompat.Type.navigationBars());
		if (navInsets != Insets.NONE) {
			flags += Natives.FLAG_NAVIGATION_BAR;
			sysInsets = Insets.max(sysInsets, navInsets);
		}
		DisplayCutoutCompat cutout = insetsCompat.getDisplayCutout();
		// The cutout widens the insets but adds no flag.
		if (cutout != null) {
			sysInsets = Insets.max(sysInsets, Insets.of(
					cutout.getSafeInsetLeft(),
					cutout.getSafeInsetTop(),
					cutout.getSafeInsetRight(),
					cutout.getSafeInsetBottom()
			));
		}
		Context cx = getContext();
		if (cx instanceof Activity) {
			Window wnd = ((Activity) cx).getWindow();
			if (wnd != null && (
					(wnd.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0
			)) {
				flags += Natives.FLAG_LAYOUT_NO_LIMITS;
			}
		}

		return new Pair(flags, sysInsets);
	}

	protected int getDpi()
	{
		return App.getDpi(this);
	}

	public void requestRefresh()
	{
		// Paints at once with true as the second argument, as surfaceChanged() and
		// surfaceRedrawNeeded() do; onFrame() passes false. Nothing happens while there is no
		// renderer.
		long ptr = mScreenData.renderer;
		if(ptr != 0)
		{
			Natives.paintFrame(ptr, true, null);
		}
	}

	protected int getPreferredPixelFormat()
	{
		return 256;
	}

	@Override
	public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
	}

	@Override
	public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int w, int h) {
		final int flags = getScreenFlags();
		DiagnosticLog.debug(this, DiagnosticLog.format(
			"surfaceChanged (%d x %d), %s", w, h, DisplayFlags.describeFlags(flags)
		));

		Pair flagsAndInsets = computeInsets(ViewCompat.getRootWindowInsets(this));
		// ScreenData is kept per exact flag set, so a recreated surface with the same flags reuses
		// the existing screen id and renderer.
		mScreenData = ScreenData.byExactFlags(flags);
		if (mScreenData != null) {
			mScreenData.update(w, h, getDpi(), (Integer) flagsAndInsets.first, (Insets) flagsAndInsets.second,
			findParentViewGroup()
			);
		} else {
			mScreenData = new ScreenData(
				mRenderingKind, w, h, getDpi(),
				flags,
					(Integer) flagsAndInsets.first,
					(Insets) flagsAndInsets.second,
				findParentViewGroup()
			);
		}
		mScreenId = mScreenData.screenId;

		// A reused ScreenData already has a native screen, which is resumed and given the new
		// size; otherwise a screen is created and registered under its new id.
		if (mScreenId != 0) {
			Natives.pauseScreen(mScreenId, false);
			Natives.sizeChanged(mScreenId, mScreenData);
		} else {
			mScreenId = Natives.createScreen(mScreenData);
			ScreenData.addScreen(mScreenId, mScreenData);
		}
		// The renderer outlives surface destruction and is only dropped by onDetachedFromWindow(),
		// so a new surface is attached with recreateWindow() instead of a new renderer.
		if (mScreenData.renderer == 0) {
			DiagnosticLog.debug(this, "Natives.createRenderer");
			mScreenData.renderer = Natives.createRenderer(mScreenId, surfaceHolder.getSurface(), mRenderingKind);
		} else {
			DiagnosticLog.debug(this, "Natives.recreateWindow");
			Natives.recreateWindow(mScreenData.renderer, surfaceHolder.getSurface());
		}
		Natives.pauseScreen(mScreenId, false);
		Natives.paintFrame(mScreenData.renderer, true, null);
		mLooper.addListener(this);
	}

	public abstract int getScreenFlags();

	@Override
	public void surfaceRedrawNeeded(@NonNull SurfaceHolder surfaceHolder) {
		long ptr = mScreenData.renderer;
		if (ptr == 0) {
			return;
		}
		Natives.paintFrame(ptr, true, null);
	}

	@Override
	public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
		if (mScreenId != 0) {
			Natives.pauseScreen(mScreenId, true);
		}
		mLooper.removeListener(this);
	}

	@Override
	public boolean onKeyDown(int i, KeyEvent key) {
		// Keys rejected by shouldHandleKey, or any key before a screen exists, get the default
		// handling.
		if (mScreenId == 0 || !TouchEventSender.shouldHandleKey(i)) {
			return super.onKeyDown(i, key);
		}
		switch (i) {
			// Delete becomes 8, the backspace character code; Menu, Search and Back keep their
			// Android key codes, printing keys are sent as their Unicode character, and other keys
			// keep their key code.
			case KeyEvent.KEYCODE_DEL: i = 8; break;
			case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_SEARCH: case KeyEvent.KEYCODE_BACK: {
				break;
			}
			default: if (key.isPrintingKey()) i = key.getUnicodeChar(); break;
		}
		return Natives.key(mScreenId, i, key.getMetaState(), true);
	}

	@Override
	public boolean onKeyUp(int i, KeyEvent key) {
		if (mScreenId == 0 || !TouchEventSender.shouldHandleKey(i)) {
			return super.onKeyUp(i, key);
		}
		switch (i) {
			case KeyEvent.KEYCODE_DEL: i = 8; break;
			case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_SEARCH: case KeyEvent.KEYCODE_BACK: {
				break;
			}
			default: if (key.isPrintingKey()) i = key.getUnicodeChar(); break;
		}
		return Natives.key(mScreenId, i, key.getMetaState(), false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		DiagnosticLog.verbose(this, DiagnosticLog.format("onTouchEvent[%d] | screenId = %d | time : %d",
			e.getActionMasked(), mScreenId, e.getEventTime()));
		if (mScreenId == 0) return false;
		return mMultiTouchController.sendTouchEvent(mScreenId, e);
	}

	@Override
	public void onFrame() {
		long ptr = mScreenData.renderer;
		// onDetachedFromWindow() zeroes the renderer, so frames arriving afterwards only log.
		if (ptr == 0) {
			DiagnosticLog.warn("MGLSurfaceView: screen was destroyed");
			return;
		}
		Natives.paintFrame(ptr, false, null);
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		if(mScreenData != null) {
			Pair flagsAndInsets = computeInsets(WindowInsetsCompat.toWindowInsetsCompat(insets));
			// Only a change in the inset values triggers an update, which passes a null parent
			// unlike surfaceChanged().
			if (!((Insets) flagsAndInsets.second).equals(mScreenData.insets)) {
				DiagnosticLog.debug(this, DiagnosticLog.format("insetsChanged (%d x %d)", getWidth(), getHeight()));
				DiagnosticLog.debug(this, "insets " + insets);
				mScreenData.update(getWidth(), getHeight(), getDpi(), (Integer) flagsAndInsets.first, (Insets) flagsAndInsets.second,
				null
				);
				Natives.sizeChanged(mScreenId, mScreenData);
			}
		}
		// Returns the insets with their system window part consumed.
		return insets.consumeSystemWindowInsets();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// The finally block runs super even if the native call throws, and zeroing the renderer
		// makes later frame and redraw callbacks skip painting.
		try {
			if (mScreenData != null && mScreenData.renderer != 0) {
				DiagnosticLog.debug(this, "Natives.destroyRenderer");
				Natives.destroyRenderer(mScreenData.renderer);
				mScreenData.renderer = 0;
			}
		} finally {
			super.onDetachedFromWindow();
		}
	}

	public long getScreenId()
	{
		return mScreenId;
	}
}
