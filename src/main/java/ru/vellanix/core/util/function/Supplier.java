/*
 * Returns a value of its type on each call and takes no input.
 */
package ru.vellanix.core.util.function;

public interface Supplier<T> {
    T get();
}
