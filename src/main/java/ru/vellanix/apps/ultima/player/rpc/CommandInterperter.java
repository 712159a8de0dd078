package ru.vellanix.apps.ultima.player.rpc;

import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Runs one named command with optional arguments, and can send a result back through the given
 * receiver.
 */
public interface CommandInterperter {
    void onCommand(@NonNull String command, @Nullable Bundle arguments, @Nullable ResultReceiver cb);
}
