/*
 * Binds PlaylistItem rows into item_playlist views and reports taps on the favourite and actions
 * buttons to an optional listener, along with the tapped row's item. SimpleListAdapter supplies
 * the items through getItem and calls the bind method here, and areItemsSame identifies rows by
 * id. Each row's views are looked up once in ViewHolder and reused as rows are recycled.
 */
package ru.vellanix.apps.ultima.screen.playlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.core.widget.recyclerview.SimpleListAdapter;

/**
 * Rows of songs: art, title, artist, time, a favourite button and an actions button.
 */
public final class PlaylistAdapter extends SimpleListAdapter<PlaylistItem, PlaylistAdapter.ViewHolder> {

    public interface InteractionListener {
        void onFavouriteButtonClick(@NonNull PlaylistItem item);

        void onActionsButtonClick(@NonNull PlaylistItem item);
    }

    @Nullable
    private InteractionListener mInteractionListener;

    public void setInteractionListener(@Nullable InteractionListener interactionListener) {
        mInteractionListener = interactionListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist, parent, false));
        // Handlers are set once per holder and look up the position when tapped, because a holder
        // is rebound to other rows. NO_POSITION means the row is being removed or is not yet laid
        // out, so the tap is dropped.
        holder.mFavouriteButton.setOnClickListener(v -> {
            final int position = holder.getAdapterPosition();
            if (mInteractionListener != null && position != RecyclerView.NO_POSITION) {
                mInteractionListener.onFavouriteButtonClick(getItem(position));
            }
        });
        holder.mActionsButton.setOnClickListener(v -> {
            final int position = holder.getAdapterPosition();
            if (mInteractionListener != null && position != RecyclerView.NO_POSITION) {
                mInteractionListener.onActionsButtonClick(getItem(position));
            }
        });
        return holder;
    }

    @Override
    protected boolean areItemsSame(@NonNull PlaylistItem oldItem, @NonNull PlaylistItem newItem) {
        // Rows with equal ids are treated as the same item, whatever their other fields.
        return oldItem.getId() == newItem.getId();
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, @Nullable PlaylistItem item, int position) {
        holder.mTitle.setText(item.getTitle());
        holder.mSubtitle.setText(item.getSubtitle());
        holder.mTime.setText(item.getTime());
        // The activated states let the row and button backgrounds mark the current song and the
        // favourite status.
        holder.itemView.setActivated(item.isCurrent());
        holder.mFavouriteButton.setActivated(item.isFavourite());
        // Setting the placeholder explicitly replaces art left over from the row this recycled
        // view showed before.
        if (item.getArtUri() == null) {
            holder.mArt.setActualImageResource(R.drawable.vc_song_art_placeholder_rasterized);
        } else {
            // Art is requested at the view's layout width in pixels, so a fixed-width art view
            // gets a matching image.
            holder.mArt.setImageURI(item.getArtUri().getUri(holder.mArt.getLayoutParams().width));
        }
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once here, so that binding does not search the view tree for each row.
         */
        final SimpleDraweeView mArt;
        final TextView mTitle;
        final TextView mSubtitle;
        final TextView mTime;
        final View mFavouriteButton;
        final View mActionsButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            mArt = itemView.findViewById(R.id.playlist_item_art);
            mTitle = itemView.findViewById(R.id.playlist_item_title);
            mSubtitle = itemView.findViewById(R.id.playlist_item_subtitle);
            mTime = itemView.findViewById(R.id.playlist_item_time);
            mFavouriteButton = itemView.findViewById(R.id.playlist_item_favourite_button);
            mActionsButton = itemView.findViewById(R.id.playlist_item_actions_button);
        }
    }
}
