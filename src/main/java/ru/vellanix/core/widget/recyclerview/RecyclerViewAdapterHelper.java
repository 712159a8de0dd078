/*
 * Static helpers that replace an adapter's backing list and notify the adapter only of the changes
 * DiffUtil finds. The diff is either computed on the calling thread, or computed on RxJava's
 * computation scheduler and applied on the Android main thread. Both paths share diff(), which
 * wraps the caller's predicate in a ListDiffCallback.
 */
package ru.vellanix.core.widget.recyclerview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.function.BiPredicate;
import ru.vellanix.core.util.throwables.Impossibru;

public final class RecyclerViewAdapterHelper {

    private RecyclerViewAdapterHelper() {
        // Any attempt to instantiate this utility holder, including by reflection, fails.
        throw new Impossibru();
    }

    public static <T> void setAdapterItems(@NonNull RecyclerView.Adapter<?> adapter,
                                           @NonNull List<T> items,
                                           @Nullable List<T> newItems,
                                           @NonNull BiPredicate<T, T> areItemsSame) {

        Assertions.throwIfNull(adapter, items, areItemsSame);

        // The diff must be computed before items is overwritten, because it reads the old contents
        // from that same list.
        final DiffUtil.DiffResult diffResult = diff(items, newItems, areItemsSame);

        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }

        // Dispatching after the list swap means the adapter sees the new items when it re-queries
        // counts and binds.
        diffResult.dispatchUpdatesTo(adapter);
    }

    public static <T> void setAdapterItemsAsync(@NonNull RecyclerView.Adapter<?> adapter,
                                                @NonNull List<T> items,
                                                @Nullable List<T> newItems,
                                                @NonNull BiPredicate<T, T> areItemsSame,
                                                @NonNull CompositeDisposable disposable) {

        Assertions.throwIfNull(adapter, items, areItemsSame, disposable);

        // Disposing any pending diff first lets only the latest call land; otherwise an older
        // result could apply stale newItems after a newer one.
        disposable.clear();

        disposable.add(
                Single
                        .fromCallable(() -> diff(items, newItems, areItemsSame))
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(diffResult -> {
                            // Drops the finished subscription so the container does not keep
                            // growing.
                            disposable.clear();

                            items.clear();
                            if (newItems != null) {
                                items.addAll(newItems);
                            }

                            diffResult.dispatchUpdatesTo(adapter);
                        })
        );
    }

    @NonNull
    private static <T> DiffUtil.DiffResult diff(@NonNull List<T> oldItems,
                                                @Nullable List<T> newItems,
                                                @NonNull BiPredicate<T, T> areItemsSame) {
        Assertions.throwIfNull(oldItems, areItemsSame);

        return DiffUtil.calculateDiff(new ListDiffCallback<T>(oldItems, newItems) {
            @Override
            public boolean areItemsTheSame(T oldItem, T newItem) {
                return areItemsSame.test(oldItem, newItem);
            }
        });
    }
}
