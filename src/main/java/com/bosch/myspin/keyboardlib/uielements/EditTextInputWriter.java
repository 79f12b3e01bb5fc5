/*
 * Writes keyboard input into one EditText at a time and reads its text, selection and IME settings
 * back. setEditText attaches a TextWatcher that keeps cachedTextLength equal to the field's
 * length, and release detaches it. The ranged writeText builds the new string, sets it, and then
 * checks the cached length against the string's length. If they differ, it restores the old text
 * and selection and records this for maxLimitExceeded. Selection calls shift positions by the gap
 * between the current and cached length and clamp them to the cached length. Getters return -1 or
 * null while no field is set.
 */
package com.bosch.myspin.keyboardlib.uielements;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bosch.myspin.keyboardlib.utils.KbLogger;

/**
 * This class implements the KeyboardInputWriter interface to provide object-independent functions to write the key
 * value into the text input which is currently in the focus. Contains the default implementation for EditText
 * components.
 */
class EditTextInputWriter implements KeyboardInputWriter {

    /**
     * Null until setEditText is called with a field; every public method checks it first.
     */
    private EditText editText;
    /**
     * Length last reported by the watcher, seeded in setEditText; applySelectionRange and
     * matchesCachedLength read it.
     */
    private int cachedTextLength;
    // flag to show, that the max limit was reached during changing the text
    private boolean maxLimitReached;

    /**
     * Each callback records the length, so after setText the value is the length the field
     * actually holds, not the length that was requested.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            cachedTextLength = s.length();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            cachedTextLength = s.length();
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            cachedTextLength = s.length();
        }
    };

    /**
     * The default constructor.
     */
    EditTextInputWriter() {
        KbLogger.logDebug("EditTextInputWriter/EditTextInputWriter()");
    }

    @Override
    public int getImeOptions() {
        if (editText != null) {
            return editText.getImeOptions();
        }
        KbLogger.logWarning("EditTextInputWriter/getImeOptions, editText = null");
        // -1 marks that no field is set; callers must treat it as invalid rather than as a real
        // option value.
        return -1;
    }

    @Override
    public int getInputType() {
        if (editText != null) {
            int inputType = editText.getInputType();
            return inputType;
        }
        KbLogger.logWarning("EditTextInputWriter/getInputType, editText = null");
        return -1;
    }

    @Override
    public int getSelectionEnd() {
        if (editText != null) {
            return editText.getSelectionEnd();
        }
        KbLogger.logWarning("EditTextInputWriter/getSelectionEnd, editText = null");
        return -1;
    }

    @Override
    public int getSelectionStart() {
        if (editText != null) {
            return editText.getSelectionStart();
        }
        KbLogger.logWarning("EditTextInputWriter/getSelectionStart, editText = null");
        return -1;
    }

    @Override
    public String getText() {
        if (editText != null) {
            return editText.getText().toString();
        }
        KbLogger.logWarning("EditTextInputWriter/getText, editText = null");
        return null;
    }

    @Override
    public int getTextLength() {
        if (editText != null) {
            return editText.length();
        }
        KbLogger.logWarning("EditTextInputWriter/getTextLength, editText = null");
        return -1;
    }

    @Override
    public boolean isTouchMode(@NonNull final Context context) {
        // Defaults to true when the context is not an Activity, since no window is reachable from
        // it.
        boolean isTouchMode = true;
        if (context instanceof Activity) {
            isTouchMode = ((Activity) context).getWindow().getDecorView().isInTouchMode();
        }
        return isTouchMode;
    }

    @Override
    public boolean maxLimitExceeded() {
        return maxLimitReached;
    }

    @Override
    public void onEditorAction(int editorId) {
        if (editText != null) {
            editText.onEditorAction(editorId);
        } else {
            KbLogger.logWarning("EditTextInputWriter/onEditorAction, editText = null");
        }
    }

    @Override
    public void release() {
        if (editText != null) {
            editText.removeTextChangedListener(textWatcher);
        }
        // Cleared even if already null; until setEditText is called again, every accessor logs a
        // warning and returns its sentinel.
        editText = null;
    }

    @Override
    public void reset() {
        // Collapse the selection to its end position.
        if (editText != null) {
            // Goes through applySelectionRange, so the position is shifted and clamped like any
            // other selection.
            setSelection(editText.getSelectionEnd());
        }
    }

    @Override
    public void setSelection(int selectionStart, int selectionEnd) {
        if (editText != null) {
            applySelectionRange(selectionStart, selectionEnd);
        }  else {
            KbLogger.logWarning("EditTextInputWriter/setSelection, editText = null");
        }
    }

