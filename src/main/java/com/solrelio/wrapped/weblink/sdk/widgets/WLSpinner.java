/*
 * Replaces the standard spinner dropdown with a single-choice alert dialog when the mirror mode
 * reported by WEBLINK is 2. It also rewrites the visible display frame while mirroring is active
 * in mode 3. setAdapter and setPrompt hand the adapter and title to a DialogPopup, and
 * performClick opens it. A chosen row goes back to Spinner.onClick before the dialog closes. The
 * mirror mode is read afresh on each call, so the adapter must be set while mode 2 is active, or
 * show returns without opening anything.
 */
package com.solrelio.wrapped.weblink.sdk.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.solrelio.wrapped.weblink.sdk.WEBLINK;
import com.solrelio.wrapped.weblink.sdk.WLMirrorMode;

public class WLSpinner extends Spinner
{
    /**
     * Adapts any SpinnerAdapter, including null, to the ListAdapter an AlertDialog needs. With no
     * adapter it reports zero rows, null items and id -1. Enabled checks are forwarded only when
     * the wrapped adapter also implements ListAdapter; otherwise every row counts as enabled.
     */
    private static class DropDownAdapter implements ListAdapter, SpinnerAdapter {
        private SpinnerAdapter adapter;
        private ListAdapter listAdapter;

        public DropDownAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;

            if (adapter instanceof ListAdapter) {
                listAdapter = (ListAdapter) adapter;
            }
        }

        public int getCount() {
            return adapter == null ? 0 : adapter.getCount();
        }

        public Object getItem(int i) {
            return adapter == null ? null : adapter.getItem(i);
        }

        public long getItemId(int i) {
            return adapter == null ? -1 : adapter.getItemId(i);
        }

        /**
         * A single view type is reported because getView always returns the dropdown view, so
         * every row is built the same way.
         */
        public int getItemViewType(int i) {
            return 0;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            return getDropDownView(i, view, viewGroup);
        }

        public int getViewTypeCount() {
            return 1;
        }

        public boolean hasStableIds() {
            return adapter != null && adapter.hasStableIds();
        }

