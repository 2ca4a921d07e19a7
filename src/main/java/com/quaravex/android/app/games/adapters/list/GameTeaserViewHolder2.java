/*
 * Holds the views of one game card in a category row: the card container, the cover image, the
 * name, the publisher and the rating bar. GameTeaserAdapter2 fills these views through the getters
 * and resets the width of the container card on each bind.
 */
package com.quaravex.android.app.games.adapters.list;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quaravex.android.app.games.views.CustomDrawableRatingBar;
import com.quaravex.android.app.games.views.ResizableImageView;

import dz.ooredoo.android.app.store.R;

public class GameTeaserViewHolder2 extends RecyclerView.ViewHolder {

    private CardView container;
    private ResizableImageView cover;
    private TextView name;
    private TextView publisher;
    private CustomDrawableRatingBar rating;

    public CardView getContainer() {
        return container;
    }

    public ResizableImageView getCover() {
        return cover;
    }

    public TextView getName() {
        return name;
    }

    public TextView getPublisher() {
        return publisher;
    }

    public CustomDrawableRatingBar getRating() {
        return rating;
    }

    public GameTeaserViewHolder2(final View itemView) {
        super(itemView);

        // Each view is looked up once, when the holder is created, so binding avoids repeated
        // findViewById calls; the adapter's setters rely on every one of these ids being present
        // in the inflated card.
        container = (CardView) itemView.findViewById(R.id.highlightsCategoryTeaser_game_containerCard);
        cover = (ResizableImageView) itemView.findViewById(R.id.highlightsCategoryTeaser_game_cover);
        name = (TextView) itemView.findViewById(R.id.highlightsCategoryTeaser_game_name);
        publisher = (TextView) itemView.findViewById(R.id.highlightsCategoryTeaser_game_publisher);
        rating = (CustomDrawableRatingBar) itemView.findViewById(R.id.highlightsCategoryTeaser_game_globalRating);
    }
}
