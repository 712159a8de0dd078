/*
 * Bitmap helpers. One fits a bitmap inside a bounding box while keeping its aspect ratio. The
 * other reads an already decoded image from Fresco's in-memory bitmap cache without starting a
 * fetch.
 */
package ru.vellanix.apps.ultima.utils;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

public final class BitmapUtils {
  private BitmapUtils() { throw new UnsupportedOperationException("This is a utility class and cannot be instantiated"); }

  /**
   * Масштабирует Bitmap параметра {@code bitmap} с сохранием соотношения сторон.
   */
  @NonNull
  public static Bitmap scaleBitmap(@NonNull final Bitmap bitmap, final int maxWidth, final int maxHeight) {
    // The smaller of the two ratios wins. For 400x200 into 100x100: ax=0.25, ay=0.5, a=0.25,
    // result 100x50. When both ratios exceed 1 the image is enlarged.
    final float ax = (float) maxWidth / (float) bitmap.getWidth();
    final float ay = (float) maxHeight / (float) bitmap.getHeight();
    final float a = Math.min(ax, ay);
    final int scaledWidth = (int) ((float) bitmap.getWidth() * a);
    final int scaledHeight = (int) ((float) bitmap.getHeight() * a);
    return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
  }

  @Nullable
  public static Bitmap getBitmapFromCache(@NonNull final ImageRequest imageRequest) {
    final ImagePipeline imagePipeline = Fresco.getImagePipeline();
    final DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchImageFromBitmapCache(imageRequest, null);
    Bitmap bitmap = null;
    try {
      // The result may be null, for example on a cache miss; the method then returns null.
      CloseableReference<CloseableImage> imageReference = dataSource.getResult();
      CloseableImage image = imageReference == null ? null : imageReference.get();
      if (image instanceof CloseableBitmap) {
        bitmap = Bitmap.createBitmap(((CloseableBitmap) image).getUnderlyingBitmap());
      }
      // The new Bitmap is built before the cache reference is released.
      CloseableReference.closeSafely(imageReference);
    } finally {
      // In finally, so the data source is closed even when reading the result throws.
      dataSource.close();
    }
    return bitmap;
  }

}
