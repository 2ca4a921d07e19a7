/*
 * Fills a list of Game rows, each with a cover, title, publisher, rating and a single set of
 * actions chosen from the game's release date, its price and the matching WalletItem in the wallet
 * cache. getView resets a recycled row, fills its static data and then calls bindGameState, which
 * walks a fixed order of checks and ends in one show* helper. That helper tags a button with the
 * Game or WalletItem and attaches one of the shared click listeners. Each listener reads its tag
 * back, reports to the GamesListFragment callbacks, sends tracking and usually redraws. The
 * constructor subscribes to the wallet cache so that each cache change redraws the list on the UI
 * thread; release must be called to unsubscribe.
 */
package com.quaravex.android.app.games.adapters.list;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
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
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.application.StubDefaults;
import com.quaravex.android.app.games.application.WalletItemCache;
import com.quaravex.android.app.games.analytics.AnalyticsTracker;
import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.database.wallet.WalletItem;
import com.quaravex.android.app.games.listeners.TrackingListener;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.views.CustomDrawableRatingBar;
import com.quaravex.android.cms.dto.CmsItemDTO;
import com.quaravex.android.cms.dto.GameReference;

import dz.ooredoo.android.app.store.R;

import java.util.Observable;
import java.util.Observer;

public class GameListAdapter extends SimpleArrayAdapter<Game> {

    /**
     * ViewHolder to cache all the views for the inflated {@link R.layout#fragment_article_list_item}.
     * This will prevent the ListView from getting all the views by calling findViewById for each item.
     * <p>If you want you can add any relevant layout change here.</p>
     */
    private static class GameViewHolder {
        private ImageView cover;
        private TextView title;
        private TextView publisher;
        private CustomDrawableRatingBar ratingBar;
        private TextView scoreCount;
        private ImageView userAvatar;
        private LinearLayout functionsLayout;
        private Button buyButton;
        private Button downloadButton;
        private Button installButton;
        private Button playButton;
        private Button playOnlineButton;
        private Button updateButton;
        private Button externalRedirectButton;
        private ProgressBar downloadProgress;
        private ProgressBar progress;
        private TextView originalPrice;
        private TextView inAppPurchaseLabel;
        private TextView onlineLabel;
        private TextView notAvailableLabel;
        private TextView notAvailableForDeviceLabel;

        /**
         * Runs once per inflated row, so later binds of a recycled row only change the content of
         * these views.
         */
        GameViewHolder(final View view) {
            cover = (ImageView) view.findViewById(R.id.cover);
            title = (TextView) view.findViewById(R.id.gameName);
            publisher = (TextView) view.findViewById(R.id.publisher);
            ratingBar = (CustomDrawableRatingBar) view.findViewById(R.id.globalRatingBar);
            scoreCount = (TextView) view.findViewById(R.id.numberOfScores);
            userAvatar = (ImageView) view.findViewById(R.id.userImage);
            functionsLayout = (LinearLayout) view.findViewById(R.id.walletItemFunctions);
            buyButton = (Button) view.findViewById(R.id.buy);
            downloadButton = (Button) view.findViewById(R.id.download);
            installButton = (Button) view.findViewById(R.id.install);
            playButton = (Button) view.findViewById(R.id.play);
            playOnlineButton = (Button) view.findViewById(R.id.playOnline);
            updateButton = (Button) view.findViewById(R.id.update);
            externalRedirectButton = (Button) view.findViewById(R.id.externalRedirect);
            downloadProgress = (ProgressBar) view.findViewById(R.id.downloadProgress);
            progress = (ProgressBar) view.findViewById(R.id.progress);
            originalPrice = (TextView) view.findViewById(R.id.originalPrice);
            inAppPurchaseLabel = (TextView) view.findViewById(R.id.listItem_inaAppPurchase);
            onlineLabel = (TextView) view.findViewById(R.id.onlineGame);
            notAvailableLabel = (TextView) view.findViewById(R.id.notAvailable);
            notAvailableForDeviceLabel = (TextView) view.findViewById(R.id.notAvailableForDevice);

        }
    }

