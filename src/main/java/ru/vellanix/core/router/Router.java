package ru.vellanix.core.router;

/**
 * Base of the screens' navigation interfaces.
 */
public interface Router {
}
