/*
 * Adapts two item lists to DiffUtil so that subclasses compare single items instead of positions.
 */
package ru.vellanix.core.widget.recyclerview;

import androidx.annotation.Nullable;
import androidx.core.util.ObjectsCompat;
import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public abstract class ListDiffCallback<T> extends DiffUtil.Callback {

    private final List<T> mOldItems;
    private final List<T> mNewItems;

    public ListDiffCallback(@Nullable List<T> oldItems, @Nullable List<T> newItems) {
        mOldItems = oldItems;
        mNewItems = newItems;
    }

    @Override
    public final int getOldListSize() {
        // A null list counts as empty, so diffing from or to null gives only insertions or only
        // removals.
        return mOldItems == null ? 0 : mOldItems.size();
    }

    @Override
    public final int getNewListSize() {
        return mNewItems == null ? 0 : mNewItems.size();
    }

    public abstract boolean areItemsTheSame(T oldItem, T newItem);

    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // DiffUtil only passes positions below the reported sizes, so a null list, whose size is
        // zero, is never indexed here.
        return areItemsTheSame(mOldItems.get(oldItemPosition), mNewItems.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return ObjectsCompat.equals(mOldItems.get(oldItemPosition), mNewItems.get(newItemPosition));
    }

    @Override
    @Nullable
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // The new item itself is returned as the payload, so a partial bind receives the updated
        // object.
        return mNewItems.get(newItemPosition);
    }
}