    /**
     * Supplies the settings used for price texts, the deliverability check in bindGameState and
     * syncDownloadState when a local game is played.
     */
    private MyApplication application;
    private TrackingListener adobeTracker;
    private AnalyticsTracker tracker;
    /**
     * The wallet cache: bindGameState looks up each game's WalletItem by game id, and
     * downloadObserver is registered on it so that cache changes trigger a redraw.
     */
    private WalletItemCache downloadObservable;
    private Activity activity;
    /**
     * Receives every row action and also provides the snackbar anchor and the tracking bundle.
     */
    private GamesListFragment callbacks;
    /**
     * 0 means no pending choice. A buy or external-redirect click stores that game's id. While the
     * value is nonzero, those buttons are disabled in every row and the spinner shows only on the
     * matching row.
     */
    private long lastGameId;

    public long getLastGameId()
    {

        return lastGameId;
    }
    /**
     * Does not redraw by itself. Setting 0 re-enables the buttons only when the rows are next
     * bound, for example after notifyDataSetChanged.
     */
    public void setLastGameId(long lastGameId) {

        this.lastGameId = lastGameId;
    }
    public GameListAdapter(final MyApplication application,
                           final AnalyticsTracker tracker,
                           final TrackingListener adobeTracker,
                           final WalletItemCache downloadObservable,
                           final Activity activity,
                           final GamesListFragment callbacks) {
        // The resource 0 is never inflated, because getView is overridden and inflates its own
        // layout.
        super(activity, 0);
        this.application = application;
        this.tracker = tracker;
        this.adobeTracker = adobeTracker;
        this.downloadObservable = downloadObservable;
        this.activity = activity;
        this.callbacks = callbacks;

        // The anonymous downloadObserver holds a reference to this adapter, so the cache keeps the
        // adapter reachable until release removes it.
        registerObserver();
    }

    public void release() {
        unregisterObserver();
    }

    /**
     * Attached to buy buttons. The Game comes from the TAG_GAME tag set in showBuyButton. Storing
     * its id before the redraw disables all buy and redirect buttons and shows the spinner on this
     * row.
     */
    private View.OnClickListener gameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Game game = (Game) v.getTag(R.id.TAG_GAME);
            trackGameEvent("", game.getTitle());

