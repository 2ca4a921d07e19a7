/*
 * Fills the GameSectionHolder views for the recommendation section by looking each one up inside a
 * given root view.
 */
package com.quaravex.android.app.games.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dz.ooredoo.android.app.store.R;

public class RecommendationHolder extends GameSectionHolder {

    /**
     * findViewById returns null for an id missing from the view's hierarchy, and each cast assumes
     * the id belongs to a view of that type.
     */
    public RecommendationHolder(View view) {
        container = (ViewGroup) view.findViewById(R.id.gameDetails_recommendation_container);
        header = (ViewGroup) view.findViewById(R.id.gameDetails_recommendation_header);
        title = (TextView) view.findViewById(R.id.gameDetails_recommendation_title);
        moreButton = (Button) view.findViewById(R.id.gameDetails_recommendation_more);
        gamesList = (RecyclerView) view.findViewById(R.id.gameDetails_recommendation_games);
    }
}
