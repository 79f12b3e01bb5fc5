/*
 * Text field that replaces the platform's floating selection toolbar with a context menu offering
 * select all, cut, copy and paste, and wires itself to a TextInputCallback. initialize attaches
 * the callback's text watcher, the editor-action handling and back-key forwarding. update
 * reapplies state and tints the cursor with the callback's text color. The menu labels are built
 * on the first context menu and reused by handleMenuAction to map a clicked title back to an
 * action, so that menu must be created before handleMenuAction is called. Keyboard show and hide
 * go through InputMethodManager, falling back to the current activity's window when this view has
 * no window token.
 */
package hr.zalritro.arthur.common.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.TextInputCallback;

import java.lang.reflect.Field;

public class CustomEditText extends TextInputCallback.EditorView {
	/**
	 * System clipboard, fetched once here and shared by copy, cut, paste and the menu's check for
	 * paste visibility.
	 */
	private final ClipboardManager clipboard;
	/**
	 * Localized labels by index: 0 select all, 1 cut, 2 copy, 3 paste. Null until the first
	 * context menu is built, and each index is also that item's menu id and order.
	 */
	private String[] menuLabels;

	public CustomEditText(Context context) {
		super(context);

		clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

		// Returning false from onCreateActionMode stops the selection action mode from starting,
		// so the floating toolbar never appears and text actions come only from the context menu.
		setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
			@Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			@Override public void onDestroyActionMode(ActionMode mode) {
			}
		});
	}

	private boolean hasText(CharSequence text) {
		return text != null && text.length() > 0;
	}

	/**
	 * Copies the selected range to the clipboard, then collapses the selection to its end. Does
	 * nothing when there is no selection.
	 */
	private void copySelection() {
		if (!hasSelection()) return;

		CharSequence text = getText();
		if (text == null) return;

		int a = getSelectionStart();
		int b = getSelectionEnd();
		// Start exceeds end when the selection was dragged backwards; for example, start 7 and end
		// 3 become a=3 and b=7, so subSequence gets an ordered range.
		if (a > b) {
			int t = a;
			a = b;
			b = t;
		}

		ClipData clip = ClipData.newPlainText(null, text.subSequence(a, b));
		clipboard.setPrimaryClip(clip);

		// Puts the cursor after the copied text, for example at 7 after copying 3..7.
		setSelection(b, b);
	}

	/**
	 * Uses the same ordering and clipboard steps as copySelection, then deletes the range and
	 * leaves the cursor where the range began.
	 */
	private void cutSelection() {
		if (!hasSelection()) return;

		CharSequence text = getText();
		if (text == null) return;

		int a = getSelectionStart();
		int b = getSelectionEnd();
		if (a > b) {
			int t = a;
			a = b;
			b = t;
		}

		ClipData clip = ClipData.newPlainText(null, text.subSequence(a, b));
		clipboard.setPrimaryClip(clip);

		// Deleting a..b shifts later text left, so the cursor goes to a rather than b.
		getText().delete(a, b);
		setSelection(a, a);
	}

	/**
	 * Returns the first clipboard item that coerceToText turns into non-empty text, or null when
	 * the clip is missing or empty or when every item yields empty text.
	 */
	private CharSequence getClipboardText() {
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) return null;

		for (int i = 0; i < clip.getItemCount(); ++i) {
			CharSequence s = clip.getItemAt(i).coerceToText(getContext());
			if (s != null && s.length() > 0) return s;
		}

		return null;
	}

	/**
	 * Inserts at the selection end without replacing selected text. Empty or absent clipboard text
	 * is ignored.
	 */
	private void pasteText() {
		CharSequence text = getClipboardText();
		if (hasText(text)) {
			getText().insert(getSelectionEnd(), text);
		}
	}

	/**
	 * On releases before P, recolors the cursor by reading TextView's private cursor resource id
	 * and replacing its editor's cursor drawable array with two tinted copies of that resource. On
	 * P and later it returns at once. Any reflection failure is swallowed, which leaves the cursor
	 * unchanged.
	 */
	public static void tintCursor(AppCompatEditText editText, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return;

		try {
			Field cursorRes = TextView.class.getDeclaredField("mCursorDrawableRes");
			cursorRes.setAccessible(true);
			int drawableResId = cursorRes.getInt(editText);

			Field editorField = TextView.class.getDeclaredField("mEditor");
			editorField.setAccessible(true);
			Object editor = editorField.get(editText);
			if (editor == null) return;

			Field drawableForCursor = editor.getClass().getDeclaredField("mCursorDrawable");
			drawableForCursor.setAccessible(true);

			// Each slot gets its own getDrawable call and is tinted with SRC_IN, which keeps the
			// drawable's shape and replaces its color.
			Drawable[] drawables = new Drawable[2];
			drawables[0] = ContextCompat.getDrawable(editText.getContext(), drawableResId);
			drawables[1] = ContextCompat.getDrawable(editText.getContext(), drawableResId);
			if (drawables[0] == null || drawables[1] == null) return;

			drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
			drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
			drawableForCursor.set(editor, drawables);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Hides the keyboard through this view's window when the input method is attached to it.
	 * Otherwise it uses the current activity's focused view, or that activity's decor view when
	 * nothing has focus. With no current activity it only logs and returns.
	 */
	@Override
	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) return;

		if (imm.isActive(this) && getWindowToken() != null) {
			DiagnosticLog.debug(this, "hide keyboard - window token " + getWindowToken());
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		} else {
			DiagnosticLog.info("hide keyboard - NO window token");
			Activity activity = App.getCurrentActivity();
			if (activity == null) {
				DiagnosticLog.info(this, "Activity is null - I dont know what to do!");
				return;
			}

			View decorView = activity.getCurrentFocus();
			if (decorView == null) {
				DiagnosticLog.info(this, "NO current focus - using decorView");
				decorView = activity.getWindow().getDecorView();
			}

			imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
		}
	}

	/**
	 * Compares the title with menuLabels, so titles must match the labels built in
	 * onCreateContextMenu and menuLabels must already be set. An unknown title returns false, so
	 * the click is not consumed.
	 */
	public boolean handleMenuAction(CharSequence item) {
		if (TextUtils.equals(item, menuLabels[1])) cutSelection();
		else if (TextUtils.equals(item, menuLabels[2])) copySelection();
		else if (TextUtils.equals(item, menuLabels[3])) pasteText();
		else if (TextUtils.equals(item, menuLabels[0])) selectAll();
		else return false;

		return true;
	}

	private class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
		@Override public boolean onMenuItemClick(MenuItem item) {
			return handleMenuAction(item.getTitle());
		}
	}

	@Override
	protected void initialize(TextInputCallback inputCallback) {
		// Removing before adding stops a repeated initialize with the same watcher from
		// registering it twice.
		removeTextChangedListener(inputCallback.getTextWatcher());
		addTextChangedListener(inputCallback.getTextWatcher());

		setOnEditorActionListener((v, actionId, event) -> {
			hideKeyboard();
			// Every editor action hides the keyboard and is consumed. Done is set only for
			// IME_NULL, as sent for a hardware enter key, or for the callback's return key
			// converted by cvtReturnType.
			inputCallback.setDone(actionId == EditorInfo.IME_NULL || actionId == TextInputCallback.cvtReturnType(inputCallback.getReturnKey()));
			return true;
		});

		setOnKeyListener((target, keyCode, event) -> {
			// Only the back key is consumed. Both its press and its release go to Natives.key with
			// the callback's display id, and all other keys fall through to default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Natives.key(inputCallback.getDisplayId(), keyCode, event.getMetaState(), event.getAction() == KeyEvent.ACTION_DOWN);
				return true;
			} else return false;
		});
	}

	/**
	 * Adds the four entries in label order, then hides cut and copy when there is no selection and
	 * hides paste when the clipboard has no text.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu) {
		MenuItem.OnMenuItemClickListener clickListener = new MenuItemClickListener();

		if (menuLabels == null) {
			Resources ress = getResources();

			menuLabels = new String[4];
			menuLabels[0] = ress.getString(android.R.string.selectAll);
			menuLabels[1] = ress.getString(android.R.string.cut);
			menuLabels[2] = ress.getString(android.R.string.copy);
			menuLabels[3] = ress.getString(android.R.string.paste);
		}

		for (int i = 0; i < menuLabels.length; ++i) {
			menu.add(Menu.NONE, i, i, menuLabels[i]).setOnMenuItemClickListener(clickListener);
		}

		// Item positions follow the add order: 1 is cut, 2 is copy and 3 is paste.
		if (!hasSelection()) {
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
		}

		if (!hasText(getClipboardText())) {
			menu.getItem(3).setVisible(false);
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * If the input method already serves this view, input is restarted so it rereads the editor
	 * settings, and then the keyboard is forced up. Otherwise the view takes focus, and the
	 * keyboard is toggled only when no view is active at all.
	 */
	@Override
	protected void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) return;

		if (imm.isActive(this)) {
			imm.restartInput(this);
			imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
		} else {
			requestFocus();
			if (!imm.isActive()) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	@Override
	protected void update(TextInputCallback inputController) {
		super.update(inputController);
		// Tinting runs after the superclass update, so the cursor follows the callback's current
		// text color.
		tintCursor(this, inputController.getTextColor());
	}
}
