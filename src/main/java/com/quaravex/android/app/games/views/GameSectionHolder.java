/*
 * Base holder for a titled game section: container, header, title, more button and game list
 * views, all assigned by subclass constructors, with getters exposing the header, button and list.
 */
package com.quaravex.android.app.games.views;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class GameSectionHolder {

    protected ViewGroup container;
    protected ViewGroup header;
    protected TextView title;
    protected Button moreButton;
    protected RecyclerView gamesList;

    public ViewGroup getHeader() {
        return header;
    }

    public Button getMoreButton() {
        return moreButton;
    }

    public RecyclerView getGamesList() {
        return gamesList;
    }
}
