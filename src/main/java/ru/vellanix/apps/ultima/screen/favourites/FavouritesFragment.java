/*
 * Dagger injects the model field and hands the presenter in through setPresenter, and both are
 * then attached to the fragment's lifecycle. The presenter drives the views found in
 * onViewCreated, and list and button clicks go straight back to the presenter. The adapter lives
 * as long as the fragment, while the views are rebuilt with each view lifecycle.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import javax.inject.Inject;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistAdapter;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.core.util.LifecycleHelper;

/**
 * The favourite songs, under a header with the current track.
 */
public final class FavouritesFragment extends Fragment implements FavouritesContract.View {

    @Inject FavouritesContract.Model mModel;

    private FavouritesContract.Presenter mPresenter;
    /**
     * Created with the fragment, not with the view, so the same adapter is reattached after the
     * view is rebuilt.
     */
    private final PlaylistAdapter mAdapter = new PlaylistAdapter();

    private View mProgress;
    private View mEmpty;
    private RecyclerView mRecyclerView;
    private TextView mTitle;
    private TextView mSubtitle;
    private SimpleDraweeView mArt;
    private View mPlayButton;

    /**
     * Forwards the adapter's item clicks. mPresenter is set during injection in onCreate, before
     * any view exists to be clicked.
     */
    private final PlaylistAdapter.InteractionListener mAdapterListener = new PlaylistAdapter.InteractionListener() {
        @Override
        public void onFavouriteButtonClick(@NonNull PlaylistItem item) {
            mPresenter.onPlaylistItemFavouriteButtonClick(item);
        }

        @Override
        public void onActionsButtonClick(@NonNull PlaylistItem item) {
            mPresenter.onPlaylistItemActionsButtonClick(item);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before addObservers: Dagger sets mModel and then calls the @Inject
        // setPresenter, so both are non-null when they are handed on.
        DaggerFavouritesComponent.builder()
                .favouritesModule(new FavouritesModule(this, this))
                .build().inject(this);
        // Passes the model and the presenter to LifecycleHelper with this fragment; their
        // @OnLifecycleEvent methods act only once they are registered with a lifecycle.
        LifecycleHelper.addObservers(this, mModel, mPresenter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_favourites, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgress = view.findViewById(R.id.favourites_progress);
        mEmpty = view.findViewById(R.id.favourites_empty);
        mRecyclerView = view.findViewById(R.id.favourites_recycler_view);
        mTitle = view.findViewById(R.id.current_track_title);
        mSubtitle = view.findViewById(R.id.current_track_subtitle);
        mArt = view.findViewById(R.id.current_track_art);
        mPlayButton = view.findViewById(R.id.play_button);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setInteractionListener(mAdapterListener);
        mPlayButton.setOnClickListener(v -> mPresenter.onPlayButtonClick());
        view.findViewById(R.id.actions_button).setOnClickListener(v -> mPresenter.onActionsButtonClick());
    }

    @Override
    public void onDestroyView() {
        // Detaching the listener and the adapter lets the old RecyclerView and its holders go
        // while the fragment and the adapter live on.
        mAdapter.setInteractionListener(null);
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    @Inject
    public void setPresenter(@NonNull FavouritesContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Nullable
    @Override
    public FavouritesContract.Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void showProgress() {
        show(mProgress);
    }

    @Override
    public void setCurrentTrack(@Nullable String title, @Nullable String subtitle, @Nullable ArtUri artUri) {
        mTitle.setText(title);
        mSubtitle.setText(subtitle);
        if (artUri == null) {
            mArt.setActualImageResource(R.drawable.vc_song_art_placeholder_rasterized);
        } else {
            // The art view's layout width is taken as maxDim, so the layout must give that view a
            // fixed pixel width; a width of 200 asks for 200x200 art.
            mArt.setImageURI(artUri.getUri(mArt.getLayoutParams().width));
        }
    }

    @Override
    public void showPlayingState() {
        mPlayButton.setActivated(true);
    }

    @Override
    public void showPausedState() {
        mPlayButton.setActivated(false);
    }

    @Override
    public void showNoPlaylistItems() {
        show(mEmpty);
    }

    @Override
    public void showPlaylistItems(@NonNull List<PlaylistItem> items) {
        mAdapter.setItems(items);
        // The list is shown even when items is empty; the empty view appears only through
        // showNoPlaylistItems.
        show(mRecyclerView);
    }

    private void show(@NonNull View view) {
        // Exactly one of the three views ends up visible, the one passed in; passing any other
        // view hides all three.
        mProgress.setVisibility(view == mProgress ? View.VISIBLE : View.GONE);
        mEmpty.setVisibility(view == mEmpty ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(view == mRecyclerView ? View.VISIBLE : View.GONE);
    }
}