    @Override
    public void writeText(String replacement, int replaceStart, int replaceEnd) {
        if (editText != null) {
            // An empty replacement deletes the range. Out-of-range or reversed indices make
            // StringBuilder throw, and nothing here catches it.
            String newText = constructNewTextValue(replacement, replaceStart, replaceEnd);
            if(newText != null){
                // Captured before setText so the text can be restored if the field does not keep
                // the new value.
                String oldText = editText.getText().toString();
                editText.setText(newText);
                // Overwritten on every ranged write, so maxLimitExceeded reflects only the latest
                // one.
                maxLimitReached = writeTextIfChanged(oldText, newText, replaceStart, replaceEnd);
            }
        }  else {
            KbLogger.logWarning("EditTextInputWriter/writeText, editText = null");
        }
    }

    /**
     * Set the currently used editText
     * @param editText
     *     the used editText
     */
    public void setEditText(EditText editText) {
        KbLogger.logDebug("EditTextInputWriter/setEditText()");
        if (this.editText != null) {
            // Detached from the previous field so that two fields cannot both update the shared
            // cached length.
            this.editText.removeTextChangedListener(textWatcher);
        }
        this.editText = editText;
        if(this.editText != null) {
            // Seeded before the watcher is added, because no callback fires until the next change.
            cachedTextLength = this.editText.length();
            this.editText.addTextChangedListener(textWatcher);
        }
    }

    @Override
    public void setSelection(int cursorPosition) {
        if (editText != null) {
            applySelectionRange(cursorPosition, cursorPosition);
        } else {
            KbLogger.logWarning("EditTextInputWriter/setSelection, editText = null");
        }
    }

    @Override
    public void writeText(String s) {
        if (editText != null) {
            // Sets the text without any length check; the restore path in writeTextIfChanged
            // relies on this.
            editText.setText(s);
        } else {
            KbLogger.logWarning("EditTextInputWriter/writeText, editText = null");
        }
    }

    private void applySelectionRange(int selectionStart, int selectionEnd) {
        int textLength = getTextLength();
        // Nothing is applied for empty text, nor when getTextLength returns -1 because no field is
        // set.
        if ((textLength > 0)) {
            // Example: cached length 10, current length 12, requested 3..5 gives a change of 2 and
            // a range of 5..7.
            int lengthChange = textLength - cachedTextLength;
            int start = selectionStart + lengthChange;
            int end = selectionEnd + lengthChange;
            try {
                // Each end is clamped to the range 0 to the cached length; for example -2 becomes
                // 0, and 15 with a cached length of 10 becomes 10.
                editText.setSelection(Math.min(cachedTextLength, Math.max(start, 0)),
                        Math.min(cachedTextLength, Math.max(end, 0)));
            } catch (IndexOutOfBoundsException e) {
                // The selection is left unchanged, and the failure is only logged.
                KbLogger.logWarning("EditTextInputWriter/setSelectionRange: START=" + selectionStart
                        + ", END=" + selectionEnd, e);
            }
        }
    }

    private String constructNewTextValue(String replacement, int replaceStart, int replaceEnd) {
        String newText = null;
        if (editText != null) {
            StringBuilder textBuilder = new StringBuilder(editText.getText().toString());
            if (replacement.length() > 0) {
                textBuilder.replace(replaceStart, replaceEnd, replacement);
            } else {
                textBuilder.delete(replaceStart, replaceEnd);
            }
            // Only the builder's capacity shrinks; the resulting string is the same.
            textBuilder.trimToSize();
            newText = textBuilder.toString();
        } else {
            KbLogger.logWarning("EditTextInputWriter/constructNewTextValue, editText = null");
        }
        return newText;
    }

    private boolean writeTextIfChanged(final String oldText,
            final String newText,
            final int replaceStart,
            final int replaceEnd) {
        boolean maxLimitReached = false;

        // If the new text was not fully taken over by the edit text (e.g. a length filter rejected the change),
        // restore the old text and selection.
        if (!matchesCachedLength(newText)) {
            // The restore fires the watcher, so the cached length returns to the old length before
            // the selection is set. Example: old "abc", insert "de" at 3..3 gives "abcde" (length
            // 5). If the field keeps only 4 characters, 4 is not 5, so "abc" is restored and 3..3
            // is selected.
            writeText(oldText);
            setSelection(replaceStart, replaceEnd);
            maxLimitReached = true;
        }

        return maxLimitReached;
    }

    private boolean matchesCachedLength(final String newText) {
        // Only lengths are compared; a same-length change in content counts as a match.
        return newText.length() == cachedTextLength;
    }
}
