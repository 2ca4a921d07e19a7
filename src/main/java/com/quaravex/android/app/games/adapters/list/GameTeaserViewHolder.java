/*
 * Holds the five views of one game teaser cell. The constructor looks each one up by id once, and
 * the getters hand them out, so binding code can fill a recycled cell without searching its layout
 * again. A field is null if its id is not in the inflated layout. The constructor throws a
 * ClassCastException if a view has a different type than its cast.
 */
package com.quaravex.android.app.games.adapters.list;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quaravex.android.app.games.views.CustomDrawableRatingBar;
import com.quaravex.android.app.games.views.ResizableImageView;

import dz.ooredoo.android.app.store.R;

public class GameTeaserViewHolder extends RecyclerView.ViewHolder {

    private CardView cardContainer;
    private ResizableImageView cover;
    private TextView name;
    private TextView publisher;
    private CustomDrawableRatingBar ratingBar;

    public CardView getCardContainer() {
        return cardContainer;
    }

    public ResizableImageView getCoverView() {
        return cover;
    }

    public TextView getNameView() {
        return name;
    }

    public TextView getPublisherView() {
        return publisher;
    }

    public CustomDrawableRatingBar getRatingBar() {
        return ratingBar;
    }

    /**
     * Calls super first, because RecyclerView.ViewHolder needs the item view. Each lookup then
     * searches only inside that item view, so each holder refers to its own cell.
     */
    public GameTeaserViewHolder(View itemView) {
        super(itemView);
        cardContainer = (CardView) itemView.findViewById(R.id.gameDetailsGameTeaser_game_containerCard);
        cover = (ResizableImageView) itemView.findViewById(R.id.gameDetailsGameTeaser_game_cover);
        name = (TextView) itemView.findViewById(R.id.gameDetailsGameTeaser_game_name);
        publisher = (TextView) itemView.findViewById(R.id.gameDetailsGameTeaser_game_publisher);
        ratingBar = (CustomDrawableRatingBar) itemView.findViewById(R.id.gameDetailsGameTeaser_game_globalRating);
    }
}
