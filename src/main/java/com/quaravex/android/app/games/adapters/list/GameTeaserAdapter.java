package com.quaravex.android.app.games.adapters.list;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.quaravex.android.app.games.activities.GameDetailsActivity;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.store.catalog.Game;

import dz.ooredoo.android.app.store.R;

import java.util.List;

/**
 * RecyclerView adapter for game teaser cards. Each card opens the details screen of its game when
 * clicked, and its width is computed at bind time.
 */
public class GameTeaserAdapter extends RecyclerView.Adapter {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This adapter only ever creates GameTeaserViewHolder instances, so the cast always holds.
        bindGameTeaser((GameTeaserViewHolder) holder, position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGameTeaserHolder(parent, viewType);
    }


    /**
     * List holding the games used as content.
     */
    private List<Game> games;

    /**
     * Constraint flag for displaying game publisher.
     */
    private boolean showPublisher;

    /**
     * Constraint flag for displaying game average rating.
     */
    private boolean showRating;

    /**
     * Reference to the context this adapter is used in.
     */
    private Context context;


    /**
     * Creates an instance with the specified games.
     */
    public GameTeaserAdapter(Context context, List<Game> games) {
        this.context = context;
        this.games = games;

        Resources res = context.getResources();
        // Both flags are read once, in the constructor, so every bound cell uses the same setting.
        showPublisher = res.getBoolean(R.bool.gameDetails_publisher_showLabel);
        showRating = res.getBoolean(R.bool.gameDetails_rating_showLabel);
    }


    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return (games != null ? games.size() : 0);
    }


    public GameTeaserViewHolder createGameTeaserHolder(ViewGroup parent, int viewType) {

        // Inflate a new view used to display the game cover.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewGroup cell = (ViewGroup) inflater.inflate(
                R.layout.fragment_game_details_game_teaser_game, parent, false);

        // Create a game teaser view holder instance and store it into the view object.
        GameTeaserViewHolder holder = new GameTeaserViewHolder(cell);
        // The holder is stored as the tag so the shared click listener can find the position of
        // the clicked cell.
        cell.setTag(holder);

        // Assign the handler, that will react when the user clicks on the game teaser to
        // navigate to the game details view.
        cell.setOnClickListener(clickListener);

        return holder;
    }

    public void bindGameTeaser(GameTeaserViewHolder holder, int position) {

        // Get the game object for the given position.
        Game game = games.get(position);

        // Display the game cover image.
        String coverUrl = AppUtils.toAbsoluteUrl(game.getDefaultImageUrl());
        Drawable placeholder = ContextCompat.getDrawable(context, R.drawable.placeholder);

        Glide.with(context).load(coverUrl).placeholder(placeholder).into(holder.getCoverView());

        // Update the game title and rating bar to match the game data.
        holder.getNameView().setText(game.getTitle());
        // Hidden views are only set to GONE and never back to VISIBLE. This is consistent because
        // the flags never change for an adapter instance.
        if (showPublisher) {
            holder.getPublisherView().setText(game.getPublisher());
        } else {
            holder.getPublisherView().setVisibility(View.GONE);
        }
        if (showRating) {
            holder.getRatingBar().setRating(game.getAverageScore());
        } else {
            holder.getRatingBar().setVisibility(View.GONE);
        }

        // On devices with RTL language configuration, then set the gravity flag accordingly.
        if (AppDisplayUtils.isRtlLanguage()) {
            holder.getNameView().setGravity(Gravity.RIGHT);
            holder.getPublisherView().setGravity(Gravity.RIGHT);
        }

        // Calculate dimensions of the game teaser cell.
        sizeTeaserCard(this.context, holder.getCardContainer());
        // Redraws the card after its layout parameters have been replaced.
        holder.getCardContainer().invalidate();
    }


    /**
     * Determines the optimal size of the game teaser card, by explicitly setting fixed width and
     * height values in the layout parameters based on the dimension values of associated resources
     * of the card view.
     *
     * @param context The context to use to access resources.
     * @param card The card view used as cell content.
     */
    private void sizeTeaserCard(Context context, CardView card) {

        // Retrieve the padding used in the surrounding area and the spacing between adapter cells.
        float padding = context.getResources().getDimension(
                R.dimen.gameDetails_gameTeaser_games_paddingHorizontal);

        float spacing = context.getResources().getDimension(
                R.dimen.gameDetails_gameTeaser_games_spacing);

        // Retrieve the number of columns shown in the adapted grid view.
        double columnCount = (AppDisplayUtils.getScreenOrientation(this.context)
                == Configuration.ORIENTATION_PORTRAIT ? 2.5 : 4.5);

        // Calculate the available space for the cell view, determine the optimal cell size and
        // apply the result to the layout parameters.
        int availableWidth = AppDisplayUtils.getOrientedWidth(this.context);
        // Worked example: width 1080, padding 32, spacing 16 and 2.5 columns give (1080 - 32 - 40)
        // / 2.5 = 403.2, which the cast truncates to 403.
        int width = (int) ((availableWidth - padding - (spacing * columnCount)) / columnCount);
        // The height comes from the layout; only the width is computed.
        int height = card.getLayoutParams().height;

        // These params only take effect when the card's parent is a FrameLayout. They replace any
        // margins or gravity set in XML.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        card.setLayoutParams(params);
    }


    /**
     * Click handler used to react on user clicks.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Retrieve the selected game object and start the details view.
            GameTeaserViewHolder holder = (GameTeaserViewHolder) v.getTag();
            // The position is read when the click happens, so it reflects where the holder sits at
            // that moment.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            Game game = games.get(holder.getAdapterPosition());

            Intent intent = GameDetailsActivity.createIntent(context, null, game.getId(),
                    null, game.getTitle(), false, false, null, null);
            context.startActivity(intent);
        }
    };
}
