/*
 * Keeps a static registry of per-screen data keyed by screen id. Each entry holds size, dpi,
 * insets, the system UI value and rendering flags, plus weak links to the screen's root view and
 * text input callback. Callers register entries with addScreen, look them up by id or by flag
 * bits, and release them with destroyAll, which also frees the native screens and renderers. When
 * a screen id is registered again, its text input callback moves to the new entry, so an open
 * editor survives the swap.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;

public class ScreenData
{
    public static final int renderer_all_opengl = 0x3F;
    public static final int renderer_real_dpi = 0x40;
    public static final int renderer_threaded = 0x800;

    /**
     * Holds one entry per screen id. put replaces any earlier entry for the same id and returns
     * it, which addScreen uses to carry the text callback over.
     */
    private static final Hashtable<Long, ScreenData> mScreens = new Hashtable<>();

    public final int renderingFlags;
    public final int screenFlags;
    public int width;
    public int height;
    public int dpi;
    public Insets insets;
    public long screenId;
    public long renderer;
    public int systemUI;
    public boolean darkSystemUI;
    /**
     * These are weak references, so the view and callback can be collected while still registered.
     * Callers must expect get() to return null.
     */
    private WeakReference<ViewGroup> mRootView;
    private WeakReference<TextInputCallback> mEditText;

    public ScreenData(int renderingFlags, int width, int height, int dpi, int screenFlags, ViewGroup viewGroup) {
        this(renderingFlags, width, height, dpi, screenFlags, 0, Insets.NONE, viewGroup);
    }

    public ScreenData(int renderingFlags, int width, int height, int dpi, int screenFlags, int systemUI, Insets insets, ViewGroup viewGroup) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.screenFlags = screenFlags;
        this.insets = insets;
        this.systemUI = systemUI;

        // Only the low byte is tested. For example, 0x101 has low byte 1 and gives 0x3F | 0x40 |
        // 0x800 = 0x87F. Any other low byte, such as 0x02, gives 0x840, without the OpenGL bits.
        if ((renderingFlags & 0xFF) == 1)
            this.renderingFlags = renderer_all_opengl | renderer_real_dpi | renderer_threaded;
        else
            this.renderingFlags = renderer_real_dpi | renderer_threaded;

        this.mRootView = new WeakReference<>(viewGroup);
    }

    /**
     * Stores the id on data before registering it. If the id was already taken, a still-live text
     * callback moves from the old entry to the new one. When the root view has changed, that
     * callback is also reloaded so its editor is rebuilt in the new view.
     */
    public static void addScreen(long screenId, ScreenData data) {
        data.screenId = screenId;
        ScreenData inactive = mScreens.put(screenId, data);

        if (inactive == null)
            return;

        TextInputCallback callback;

        if (inactive.mEditText == null)
            callback = null;

        else
            callback = inactive.mEditText.get();

        if (callback != null) {
            data.mEditText = new WeakReference<>(callback);

            if (inactive.mRootView.get() != data.mRootView.get())
                callback.reload();
        }
    }

    /**
     * Returns the first entry whose flags equal the argument, or null when none match. Hashtable
     * iteration order is unspecified, so when several entries are equal, any of them may be
     * returned.
     */
    public static ScreenData byExactFlags(long screenFlags) {
        for (Map.Entry<Long, ScreenData> entry : mScreens.entrySet())
            if (entry.getValue().screenFlags == screenFlags)
                return entry.getValue();

        return null;
    }

    public static ScreenData byId(long screenId) {
        return mScreens.get(screenId);
    }

    /**
     * Matches when every bit of the argument is set in the screen's flags. For example, 2 matches
     * flags 6 but not flags 4, and 0 matches any screen.
     */
    public static ScreenData byMatchingFlags(long screenFlags) {
        for (Map.Entry<Long, ScreenData> entry : mScreens.entrySet()) {
            if ((entry.getValue().screenFlags & screenFlags) == screenFlags)
                return entry.getValue();
        }
        return null;
    }

    /**
     * Frees each renderer before its screen, then empties the registry so no lookup can return the
     * freed handles.
     */
    static void destroyAll() {
        for (Map.Entry<Long, ScreenData> entry : mScreens.entrySet()) {
            if (entry.getValue().renderer != 0l)
                Natives.destroyRenderer(entry.getValue().renderer);

            Natives.destroyScreen(entry.getKey());
        }
        mScreens.clear();
    }

    public static Context getContext(long screenId) {
        View view = getRootView(screenId);
        return (view == null ? null : view.getContext());
    }

    public static TextInputCallback getEditText(long screenId) {
        ScreenData data = mScreens.get(screenId);
        if (data == null) {
            DiagnosticLog.info("ScreenData.getEditText - screen " + screenId + " does not exist");
            return null;
        }
        return (data.mEditText == null ? null : data.mEditText.get());
    }

    public static ViewGroup getRootView(long screenId) {
        ScreenData data = mScreens.get(screenId);
        return (data == null ? null : data.mRootView.get());
    }

    static void printDisplays(Context activity) {
        DisplayManager dm;
        Display[] displays;
        try {
            dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            if ((displays = dm.getDisplays()) == null)
                return;

            for(Display display : displays) {
                DiagnosticLog.debug(display.toString());
            }
        } catch (Throwable e) {
            DiagnosticLog.info("Could not log displays!", e);
        }
    }

    /**
     * The displayId is passed as the screen id. Only the meta state comes from the event; the key
     * code comes from the argument.
     */
    public static boolean sendKeyDown(long displayId, int keycode, KeyEvent event) {
        int modifiers = event.getMetaState();
        return Natives.key(displayId, keycode, modifiers, true);
    }

    public static boolean sendKeyUp(long displayId, int keycode, KeyEvent event) {
        int modifiers = event.getMetaState();
        return Natives.key(displayId, keycode, modifiers, false);
    }

    /**
     * Setting the same callback again does nothing. A different callback replaces the old one,
     * whose editor view is removed by clean. On an unknown screen, the callback is not registered
     * at all.
     */
    public static void setEditText(long screenId, TextInputCallback textInputCallback) {
        ScreenData data = mScreens.get(screenId);
        if (data == null) {
            DiagnosticLog.info("ScreenData.setEditText - screen " + screenId + " does not exist");
            return;
        }
        TextInputCallback mEditText = (data.mEditText == null ? null : data.mEditText.get());

        if (mEditText == textInputCallback)
            return;

        if (mEditText != null)
            mEditText.clean();

        data.mEditText = new WeakReference<>(textInputCallback);
    }

    /**
     * A null viewGroup keeps the current root view.
     */
    public void update(int width, int height, int dpi, int systemUI, Insets insets, ViewGroup viewGroup) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.insets = insets;
        this.systemUI = systemUI;

        if (viewGroup != null)
            this.mRootView = new WeakReference<>(viewGroup);
    }

    /**
     * Leaves insets, systemUI and the root view unchanged.
     */
    public void update(int width, int height, int dpi) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }
}