        public boolean isEmpty() {
            return getCount() == 0;
        }

        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            if (adapter != null) {
                adapter.registerDataSetObserver(dataSetObserver);
            }
        }

        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            if (adapter != null) {
                adapter.unregisterDataSetObserver(dataSetObserver);
            }
        }

        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            return adapter == null ? null : adapter.getDropDownView(i, view, viewGroup);
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return listAdapter != null ? listAdapter.areAllItemsEnabled() : true;
        }

        @Override
        public boolean isEnabled(int position) {
            return listAdapter != null ? listAdapter.isEnabled(position) : true;
        }
    }

    /**
     * isShowing also asks the dialog itself, so a dialog closed by other means is not treated as
     * open even while the field still holds it.
     */
    private class DialogPopup implements DialogInterface.OnClickListener
    {
        WLSpinner spinner = WLSpinner.this;
        /**
         * This initializer runs when the enclosing spinner's dialogPopup field is initialized,
         * after the View constructor, so getContext is already available.
         */
        private Context context = WLSpinner.this.getContext();
        private AlertDialog dialog;
        private CharSequence prompt;
        private DropDownAdapter adapter;

        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        public boolean isShowing(){
            return dialog != null && dialog.isShowing();
        }

        /**
         * Passes the tapped position i on to Spinner.onClick, then dismisses the dialog and drops
         * it, so the next click builds a fresh one.
         */
        public void onClick(DialogInterface dialogInterface, int i) {
            spinner.onClick(dialogInterface,i);
            dismiss();
        }
        public void setAdapter2(SpinnerAdapter adapter) {
            this.adapter = new DropDownAdapter(adapter);
        }

        public void setPrompt2(CharSequence prompt) {
            this.prompt = prompt;
        }

        /**
         * Does nothing until setAdapter2 has run. The current selection is pre-checked in the
         * list. The spinner's text direction and alignment are copied to the list view so rows
         * read the same way as in the spinner.
         */
        public void show(int textDirection, int textAlignment) {
            if (adapter == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (prompt != null) {
                builder.setTitle(prompt);
            }
            
            dialog = builder.setSingleChoiceItems(adapter,spinner.getSelectedItemPosition(),this).create();
            View view = dialog.getListView();
            view.setTextDirection(textDirection);
            view.setTextAlignment(textAlignment);
            WLDialog.show(dialog);
        }
    }

    private SpinnerAdapter adapter;
    /**
     * Field initializers run after the Spinner constructor returns, so this is null during any
     * overriding call made from that constructor; setAdapter checks for this.
     */
    private DialogPopup dialogPopup = new DialogPopup();

    /**
     * In mirror mode 3 while mirroring, the frame filled by the superclass is replaced by one
     * sized from WLMirrorMode's width and height. It is shifted far out when the direct caller is
     * getMaxAvailableHeight.
     */
    public void getWindowVisibleDisplayFrame(Rect rect)
    {
        super.getWindowVisibleDisplayFrame(rect);
        boolean v = WEBLINK.getInstance().isMirroring();
        int t = WEBLINK.getInstance().getMirrorMode(); // Текущий режим зеркалирования

        // Если режим зеркалирования равен 3-му значит нужно вычислить правильные границы спинера
        if(v && t == 3)
        {
            StackTraceElement[] stactTrace = Thread.currentThread().getStackTrace(); // стек вызовов
            boolean getWindowVisibleDisplayFrameYet = false; // если в цикле встретилось getWindowVisibleDisplayFrame
            boolean findgetMaxAvailableHeight = false; // если сразу после getWindowVisibleDisplayFrame идёт getMaxAvailableHeight

            // Цикл проверяет, вызван ли getWindowVisibleDisplayFrame непосредственно из getMaxAvailableHeight
            for(int i = 0; i < stactTrace.length; ++i) {
                StackTraceElement stackTraceElement = stactTrace[i]; // текущий элемент стека вызовов
                // Если в стеке вызовов еще нет getWindowVisibleDisplayFrame
                if (!getWindowVisibleDisplayFrameYet) {
                    if (stackTraceElement.getMethodName().compareTo("getWindowVisibleDisplayFrame") == 0) {
                        // Если в стеке вызовов дошли до getWindowVisibleDisplayFrame
                        getWindowVisibleDisplayFrameYet = true;
                    }
                    continue;
                } else {
                    // Проверяется только элемент сразу после getWindowVisibleDisplayFrame
                    if (stackTraceElement.getMethodName().compareTo("getMaxAvailableHeight") == 0) {
                        findgetMaxAvailableHeight = true; // В цикле встретилось getMaxAvailableHeight
                    }
                    break;
                }
            }

            int Height = 0; // Высота экрана
            int Width = 0; // Ширина экрана
            Height = WLMirrorMode.getInstance().getHeight(); // Получение высоты экрана
            Width = WLMirrorMode.getInstance().getWidth(); // Получение ширины экрана

            // Если значение findgetMaxAvailableHeight равно true значит устанавливаем координаты спинера большими
            if(findgetMaxAvailableHeight){
                rect.left = 4000;
                rect.top = 4010;
            } else { // Если findgetMaxAvailableHeight равен false значит координаты устанавливаются стандартными
                rect.left = 0;
                rect.top = 10;
            }
            
            // Расчет границ спинера на экране
            rect.right = (int)rect.left + Width;

            // Высота определяется как сумма сдвига и значения Height - отступ снизу;
            rect.bottom = (int)rect.top + Height - 10;
        }
    }

    protected WLSpinner(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * In mode 2 the click is consumed and the superclass popup never opens; a second click while
     * the dialog is up does nothing.
     */
    @Override
    public boolean performClick() {
        int mirrorMode = WEBLINK.getInstance().getMirrorMode();
        if (mirrorMode == 2) {
            if (!dialogPopup.isShowing()) {
                dialogPopup.show(getTextDirection(), getTextAlignment());
            }
            return true;
        } else {
            return super.performClick();
        }
    }

    @Override
    public void setPrompt(CharSequence prompt) {
        super.setPrompt(prompt);
        // The prompt reaches the dialog only if mode 2 is active at this call; in other modes only
        // the superclass keeps it.
        if (WEBLINK.getInstance().getMirrorMode() == 2) {
            dialogPopup.setPrompt2(prompt);
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        // Each call wraps the new adapter in a fresh DropDownAdapter; a dialog that is already
        // open keeps the adapter it was built with.
        if (WEBLINK.getInstance().getMirrorMode() == 2 && dialogPopup != null) {
            dialogPopup.setAdapter2(adapter);
        }
    }
}
