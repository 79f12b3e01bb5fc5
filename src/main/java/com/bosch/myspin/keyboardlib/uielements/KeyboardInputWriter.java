/*
 * Target the keyboard writes into. It can insert text, optionally over a start/end span, move the
 * cursor or selection, and fire editor actions. It also reports the current text, its length,
 * selection, input type and IME options.
 */
package com.bosch.myspin.keyboardlib.uielements;

import android.content.Context;

import androidx.annotation.NonNull;

public interface KeyboardInputWriter {
    void writeText(String pChar);

    void setSelection(int pCursorPosition);

    void setSelection(int pStart, int pEnd);

    void onEditorAction(int pActionId);

    int getInputType();

    boolean maxLimitExceeded();

    String getText();

    boolean isTouchMode(@NonNull Context pContext);

    void reset();

    void release();

    void writeText(String pChar, int pStart, int pEnd);

    int getImeOptions();

    int getTextLength();

    int getSelectionStart();

    int getSelectionEnd();
}
