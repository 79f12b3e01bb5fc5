/*
 * Single-line text field that supplies its own select all, cut, copy and paste menu, moving text
 * through a ClipboardHelper rather than the platform's built-in text actions. onCreateContextMenu
 * fills menuLabels lazily from the platform's string resources and adds one item per label. Clicks
 * come back through MenuItemClickListener into performMenuAction, which matches the clicked title
 * against those labels, so the label array must already be filled when performMenuAction runs. The
 * constructor also installs a SelectionActionCallback and leaves the field hidden.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

class CustomEditText extends AppCompatEditText
{
	/**
	 * Titles for select all, cut, copy and paste at indexes 0 to 3; null until the first context
	 * menu is built.
	 */
	private String[] menuLabels;
	private ClipboardHelper clipboard;

	private void copySelection()
	{
		if (!hasSelection()) return;
		Editable edit = getText();
		if (edit == null) return;
		int selStart = getSelectionStart();
		int selEnd = getSelectionEnd();
		// A backward selection reports start after end, e.g. start 7 and end 3; swapping gives 3
		// and 7, so subSequence copies characters 3 to 6.
		if (selStart > selEnd)
		{
			final int t = selStart;
			selStart = selEnd;
			selEnd = t;
		}
		CharSequence selectedString = edit.subSequence(selStart, selEnd);
		clipboard.setText(selectedString);
		// Collapses the selection to a caret at its far end once the text is copied.
		setSelection(selEnd);
	}

	private void cutSelection()
	{
		if (!hasSelection()) return;
		Editable edit = getText();
		if (edit == null) return;
		int selStart = getSelectionStart();
		int selEnd = getSelectionEnd();
		if (selStart > selEnd)
		{
			final int t = selStart;
			selStart = selEnd;
			selEnd = t;
		}
		CharSequence selectedString = edit.subSequence(selStart, selEnd);
		clipboard.setText(selectedString);
		// Deletes the same normalized range and leaves the caret where the removed text began.
		getText().delete(selStart, selEnd);
		setSelection(selStart);
	}

	private boolean hasText(CharSequence string)
	{
		return string != null && string.length() > 0;
	}

	private void paste()
	{
		final CharSequence clipboardText = clipboard.getText();
		if (hasText(clipboardText))
		{
			// Inserts at the selection end without replacing any selected text; nothing happens
			// when the clipboard text is null or empty.
			getText().insert(getSelectionEnd(), clipboardText);
		}
	}

	private void configure()
	{
		setFocusableInTouchMode(true);
		setFocusable(true);
		setSingleLine(true);
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(0xff_00_00_00);
		setHintTextColor(0xff_cc_cc_cc);
		setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
		// The field starts out GONE and takes no space until a caller changes its visibility.
		setVisibility(View.GONE);
		setPadding(0, 0, 0, 2);
	}

	/**
	 * Matches on title text rather than item id, so a title equal to none of the four labels
	 * returns false and leaves the click unhandled.
	 */
	public boolean performMenuAction(CharSequence actionLabel)
	{
		boolean handled = true;
		if (TextUtils.equals(actionLabel, menuLabels[1]))
		{
			// cut
			cutSelection();
		} else if (TextUtils.equals(actionLabel, menuLabels[2]))
		{
			// copy
			copySelection();
		} else if (TextUtils.equals(actionLabel, menuLabels[3]))
		{
			// paste
			paste();
		} else if (TextUtils.equals(actionLabel, menuLabels[0]))
		{
			// select all
			selectAll();
		} else
		{
			handled = false;
		}

		return handled;
	}

	private class MenuItemClickListener implements MenuItem.OnMenuItemClickListener
	{
		public boolean onMenuItemClick(MenuItem item)
		{
			CharSequence actionLabel = item.getTitle();
			return performMenuAction(actionLabel);
		}
	}

	public CustomEditText(Context context)
	{
		super(context);
		clipboard = new ClipboardHelper(context);
		setCustomSelectionActionModeCallback(new SelectionActionCallback(this));
		configure();
	}

	public static void tintCursor(AppCompatEditText edittext, int color)
	{
		// On API 28 and above the method returns without touching the cursor.
		if(Build.VERSION.SDK_INT>=28)
			return;
		try
		{
			// Reads, by reflection, the resource id of TextView's cursor drawable, then builds two
			// tinted copies of it and stores them in the editor object's mCursorDrawable field.
			// Any exception along the way is caught and ignored, leaving the cursor as it was.
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			int cursorTintResId = f.getInt(edittext);
			f = TextView.class.getDeclaredField("mEditor");
			f.setAccessible(true);
			Object editor = f.get(edittext);
			Class<?> clazz = editor.getClass();
			edittext.getContext().getResources();
			f = clazz.getDeclaredField("mCursorDrawable");
			f.setAccessible(true);
			Drawable drawables[] = new Drawable[2];
			drawables[0] = ContextCompat.getDrawable(edittext.getContext(), cursorTintResId);
			drawables[1] = ContextCompat.getDrawable(edittext.getContext(), cursorTintResId);
			// The editor field is replaced only when both drawables load.
			if (drawables[0] != null && drawables[1] != null)
			{
				drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
				drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
				f.set(editor, drawables);
			}
		} catch (Throwable ignored)
		{
		}
	}

	public boolean performClick()
	{
		return super.performClick();
	}

	public void onCreateContextMenu(ContextMenu menu)
	{
		MenuItemClickListener listener = new MenuItemClickListener();
		if (menuLabels == null)
		{
			final Resources res = getResources();
			menuLabels = new String[4];
			menuLabels[0] = res.getString(android.R.string.selectAll);
			menuLabels[1] = res.getString(android.R.string.cut);
			menuLabels[2] = res.getString(android.R.string.copy);
			menuLabels[3] = res.getString(android.R.string.paste);
		}
		for (int i = 0; i < menuLabels.length; i++)
		{
			// Id and order both equal the label index, so getItem(1), getItem(2) and getItem(3)
			// below are cut, copy and paste.
			MenuItem mi = menu.add(Menu.NONE, i, i, menuLabels[i]);
			mi.setOnMenuItemClickListener(listener);
		}
		if (!hasSelection())
		{
			menu.getItem(1).setVisible(false);   // cut
			menu.getItem(2).setVisible(false);   // copy
		}
		// Paste is hidden when the clipboard text is null or empty, the same check paste() makes
		// before inserting.
		if (!hasText(clipboard.getText()))
		{
			menu.getItem(3).setVisible(false); // paste
		}
	}
}
