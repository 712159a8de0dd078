/*
 * List helpers for predicate-based search, removal and in-place replacement, bounded copies of the
 * front, back or a suffix, first and last element access, and array wrapping. The searches use
 * get(i), so they are cheapest on random-access lists. Removal and replacement go through
 * iterators and change the passed list itself, while the slice methods return new ArrayList
 * copies.
 */
package ru.vellanix.core.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import ru.vellanix.core.util.function.Function;
import ru.vellanix.core.util.function.Predicate;
import ru.vellanix.core.util.throwables.Impossibru;

public final class Lists {
    public static final int NO_INDEX = -1;

    private Lists() {
        throw new Impossibru();
    }

    public static <T> int indexOf(@NonNull List<T> list, @NonNull Predicate<T> predicate) {
        for (int i = 0, size = list.size(); i < size; i++) {
            if (predicate.test(list.get(i))) {
                return i;
            }
        }
        return NO_INDEX;
    }

    /**
     * Scans the whole list and overwrites the result on each match, so the last match wins; with
     * matches at 1 and 4 it returns 4.
     */
    public static <T> int lastIndexOf(@NonNull List<T> list, @NonNull Predicate<T> predicate) {
        int result = NO_INDEX;
        for (int i = 0, size = list.size(); i < size; i++) {
            if (predicate.test(list.get(i))) {
                result = i;
            }
        }
        return result;
    }

    public static <T> boolean removeIf(@NonNull List<T> list, @NonNull Predicate<T> predicate) {
        boolean changed = false;
        // Iterator.remove avoids ConcurrentModificationException; an unmodifiable or fixed-size
        // list throws UnsupportedOperationException at the first match.
        for (Iterator<T> iterator = list.iterator(); iterator.hasNext(); ) {
            if (predicate.test(iterator.next())) {
                iterator.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * ListIterator.set replaces each match in place without changing the size, so fixed-size lists
     * such as the result of from are accepted.
     */
    public static <T> boolean replaceAllByCondition(@NonNull List<T> list, @NonNull Predicate<T> predicate, @NonNull Function<T, T> f) {
        ListIterator<T> listIterator = list.listIterator();
        boolean changed = false;
        while (listIterator.hasNext()) {
            T e = listIterator.next();
            if (predicate.test(e)) {
                listIterator.set(f.apply(e));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Same as replaceAllByCondition, but stops after the first match.
     */
    public static <T> boolean replaceByCondition(@NonNull List<T> list, @NonNull Predicate<T> predicate, @NonNull Function<T, T> f) {
        ListIterator<T> listIterator = list.listIterator();
        while (listIterator.hasNext()) {
            T e = listIterator.next();
            if (predicate.test(e)) {
                listIterator.set(f.apply(e));
                return true;
            }
        }
        return false;
    }

    @NonNull
    public static <T> List<T> headSlice(@NonNull List<T> list, int maxCount) {
        if(maxCount < 0) throw new IllegalArgumentException("max count mustn't be less than 0");
        // Clamping lets maxCount exceed the size: size 3 with maxCount 5 copies all 3 elements.
        int subListSize = Math.min(list.size(), maxCount);
        return new ArrayList<>(list.subList(0, subListSize));
    }

    @NonNull
    public static <T> List<T> tailSlice(@NonNull List<T> list, int maxCount) {
        if(maxCount < 0) throw new IllegalArgumentException("max count mustn't be less than 0");
        int size = list.size();
        // Size 5 with maxCount 2 gives tailFrom 3, which copies the elements at 3 and 4; maxCount
        // 0 gives an empty list.
        int tailFrom = Math.max(0, list.size() - maxCount);
        return new ArrayList<>(list.subList(tailFrom, size));
    }

    @NonNull
    public static <T> List<T> sliceFrom(@NonNull List<T> list, int fromIndex) {
        if(fromIndex < 0) throw new IllegalArgumentException("fromIndex mustn't be less than 0");
        // A fromIndex past the end clamps to the size and gives an empty list instead of throwing.
        int start = Math.min(list.size(), fromIndex);
        return new ArrayList<>(list.subList(start, list.size()));
    }

    @Nullable
    public static <T> T head(@NonNull List<T> list) {
        // There is no emptiness check, so an empty list throws IndexOutOfBoundsException; tail
        // behaves the same way.
        return list.get(0);
    }

    @Nullable
    public static <T> T tail(@NonNull List<T> list) {
        return list.get(list.size() - 1);
    }

    @NonNull
    public static <T> List<T> from(@NonNull T ...items) {
        // The result is a fixed-size list backed by items: set writes through to the array, while
        // add and remove throw UnsupportedOperationException.
        return Arrays.asList(items);
    }

}
