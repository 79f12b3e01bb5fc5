/*
 * Contract between a keyboard view and its controller. Buttons are exposed as main, prediction and
 * fly-in lists plus a combined list, and a button index can be mapped to a row and a column.
 * Callers pass button down, up and fly-in events back, and can query or remove the fly-in and
 * prediction overlays. Every method is marked for calls on the Android main thread.
 */
package com.bosch.myspin.keyboardlib;

import androidx.annotation.MainThread;

import com.bosch.myspin.keyboardlib.uielements.MySpinKeyboardButton;

import java.util.ArrayList;

@MainThread
public interface KeyboardController {
    boolean isTouchModeEnabled();

    void invalidateKeyboard();

    ArrayList<MySpinKeyboardButton> getFlyinButtons();

    ArrayList<MySpinKeyboardButton> getPredictionButtons();

    ArrayList<MySpinKeyboardButton> getMainButtons();

    ArrayList<MySpinKeyboardButton> getButtons();

    int getRowForIndex(final int pIndex);

    int getColumnForIndex(final int pIndex);

    void doHandleButtonEventFlyin(final MySpinKeyboardButton pButton,
                                  final boolean pIsMultipleDown);

    MySpinKeyboardButton getPredictionControlButtonWithText(final String pText);

    int getPredictionsPage();

    int getPredictionsSize();

    int[] getColumnsPerRow();
    int[] getPredictionColumnsPerRow();

    String getFlyinChars();

    boolean isShowingFlyin();

    boolean isShowingPrediction();

    boolean doRemoveFlyin();

    boolean doRemovePrediction();

    void doHandleButtonDownEvent(final MySpinKeyboardButton pButton);

    void doHandleButtonUpEvent(final MySpinKeyboardButton pButton);
}
