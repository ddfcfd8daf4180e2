/*
 * Keeps item delegates keyed by view type and picks one per item: the first delegate, in the order
 * added, whose isForViewType accepts the item. Both the view type lookup and the data conversion
 * repeat that scan. A delegate must therefore answer isForViewType the same way both times, or the
 * layout and the filling will come from different delegates.
 */
package com.dalmetia.ricedonate.framework.recyclerview.adapter;

import android.support.v4.util.SparseArrayCompat;

public class ItemViewDelegateManager<T> {
    //以视图类型为键保存委托
    SparseArrayCompat<ItemViewDelegate<T>> delegates = new SparseArrayCompat<>();

    public int getDelegateCount() {
        return delegates.size();
    }

    public int getItemViewType(T item, int position) {
        int delegatesCount = delegates.size();
        // Scans from the first added delegate. When several delegates match, the earliest
        // one decides the view type.
        for (int i = 0; i < delegatesCount; i++) {
            ItemViewDelegate<T> delegate = delegates.valueAt(i);

            if (delegate.isForViewType(item, position)) {
                return delegates.keyAt(i);
            }
        }
        // Every item must be accepted by some delegate, otherwise layout fails with this
        // exception.
        throw new IllegalArgumentException(
                "No ItemViewDelegate added that matches position=" + position + " in data source");
    }

    public ItemViewDelegate getDelegate(int viewType) {
        // Returns null for a view type that was never registered.
        return delegates.get(viewType);
    }

    public ItemViewDelegateManager<T> addDelegate(ItemViewDelegate<T> delegate) {

        // The key is the current count, so delegates get types 0, 1, 2 in order; a null delegate
        // is skipped and uses up no type.
        int viewType = delegates.size();
        if (delegate != null) {
            delegates.put(viewType, delegate);
            viewType++;
        }
        return this;
    }

    public void convert(RecyclerViewHolder holder, T item, int position) {
        int delegatesCount = delegates.size();
        for (int i = 0; i < delegatesCount; i++) {
            ItemViewDelegate<T> delegate = delegates.valueAt(i);
            if (delegate.isForViewType(item, position)) {
                delegate.convert(holder, item, position);
                return;
            }
        }
        throw new IllegalArgumentException(
                "No ItemViewDelegateManager added that matches position=" + position + " in data source");
    }
}
