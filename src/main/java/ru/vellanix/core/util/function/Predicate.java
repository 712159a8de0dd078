/*
 * Tests a single value for a condition and answers true or false.
 */
package ru.vellanix.core.util.function;

public interface Predicate<T> {
    boolean test(T t);
}
