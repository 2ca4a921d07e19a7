/*
 * Fills the nested horizontal game list of one highlights category row. HighlightsAdapter builds a
 * new instance each time it binds a row, passing the category title and that category's game list.
 * onCreateViewHolder inflates a card and attaches one shared click listener. onBindViewHolder
 * loads the cover with Glide, sets the texts, right-aligns them for right-to-left languages and
 * recomputes the card width from the screen width. A click either passes certain priced games to
 * the hosting activity, when external redirects are enabled, or opens the game details screen.
 */
package com.quaravex.android.app.games.adapters.list;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.quaravex.android.app.games.activities.AbstractActivity;
import com.quaravex.android.app.games.activities.GameDetailsActivity;
import com.quaravex.android.app.games.application.StubDefaults;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.store.catalog.Game;

import dz.ooredoo.android.app.store.R;

import java.util.List;

public class GameTeaserAdapter2 extends RecyclerView.Adapter {

    private Context context;
    private String sourceTitle;
    private List<Game> games;
    private boolean showPublisher;
    private boolean showRating;

    public GameTeaserAdapter2(Context context, String sourceTitle, List<Game> games) {
        this.context = context;
        this.sourceTitle = sourceTitle;
        this.games = games;

        // Both flags are read from resources once, here, so every bind in this adapter makes the
        // same choice to show or hide the publisher and the rating.
        showPublisher = context.getResources().getBoolean(R.bool.highlights_publisher_showLabel);
        showRating = context.getResources().getBoolean(R.bool.highlights_rating_showLabel);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the nested list shows nothing instead of failing.
        return games != null ? games.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGameViewHolder((GameTeaserViewHolder2) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGameViewHolder(parent, viewType);
    }

    public GameTeaserViewHolder2 createGameViewHolder(ViewGroup parent, int viewType) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_highlights_category_teaser_game, parent, false);
        GameTeaserViewHolder2 gameHolder = new GameTeaserViewHolder2(layout);

        // The holder is stored as the view's tag so the shared click listener can get the row's
        // current position from the clicked view.
        layout.setTag(gameHolder);
        layout.setOnClickListener(onItemClickListener);

        return gameHolder;
    }

    public void bindGameViewHolder(GameTeaserViewHolder2 holder, int position) {
        Game game = games.get(position);

        // Set cover image
        String coverUrl = AppUtils.toAbsoluteUrl(game.getDefaultImageUrl());
        Drawable placeholder = ContextCompat.getDrawable(context, R.drawable.placeholder);
        Glide.with(context).load(coverUrl).placeholder(placeholder).into(holder.getCover());

        // Set texts
        holder.getName().setText(game.getTitle());
        // The flags are fixed for each adapter, so a recycled holder never needs its publisher or
        // rating made visible again.
        if (showPublisher)
            holder.getPublisher().setText(game.getPublisher());
        else
            holder.getPublisher().setVisibility(View.GONE);
        if (showRating)
            holder.getRating().setRating(game.getAverageScore());
        else
            holder.getRating().setVisibility(View.GONE);

        // Handle Right-To-Left
        if (AppDisplayUtils.isRtlLanguage()) {
            holder.getName().setGravity(Gravity.RIGHT);
            holder.getPublisher().setGravity(Gravity.RIGHT);
        }

        // Resize
        resizeCard(context, holder.getContainer());
        holder.getContainer().invalidate();
    }

    private void resizeCard(Context context, CardView container) {
        // Retrieve margin
        float margin = context.getResources()
            .getDimension(R.dimen.highlightsCategoryTeaser_games_paddingHorizontal);
        float spacing = context.getResources()
            .getDimension(R.dimen.highlightsCategoryTeaser_games_spacing);

        // Compute width based on screen type
        int screenOrientation = AppDisplayUtils.getScreenOrientation(this.context);
        boolean isPortrait = screenOrientation == Configuration.ORIENTATION_PORTRAIT;
        double factor = isPortrait ? 2.5 : 4.5;
        int orientedWidth = AppDisplayUtils.getOrientedWidth(this.context);
        // Portrait fits about 2.5 cards across the width and landscape about 4.5, so the last
        // visible card is partly cut off. Example: orientedWidth 1080, margin 32 and spacing 16 in
        // portrait give (1080 - 32 - 16 * 2.5) / 2.5 = 1008 / 2.5 = 403.2, which is truncated to
        // 403 px. Only the width changes; the card keeps its current layout height.
        int width = (int) ((orientedWidth - margin - spacing * factor) / factor);
        // Get height
        int height = container.getLayoutParams().height;

        // Set dimensions
        container.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GameTeaserViewHolder2 holder = (GameTeaserViewHolder2) view.getTag();
            // NO_POSITION means the row is no longer bound to adapter data, for example while it
            // is being removed, so the click is ignored.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            Game details = games.get(holder.getAdapterPosition());

            // Test if external redirection
            if (context.getResources().getBoolean(R.bool.externalRedirect_enabled)) {
                com.quaravex.android.app.games.model.Game game =
                        com.quaravex.android.app.games.model.Game.fromDetails(details);
                if (game.hasPrice()
                        && game.containsType(StubDefaults.EMPTY_ITEMS)) {
                    // Open external url
                    ((AbstractActivity) context).onGameActionRequested(game);
                    return;
                }
            }

            Bundle params = new Bundle();
            params.putString("", "");
            params.putString("", String.format("%s", sourceTitle));
            params.putString("", sourceTitle);

            // Otherwise the details screen opens with the game's id and title and the bundle built
            // above; the remaining arguments are null or false.
            Intent intent = GameDetailsActivity.createIntent(
                context,
                null,
                details.getId(),
                null,
                details.getTitle(),
                false,
                false,
                params,
                null);
            context.startActivity(intent);
        }
    };
}
