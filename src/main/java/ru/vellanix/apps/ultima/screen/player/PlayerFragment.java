/*
 * Drives the player screen's view. Dagger builds its dependencies in onCreate. It forwards play,
 * favourite, share and playlist-item actions to the presenter, and it renders what the presenter
 * pushes back: background art, playlist items and play or pause state. ButterKnife binds the view
 * fields in onViewCreated and releases them in onDestroyView, so every method that touches views
 * assumes it runs between those two calls. The instance is retained across configuration changes.
 * On each resume the purchase state decides whether the locked pro-features panel with its pager
 * of feature cards is shown and where the play button is anchored.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.ActionSheet;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AnyRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.UltimaApplication;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistAdapter;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.apps.ultima.screen.subscription.ui.PurchaseSubscriptionActivity;
import ru.vellanix.apps.ultima.widget.multiinset.MultiInsetConstraintLayout;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.LifecycleHelper;

public final class PlayerFragment extends Fragment implements PlayerContract.View {

    /**
     * Width in dp the image must reach before the toolbar shows the app title. It is converted to
     * pixels with the current display density on each layout change; for example, 360dp at density
     * 2.0 is 720px.
     */
    private static final int MIN_TOOLBAR_WIDTH_FOR_TITLE_DP = 360;

    /**
     * When a large batch lands at the top, the list first jumps to this position, so the smooth
     * scroll back to row 0 animates across at most this many rows.
     */
    private static final int MAX_PLAYLIST_ITEMS_FOR_SMOOTH_SCROLL = 20;

    /**
     * Filled by the Dagger component in onCreate. It receives the image, gradients, toolbar and
     * list in onViewCreated and is released again in onDestroyView.
     */
    @Inject ColorizationHelper mColorizationHelper;

    /**
     * Passed together with the presenter to LifecycleHelper.addObservers in onCreate, right after
     * injection.
     */
    @Inject PlayerContract.Model mModel;

    /**
     * Each bound view below is valid only between ButterKnife.bind in onViewCreated and unbind in
     * onDestroyView, which sets every one of them back to null.
     */
    @BindView(R.id.constraintLayout) MultiInsetConstraintLayout constraintLayout;
    @BindView(R.id.play_button) FloatingActionButton mPlayButton;
    @BindView(R.id.playlist_recycler_view) RecyclerView mPlaylistRecyclerView;
    @BindView(R.id.image) SimpleDraweeView mImage;
    @BindView(R.id.bottom_gradient) AppCompatImageView mBottomGradient;
    @BindView(R.id.top_gradient) AppCompatImageView mTopGradient;
    @BindView(R.id.toolbar) Toolbar mToolbar;

    /**
     * Views of the pro-features panel, hidden by enablePROMode and shown by disablePROMode.
     */
    @BindView(R.id.pro_features_slider) ViewPager viewPager;
    @BindView(R.id.pro_features_layout) View proFeaturesLayout;
    @BindView(R.id.pro_features_blurredView) View proFeaturesBlurredView;
    @BindView(R.id.action_button) TextView actionButton;

    /**
     * Handle returned by ButterKnife.bind. onDestroyView unbinds it and nulls it, so the next view
     * gets a fresh binding.
     */
    private Unbinder mUnbinder;

    /**
     * Created once with the retained fragment, so it outlives each view. onDestroyView detaches it
     * from the RecyclerView and removes its observer and listener.
     */
    private final PlaylistAdapter mPlaylistAdapter = new PlaylistAdapter();
    /**
     * Assigned through setPresenter, which Dagger calls during inject in onCreate.
     */
    PlayerContract.Presenter mPresenter;

    // Shows the toolbar title only when the image is wide enough
    private final View.OnLayoutChangeListener mOnImageLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        // Acts only when the width actually changed and is positive, so a repeated layout at the
        // same size or a zero-width pass leaves the current title untouched.
        int width = right - left;
        if (width != (oldRight - oldLeft) && width > 0) {
            if (width >= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_TOOLBAR_WIDTH_FOR_TITLE_DP, getResources().getDisplayMetrics())) {
                mToolbar.setTitle(R.string.app_name);
            } else {
                mToolbar.setTitle(null);
            }
        }
    };

    // Regulates if RecyclerView is smoothly scrolled when playlist items are inserted
    private final RecyclerView.AdapterDataObserver mPlaylistAdapterObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // The cast holds because onViewCreated installs a LinearLayoutManager on this list.
            int firstVisibleItemPosition = ((LinearLayoutManager) mPlaylistRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            // Scrolls only when the first visible row is 0 and the items were inserted at the top.
            // If the user is further down the list, the inserts leave their position alone.
            if (firstVisibleItemPosition != RecyclerView.NO_POSITION && firstVisibleItemPosition == 0 && positionStart == 0) {
                // For example, with 50 new items the list jumps to row 20 first, then
                // smooth-scrolls back to 0 over 20 rows instead of 50.
                if (itemCount > MAX_PLAYLIST_ITEMS_FOR_SMOOTH_SCROLL) {
                    mPlaylistRecyclerView.scrollToPosition(MAX_PLAYLIST_ITEMS_FOR_SMOOTH_SCROLL);
                }
                mPlaylistRecyclerView.smoothScrollToPosition(0);
            }
        }
    };

    private final PlaylistAdapter.InteractionListener mPlaylistAdapterListener = new PlaylistAdapter.InteractionListener() {

        @Override
        public void onFavouriteButtonClick(@NonNull PlaylistItem item) {
            // Fails fast on a null item before it reaches the presenter; the same check guards the
            // actions callback below.
            Assertions.throwIfNull(item);
            mPresenter.onPlaylistItemFavouriteButtonClick(item);
        }

        @Override
        public void onActionsButtonClick(@NonNull PlaylistItem item) {
            Assertions.throwIfNull(item);
            mPresenter.onPlaylistItemActionsButtonClick(item);
        }
    };

    /**
     * Pager adapter for the feature cards, recreated in every onViewCreated because the pager is a
     * new view each time.
     */
    CustomPagerAdapter mAdapter;

    /**
     * Pages of the pro-features pager in declaration order. The adapter maps pager position n to
     * values()[n], so reordering constants reorders pages and adding one adds a page.
     */
    public enum CustomPagerEnum {

        FEATURE1(R.string.PRO_FEATURE_TITLE1, R.string.PRO_FEATURE_DESCRIPTION1),
        FEATURE2(R.string.PRO_FEATURE_TITLE2, R.string.PRO_FEATURE_DESCRIPTION2),
        FEATURE3(R.string.PRO_FEATURE_TITLE3, R.string.PRO_FEATURE_DESCRIPTION3),
        FEATURE4(R.string.PRO_FEATURE_TITLE4, R.string.PRO_FEATURE_DESCRIPTION4),
        FEATURE5(R.string.PRO_FEATURE_TITLE5, R.string.PRO_FEATURE_DESCRIPTION5),
        FEATURE6(R.string.PRO_FEATURE_TITLE6, R.string.PRO_FEATURE_DESCRIPTION6);

        private int mTitleResId;
        private int mDescriptionResId;

        CustomPagerEnum(int titleResId, int descriptionResId) {
            mTitleResId = titleResId;
            mDescriptionResId = descriptionResId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }

        public int getDescriptionResId() {
            return mDescriptionResId;
        }
    }

    public PlayerFragment() {
        // Keeps this instance across configuration changes, so the injected objects, presenter and
        // playlist adapter survive while the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injects the helper and the model, and supplies the presenter through setPresenter. The
        // module receives this fragment for both of its constructor arguments.
        DaggerPlayerComponent.builder()
                .playerModule(new PlayerModule(this, this))
                .build().inject(this);

        // Must follow injection, because both objects are still null before it.
        LifecycleHelper.addObservers(this, mModel, mPresenter);

        // Opts in to the options-menu callbacks below.
        setHasOptionsMenu(true);
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requests that window insets be dispatched again to the newly created view hierarchy.
        ViewCompat.requestApplyInsets(view);

        // Must precede every use of the bound fields in the rest of this method.
        mUnbinder = ButterKnife.bind(this, view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mPlaylistRecyclerView.setLayoutManager(layoutManager);
        mPlaylistRecyclerView.setAdapter(mPlaylistAdapter);
        mPlaylistAdapter.registerAdapterDataObserver(mPlaylistAdapterObserver);
        mPlaylistAdapter.setInteractionListener(mPlaylistAdapterListener);
        // Hands the bound views and the adapter to the helper; onDestroyView releases them from it
        // first.
        mColorizationHelper.onViewCreated(getContext(), getActivity().getWindow(), mImage, mTopGradient, mBottomGradient,
                null, mPlaylistRecyclerView, mPlaylistAdapter, mToolbar);
        // Paired with the removal in onDestroyView so the retained listener does not stay on a
        // discarded view.
        mImage.addOnLayoutChangeListener(mOnImageLayoutChangeListener);

        mAdapter = new CustomPagerAdapter(getActivity());
        viewPager.setAdapter(mAdapter);

        // The button text comes from resources. An empty title hides the button, and
        // onActionButtonClick repeats the same check before opening anything.
        String actionButtonTitle = getString(R.string.ACTION_BUTTON_TITLE);
        Uri actionButtonUrl = Uri.parse(getString(R.string.ACTION_BUTTON_URL));

        if (actionButtonTitle != null && !actionButtonTitle.isEmpty() && actionButtonUrl != null) {
            actionButton.setText(actionButtonTitle);
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume rather than once, so a purchase made while this fragment was
        // paused, for example on the subscription screen, takes effect on return.
        if (UltimaApplication.getPurchaseController().isPROVersionEnabled()) {
            enablePROMode();
        } else {
            disablePROMode();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        // Installs the bound toolbar as the action bar only when the host is an AppCompatActivity.
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).setSupportActionBar(mToolbar);
        }
    }

    @Override
    public void onDestroyView() {
        // Helper, listener, observer and adapter are detached before unbind, since those calls
        // still read bound fields. setAdapter(null) detaches the retained adapter from the
        // discarded list.
        mColorizationHelper.onDestroyView();
        mPlaylistAdapter.setInteractionListener(null);
        mPlaylistAdapter.unregisterAdapterDataObserver(mPlaylistAdapterObserver);
        mPlaylistRecyclerView.setAdapter(null);
        mImage.removeOnLayoutChangeListener(mOnImageLayoutChangeListener);
        mUnbinder.unbind();
        mUnbinder = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.player2, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mColorizationHelper.onPrepareOptionsMenu(menu);

        // Hide `information` menu item
        boolean hasInformationLinks = getResources().getStringArray(R.array.station_info_links_titles).length != 0;
        if(hasInformationLinks == false) {
            menu.findItem(R.id.info).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.info) {

            // Titles and URLs are paired by index: the sheet position the user picks selects
            // infoUrls[position].
            String[] infoTitles = getResources().getStringArray(R.array.station_info_links_titles);
            String[] infoUrls = getResources().getStringArray(R.array.station_info_links_urls);

            // Copied into a List because the ActionSheet constructor takes one.
            List<String> infoTitlesList = new ArrayList<>();
            infoTitlesList.addAll(Arrays.asList(infoTitles));

            // Shows a modal sheet of the link titles plus a dismiss entry. Picking a title opens
            // its URL with an ACTION_VIEW intent.
            new ActionSheet(getContext(), infoTitlesList)
                    .setTitle(getString(R.string.STATION_LINKS_MODAL_TITLE))
                    .setCancelTitle(getString(R.string.dismiss))
                    .setColorSelected(Color.argb(255, 0, 0, 0))
                    .setColorTitle(Color.argb(255, 55, 55, 55))
                    .setColorTitleCancel(Color.argb(255, 35, 35, 35))
                    .setColorData(Color.argb(255, 85, 85, 85))
                    .create((actionSheet, position) -> {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(infoUrls[position])));
                    });
        } else if (UltimaApplication.getPurchaseController().isPROVersionEnabled()) {
            // Reached only for non-info items when pro is enabled. Favourite and share go to the
            // presenter and are reported as handled.
            switch (item.getItemId()) {
                case R.id.favourite:
                    mPresenter.onFavourites();
                    return true;
                case R.id.share:
                    mPresenter.onShareButtonClick();
                    return true;
                default:
                    return false;
            }
        } else {
            // Without pro, every other menu item shows this warning toast instead of running.
            Toast.makeText(getContext(), R.string.PRO_FEATURE_TOAST_WARNING, Toast.LENGTH_LONG).show();
        }
        // The info branch and the toast branch both end here and return false.
        return false;
    }

    @Override
    @Inject
    public void setPresenter(@NonNull PlayerContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Nullable @Override
    public PlayerContract.Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void setBackgroundImageUri(@Nullable ArtUri artUri) {
        // A null URI falls back to the bundled placeholder drawable. It is wrapped as an ArtUri
        // that ignores maxDim and builds an android.resource URI through getUriToResource.
        if (artUri == null) {
            // If there is not any URI provided place default resource
            artUri = new ArtUri() {
                @NonNull @Override
                public Uri getUri(int maxDim) {
                    // getContext() is read each time the helper asks for the URI, not when the
                    // wrapper is created.
                    return PlayerFragment.getUriToResource(getContext(), R.drawable.vc_song_art_placeholder_rasterized);
                }
            };
            mColorizationHelper.setArtUri(artUri);
        } else {
            mColorizationHelper.setArtUri(artUri);
        }
    }

    public static final Uri getUriToResource(@NonNull Context context, @AnyRes int resId) throws Resources.NotFoundException {
        Resources res = context.getResources();
        return Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                res.getResourcePackageName(resId) + '/' +
                res.getResourceTypeName(resId) + '/' +
                res.getResourceEntryName(resId));
    }

    @Override
    public void setPlaylistItems(@NonNull List<PlaylistItem> items) {
        // Delegates to the retained adapter, which holds the items even while no view is attached.
        mPlaylistAdapter.setItems(items);
    }

    @Override
    public void showPlayingState() {
        // Signals playback through the button's activated flag; showPausedState clears it.
        mPlayButton.setActivated(true);
    }

    @Override
    public void showPausedState() {
        mPlayButton.setActivated(false);
    }

    @OnClick(R.id.play_button)
    void onPlayButtonClick() {
        mPresenter.onPlayButtonClick();
    }

    @OnClick(R.id.gopro_button)
    void onGoProButtonClick() {
        // Opens the subscription screen. onResume re-checks the purchase state when this fragment
        // comes back.
        startActivity(new Intent(getActivity(), PurchaseSubscriptionActivity.class));
    }

    @OnClick(R.id.action_button)
    void onActionButtonClick() {
        // Re-reads the same resources as onViewCreated and opens the URL only if the title is
        // non-empty.
        String actionButtonTitle = getString(R.string.ACTION_BUTTON_TITLE);
        Uri actionButtonUrl = Uri.parse(getString(R.string.ACTION_BUTTON_URL));

        if (actionButtonTitle != null && !actionButtonTitle.isEmpty() && actionButtonUrl != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, actionButtonUrl));
        }
    }

    /**
     * Hides the locked panel and pins the play button's bottom to the image's bottom with no
     * margin.
     */
    private void enablePROMode() {
        proFeaturesLayout.setVisibility(View.GONE);
        proFeaturesBlurredView.setVisibility(View.GONE);

        ConstraintSet constraintSet = new ConstraintSet();
        // Clones the current constraints, so applying them changes only the play button's bottom
        // connection.
        constraintSet.clone(constraintLayout);
        constraintSet.connect(R.id.play_button, ConstraintSet.BOTTOM, R.id.image, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(constraintLayout);
    }

    private void disablePROMode() {
        proFeaturesLayout.setVisibility(View.VISIBLE);
        proFeaturesBlurredView.setVisibility(View.VISIBLE);

        // The margin is 16dp plus the navigation bar height. For example, at density 3 with a
        // 144px bar it is 48 + 144 = 192px above the layout's bottom.
        int basePlayButtonBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.connect(R.id.play_button, ConstraintSet.BOTTOM, R.id.constraintLayout,
                ConstraintSet.BOTTOM, basePlayButtonBottomMargin + getSoftButtonsBarHeight());
        constraintSet.applyTo(constraintLayout);
    }

    /**
     * Returns real display height minus usable height, taken as the soft-buttons bar height; for
     * example, 2340 - 2214 = 126px. It is 0 when the two heights match, and 0 below API 17, where
     * getRealMetrics does not exist.
     */
    @SuppressLint("NewApi")
    private int getSoftButtonsBarHeight() {
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
        return 0;
    }

    /**
     * An inner class, so it can call the fragment's getString. Pages are inflated on demand into
     * the pager's container.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;

        public CustomPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // The position indexes CustomPagerEnum.values() directly and stays in range because
            // getCount returns that array's length.
            CustomPagerEnum customPagerEnum = CustomPagerEnum.values()[position];
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_profeature, collection, false);

            TextView titleTextView = layout.findViewById(R.id.feature_title);
            TextView descriptionTextView = layout.findViewById(R.id.feature_description);

            // The title is upper-cased using the default locale; getPageTitle returns the same
            // string without upper-casing.
            titleTextView.setText(getString(customPagerEnum.getTitleResId()).toUpperCase());
            descriptionTextView.setText(getString(customPagerEnum.getDescriptionResId()));

            // The inflated page is added here and also returned as the page key, which
            // isViewFromObject compares by identity.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the same view that instantiateItem returned as its key.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return CustomPagerEnum.values().length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CustomPagerEnum customPagerEnum = CustomPagerEnum.values()[position];
            return mContext.getString(customPagerEnum.getTitleResId());
        }
    }


}
