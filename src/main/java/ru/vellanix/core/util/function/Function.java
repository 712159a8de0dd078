/*
 * Maps one value of a type to a result of another type.
 */
package ru.vellanix.core.util.function;

public interface Function<T, R> {
    R apply(T t);
}
