/*
 * Feeds a RecyclerView with a banner row at position 0 followed by one row per game, each showing
 * cover, title, publisher, rating and one action chosen from the game's wallet entry.
 * onBindViewHolder resets a recycled row, then bindGameState calls one bind method that turns
 * views on, and resetGameViewHolder turns them off again on the next bind. Taps go to the host,
 * are tracked, and end in a full refresh. A non-zero selectedGameId disables buy and redirect
 * buttons in every row. Wallet cache notifications refresh the list through an observer added in
 * the constructor and removed in onPause.
 */
package com.quaravex.android.app.games.adapters2;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaravex.android.app.games.activities.AbstractActivity;
import com.quaravex.android.app.games.activities.GameDetailsActivity;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.application.StubDefaults;
import com.quaravex.android.app.games.application.WalletItemCache;
import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.database.wallet.WalletItem;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.app.games.analytics.AnalyticsTracker;
import com.quaravex.android.app.games.listeners.TrackingListener;
import com.quaravex.android.app.games.adapters.list.GameListAdapter.GamesListFragment;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.views.CustomDrawableRatingBar;
import com.quaravex.android.app.games.views.ResizableImageView;
import com.quaravex.android.store.catalog.BannerImage;

import dz.ooredoo.android.app.store.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Rows are bound from two inputs: the games and banner fields set by callers, and wallet entries
 * looked up by game id at bind time, so a row's action follows the wallet cache even when games
 * does not change.
 */