            callbacks.onGameSelected(game);
            lastGameId =game.getId();
            GameListAdapter.this.notifyDataSetChanged();
        }
    };

    /**
     * Attached to install buttons, not download buttons. The WalletItem comes from the
     * TAG_WALLET_ITEM tag set in showInstallButton.
     */
    private View.OnClickListener walletBuyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final WalletItem item = (WalletItem) v.getTag(R.id.TAG_WALLET_ITEM);
            trackGameEvent("", item.getName());

            callbacks.onInstallGameClicked(item, getTagName());
            GameListAdapter.this.notifyDataSetChanged();
        }
    };

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final WalletItem item = (WalletItem) v.getTag(R.id.TAG_WALLET_ITEM);
            // A tap on an item that is already IN_PROGRESS is not tracked, but the toggle callback
            // is still called.
            if (item.getState() != ItemState.IN_PROGRESS) {
                trackGameEvent("", item.getName());
            }

            callbacks.onDownloadToggleClicked(item, getTagName(), AbstractActivity.DownloadStartMode.START_INTENT);

            GameListAdapter.this.notifyDataSetChanged();
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final WalletItem item = (WalletItem) v.getTag(R.id.TAG_WALLET_ITEM);
            // bindGameState attaches this listener only after checking that the flag is non-null,
            // so this guards against the item changing after binding.
            if (item.getOnlineDelivery() == null) {
                throw new IllegalArgumentException("WalletItem.getIsOnlineDelivery should not be null.");
            }

            // Online items go straight to the callback. Local items are synced through the
            // application, and when that reports a launch that the host cannot perform, a long
            // snackbar is shown on the host's content view. Unlike the other listeners, this one
            // does not redraw.
            if (item.getOnlineDelivery()) {
                trackGameEvent("", item.getName());

                callbacks.onPlayOnlineClicked(item, getTagName());
            }
            else {
                tracker.trackPlayMobileGame(item);
                trackGameEvent("", item.getName());
                boolean launched = application.syncDownloadState(getContext(), item);
                if (launched && !callbacks.canLaunchGame(item)) {
                    Snackbar.make(callbacks.getContentView(), R.string.game_launch_failed, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Update clicks are tracked through the analytics tracker rather than trackGameEvent before
     * the callback runs.
     */
    private View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final WalletItem item = (WalletItem) v.getTag(R.id.TAG_WALLET_ITEM);
            tracker.trackUpdateClick(item);
            callbacks.onUpdateGameClicked(item, getTagName());

            GameListAdapter.this.notifyDataSetChanged();
        }
    };

    /**
     * Works like the buy listener: the Game comes from TAG_GAME, and storing its id disables the
     * buy and redirect buttons on the next redraw.
     */
    private View.OnClickListener externalRedirectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Game game = (Game) v.getTag(R.id.TAG_GAME);
            trackExternalRedirectClick(game.getTitle());
            callbacks.onGameActionRequested(game);
            lastGameId =game.getId();
            GameListAdapter.this.notifyDataSetChanged();
        }
    };

    /**
     * Observable calls update on whichever thread notified it, so the redraw is posted to the
     * activity's UI thread before the adapter is touched.
     */
    private Observer downloadObserver = new Observer() {
        @Override
        public void update(final Observable observable, final Object data) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameListAdapter.this.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    public long getItemId(int position) {
        // Row ids are the game ids, taken from the item at that position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GameViewHolder holder;
        // A new row is inflated only when there is no recycled view; otherwise its holder is read
        // from the tag.
        if (convertView == null) {
            final int layoutId = R.layout.fragment_article_list_item;
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            holder = new GameViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (GameViewHolder) convertView.getTag();
        }

        // Reset internal views to their default state
        resetItemViews(holder);

        // Fill data
        final Game game = getItem(position);

        // getItem returns whatever was added, so a null entry stops binding here with an
        // exception.
        if (game == null) {
            throw new IllegalArgumentException("Game can't be null at this point.");
        }

        // The game's image URL is made absolute first. If the result is empty, Glide.clear cancels
        // any load still aimed at this recycled ImageView, so an earlier row's image cannot arrive
        // afterwards; the placeholder is then shown.
        final String imageUrl = AppUtils.toAbsoluteUrl(game.getImageUrl());
        if (!TextUtils.isEmpty(imageUrl)) {
            final Drawable placeholder = ContextCompat.getDrawable(getContext(), R.drawable.placeholder);
            Glide.with(getContext()).load(imageUrl)
                    .placeholder(placeholder)
                    .into(holder.cover);
        }
        else {
            Glide.clear(holder.cover);
            holder.cover.setImageResource(R.drawable.placeholder);
        }
        holder.title.setText(game.getTitle());
        final String publisher = game.getPublisher();
        // The publisher view was hidden in resetItemViews, so it only shows when this game has a
        // non-empty publisher.
        if (!TextUtils.isEmpty(publisher)) {
            holder.publisher.setText(publisher);
            holder.publisher.setVisibility(View.VISIBLE);
        }
        // In RTL mode, align the title and publisher labels to the right
        if (AppDisplayUtils.isRtlLanguage()) {
            // Right gravity is set only in RTL mode.
            holder.title.setGravity(Gravity.RIGHT);
            holder.publisher.setGravity(Gravity.RIGHT);
        }
        // The stars always show the average score, but the count and avatar appear only from an
        // average of 1 upward. For example, 0.5 shows half a star with no count.
        holder.ratingBar.setRating(game.getAverageScore());

        if (game.getAverageScore() >= 1) {
            final String numberOfScores = AppUtils.formatInteger(game.getNumberOfScores());
            holder.scoreCount.setText(numberOfScores);
            holder.scoreCount.setVisibility(View.VISIBLE);
            holder.userAvatar.setVisibility(View.VISIBLE);

        }

        // Show the actions matching the game's state
        bindGameState(holder, game);

        return convertView;
    }

    /**
     * Recycled rows keep whatever the previous game switched on, so every action view is hidden
     * and re-enabled here, and each show* helper then only turns on what it needs. The cover call
     * restores the values that showUnavailable and showUnavailableForDevice change to 0.00f and
     * 0.70f.
     */
    private void resetItemViews(final GameViewHolder holder) {
        AppDisplayUtils.applyGrayscaleAlpha(holder.cover, 1.00f, 1.00f);
        holder.publisher.setVisibility(View.GONE);
        holder.scoreCount.setVisibility(View.GONE);
        holder.userAvatar.setVisibility(View.GONE);
        holder.functionsLayout.setVisibility(View.GONE);
        holder.buyButton.setText(null);
        holder.buyButton.setEnabled(true);
        holder.buyButton.setVisibility(View.GONE);
        holder.downloadButton.setVisibility(View.GONE);
        holder.installButton.setEnabled(true);
        holder.installButton.setVisibility(View.GONE);
        holder.updateButton.setEnabled(true);
        holder.updateButton.setVisibility(View.GONE);
        holder.externalRedirectButton.setEnabled(true);
        holder.externalRedirectButton.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.GONE);
        holder.playOnlineButton.setEnabled(true);
        holder.playOnlineButton.setVisibility(View.GONE);
        holder.downloadProgress.setVisibility(View.GONE);
        holder.progress.setVisibility(View.GONE);

        holder.originalPrice.setVisibility(View.GONE);
        holder.inAppPurchaseLabel.setVisibility(View.GONE);
        holder.onlineLabel.setVisibility(View.GONE);
        holder.notAvailableLabel.setVisibility(View.GONE);
        holder.notAvailableForDeviceLabel.setVisibility(View.GONE);
    }

    /**
     * The checks run in a fixed order, and the first match wins: a future release date, then
     * external redirect, then no wallet item (buy or unavailable), then a null online flag, then
     * online items, then local items by download state. Each branch calls exactly one show* path.
     */
    private void bindGameState(final GameViewHolder holder, final Game game) {
        // If the wallet store contains the provided game we can know
        // what state it is in and what options to display.
        final WalletItem walletItem = downloadObservable.getItemByKey(game.getId());
        // The release date is compared with the current time in milliseconds, so an unreleased
        // game shows as unavailable even if it is already in the wallet.
        if (game.getReleaseDate() > System.currentTimeMillis()) {
            showUnavailable(holder);
        }
        else if (activity.getResources().getBoolean(R.bool.externalRedirect_enabled) &&
                game.hasPrice() && game.containsType(StubDefaults.EMPTY_ITEMS)) {
            // Chosen only when the boolean resource is true, the game has a price and
            // game.containsType matches StubDefaults.EMPTY_ITEMS. This check comes before the
            // wallet lookup result is used.
            showExternalRedirectButton(holder, game);
        }
        else if (walletItem == null) {
            if (game.hasPrice()) {
                showBuyButton(holder, game, game.isOnlineDelivery());
                // An active promotion on the price adds the in-app purchase label next to the buy
                // button.
                if (game.getPrice().getPromotion() != null &&
                        game.getPrice().getPromotion().isActive()) {
                    // Show the in-app purchase label
                    holder.inAppPurchaseLabel.setVisibility(View.VISIBLE);
                }
            }
            else {
                showUnavailable(holder);
            }
        }
        else {
            // Without an online flag the item cannot be routed to either play path, so it is shown
            // as unavailable.
            if (walletItem.getOnlineDelivery() == null) {
                showUnavailable(holder);
            }
            else {
                // Computed once and used by every branch below that checks availability before
                // deliverability.
                final boolean isDeliverable = application.isItemDeliverable(walletItem);
                if (walletItem.getOnlineDelivery()) {
                    if (!walletItem.isAvailable()) {
                        showUnavailableForDevice(holder);
                    }
                    else {
                        if (!isDeliverable) {
                            // An item in the wallet that is available but not deliverable falls
                            // back to buying: buy if priced, otherwise unavailable.
                            bindPurchasableState(holder, game, walletItem.getOnlineDelivery());
                        }
                        else {
                            // The only option is to play.
                            showPlayOnlineButton(holder, walletItem);
                        }
                    }
                }
                else {
                    // Local items are bound by download state. NEW, UPDATE, FAILED and DONE
                    // without a package name all check availability first and then deliverability
                    // before showing their own action.
                    final ItemState state = walletItem.getState();
                    switch (state) {
                        case NEW: {
                            if (!walletItem.isAvailable()) {
                                showUnavailableForDevice(holder);
                            }
                            else {
                                if (!isDeliverable) {
                                    bindPurchasableState(holder, game, walletItem.getOnlineDelivery());
                                }
                                else {
                                    // bindWalletItem chooses between the download and install
                                    // buttons from the remaining-license count.
                                    bindWalletItem(holder, walletItem);
                                }
                            }
                            break;
                        }
                        case UPDATE: {
                            if (!walletItem.isAvailable()) {
                                showUnavailableForDevice(holder);
                            }
                            else {
                                if (!isDeliverable) {
                                    bindPurchasableState(holder, game, walletItem.getOnlineDelivery());
                                }
                                else {
                                    showUpdateButton(holder, walletItem);
                                }
                            }
                            break;
                        }
                        // IN_PROGRESS and PAUSED skip the availability and deliverability checks
                        // and always show progress, differing only in the button and bar
                        // drawables.
                        case IN_PROGRESS: {
                            final int imageResource = R.drawable.download_in_progress;
                            final int progressResource = R.drawable.progress_download;
                            showDownloadProgress(holder, walletItem, imageResource, progressResource);
                            break;
                        }
                        case PAUSED: {
                            final int imageResource = R.drawable.download_paused;
                            final int progressResource = R.drawable.progress_paused;
                            showDownloadProgress(holder, walletItem, imageResource, progressResource);
                            break;
                        }
                        case FAILED: {
                            if (!walletItem.isAvailable()) {
                                showUnavailableForDevice(holder);
                            }
                            else {
                                if (!isDeliverable) {
                                    bindPurchasableState(holder, game, walletItem.getOnlineDelivery());
                                }
                                else {
                                    // A failed download reuses the progress path with the abort
                                    // button and failed-bar drawables.
                                    final int imageResource = R.drawable.download_abort;
                                    final int progressResource = R.drawable.progress_failed;
                                    showDownloadProgress(holder, walletItem, imageResource, progressResource);
                                }
                            }
                            break;
                        }
                        case DONE: {
                            // DONE without a package name is treated like NEW. With a package name
                            // the only action is play.
                            if (TextUtils.isEmpty(walletItem.getPackageName())) {
                                if (!walletItem.isAvailable()) {
                                    showUnavailableForDevice(holder);
                                }
                                else {
                                    if (!isDeliverable) {
                                        bindPurchasableState(holder, game, walletItem.getOnlineDelivery());
                                    }
                                    else {
                                        bindWalletItem(holder, walletItem);
                                    }
                                }
                            }
                            else {
                                // The only option is to play.
                                showPlayButton(holder, walletItem);
                            }
                            break;
                        }
                        // INVALID and any state not listed above throw, so a new ItemState value
                        // needs its own case here.
                        case INVALID:
                            throw new IllegalArgumentException("The WalletItemState.INVALID state is not valid for non online games.");
                        default:
                            throw new UnsupportedOperationException(
                                    String.format("WalletItemState.%1$s is not supported!", walletItem.getState()));
                    }
                }
            }
        }
    }

    /**
     * Shared fallback for wallet items that are not deliverable; it mirrors the price check used
     * when there is no wallet item.
     */
    private void bindPurchasableState(final GameViewHolder holder, final Game game, final boolean isOnlineGame) {
        if (game.hasPrice()) {
            showBuyButton(holder, game, isOnlineGame);
        }
        else {
            showUnavailable(holder);
        }
    }

    /**
     * Any nonzero lastGameId disables this button in every row, and the spinner shows only on the
     * game with that id. For example, with lastGameId 42, game 42's row is disabled with a spinner
     * and game 7's row is disabled without one. The enabled state is restored in resetItemViews.
     */
    private void showBuyButton(final GameViewHolder holder, final Game game, final boolean isOnlineGame) {
        holder.buyButton.setText(AppDisplayUtils.getProductDetailsPriceText(getContext(), application.getSettings(), game));
        holder.buyButton.setTag(R.id.TAG_GAME, game);
        holder.buyButton.setOnClickListener(gameClickListener);
        holder.buyButton.setVisibility(View.VISIBLE);
        if(lastGameId!=0) {
            holder.buyButton.setEnabled(false);
            if (game.getId()==lastGameId)
                holder.progress.setVisibility(View.VISIBLE);
        }

        if (isOnlineGame) {
            holder.onlineLabel.setVisibility(View.VISIBLE);
        }

        // Show the struck-through original price if there is one
        if (game.getPrice().getOriginalPrice() != null) {
            // The strike-through flag is OR'ed onto the existing paint flags and is not cleared in
            // resetItemViews; rows without an original price keep the view hidden.
            holder.originalPrice.setText(AppDisplayUtils.formatCurrency(
                    game.getPrice().getOriginalPrice(), game.getPrice().getCurrency()));
            holder.originalPrice.setPaintFlags(holder.originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.originalPrice.setVisibility(View.VISIBLE);
        }
        holder.functionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A remaining-license count of -1 shows the install button. Any other value, including 0,
     * shows the download button with the download_button drawable and no progress drawable.
     */
    private void bindWalletItem(final GameViewHolder holder, final WalletItem walletItem) {
        if (walletItem.getRemainingLicenses() != -1) {
            showDownloadProgress(holder, walletItem, R.drawable.download_button, 0);
        }
        else {
            showInstallButton(holder, walletItem);
        }
    }

    /**
     * The button text is the entity price for this wallet item.
     */
    private void showInstallButton(final GameViewHolder holder, final WalletItem walletItem) {
        holder.installButton.setVisibility(View.VISIBLE);
        holder.installButton.setText(AppDisplayUtils.getEntityPriceText(activity, application.getSettings(), walletItem));
        holder.installButton.setTag(R.id.TAG_WALLET_ITEM, walletItem);

        // The install button starts the item through walletBuyClickListener, not
        // downloadClickListener.
        holder.installButton.setOnClickListener(walletBuyClickListener);
        holder.functionsLayout.setVisibility(View.VISIBLE);
    }

    private void showUpdateButton(final GameViewHolder holder, final WalletItem walletItem) {
        holder.updateButton.setVisibility(View.VISIBLE);
        holder.updateButton.setTag(R.id.TAG_WALLET_ITEM, walletItem);

        holder.updateButton.setOnClickListener(updateClickListener);
        holder.functionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The background is replaced while keeping the button's padding. The label and the bar depend
     * on whether the item's state is active.
     */
    private void showDownloadProgress(final GameViewHolder holder, final WalletItem walletItem, final int imageResource, final int progressResource) {
        AppDisplayUtils.setBackgroundKeepPadding(holder.downloadButton, imageResource);

        // While the item is not downloading, show the count of remaining licenses.
         if(!walletItem.getState().isActive()) {
            // In an inactive state the button shows the remaining-license count, and the progress
            // bar stays hidden.
            holder.downloadButton.setText(getContext().getString(R.string.game_remainingLicensesFormat,walletItem.getRemainingLicenses()));
        }
        // While the item is downloading, show the progress percentage instead.
        else {
            // The text is capped at 99 while the bar gets the raw value. For example, a value of
            // 100 shows 99 in the label but a full bar.
            final int availableForDevice = Math.min(walletItem.getAvailableForDevice(), 99);
            holder.downloadButton.setText(getContext().getString(R.string.game_downloadProgressFormat, AppDisplayUtils.formatNumber(availableForDevice)));
            holder.downloadProgress.setProgress(walletItem.getAvailableForDevice());
            holder.downloadProgress.setProgressDrawable(ContextCompat.getDrawable(getContext(), progressResource));
            holder.downloadProgress.setVisibility(View.VISIBLE);
        }

        // downloadClickListener reads this tag back, so it must match the WalletItem bound here.
        holder.downloadButton.setTag(R.id.TAG_WALLET_ITEM, walletItem);

        holder.downloadButton.setOnClickListener(downloadClickListener);
        holder.downloadButton.setVisibility(View.VISIBLE);
        holder.functionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Used only for local DONE items with a package name; playClickListener sends them to
     * syncDownloadState because their online flag is false.
     */
    private void showPlayButton(final GameViewHolder holder, final WalletItem walletItem) {
        holder.playButton.setVisibility(View.VISIBLE);
        holder.playButton.setTag(R.id.TAG_WALLET_ITEM, walletItem);
        holder.playButton.setOnClickListener(playClickListener);
        holder.functionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shares playClickListener with the local play button. The item's online flag being true sends
     * the click to onPlayOnlineClicked.
     */
    private void showPlayOnlineButton(final GameViewHolder holder, final WalletItem walletItem) {
        holder.playOnlineButton.setVisibility(View.VISIBLE);
        holder.playOnlineButton.setTag(R.id.TAG_WALLET_ITEM, walletItem);
        holder.playOnlineButton.setOnClickListener(playClickListener);
        holder.onlineLabel.setVisibility(View.VISIBLE);
        holder.functionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same lastGameId rule as showBuyButton: every redirect button is disabled while a
     * choice is pending, and the spinner shows only on the matching game.
     */
    private void showExternalRedirectButton(final GameViewHolder holder, final Game game) {
        holder.externalRedirectButton.setVisibility(View.VISIBLE);
        holder.externalRedirectButton.setTag(R.id.TAG_GAME, game);
        holder.externalRedirectButton.setOnClickListener(externalRedirectClickListener);

        if(lastGameId!=0) {
            holder.externalRedirectButton.setEnabled(false);
            if (game.getId()==lastGameId)
                holder.progress.setVisibility(View.VISIBLE);

        }

        holder.functionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Greys out and dims the cover; resetItemViews undoes this on the next bind.
     */
    private void showUnavailable(final GameViewHolder holder) {
        AppDisplayUtils.applyGrayscaleAlpha(holder.cover, 0.00f, 0.70f);
        holder.notAvailableLabel.setVisibility(View.VISIBLE);
    }

    private void showUnavailableForDevice(final GameViewHolder holder) {
        AppDisplayUtils.applyGrayscaleAlpha(holder.cover, 0.00f, 0.70f);
        holder.notAvailableForDeviceLabel.setVisibility(View.VISIBLE);
    }

    /**
     * getClass returns the runtime class, so a subclass would pass its own simple name to the
     * callbacks.
     */
    private String getTagName() {
        return getClass().getSimpleName();
    }

    private void registerObserver() {
        downloadObservable.addObserver(downloadObserver);
    }

    private void unregisterObserver() {
        downloadObservable.deleteObserver(downloadObserver);
    }

    /**
     * Each element is cast to GameReference, so any other CmsItemDTO type throws
     * ClassCastException. Each add goes through ArrayAdapter.add, one element at a time.
     */
    public void addGames(final CmsItemDTO[] games) {
        for (final CmsItemDTO item : games) {
            add(Game.fromTransaction((GameReference) item));
        }
    }

    /**
     * Takes the host's tracking bundle, adds the game name and sends a custom event through
     * adobeTracker.
     */
    private void trackGameEvent(final String eventName, final String gameName) {
        final Bundle customParameters = callbacks.getTrackingContextData();
        customParameters.putString("", gameName);
        adobeTracker.trackCustomEvent(eventName, customParameters);
    }

    /**
     * Builds the redirect event from the host's tracking bundle and the game title, and sends it
     * through adobeTracker.
     */
    private void trackExternalRedirectClick(final String title) {
        final Bundle customParameters = callbacks.getTrackingContextData();
        customParameters.putString("", "");
        customParameters.putString("", title);
        customParameters.putString("", "");
        customParameters.putString("", "");
        adobeTracker.trackCustomEvent("", customParameters);
    }

    /**
     * Implemented by the hosting screen. All row actions, the snackbar anchor and the tracking
     * context come from here.
     */
    public interface GamesListFragment {
        void onInstallGameClicked(WalletItem item, String tagName);
        void onGameSelected(Game game);
        void onGameActionRequested(Game game);
        void onUpdateGameClicked(WalletItem walletItem, String tagName);
        void onPlayOnlineClicked(final WalletItem item, final String tag);

        void onDownloadToggleClicked(final WalletItem item, final String tag, AbstractActivity.DownloadStartMode downloadStartMode);
        /**
         * Consulted only after syncDownloadState returns true; false leads to the launch-failed
         * snackbar.
         */
        boolean canLaunchGame(WalletItem walletItem);

        /**
         * Serves as the anchor view for the launch-failed snackbar.
         */
        View getContentView();
        Bundle getTrackingContextData();
    }
}
