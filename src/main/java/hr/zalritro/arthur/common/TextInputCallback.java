/*
 * Manages a single-line text editor that sits over a screen's root view for native text input.
 * Each instance is bound to one screen id and registers itself in ScreenData. show places the
 * editor over a rectangle and brings up the keyboard, hide takes it out of sight, and reload
 * rebuilds it on the main thread from the saved rectangle. Text, colors, placeholder, keyboard
 * type and return key are held here and copied into the EditorView by update, while the text
 * watcher copies typed text back into mText.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;

import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.utils.CustomEditText;

import java.util.Locale;

public class TextInputCallback
{
    private static final int bosch_offset = 10;

    /**
     * The tag that ensureEditText puts on the editor. findViewWithTag compares with equals, so a
     * boxed Integer of this value locates an existing editor.
     */
    public static final int EDITOR_ID = -1091633151;

    private static final int return_key_default = 0;

    private static final int return_key_done = 1;

    private static final int return_key_next = 2;

    private static final int return_key_search = 3;

    private final long mDisplayID;

    /**
     * Keeps mText equal to the editor's contents after every edit, so getText reflects what the
     * user typed.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            mText = editable.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
    };

    private EditorView mEditor;
    private int mHintColor;
    private int mKeyboardType;
    private int mReturnType;
    private int mTextColor;
    /**
     * Holds the rectangle from the last show; reload does nothing until it is set.
     */
    private Rect mSavedRect;
    private String mPlaceHolder;
    private String mText;
    private float mTextSize;
    private boolean mDone, mFocused, mWasVisible;

    /**
     * Colors are ARGB, giving opaque black text and light grey hints. Registering with ScreenData
     * cleans the editor of any different callback already on this screen.
     */
    public TextInputCallback(long displayId, float textSize) {
        this.mPlaceHolder = "";
        this.mText = "";
        this.mTextColor = 0xFF000000;
        this.mHintColor = 0xFFCCCCCC;
        this.mTextSize = textSize;
        this.mDisplayID = displayId;
        ScreenData.setEditText(mDisplayID, this);
    }

    /**
     * Runs on the main thread via reload. Because init may create a fresh editor, size, keyboard
     * type, visibility, focus and position are all reapplied from the saved state. The editor
     * shows, with the keyboard, only if it was focused.
     */
    private void _reload() {
        if (!init()) {
            return;
        }
        mEditor.update(this);
        mEditor.setWidth(mSavedRect.width());
        mEditor.setHeight(mSavedRect.height());
        setKeyboardType(mKeyboardType);
        mEditor.setVisibility(mFocused ? View.VISIBLE : View.GONE);

        if (mFocused) {
            mEditor.requestFocus();
            mEditor.showKeyboard();
        }
        // The cast requires the editor's layout parameters to be RelativeLayout ones. The margins
        // place the editor at the saved rectangle's top-left corner.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mEditor.getLayoutParams();
        p.leftMargin = mSavedRect.left;
        p.topMargin = mSavedRect.top;
        p.height = mSavedRect.height();
        p.width = mSavedRect.width();
        mEditor.setLayoutParams(p);
    }

    /**
     * Unknown values fall into the default branch. For example, 7 maps to IME_ACTION_UNSPECIFIED
     * just as 0 does, while 2 maps to IME_ACTION_NEXT.
     */
    public static int cvtReturnType(int returnType) {
        switch (returnType) {
            default:
                /* fall through */
            case return_key_default:
                return EditorInfo.IME_ACTION_UNSPECIFIED;
            case return_key_done:
                return EditorInfo.IME_ACTION_DONE;
            case return_key_next:
                return EditorInfo.IME_ACTION_NEXT;
            case return_key_search:
                return EditorInfo.IME_ACTION_SEARCH;
        }
    }

    /**
     * The -1 sizes are MATCH_PARENT; show and _reload set the real size and margins later.
     */
    public static CustomEditText createControl(ViewGroup viewGroup) {
        Context context = viewGroup.getContext();
        CustomEditText customEditText = new CustomEditText(context);
        viewGroup.addView(customEditText, new ViewGroup.LayoutParams(-1, -1));
        return customEditText;
    }

    /**
     * Reuses an editor already in the view tree under the EDITOR_ID tag, or otherwise creates and
     * tags a new one. It returns true on both paths.
     */
    private boolean ensureEditText(ViewGroup viewGroup) {
        this.mEditor = (EditorView) viewGroup.findViewWithTag(EDITOR_ID);
        if (this.mEditor == null) {
            this.mEditor = createControl(viewGroup);
            this.mEditor.setTag(EDITOR_ID);
        }
        return true;
    }

    /**
     * Fails only when the screen has no live root view. A new editor is made when there is none,
     * or when the root view's context differs from the one the editor was built with; in that case
     * the old editor is removed first. Either way, the editor is then synced with this object's
     * state.
     */
    private boolean init() {
        ViewGroup rootView = ScreenData.getRootView(mDisplayID);

        if (rootView == null)
            return false;

        if (mEditor == null || rootView.getContext() != mEditor.getOrigContext()) {
            DiagnosticLog.debug(this, "new text control");
            if (mEditor != null) {
                DiagnosticLog.debug(this, "context expired");
                clean();
            } else {
                DiagnosticLog.debug(this, "no old control");
            }

            if (!ensureEditText(rootView))
                return false;

            this.mEditor.initialize(this);
        }

        this.mEditor.update(this);
        return true;
    }

    /**
     * Does nothing when the screen has no callback or that callback has no editor yet.
     */
    public static void showKeyboard(long displayId, boolean show) {
        TextInputCallback callback = ScreenData.getEditText(displayId);
        if (callback == null)
            return;

        EditorView view = callback.mEditor;
        if (view == null)
            return;

        if (show) {
            view.showKeyboard();
        } else {
            view.hideKeyboard();
        }
    }

    /**
     * Detaches the editor from its parent and drops it, so the next init finds or builds another.
     */
    public void clean() {
        View view = mEditor;
        if (view == null)
            return;

        ViewParent viewParent = view.getParent();
        if (viewParent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) viewParent;
            viewGroup.removeView(mEditor);
        } 
        this.mEditor = null;
    }

    public long getDisplayId() {
        return mDisplayID;
    }

    public int getHintColor() {
        return this.mHintColor;
    }

    public int getKeyboardType() {
        return this.mKeyboardType;
    }

    public String getPlaceholder() {
        return this.mPlaceHolder;
    }

    public int getReturnKey() {
        return this.mReturnType;
    }

    public String getText() {
        return this.mText;
    }

    public int getTextColor() {
        return this.mTextColor;
    }

    public float getTextSize() {
        return this.mTextSize;
    }

    public TextWatcher getTextWatcher() {
        return this.mTextWatcher;
    }

    /**
     * mFocused is cleared even when there is no editor, so the next show requests focus and the
     * keyboard again. Visibility 8 is View.GONE.
     */
    public void hide() {
        this.mFocused = false;
        if (this.mEditor == null) {
            return;
        }
        this.mEditor.hideKeyboard();
        this.mEditor.setVisibility(8);
    }

    public boolean isDone() {
        return this.mDone;
    }

    public boolean isVisible() {
        EditorView view = mEditor;
        return (view != null && view.getVisibility() == 0);
    }

    /**
     * Posting to the main looper keeps the view work on the UI thread, whichever thread calls
     * this. ScreenData.addScreen calls it after a root view change.
     */
    public void reload() {
        if (this.mSavedRect == null)
            return;

        new Handler(Looper.getMainLooper()).post(() -> TextInputCallback.this._reload());
    }

    /**
     * Marking done also hides the editor; show resets the flag when the editor was hidden.
     */
    public void setDone(boolean done) {
        this.mDone = done;
        if (done) hide();
    }

    /**
     * The type is stored even without an editor, so _reload can apply it later. A value of 0
     * selects text with sentence capitalization; any other value selects numeric input.
     */
    public void setKeyboardType(int keyboardType) {
        this.mKeyboardType = keyboardType;
        EditorView view = this.mEditor;
        if (view == null) return;

        if (keyboardType == 0) {
            view.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        } else {
            view.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    public void setPlaceholder(String placeHolder) {
        this.mPlaceHolder = placeHolder;
    }

    public void setReturnKey(int returnKey) {
        this.mReturnType = returnKey;
    }

    /**
     * Colors arrive as RGBA ints and are converted by Callback.from_rgba_int. An editor that is
     * not shown picks up the new style at its next update in init or _reload.
     */
    public void setStyle(int textColor, int hintColor, String fontName, float textSize) {
        this.mTextSize = textSize;
        this.mTextColor = Callback.from_rgba_int(textColor);
        this.mHintColor = Callback.from_rgba_int(hintColor);

        if (mEditor != null && mEditor.isShown()) {
            this.mEditor.update(this);
        }
    }

    /**
     * The editor's setText fires the text watcher, which stores the same string back into mText.
     * The cursor is then placed at the end.
     */
    public void setText(String text) {
        this.mText = text;
        if (mEditor != null && mEditor.isShown()) {
            this.mEditor.setText(this.mText);
            this.mEditor.setSelection(this.mText.length());
        }
    }

    /**
     * Corners may arrive in any order. For (300, 200, 100, 50), x = 100, width = 200, y = 50 and
     * height = 150, so the saved rectangle is (100, 50, 300, 200).
     */
    public void show(int x0, int y0, int x1, int y1) {
        if (!init()) {
            return;
        }
        // Showing a hidden editor starts a new edit, so the done flag is reset.
        if (!isVisible()) {
            mDone = false;
        }

        int xFromPoints = Math.min(x0, x1);
        int widthFromPoints = Math.abs(x1 - x0);
        int yFromPoints = Math.min(y0, y1);
        int heightFromPoints = Math.abs(y1 - y0);

        if (mEditor.getWidth() != widthFromPoints)
            mEditor.setWidth(widthFromPoints);

        if (mEditor.getHeight() != heightFromPoints)
            mEditor.setHeight(heightFromPoints);

        if (mEditor.getVisibility() != View.VISIBLE)
            mEditor.setVisibility(View.VISIBLE);

        // Focus and the keyboard are requested only on the first show after construction or hide,
        // not on every reposition.
        if (!mFocused) {
            mFocused = true;
            mEditor.requestFocus();
            mEditor.showKeyboard();
        }

        mSavedRect = new Rect(xFromPoints, yFromPoints, xFromPoints + widthFromPoints, yFromPoints + heightFromPoints);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mEditor.getLayoutParams();
        // Layout parameters are reassigned only when they have changed, so repeated calls with the
        // same rectangle leave them untouched.
        if (p.leftMargin != xFromPoints ||
                p.topMargin != yFromPoints ||
                p.height != heightFromPoints ||
                p.width != widthFromPoints) {
            p.leftMargin = xFromPoints;
            p.topMargin = yFromPoints;
            p.height = heightFromPoints;
            p.width = widthFromPoints;
            mEditor.setLayoutParams(p);
        }
    }

    /**
     * Base text field whose subclasses show and hide the keyboard and set up the field. It keeps
     * the context it was created with, so init can tell when the root view's context has changed.
     */
    public static abstract class EditorView extends AppCompatEditText {
        public final Context origContext;

        public EditorView(Context context) {
            super(context);
            this.origContext = context;
            applyDefaults();
        }

        /**
         * The field starts hidden (GONE), single-line and on a transparent background, with black
         * text and light grey hints until update applies the callback's style.
         */
        private void applyDefaults() {
            setFocusableInTouchMode(true);
            setFocusable(true);
            setSingleLine(true);
            setBackgroundColor(Color.TRANSPARENT);
            setTextColor(Color.BLACK);
            setHintTextColor(Color.LTGRAY);
            setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);

            setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= 26)
                setAutoSizeTextTypeWithDefaults(AUTO_SIZE_TEXT_TYPE_NONE);

            setPadding(0, 0, 0, 2);

            // The bundled font is used only when the named car link is active and the current
            // locale's script is Latin. If loading fails, the default typeface stays.
            if (CarLinks.getInstance().isLinkActive("hr.zalritro.arthur.mg.MgPlugin") &&
                    getCurrentLocale().getScript().equalsIgnoreCase("Latn")) {
                try {
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Regular-MG.otf"));
                } catch (Exception e) {
                }
            }
        }

        /**
         * On API 24 and up this reads the first entry of the locale list; older versions use the
         * single locale field.
         */
        private Locale getCurrentLocale() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return getContext().getResources().getConfiguration().getLocales().get(0);
            } else {
                return getContext().getResources().getConfiguration().locale;
            }
        }

        public Context getOrigContext() {
            return origContext;
        }

        protected abstract void hideKeyboard();

        protected abstract void initialize(TextInputCallback textInputCallback);

        protected abstract void showKeyboard();

        /**
         * Each property is set only when it differs, which avoids needless redraws and text
         * watcher calls. Replaced text leaves the cursor at its end.
         */
        protected void update(TextInputCallback info) {
            if (getTextSize() != info.getTextSize())
                setTextSize(TypedValue.COMPLEX_UNIT_PX, info.getTextSize());

            if (getCurrentTextColor() != info.getTextColor())
                setTextColor(info.getTextColor());

            if (getCurrentHintTextColor() != info.getHintColor())
                setHintTextColor(info.getHintColor());

            if (!TextUtils.equals(info.getText(), getText().toString())) {
                setText(info.getText());
                setSelection(info.getText().length());
            }

            if (!TextUtils.equals(info.getPlaceholder(), getHint()))
                setHint(info.getPlaceholder());

            // The return key action is ORed with the no-extract-UI flag. For example, return key 1
            // gives IME_ACTION_DONE | IME_FLAG_NO_EXTRACT_UI.
            int flags = TextInputCallback.cvtReturnType(info.getReturnKey()) | EditorInfo.IME_FLAG_NO_EXTRACT_UI;

            if (getImeOptions() != flags)
                setImeOptions(flags);
        }
    }
}