public class GameListAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate rows, read boolean resources, open screens, request game actions and post
     * observer refreshes to the UI thread.
     */
    private AbstractActivity activity;
    private MyApplication app;
    /**
     * Receives play and update marks for wallet items; custom analytics events go to
     * analyticsTracker instead.
     */
    private AnalyticsTracker tracker;
    private TrackingListener analyticsTracker;
    /**
     * Queried by game id on every game-row bind, and observed so that wallet changes refresh the
     * list.
     */
    private WalletItemCache walletRepository;
    /**
     * Receives every user action from the rows and supplies the tracking bundle and the content
     * view for the launch-failure Snackbar.
     */
    private GamesListFragment host;

    /**
     * Fixed for the adapter's life; gridMode also selects the row layout and limits which action
     * views bindGameState shows.
     */
    private boolean gridMode;
    private boolean showPublisher;
    private boolean showRating;

    /**
     * Null until the first addGames call; while null, getItemCount is 0, so even the banner row is
     * not shown.
     */
    private List<Game> games;
    /**
     * The banner row hides itself when both banner and bannerText are null.
     */
    private BannerImage banner;
    private String bannerText;
    /**
     * Game id of the pending purchase or redirect, or 0 when none is pending; 0 is also the
     * initial value.
     */
    private long selectedGameId;

    public long getSelectedGameId() {
        return selectedGameId;
    }

    /**
     * Only stores the id; rows reflect it on their next bind, which is why onGameClickListener
     * pairs it with notifyDataSetChanged.
     */
    public void setSelectedGameId(long selectedGameId) {
        this.selectedGameId = selectedGameId;
    }

    public GameListAdapter(
            MyApplication app,
            AnalyticsTracker tracker,
            TrackingListener analyticsTracker,
            WalletItemCache walletRepository,
            AbstractActivity activity,
            GamesListFragment host) {
        this.app = app;
        this.tracker = tracker;
        this.analyticsTracker = analyticsTracker;
        this.walletRepository = walletRepository;
        this.activity = activity;
        this.host = host;

        // Example: with grid enabled, every game row inflates the grid layout, and bindGameState
        // binds no buy, download or play action for it.
        this.gridMode = activity.getResources().getBoolean(R.bool.category_details_grid_enabled);
        this.showPublisher = activity.getResources().getBoolean(R.bool.categoryDetails_publisher_showLabel);
        this.showRating = activity.getResources().getBoolean(R.bool.categoryDetails_rating_showLabel);

        // Registering here makes wallet changes refresh the list from construction on.
        registerObserver();
    }

    /**
     * Removes the wallet observer; registerObserver runs only from the constructor, so
     * wallet-driven refreshes stop for this instance after this call.
     */
    public void onPause() {
        unregisterObserver();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // viewType comes from getItemViewType: 1 for a game, 0 for the banner at position 0; any
        // other value is also treated as the banner.
        if (viewType == 1) { // This is a game
            int layout = gridMode ?
                    R.layout.fragment_article_grid_item :
                    R.layout.fragment_article_list_item;
            View v = LayoutInflater.from(activity).inflate(layout, parent, false);
            holder = new GameViewHolder(v);
        } else {
            View v = LayoutInflater.from(activity).inflate(R.layout.fragment_article_list_banner, parent, false);
            holder = new BannerViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GameViewHolder) {
            GameViewHolder gameHolder = (GameViewHolder) holder;
            // Reset first: holders are recycled and the bind methods below only make views
            // visible, so leftovers from another game would otherwise stay on screen.
            resetGameViewHolder(gameHolder);

            // getGameAt returns null only for position 0 or before addGames, and neither case
            // reaches a GameViewHolder given getItemViewType and getItemCount.
            final Game game = getGameAt(position);
            if (game == null) {
                throw new IllegalArgumentException("Game can't be null at this point.");
            }
            // The tag lets the shared onGameClickListener recover which game was tapped.
            gameHolder.itemView.setTag(R.id.TAG_GAME, game);

            // Cover
            String url = AppUtils.toAbsoluteUrl(game.getImageUrl());
            if (!TextUtils.isEmpty(url)) {
                Drawable placeholderDrawable = ContextCompat.getDrawable(activity, R.drawable.placeholder);

                // Glide replaces any earlier request on this reused view and shows the placeholder
                // until the cover arrives.
                Glide.with(activity)
                        .load(url)
                        .placeholder(placeholderDrawable)
                        .into(gameHolder.coverImage);
            } else {
                // Clearing cancels a pending load from a previous bind so it can't replace the
                // placeholder later.
                Glide.clear(gameHolder.coverImage);
                gameHolder.coverImage.setImageResource(R.drawable.placeholder);
            }

            // Name
            gameHolder.gameName.setText(game.getTitle());
            if (AppDisplayUtils.isRtlLanguage()) {
                gameHolder.gameName.setGravity(Gravity.RIGHT);
                gameHolder.publisher.setGravity(Gravity.RIGHT);
            }

            // Publisher
            if (showPublisher) {
                // Reset already hid the publisher, so an empty publisher leaves the label gone.
                String publisher = game.getPublisher();
                if (!TextUtils.isEmpty(publisher)) {
                    gameHolder.publisher.setText(publisher);
                    gameHolder.publisher.setVisibility(View.VISIBLE);
                }
            } else {
                gameHolder.publisher.setVisibility(View.GONE);
            }

            // Rating
            if (showRating) {
                float averageScore = game.getAverageScore();
                gameHolder.ratingBar.setRating(averageScore);
                // Example: in list mode a score of 3.5 with 120 scores shows the formatted count
                // and the user icon; a score of 0.5 shows only the stars. Grid rows never show the
                // count.
                if (!gridMode && averageScore >= 1.0f) {
                    // Scores
                    String numberOfScores = AppUtils.formatInteger(game.getNumberOfScores());
                    gameHolder.numberOfScores.setText(numberOfScores);
                    gameHolder.numberOfScores.setVisibility(View.VISIBLE);
                    gameHolder.userImage.setVisibility(View.VISIBLE);
                }
            } else {
                gameHolder.ratingBar.setVisibility(View.GONE);
            }

            // Action buttons
            bindGameState(gameHolder, game);

            gameHolder.itemView.setOnClickListener(onGameClickListener);
        } else if (holder instanceof BannerViewHolder) {
            BannerViewHolder bannerHolder = (BannerViewHolder) holder;
            // The banner row always occupies position 0; when empty it is hidden rather than
            // removed.
            if (banner == null && bannerText == null) {
                holder.itemView.setVisibility(View.GONE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);

                // Image
                if (banner != null) {
                    // bindImage reports whether an image was bound; only then is the view sized
                    // and shown.
                    if (AppDisplayUtils.bindImage(activity, bannerHolder.bannerImage, banner)) {
                        sizeBannerImage(bannerHolder.bannerImage);

                        bannerHolder.bannerImage.setVisibility(View.VISIBLE);
                        bannerHolder.bannerSeparator.setVisibility(View.VISIBLE);
                    } else {
                        bannerHolder.bannerImage.setVisibility(View.GONE);
                        bannerHolder.bannerSeparator.setVisibility(View.GONE);
                    }
                } else {
                    bannerHolder.bannerImage.setVisibility(View.GONE);
                    bannerHolder.bannerSeparator.setVisibility(View.GONE);
                }

                // Description
                if (bannerText != null) {
                    if (!TextUtils.isEmpty(bannerText)) {
                        bannerHolder.bannerDescription.setText(bannerText);
                        bannerHolder.bannerDescription.setVisibility(View.VISIBLE);
                        bannerHolder.bannerSeparator.setVisibility(View.VISIBLE);
                    } else {
                        bannerHolder.bannerDescription.setVisibility(View.GONE);
                        bannerHolder.bannerSeparator.setVisibility(View.GONE);
                    }
                } else {
                    bannerHolder.bannerDescription.setVisibility(View.GONE);
                    bannerHolder.bannerSeparator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Maps an adapter position to the games list: position 3 reads games.get(2); position 0 or a
     * null list gives null.
     */
    private Game getGameAt(int position) {
        // Offset by 1 because of the banner view.
        if (games == null || position - 1 < 0) {
            return null;
        } else {
            return games.get(position - 1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return games.get(position).getId();
    }

    @Override
    public int getItemCount() {
        // Example: three games give 4 items, the banner plus positions 1 to 3; a null list gives
        // 0.
        return games != null ? games.size() + 1 /* for banner */ : 0;
    }

    /**
     * Only stores the values; the banner row shows them on its next bind.
     */
    public void setBanner(BannerImage banner, String bannerText) {
        this.banner = banner;
        this.bannerText = bannerText;
    }

    /**
     * Cover alpha, publisher, the online label and the redirect button are reset in both layouts;
     * the other action views are reset in list mode, and grid mode resets the ones it can show.
     */
    private void resetGameViewHolder(GameViewHolder holder) {
        // Restores the cover after a reused row was grayed by bindNotAvailableState or
        // bindNotAvailableForDeviceState.
        AppDisplayUtils.applyGrayscaleAlpha(holder.coverImage, 1.0f, 1.0f);
        // Bind methods only turn views on, so each view they may show is turned off here first.
        holder.publisher.setVisibility(View.GONE);
        // INVISIBLE keeps the label's space in the layout, unlike the GONE used for the other
        // views.
        holder.onlineGameText.setVisibility(View.INVISIBLE);
        // findViewById gives null for views absent from the inflated layout, hence the check.
        if (holder.externalRedirectButton != null) {
            holder.externalRedirectButton.setEnabled(true);
            holder.externalRedirectButton.setVisibility(View.GONE);
        }

        // In list mode every score and action view is hidden and every button re-enabled, since
        // bindGameState may have shown or disabled any of them.
        if (!gridMode) {
            holder.numberOfScores.setVisibility(View.GONE);
            holder.userImage.setVisibility(View.GONE);

            holder.walletItemFunctions.setVisibility(View.GONE);
            // Clearing the text removes the previous game's price.
            holder.buyButton.setText(null);
            holder.buyButton.setEnabled(true);
            holder.buyButton.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            holder.installButton.setEnabled(true);
            holder.installButton.setVisibility(View.GONE);
            holder.updateButton.setEnabled(true);
            holder.updateButton.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.GONE);
            holder.playOnlineButton.setEnabled(true);
            holder.playOnlineButton.setVisibility(View.GONE);
            holder.downloadProgressBar.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.originalPriceText.setVisibility(View.GONE);
            holder.inAppPurchaseText.setVisibility(View.GONE);
            holder.notAvailableText.setVisibility(View.GONE);
            holder.notAvailableForDeviceText.setVisibility(View.GONE);
        } else {
            // In grid mode only the not-available label and the progress bar are reset here;
            // progressBar is null-checked because the grid layout may lack it.
            holder.notAvailableText.setVisibility(View.GONE);
            if (holder.progressBar != null) {
                holder.progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks one display state per row in a fixed order: a future release date wins, then the
     * external redirect when enabled for a priced game whose types contain
     * StubDefaults.EMPTY_ITEMS, then wallet state in list mode or just the online label in grid
     * mode.
     */
    private void bindGameState(GameViewHolder holder, Game game) {
        WalletItem item = walletRepository.getItemByKey(game.getId());

        // Example: a release date one day ahead grays the cover and shows the not-available label
        // in both layouts.
        if(game.getReleaseDate() > System.currentTimeMillis()){
            bindNotAvailableState(holder);
        }
        else if(activity.getResources().getBoolean(R.bool.externalRedirect_enabled) && game.hasPrice() && game.containsType(StubDefaults.EMPTY_ITEMS)){
            bindExternalRedirectButton(holder,game);
        }
        else if (!gridMode) {
            // Without a wallet entry the game is shown as buyable if priced, otherwise as not
            // available.
            if (item == null) {
                if(game.getReleaseDate() > System.currentTimeMillis()){
                    bindNotAvailableState(holder);

                }
                else if (game.hasPrice()) {
                    bindBuyState(holder, game, game.isOnlineDelivery());
                    // An active promotion also shows the in-app purchase label.
                    if (game.getPrice().getPromotion() != null &&
                            game.getPrice().getPromotion().isActive()) {
                        holder.inAppPurchaseText.setVisibility(View.VISIBLE);
                    }
                } else {
                    bindNotAvailableState(holder);
                }
            } else {
                // A wallet entry whose online-delivery flag is null can't be classified, so it is
                // shown as not available.
                if (item.getOnlineDelivery() == null) {
                    bindNotAvailableState(holder);
                } else { // Not null
                    // Computed once for the branches below; when false, the row falls back to buy
                    // or not available through bindNotDeliverableState.
                    boolean deliverable = app.isItemDeliverable(item);

                    // Each branch below checks in the same order: not available for this device,
                    // then not deliverable, then the state's own action.
                    if (item.getOnlineDelivery()) {

                        if (!item.isAvailable()) {
                            bindNotAvailableForDeviceState(holder);
                        } else if (!deliverable) {
                            bindNotDeliverableState(holder, game, item.getOnlineDelivery());
                        } else {
                            bindPlayOnlineButton(holder, item);
                        }
                    } else {
                        // Downloadable games follow the wallet state: NEW offers download, UPDATE
                        // offers update, IN_PROGRESS and PAUSED show progress, FAILED shows
                        // progress with the abort drawable, DONE offers play.
                        switch (item.getState()) {
                            case NEW:
                                if (!item.isAvailable()) {
                                    bindNotAvailableForDeviceState(holder);
                                } else if (!deliverable) {
                                    bindNotDeliverableState(holder, game, item.getOnlineDelivery());
                                } else {
                                    bindDownloadButton(holder, item);
                                }
                                break;
                            case UPDATE:
                                if (!item.isAvailable()) {
                                    bindNotAvailableForDeviceState(holder);
                                } else if (!deliverable) {
                                    bindNotDeliverableState(holder, game, item.getOnlineDelivery());
                                } else {
                                    bindUpdateButton(holder, item);
                                }
                                break;
                            case IN_PROGRESS:
                                bindProgressState(holder, item,
                                        R.drawable.download_in_progress,
                                        R.drawable.progress_download);
                                break;
                            case PAUSED:
                                bindProgressState(holder, item,
                                        R.drawable.download_paused,
                                        R.drawable.progress_paused);
                                break;
                            case FAILED:
                                if (!item.isAvailable()) {
                                    bindNotAvailableForDeviceState(holder);
                                } else if (!deliverable) {
                                    bindNotDeliverableState(holder, game, item.getOnlineDelivery());
                                } else {
                                    bindProgressState(holder, item,
                                            R.drawable.download_abort,
                                            R.drawable.progress_failed);
                                }
                                break;
                            case DONE:
                                // A DONE item without a package name is treated like NEW and
                                // offered for download again.
                                if (TextUtils.isEmpty(item.getPackageName())) {
                                    if (!item.isAvailable()) {
                                        bindNotAvailableForDeviceState(holder);
                                    } else if (!deliverable) {
                                        bindNotDeliverableState(holder, game, item.getOnlineDelivery());
                                    } else {
                                        bindDownloadButton(holder, item);
                                    }
                                } else {
                                    bindPlayButton(holder, item);
                                }
                                break;
                            case INVALID:
                                throw new IllegalArgumentException("The WalletItemState.INVALID state is not valid for non online games.");
                            default:
                                throw new UnsupportedOperationException(String.format("WalletItemState.%1$s is not supported!",
                                        item.getState()));
                        }
                    }
                }
            }
        } else { // Grid mode
            // Grid rows only show the online label from wallet state; without a wallet entry the
            // game's own flag decides.
            if (item == null) {
                if (game.isOnlineDelivery()) {
                    holder.onlineGameText.setVisibility(View.VISIBLE);
                }
            } else if (Boolean.TRUE.equals(item.getOnlineDelivery())) {
                holder.onlineGameText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * onlineGame comes from a wallet flag that bindGameState already checked is non-null. Priced
     * games stay buyable; others are grayed as not available.
     */
    private void bindNotDeliverableState(GameViewHolder holder, Game game, boolean onlineGame) {
        if (game.hasPrice()) { // Show buy button
            bindBuyState(holder, game, onlineGame);
        } else {
            bindNotAvailableState(holder);
        }
    }

    /**
     * Shows the price on the buy button and tags the game for onBuyClickListener.
     */
    private void bindBuyState(GameViewHolder holder, Game game, boolean onlineGame) {
        holder.buyButton.setText(
                AppDisplayUtils.getProductDetailsPriceText(activity, app.getSettings(), game));
        holder.buyButton.setTag(R.id.TAG_GAME, game);
        holder.buyButton.setOnClickListener(onBuyClickListener);
        holder.buyButton.setVisibility(View.VISIBLE);
        // Example: with selectedGameId 42, the row for game 42 is disabled and shows the spinner,
        // while the row for game 7 is only disabled; with 0 the button keeps the enabled state set
        // by reset.
        if(selectedGameId != 0){
            holder.buyButton.setEnabled(false);
            if(game.getId() == selectedGameId) {
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }

        if (onlineGame) {
            holder.onlineGameText.setVisibility(View.VISIBLE);
        }

        // A non-null original price is shown struck through, formatted with the price's currency.
        if (game.getPrice().getOriginalPrice() != null) {
            holder.originalPriceText.setText(
                    AppDisplayUtils.formatCurrency(game.getPrice().getOriginalPrice(), game.getPrice().getCurrency()));
            holder.originalPriceText.setPaintFlags(holder.originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.originalPriceText.setVisibility(View.VISIBLE);
        }

        holder.walletItemFunctions.setVisibility(View.VISIBLE);
    }
    /**
     * Records the tapped game as selected and refreshes all rows, which disables every buy button
     * until selectedGameId is set back to 0.
     */
    private View.OnClickListener onBuyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Get the game
            Game game = (Game) view.getTag(R.id.TAG_GAME);
            trackGameEvent("", game.getTitle());
            host.onGameSelected(game);
            selectedGameId = game.getId();

            notifyDataSetChanged();

        }
    };

    /**
     * Limited licenses go through bindProgressState, whose remaining-licenses label is used when
     * the state is not active; the 0 progress drawable is only read on the active branch.
     */
    private void bindDownloadButton(GameViewHolder holder, WalletItem item) {
        // -1 stands for unlimited licenses
        if (item.getRemainingLicenses() != -1) {
            bindProgressState(holder, item,
                    R.drawable.download_button,
                    0);
        } else {
            bindInstallButton(holder, item);
        }
    }

    /**
     * The install button label is the wallet item's price text; the item is tagged for
     * onWalletItemInstallListener.
     */
    private void bindInstallButton(GameViewHolder holder, WalletItem item) {
        holder.installButton.setVisibility(View.VISIBLE);
        holder.installButton.setText(AppDisplayUtils.getEntityPriceText(activity, app.getSettings(), item));

        holder.installButton.setTag(R.id.TAG_WALLET_ITEM, item);
        holder.installButton.setOnClickListener(onWalletItemInstallListener);
        holder.walletItemFunctions.setVisibility(View.VISIBLE);
    }

    /**
     * Tags the item for onWalletItemUpdateListener.
     */
    private void bindUpdateButton(GameViewHolder holder, WalletItem item) {
        holder.updateButton.setVisibility(View.VISIBLE);

        holder.updateButton.setTag(R.id.TAG_WALLET_ITEM, item);
        holder.updateButton.setOnClickListener(onWalletItemUpdateListener);
        holder.walletItemFunctions.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by the download, in-progress, paused and failed rows: backgroundDrawableRes styles
     * the download button and progressDrawableRes the progress bar.
     */
    private void bindProgressState(GameViewHolder holder, WalletItem item,
                                   int backgroundDrawableRes,
                                   int progressDrawableRes) {
        AppDisplayUtils.setBackgroundKeepPadding(holder.downloadButton, backgroundDrawableRes);

        // Inactive states show the remaining licenses; active ones show a percentage and the
        // progress bar.
        if (!item.getState().isActive()) {
            holder.downloadButton.setText(
                    activity.getString(R.string.game_remainingLicensesFormat, item.getRemainingLicenses()));
        } else {
            // The label is capped at 99 while the bar gets the raw value, so 100 reads as 99 on
            // the button.
            int percentage = Math.min(item.getAvailableForDevice(), 99);
            holder.downloadButton.setText(
                    activity.getString(R.string.game_downloadProgressFormat, AppDisplayUtils.formatNumber(percentage)));
            holder.downloadProgressBar.setProgress(item.getAvailableForDevice());
            holder.downloadProgressBar.setProgressDrawable(ContextCompat.getDrawable(activity, progressDrawableRes));
            holder.downloadProgressBar.setVisibility(View.VISIBLE);
        }

        holder.downloadButton.setTag(R.id.TAG_WALLET_ITEM, item);
        // One toggle listener serves every progress state; the item carrying its state travels in
        // the tag.
        holder.downloadButton.setOnClickListener(onWalletItemDownloadToggleListener);
        holder.downloadButton.setVisibility(View.VISIBLE);
        holder.walletItemFunctions.setVisibility(View.VISIBLE);
    }

    /**
     * Tags the item for onWalletItemPlayListener, which branches on the item's online flag.
     */
    private void bindPlayButton(GameViewHolder holder, WalletItem item) {
        holder.playButton.setVisibility(View.VISIBLE);

        holder.playButton.setTag(R.id.TAG_WALLET_ITEM, item);
        holder.playButton.setOnClickListener(onWalletItemPlayListener);
        holder.walletItemFunctions.setVisibility(View.VISIBLE);
    }

    /**
     * Shares the play listener; the item's online flag routes the tap to onPlayOnlineClicked.
     */
    private void bindPlayOnlineButton(GameViewHolder holder, WalletItem item) {
        holder.playOnlineButton.setVisibility(View.VISIBLE);

        holder.playOnlineButton.setTag(R.id.TAG_WALLET_ITEM, item);
        holder.playOnlineButton.setOnClickListener(onWalletItemPlayListener);
        holder.onlineGameText.setVisibility(View.VISIBLE);
        holder.walletItemFunctions.setVisibility(View.VISIBLE);
    }

    /**
     * As in bindBuyState, a non-zero selectedGameId disables the button in every row and shows the
     * spinner only on the selected game.
     */
    private void bindExternalRedirectButton(GameViewHolder holder, Game game) {
        holder.externalRedirectButton.setVisibility(View.VISIBLE);
        holder.externalRedirectButton.setTag(R.id.TAG_GAME, game);
        holder.externalRedirectButton.setOnClickListener(onExternalRedirectClickListener);
        if(selectedGameId != 0){
            holder.externalRedirectButton.setEnabled(false);
            if(game.getId() == selectedGameId) {
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }
        holder.walletItemFunctions.setVisibility(View.VISIBLE);
    }

    /**
     * Same graying as bindNotAvailableForDeviceState; the two differ only in which label is shown.
     */
    private void bindNotAvailableState(GameViewHolder holder) {
        // The user can't yet interact with the item
        AppDisplayUtils.applyGrayscaleAlpha(holder.coverImage, 0.0f, 0.7f);

        holder.notAvailableText.setVisibility(View.VISIBLE);
    }

    private void bindNotAvailableForDeviceState(GameViewHolder holder) {
        AppDisplayUtils.applyGrayscaleAlpha(holder.coverImage, 0.0f, 0.7f);

        holder.notAvailableForDeviceText.setVisibility(View.VISIBLE);
    }

    /**
     * Sizes the banner view from banner and the screen width for the current orientation.
     */
    private void sizeBannerImage(ResizableImageView bannerImage) {
        int orientedWidth = AppDisplayUtils.getOrientedWidth(activity);
        AppDisplayUtils.sizeImageView(bannerImage, banner, orientedWidth);
    }

    /**
     * Redirect games start the action only when nothing is selected yet, then mark themselves
     * selected, so later taps on any redirect row are ignored until the id returns to 0; other
     * games open the details screen.
     */
    private View.OnClickListener onGameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Game game = (Game) v.getTag(R.id.TAG_GAME);
            if(activity.getResources().getBoolean(R.bool.externalRedirect_enabled) && game.hasPrice() && game.containsType(StubDefaults.EMPTY_ITEMS)){
                if(getSelectedGameId() == 0){
                    activity.onGameActionRequested(game);
                    setSelectedGameId(game.getId());
                    notifyDataSetChanged();
                }
            }
            else {
                // The details screen is opened by game id and title, with the activity's tracking
                // data copied in.
                Intent intent = GameDetailsActivity.createIntent(activity, null,
                        game.getId(),
                        null,
                        game.getTitle(),
                        false, false, activity.copyAdobeTrackingData(), null);

                activity.startActivity(intent);
            }
        }
    };

    /**
     * Tracks, hands the item to the host with START_INTENT mode, and refreshes rows so the new
     * state shows.
     */
    private View.OnClickListener onWalletItemDownloadToggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            WalletItem item = (WalletItem) v.getTag(R.id.TAG_WALLET_ITEM);
            if (item.getState() != ItemState.IN_PROGRESS) { // We track only new downloads
                trackGameEvent("", item.getName());
            }

            host.onDownloadToggleClicked(item,getLogTag(), AbstractActivity.DownloadStartMode.START_INTENT);
            notifyDataSetChanged();
        }
    };

    /**
     * The online flag is non-null here because bindGameState binds play buttons only after
     * checking it.
     */
    private View.OnClickListener onWalletItemPlayListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            WalletItem item = (WalletItem) v.getTag(R.id.TAG_WALLET_ITEM);
            Boolean onlineDelivery = item.getOnlineDelivery();
            if (onlineDelivery == null) {
                throw new IllegalArgumentException("WalletItem.getIsOnlineDelivery should not be null.");
            }

            if (onlineDelivery) {
                trackGameEvent("", item.getName());
                host.onPlayOnlineClicked(item, getLogTag());
            } else {
                // Mark the launched version of the package
                tracker.trackPlayMobileGame(item);

                trackGameEvent("", item.getName());

                // The launch is attempted only when syncDownloadState returns true; otherwise
                // nothing further happens here.
                boolean doubleCheck = app.syncDownloadState(activity, item);
                boolean checkedAndReady = doubleCheck;
                if (checkedAndReady) { // Double check
                    // Launch game
                    boolean launched = host.canLaunchGame(item);
                    if (!launched) {
                        Snackbar.make(host.getContentView(), R.string.game_launch_failed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    private View.OnClickListener onWalletItemUpdateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            WalletItem item = (WalletItem) v.getTag(R.id.TAG_WALLET_ITEM);

            // Mark the version of the package
            tracker.trackUpdateClick(item);

            // The host starts the update of the item.
            host.onUpdateGameClicked(item, getLogTag());
            // Refreshes so the row is rebound from the wallet cache.
            notifyDataSetChanged();
        }
    };

    /**
     * Tracks, hands the item to the host for installation and refreshes the rows.
     */
    private View.OnClickListener onWalletItemInstallListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            WalletItem item = (WalletItem) v.getTag(R.id.TAG_WALLET_ITEM);
            trackGameEvent("", item.getName());
            host.onInstallGameClicked(item, getLogTag());
            notifyDataSetChanged();
        }
    };

    /**
     * Records navigation, asks the host for the game action and selects the game, so after the
     * refresh redirect and buy buttons are disabled in every row.
     */
    private View.OnClickListener onExternalRedirectClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Game game = (Game) v.getTag(R.id.TAG_GAME);
            trackNavigation(game.getTitle());
            host.onGameActionRequested(game);
            selectedGameId = game.getId();

            notifyDataSetChanged();
        }
    };

    /**
     * Passed to the host as the source of each wallet action; it yields the runtime class's simple
     * name.
     */
    private String getLogTag() {
        return this.getClass().getSimpleName();
    }

    /**
     * Removes game rows 1 to size and leaves the banner at 0. Example: with 5 games, positions 1
     * to 5 are removed and getItemCount drops to 1; the banner fields are cleared without
     * notifying position 0.
     */
    public void clearGames() {
        if (games != null && !games.isEmpty()) {
            int size = games.size();

            games.clear();
            notifyItemRangeRemoved(1, size);
        }
        this.bannerText = null;
        this.banner = null;
    }

    /**
     * Observable calls update on the notifying thread, so the refresh is posted to the UI thread.
     */
    private Observer gameDataObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            // Refresh game state
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    };

    private void registerObserver() {
        this.walletRepository.addObserver(gameDataObserver);
    }

    private void unregisterObserver() {
        this.walletRepository.deleteObserver(gameDataObserver);
    }

    /**
     * Copies newGames' elements into the adapter's own list, creating it on first use; duplicates
     * are kept.
     */
    public void addGames(List<Game> newGames) {
        if(this.games == null){
            this.games = new ArrayList<>();
        }

        games.addAll(newGames);
    }

    /**
     * Views are looked up once per inflated row; findViewById gives null for ids missing from the
     * layout, which reset null-checks for the redirect button and the grid progress bar.
     */
    private static class GameViewHolder extends RecyclerView.ViewHolder {

        private ImageView coverImage;
        private TextView gameName;
        private TextView publisher;

        private CustomDrawableRatingBar ratingBar;
        private TextView numberOfScores;
        private ImageView userImage;

        private LinearLayout walletItemFunctions;
        private Button buyButton;
        private Button downloadButton;
        private Button installButton;
        private Button playButton;
        private Button playOnlineButton;
        private Button updateButton;
        private Button externalRedirectButton;
        private ProgressBar downloadProgressBar;
        private ProgressBar progressBar;
        private TextView originalPriceText;
        private TextView inAppPurchaseText;
        private TextView onlineGameText;
        private TextView notAvailableText;
        private TextView notAvailableForDeviceText;

        GameViewHolder(View itemView) {
            super(itemView);

            coverImage = itemView.findViewById(R.id.cover);

            gameName = itemView.findViewById(R.id.gameName);
            publisher = itemView.findViewById(R.id.publisher);

            ratingBar = itemView.findViewById(R.id.globalRatingBar);
            numberOfScores = itemView.findViewById(R.id.numberOfScores);
            userImage = itemView.findViewById(R.id.userImage);

            walletItemFunctions = itemView.findViewById(R.id.walletItemFunctions);
            buyButton = itemView.findViewById(R.id.buy);
            downloadButton = itemView.findViewById(R.id.download);
            installButton = itemView.findViewById(R.id.install);
            playButton = itemView.findViewById(R.id.play);
            playOnlineButton = itemView.findViewById(R.id.playOnline);
            updateButton = itemView.findViewById(R.id.update);
            externalRedirectButton = itemView.findViewById(R.id.externalRedirect);
            downloadProgressBar = itemView.findViewById(R.id.downloadProgress);
            progressBar = itemView.findViewById(R.id.progress);
            originalPriceText = itemView.findViewById(R.id.originalPrice);
            inAppPurchaseText = itemView.findViewById(R.id.listItem_inaAppPurchase);
            onlineGameText = itemView.findViewById(R.id.onlineGame);

            notAvailableText = itemView.findViewById(R.id.notAvailable);
            notAvailableForDeviceText = itemView.findViewById(R.id.notAvailableForDevice);
        }
    }

    /**
     * Holds the three views of the banner layout.
     */
    private static class BannerViewHolder extends RecyclerView.ViewHolder {

        private ResizableImageView bannerImage;
        private final TextView bannerDescription;
        private final View bannerSeparator;

        BannerViewHolder(View itemView) {
            super(itemView);

            bannerImage = itemView.findViewById(R.id.articleList_banner_image);
            bannerDescription = itemView.findViewById(R.id.articleList_banner_description);
            bannerSeparator = itemView.findViewById(R.id.articleList_banner_separator);
        }
    }
    /**
     * Adds name to the host's tracking bundle and sends it as a custom event named eventName.
     */
    private void trackGameEvent(String eventName, String name) {
        Bundle bundle = host.getTrackingContextData();

        bundle.putString("", name);
        analyticsTracker.trackCustomEvent(eventName, bundle);
    }

    /**
     * Fills the host's tracking bundle with fixed entries plus the game name and sends one custom
     * event.
     */
    private void trackNavigation(String name) {
        Bundle bundle = host.getTrackingContextData();

        bundle.putString("", "");
        bundle.putString("", name);
        bundle.putString("", "");
        bundle.putString("", "");
        analyticsTracker.trackCustomEvent("", bundle);
    }
}
