package ru.vellanix.core.presenter;

/**
 * Base of the screens' presenters.
 */
public interface BasePresenter {
}
