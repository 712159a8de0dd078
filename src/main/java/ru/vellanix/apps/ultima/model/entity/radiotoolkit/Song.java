package ru.vellanix.apps.ultima.model.entity.radiotoolkit;

import lombok.Value;

/**
 * A song of the radio-toolkit playlist API.
 */
@Value
public class Song {
    String artist;
    String title;
}
