/*
 * An action that runs with no argument and returns nothing.
 */
package ru.vellanix.core.util.function;

public interface Action {
    void run();
}
