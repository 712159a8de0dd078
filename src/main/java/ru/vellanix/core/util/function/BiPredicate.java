/*
 * Tests a pair of values, one of each type, for a condition.
 */
package ru.vellanix.core.util.function;

public interface BiPredicate<T, U> {
    boolean test(T t, U u);
}
