// Stand-in for androidx.car.app.model.ItemList (Car App Library, not on Maven Central): the rows or
// tiles of a template.
package androidx.car.app.model;

import java.util.ArrayList;
import java.util.List;

public final class ItemList {
    public interface OnSelectedListener {
        void onSelected(int selectedIndex);
    }

    private final List<Item> mItems = new ArrayList<>();
    private CharSequence mNoItemsMessage;
    private OnSelectedListener mOnSelectedListener;
    private int mSelectedIndex;

    public List<Item> getItems() { return mItems; }

    public OnSelectedListener getOnSelectedListener() { return mOnSelectedListener; }

    public static final class Builder {
        private final ItemList mList = new ItemList();

        public Builder addItem(Item item) { mList.mItems.add(item); return this; }

        public Builder setNoItemsMessage(CharSequence message) { mList.mNoItemsMessage = message; return this; }

        public Builder setOnSelectedListener(OnSelectedListener listener) { mList.mOnSelectedListener = listener; return this; }

        public Builder setSelectedIndex(int index) { mList.mSelectedIndex = index; return this; }

        /**
         * The list is returned without checks, whereas the library throws IllegalStateException
         * when a selection listener is set but the list is empty.
         */
        public ItemList build() { return mList; }
    }
}
