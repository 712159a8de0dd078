/*
 * Keeps the player screen's colours in step with its art. setArtUri loads the art into the image
 * view and asks FrescoImageHelper for a ColorScheme from the same request. applyColorScheme then
 * paints that scheme onto the window background, the list, the gradient tints, the toolbar and
 * title text, and the menu icons. The art and the last scheme stay in the helper, while views are
 * attached in onViewCreated and dropped in onDestroyView, so a re-created view gets the previous
 * art and colours straight away. Art set while no view is attached is only stored until a view is
 * attached.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.screen.player.colorscheme.ColorScheme;
import ru.vellanix.apps.ultima.screen.player.colorscheme.ColorSchemeFactory;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistAdapter;
import ru.vellanix.apps.ultima.utils.FrescoImageHelper;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.Assertions;

/**
 * Shows the art on the player screen and gives the window, toolbar, gradients and list the art's colours.
 * The art and its colours are kept across view re-creation (the fragment is retained).
 */
final class ColorizationHelper {

    private final FrescoImageHelper mImageHelper;
    /**
     * Starts as the factory default and is replaced by each scheme computed from art; it is not
     * reset when the view goes away.
     */
    private ColorScheme mColorScheme;
    @Nullable
    private ArtUri mArtUri;
    /**
     * The colour scheme request for the art now shown; at most one runs at a time.
     */
    @Nullable
    private Disposable mColorSchemeDisposable;

    /**
     * View-bound fields: set together in onViewCreated and cleared together in onDestroyView. A
     * non-null mImage marks them all present, while mTitle and mMenu are optional.
     */
    private Context mContext;
    private Window mWindow;
    private SimpleDraweeView mImage;
    private AppCompatImageView mTopGradient;
    private AppCompatImageView mBottomGradient;
    private TextView mTitle;
    private RecyclerView mRecyclerView;
    private Toolbar mToolbar;
    @Nullable
    private Menu mMenu;

    public ColorizationHelper(@NonNull FrescoImageHelper imageHelper, @NonNull ColorSchemeFactory colorSchemeFactory) {
        Assertions.throwIfNull(imageHelper, colorSchemeFactory);
        mImageHelper = imageHelper;
        mColorScheme = colorSchemeFactory.createDefault();
    }

    public void onViewCreated(@NonNull Context context, @NonNull Window window, @NonNull SimpleDraweeView image,
                              @NonNull AppCompatImageView topGradient, @NonNull AppCompatImageView bottomGradient,
                              @Nullable TextView title, @NonNull RecyclerView recyclerView,
                              @NonNull PlaylistAdapter adapter, @NonNull Toolbar toolbar) {
        Assertions.throwIfNull(context, window, image, topGradient, bottomGradient);
        Assertions.throwIfNull(recyclerView, adapter, toolbar);
        mContext = context;
        mWindow = window;
        mImage = image;
        mTopGradient = topGradient;
        mBottomGradient = bottomGradient;
        mTitle = title;
        mRecyclerView = recyclerView;
        mToolbar = toolbar;
        // The remembered colours are applied before the art is reloaded, so new views never show
        // unstyled.
        applyColorScheme();
        if (mArtUri != null) {
            showArt(mArtUri);
        }
    }

    public void onDestroyView() {
        // Cancelled first so that a scheme arriving afterwards cannot touch the views being
        // released.
        cancelColorScheme();
        mContext = null;
        mWindow = null;
        mImage = null;
        mTopGradient = null;
        mBottomGradient = null;
        mTitle = null;
        mRecyclerView = null;
        mToolbar = null;
        mMenu = null;
    }

    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        mMenu = menu;
        applyColorScheme();
    }

    public void setArtUri(@NonNull ArtUri artUri) {
        Assertions.throwIfNull(artUri);
        mArtUri = artUri;
        if (mImage != null) {
            showArt(artUri);
        }
    }

    private void showArt(@NonNull ArtUri artUri) {
        // Art is requested at the view's larger side. Before layout both sides are 0, so the
        // screen width is used instead; for example, a 0x0 view on a 1080-pixel-wide screen
        // requests 1080.
        final int maxDim = Math.max(mImage.getWidth(), mImage.getHeight());
        final Uri uri = artUri.getUri(maxDim > 0 ? maxDim : mContext.getResources().getDisplayMetrics().widthPixels);
        mImage.setImageURI(uri);
        // Drops the scheme request for the previous art, so an older, slower result cannot
        // overwrite the colours of the newer art.
        cancelColorScheme();
        mColorSchemeDisposable = mImageHelper.colorSchemeNew(ImageRequest.fromUri(uri), mContext)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(colorScheme -> {
                    mColorScheme = colorScheme;
                    applyColorScheme();
                }, SafeLog::log);
    }

    private void applyColorScheme() {
        if (mImage == null) {
            return;
        }
        // The same background colour goes to the decor view, the list and both gradient tints, so
        // the gradients fade into the background.
        final int background = mColorScheme.getBackgroundColor();
        final int text = TintHelper.primaryTextColor(mColorScheme.getPrimaryTextColor());
        mWindow.getDecorView().setBackgroundColor(background);
        mRecyclerView.setBackgroundColor(background);
        ImageViewCompat.setImageTintList(mTopGradient, ColorStateList.valueOf(background));
        ImageViewCompat.setImageTintList(mBottomGradient, ColorStateList.valueOf(background));
        mToolbar.setTitleTextColor(text);
        if (mTitle != null) {
            mTitle.setTextColor(text);
        }
        if (mMenu != null) {
            for (int i = 0; i < mMenu.size(); i++) {
                final Drawable icon = mMenu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() keeps this tint from changing other users of the same drawable, and
                    // wrap() lets DrawableCompat tint it on older platforms.
                    final Drawable tinted = DrawableCompat.wrap(icon.mutate());
                    DrawableCompat.setTint(tinted, TintHelper.buttonIconColor(mColorScheme.getPrimaryTextColor()));
                    mMenu.getItem(i).setIcon(tinted);
                }
            }
        }
    }

    private void cancelColorScheme() {
        // The field is nulled after disposing, so a second call does nothing.
        if (mColorSchemeDisposable != null) {
            mColorSchemeDisposable.dispose();
            mColorSchemeDisposable = null;
        }
    }
}
