package ru.vellanix.apps.ultima.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.annotation.NonNull;

import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.throwables.Impossibru;

public final class ClipboardHelper {

  private ClipboardHelper() {
    throw new Impossibru();
  }

  /**
   * Копирует данные {@code clipData} в системный буфер обмена.
   * @param context сontext
   * @param clipData объект буфера обмена
   */
  @SuppressWarnings("WeakerAccess")
  public static void copyToClipboardIfExist(@NonNull final Context context, @NonNull final ClipData clipData) {
    // Null context or clip data is rejected here before the system service is looked up.
    Assertions.throwIfNull(context, clipData);

    final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(clipData);
  }
}
