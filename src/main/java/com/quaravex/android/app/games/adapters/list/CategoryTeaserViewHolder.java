/*
 * Holds the views of one category row on the highlights screen: a container, a header, a title, a
 * "more" button and a nested horizontal RecyclerView of games. HighlightsAdapter creates it for
 * view type 1 and tags the row and the button with it. It then reads these views through the
 * getters to fill the row, hide it or handle clicks on it.
 */
package com.quaravex.android.app.games.adapters.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dz.ooredoo.android.app.store.R;

public class CategoryTeaserViewHolder extends RecyclerView.ViewHolder {

    private ViewGroup root;
    private ViewGroup header;
    private TextView title;
    private Button moreButton;
    private RecyclerView gamesList;

    public ViewGroup getRoot() {
        return root;
    }

    public TextView getTitle() {
        return title;
    }

    public Button getMoreButton() {
        return moreButton;
    }

    public RecyclerView getGamesList() {
        return gamesList;
    }

    public CategoryTeaserViewHolder(final View itemView) {
        super(itemView);

        // Each view is looked up once when the holder is created, so binding a recycled row does
        // not search the layout again.
        root = (ViewGroup) itemView.findViewById(R.id.highlightsCategoryTeaser_root);
        header = (ViewGroup) itemView.findViewById(R.id.highlightsCategoryTeaser_header);
        title = (TextView) itemView.findViewById(R.id.highlightsCategoryTeaser_title);
        moreButton = (Button) itemView.findViewById(R.id.highlightsCategoryTeaser_more);
        gamesList = (RecyclerView) itemView.findViewById(R.id.highlightsCategoryTeaser_games);
    }
}
