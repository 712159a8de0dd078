package ru.vellanix.core.model;

/**
 * State of a {@link StatefulModel}: a Parcelable or Serializable implementation is stored by {@link StatePersistor}.
 */
public interface ModelState {
}
