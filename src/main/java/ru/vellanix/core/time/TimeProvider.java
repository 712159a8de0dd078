/*
 * Gives the current time in milliseconds to code that reads a clock.
 */
package ru.vellanix.core.time;

public interface TimeProvider {
    long getTimeMs();
}
