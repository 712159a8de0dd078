/*
 * Turns Fresco image requests into RxJava sources: a Palette built from the decoded bitmap, a
 * ColorScheme taken from MediaNotificationProcessor, or a Completable that finishes once the image
 * is in the bitmap cache. Each public method does its work inside create, so nothing is fetched
 * until subscription, and each subscription starts its own pipeline request. Disposing the Rx
 * source closes the Fresco DataSource through setCancellable. The private subscriber classes pass
 * the pipeline's callbacks back to the emitter as success, completion or error.
 */
package ru.vellanix.apps.ultima.utils;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.palette.graphics.Palette;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import ru.vellanix.apps.ultima.screen.player.colorscheme.ColorScheme;
import ru.vellanix.apps.ultima.screen.player.colorscheme.mediastylepalette.MediaNotificationProcessor;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.function.Function;

public final class FrescoImageHelper {

    /**
     * Set once in the constructor and shared by all three request methods.
     */
    private ImagePipeline mImagePipeline;

    public FrescoImageHelper(@NonNull ImagePipeline imagePipeline) {
        Assertions.throwIfNull(imagePipeline);
        mImagePipeline = imagePipeline;
    }

    @NonNull
    public Single<Palette> palette(@NonNull final ImageRequest imageRequest) {
        // A null configurator means the Palette.Builder is used with its default settings.
        return palette(imageRequest, null);
    }

    @NonNull
    public Single<Palette> palette(
            @NonNull final ImageRequest imageRequest,
            @Nullable final Function<Palette.Builder, Palette.Builder> paletteConfigurator) {
        Assertions.throwIfNull(imageRequest);

        return Single.create(emitter -> {
            DataSource<CloseableReference<CloseableImage>> dataSource = mImagePipeline
                    .fetchDecodedImage(imageRequest, null);
            // Registered before subscribe, so a disposal that happens while the fetch is running
            // still closes the DataSource and its image reference.
            emitter.setCancellable(dataSource::close);
            // CallerThreadExecutor runs the callbacks on whichever thread the pipeline delivers
            // the result on. Palette generation and emission therefore happen on that thread, not
            // on an Rx scheduler.
            dataSource.subscribe(new PaletteImageSubscriber(emitter, paletteConfigurator), CallerThreadExecutor.getInstance());
        });
    }

    /**
     * Uses the same fetch and cancellation flow as palette, but the decoded bitmap goes through
     * MediaNotificationProcessor, which needs the Context passed here. The context is not
     * null-checked.
     */
    public Single<ColorScheme> colorSchemeNew(
            @NonNull final ImageRequest imageRequest,
            @NonNull Context context) {
        Assertions.throwIfNull(imageRequest);
        return Single.create(emitter -> {
            DataSource<CloseableReference<CloseableImage>> dataSource = mImagePipeline
                    .fetchDecodedImage(imageRequest, null);
            emitter.setCancellable(dataSource::close);
            dataSource.subscribe(new ColorSchemeNewImageSubscriber(emitter, context), CallerThreadExecutor.getInstance());
        });
    }

    @NonNull
    public Completable prefetchImage(@NonNull final ImageRequest imageRequest) {
        Assertions.throwIfNull(imageRequest);
        return Completable.create(emitter -> {
            // prefetchToBitmapCache yields no value, only completion or failure, hence
            // DataSource<Void>.
            DataSource<Void> dataSource = mImagePipeline.prefetchToBitmapCache(imageRequest, null);
            emitter.setCancellable(dataSource::close);
            dataSource.subscribe(new PrefetchSubscriber(emitter), CallerThreadExecutor.getInstance());
        });
    }

    private static final class PrefetchSubscriber extends BaseDataSubscriber<Void> {

        private final CompletableEmitter mEmitter;

        public PrefetchSubscriber(CompletableEmitter emitter) {
            mEmitter = emitter;
        }

        /**
         * Intermediate results are ignored; completion is emitted only once the DataSource reports
         * that it has finished.
         */
        @Override
        protected void onNewResultImpl(DataSource<Void> dataSource) {
            if (dataSource.isFinished()) {
                mEmitter.onComplete();
            }
        }

        @Override
        protected void onFailureImpl(DataSource<Void> dataSource) {
            // Passes the pipeline's failure cause straight to the Completable.
            mEmitter.onError(dataSource.getFailureCause());
        }
    }

    /**
     * Builds the Palette inside the callback because the bitmap is only valid for the duration of
     * onNewResultImpl.
     */
    private static final class PaletteImageSubscriber extends BaseBitmapDataSubscriber {

        private final SingleEmitter<Palette> mEmitter;
        private final Function<Palette.Builder, Palette.Builder> mPaletteConfigurator;

        public PaletteImageSubscriber(
                SingleEmitter<Palette> emitter,
                Function<Palette.Builder, Palette.Builder> paletteConfigurator) {
            mEmitter = emitter;
            mPaletteConfigurator = paletteConfigurator;
        }

        @Override
        protected void onNewResultImpl(Bitmap bitmap) {
            // Any Throwable from Palette creation or from the configurator is sent to onError
            // instead of escaping onto the pipeline's thread.
            try {
                Palette.Builder builder = Palette.from(bitmap);
                if (mPaletteConfigurator != null) {
                    // The configurator's return value replaces the builder, so it may return the
                    // same builder or a new one.
                    builder = mPaletteConfigurator.apply(builder);
                }
                mEmitter.onSuccess(builder.generate());
            } catch (Throwable throwable) {
                mEmitter.onError(throwable);
            }
        }

        @Override
        protected void onFailureImpl(
                DataSource<CloseableReference<CloseableImage>> dataSource) {
            mEmitter.onError(dataSource.getFailureCause());
        }
    }

    private static final class ColorSchemeNewImageSubscriber extends BaseBitmapDataSubscriber {

        private final SingleEmitter<ColorScheme> mEmitter;
        private final Context context;

        public ColorSchemeNewImageSubscriber(SingleEmitter<ColorScheme> emitter, Context context) {
            mEmitter = emitter;
            this.context = context;
        }

        @Override
        protected void onNewResultImpl(Bitmap bitmap) {
            try {
                // A new processor is made for each result, so no color state carries over between
                // images.
                MediaNotificationProcessor processor = new MediaNotificationProcessor(context);
                processor.getPaletteSync(bitmap);
                // Only the background and primary text colors are taken from the processor into
                // the ColorScheme.
                ColorScheme colorScheme = new ColorScheme(processor.getBackgroundColor(), processor.getPrimaryTextColor());
                mEmitter.onSuccess(colorScheme);
            } catch (Throwable throwable) {
                mEmitter.onError(throwable);
            }
        }

        @Override
        protected void onFailureImpl(
                DataSource<CloseableReference<CloseableImage>> dataSource) {
            mEmitter.onError(dataSource.getFailureCause());
        }
    }

}
