/*
 * Shows the user's wallet games in a RecyclerView from a list of remote WalletItems, and gives
 * each row one action control or an unavailability label. Each bind first resets every control.
 * bindState then combines the remote item with the cached local WalletItem, or a NEW one built
 * from the remote item, to pick the control, and it tags the chosen button with that local item
 * for its click listener. Most click listeners forward to WalletActionCallbacks and then redraw
 * the whole list. The cache observer also redraws, on the UI thread, so release must be called to
 * detach it.
 */
package com.quaravex.android.app.games.adapters2;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaravex.android.app.games.activities.AbstractActivity;
import com.quaravex.android.app.games.activities.AbstractActivity.DownloadStartMode;
import com.quaravex.android.app.games.activities.GameDetailsActivity;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.application.StubDefaults;
import com.quaravex.android.app.games.application.WalletItemCache;
import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.database.wallet.WalletItem;
import com.quaravex.android.app.games.analytics.AnalyticsTracker;
import com.quaravex.android.app.games.listeners.TrackingListener;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.views.WalletItemView;

import dz.ooredoo.android.app.store.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Adapter for the wallet {@linkplain android.support.v7.widget.RecyclerView}.
 */
public class WalletListAdapter extends RecyclerView.Adapter<WalletListAdapter.WalletViewHolder> {

    /**
     * Article id of the item whose buy or redirect action was last triggered, with 0 meaning none.
     * While it is non-zero, buy and redirect buttons bind disabled and the matching row can show
     * the spinner. Inside this class it is only reset through setActiveItemId.
     */
    private long activeItemId;

    private AbstractActivity activity;

    private WalletActionCallbacks callbacks;

    private boolean gridEnabled;

    /**
     * Remote model items, a different type from the local database WalletItem. The list is null
     * until addItems first runs, and getItemCount and getItem treat null as empty.
     */
    private List<com.quaravex.android.wallet.model.WalletItem> items;

    /**
     * When false, a buy candidate with exactly 0 remaining licenses shows the not-available label
     * instead of a buy button.
     */
    private boolean zeroLicenseGamesEnabled;

    private MyApplication application;

    private AnalyticsTracker tracker;

    private WalletItemCache walletRepository;

    private TrackingListener eventLogger;

    public long getActiveItemId() {
        return activeItemId;
    }

    /**
     * Sets the active item id.
     * <p/>
     * Data must be refreshed after changing the value.
     */
    public void setActiveItemId(long activeItemId) {
        this.activeItemId = activeItemId;
    }

    /**
     * Subscribes to the cache immediately, so every constructed adapter holds a subscription until
     * release. Both resource flags are read once here.
     */
    public WalletListAdapter(MyApplication application, AnalyticsTracker tracker,
                             TrackingListener eventLogger, WalletItemCache walletRepository,
                             AbstractActivity activity, WalletActionCallbacks callbacks) {
        this.application = application;
        this.tracker = tracker;
        this.eventLogger = eventLogger;
        this.walletRepository = walletRepository;
        this.activity = activity;
        this.callbacks = callbacks;

        registerObserver();

        gridEnabled = activity.getResources().getBoolean(R.bool.wallet_grid_enabled);

        zeroLicenseGamesEnabled = activity.getResources().getBoolean(R.bool.wallet_gamePurchaseForZeroLicenceGames_enabled);
    }

    /**
     * Call when the {@link WalletListAdapter} is no longer maintained.
     */
    public void release() {
        // The anonymous stateObserver holds a reference to this adapter, and through it to the
        // activity. The cache keeps that chain alive until the observer is removed here.
        unregisterObserver();
    }

    @Override
    public WalletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createWalletViewHolder(parent, viewType);
    }

    public WalletViewHolder createWalletViewHolder(ViewGroup parent, int viewType) {
        // Inflated from the activity rather than the parent's context. The cast needs a
        // WalletItemView root in both layouts.
        WalletItemView itemView =
                (WalletItemView) LayoutInflater.from(activity)
                        .inflate(gridEnabled ? R.layout.wallet_grid_item : R.layout.wallet_list_item, parent, false);
        return new WalletViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(WalletViewHolder holder, int position) {
        bindWalletItem(holder, position);
    }

    public void bindWalletItem(WalletViewHolder holder, int position) {
        // Recycled holders keep whatever the previous item set. The binders below only switch
        // controls on, so everything is hidden or re-enabled first.
        resetViewHolder(holder);

        com.quaravex.android.wallet.model.WalletItem walletItem = getItem(position);
        // getItem returns null only when items is null, and then getItemCount reports 0.
        if (walletItem == null) {
            throw new IllegalArgumentException("WalletItem can't be null at this point.");
        }

        // The row carries the remote WalletItem, which cardClickListener reads. Action buttons
        // carry the local WalletItem instead.
        holder.itemView.setTag(R.id.TAG_WALLET_ITEM, walletItem);

        // Relative thumbnail paths are made absolute. An empty result skips loading, and
        // Glide.clear cancels any request still pending on this recycled ImageView so an earlier
        // image cannot arrive later.
        String thumbUrl = AppUtils.toAbsoluteUrl(walletItem.getThumbnailUrl());
        if (!TextUtils.isEmpty(thumbUrl)) {
            Drawable placeholder = ContextCompat.getDrawable(activity, R.drawable.placeholder);
            Glide
                    .with(activity)
                    .load(thumbUrl)
                    .placeholder(placeholder)
                    .into(holder.cover);
        } else {
            Glide.clear(holder.cover);
            holder.cover.setImageResource(R.drawable.placeholder);
        }

        holder.gameName.setText(walletItem.getArticleTitle());
        holder.publisher.setText(walletItem.getPublisher());

        // Only right-to-left languages change the gravity. Otherwise the layout's own gravity
        // stays.
        if (AppDisplayUtils.isRtlLanguage()) {
            holder.gameName.setGravity(Gravity.RIGHT);
            holder.publisher.setGravity(Gravity.RIGHT);
        }

        bindState(holder, walletItem);

        // One listener instance serves every row and finds its item through the tag set above.
        holder.itemView.setOnClickListener(cardClickListener);
    }

    /**
     * Opens details for most items. For items that are purchasable, match StubDefaults.EMPTY_ITEMS
     * and have externalRedirect enabled (the same test bindState uses), it requests the action
     * instead. That request only happens while no item is active, so taps during a pending action
     * do nothing. Example: with activeItemId 0, a tap on article 7 calls the callback, sets
     * activeItemId to 7 and redraws.
     */
    private View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            com.quaravex.android.wallet.model.WalletItem walletItem = (com.quaravex.android.wallet.model.WalletItem) view.getTag(R.id.TAG_WALLET_ITEM);

            if (activity.getResources().getBoolean(R.bool.externalRedirect_enabled)
                    && walletItem.isPurchasable() && walletItem.matchesAnyCategory(StubDefaults.EMPTY_ITEMS)) {
                // Prefers the cached item so its stored state reaches the callback. A missing
                // entry becomes a NEW item, as in bindState.
                WalletItem item = walletRepository.getItem(walletItem.getItemId());
                if (item == null) {
                    item = WalletItem.fromRemoteItem(walletItem, ItemState.NEW);
                }

                if (activeItemId == 0) {
                    callbacks.onWalletItemActionRequested(item);

                    // The redraw then disables every redirect button and shows this row's spinner.
                    activeItemId = walletItem.getArticleId();
                    notifyDataSetChanged();
                }
            } else {
                Intent intent =
                        GameDetailsActivity.createIntent(activity, null, walletItem.getArticleId(),
                                null, walletItem.getArticleTitle(), false, false,
                                activity.copyAdobeTrackingData(), null);
                activity.startActivity(intent);
            }
        }
    };

    private com.quaravex.android.wallet.model.WalletItem getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the remote item. Positions come from getItemCount, which is 0 until
        // addItems runs.
        return items.get(position).getItemId();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    private void resetViewHolder(WalletViewHolder holder) {
        // The values 1, 1 undo the 0, 0.7f that bindNotAvailable and bindNotAvailableForDevice
        // apply to the cover.
        AppDisplayUtils.applyGrayscaleAlpha(holder.cover, 1, 1);

        holder.actionContainer.setVisibility(View.GONE);

        holder.buyButton.setVisibility(View.GONE);
        // Re-enabled because bindBuyButton disables it while an item is active.
        holder.buyButton.setEnabled(true);

        holder.installButton.setVisibility(View.GONE);

        holder.downloadButton.setVisibility(View.GONE);

        holder.playButton.setVisibility(View.GONE);

        holder.playOnlineButton.setVisibility(View.GONE);

        holder.updateButton.setVisibility(View.GONE);

        holder.notAvailableText.setVisibility(View.GONE);

        holder.notAvailableForDeviceText.setVisibility(View.GONE);

        // INVISIBLE rather than GONE, so the online label keeps its space in the layout whether or
        // not it shows.
        holder.onlineGameText.setVisibility(View.INVISIBLE);

        // Re-enabled because bindExternalRedirectButton disables it while an item is active.
        holder.externalRedirectButton.setEnabled(true);
        holder.externalRedirectButton.setVisibility(View.GONE);

        holder.downloadProgressBar.setVisibility(View.GONE);

        // The spinner is reset in both modes: bindExternalRedirectButton shows it in grid mode too.
        holder.progressBar.setVisibility(View.GONE);
    }

    private void bindState(WalletViewHolder holder, com.quaravex.android.wallet.model.WalletItem walletItem) {
        // Computed from the remote item's business model and remaining licenses. When false,
        // otherwise playable rows fall through to the buy button.
        boolean isGameDeliverable =
                application.isWalletItemDeliverable(walletItem.getBusinessModelCategory(),
                        walletItem.getRemainingLicenses());

        // The cache supplies download state and package name. The remote item supplies
        // availability, type and delivery mode.
        WalletItem item = walletRepository.getItem(walletItem.getItemId());
        if (item == null) {
            item = WalletItem.fromRemoteItem(walletItem, ItemState.NEW);
        }

        // Checked first, so redirect items never show download or play controls, whatever their
        // state.
        if (activity.getResources().getBoolean(R.bool.externalRedirect_enabled)
                && walletItem.isPurchasable() && walletItem.matchesAnyCategory(StubDefaults.EMPTY_ITEMS)) {
            bindExternalRedirectButton(holder, item);
        } else if (walletItem.getItemType() == null) {
            bindNotAvailable(holder);
        } else if (!walletItem.isAvailable()) {
            bindNotAvailable(holder);
        } else {
            // Online games skip the state switch. Only device availability and deliverability pick
            // the control.
            if (walletItem.isOnlineDelivery()) {
                if (!walletItem.isAvailableForDevice()) {
                    bindNotAvailableForDevice(holder);
                } else if (!isGameDeliverable) {
                    bindBuyButton(holder, item);
                } else {
                    bindPlayOnlineButton(holder, item);
                }
            } else { // Offline games
                ItemState state = item.getState();

                switch (state) {
                    case NEW:
                        // Device availability is tested before deliverability, so a game the
                        // device cannot run never offers a buy button.
                        if (!walletItem.isAvailableForDevice()) {
                            bindNotAvailableForDevice(holder);
                        } else if (!isGameDeliverable) {
                            bindBuyButton(holder, item);
                        } else {
                            bindDownloadButton(holder, item);
                        }
                        break;
                    case UPDATE:
                        if (!walletItem.isAvailableForDevice()) {
                            bindNotAvailableForDevice(holder);
                        } else if (!isGameDeliverable) {
                            bindBuyButton(holder, item);
                        } else {
                            bindUpdateButton(holder, item);
                        }
                        break;
                    // Running and paused downloads show progress without checking availability or
                    // licenses. Only the button background and the progress drawable differ.
                    case IN_PROGRESS:
                        bindProgressButton(holder, item, R.drawable.download_in_progress,
                                R.drawable.progress_download);
                        break;
                    case PAUSED:
                        bindProgressButton(holder, item, R.drawable.download_paused,
                                R.drawable.progress_paused);
                        break;
                    // A failed download shows the progress button with the abort background, which
                    // lets the user retry via downloadToggleClickListener.
                    case FAILED:
                        if (!walletItem.isAvailableForDevice()) {
                            bindNotAvailableForDevice(holder);
                        } else if (!isGameDeliverable) {
                            bindBuyButton(holder, item);
                        } else {
                            bindProgressButton(holder, item, R.drawable.download_abort,
                                    R.drawable.progress_failed);
                        }
                        break;
                    case DONE:
                        // Reads the cache again instead of using item. A DONE state can only come
                        // from a cached entry, since the fallback item is built with NEW.
                        String installedPackageName =
                                walletRepository.getItem(walletItem.getItemId()).getPackageName();

                        // A finished download with no package name is offered again under the same
                        // checks as NEW. With a package name, the row offers Play.
                        if (TextUtils.isEmpty(installedPackageName)) {
                            if (!walletItem.isAvailableForDevice()) {
                                bindNotAvailableForDevice(holder);
                            } else if (!isGameDeliverable) {
                                bindBuyButton(holder, item);
                            } else {
                                bindDownloadButton(holder, item);
                            }
                        } else {
                            bindPlayButton(holder, item);
                        }
                        break;
                    // INVALID is rejected here. Online items never reach this switch.
                    case INVALID:
                        throw new IllegalArgumentException("The WalletItemState.INVALID state is not valid for non online games.");
                    default:
                        throw new UnsupportedOperationException(String.format(
                                "WalletItemState.%1$s is not supported!", state));
                }
            }
        }
    }

    private void bindBuyButton(WalletViewHolder holder, WalletItem item) {
        // Zero licenses with the flag off show the not-available label. The disabling and online
        // label below still run in that case.
        if (item.getRemainingLicenses() == 0 && !zeroLicenseGamesEnabled) {
            bindNotAvailable(holder);
        } else {
            holder.buyButton.setTag(R.id.TAG_WALLET_ITEM, item);
            holder.buyButton.setOnClickListener(buyClickListener);
            holder.buyButton.setText(AppDisplayUtils.formatPricingModel(activity, application.getSettings(),
                    item.getPurchaseBusinessModelCategory(), item.getOnlineDelivery()));
            holder.buyButton.setVisibility(View.VISIBLE);

            holder.actionContainer.setVisibility(View.VISIBLE);
        }

        // While any item is active, every buy button is disabled. The spinner appears only in list
        // mode and only on the active row. Example: with activeItemId 42, article 42 shows the
        // spinner in list mode but is only disabled in grid mode.
        if (activeItemId != 0) {
            holder.buyButton.setEnabled(false);
            if (!gridEnabled && item.getArticleId() == activeItemId) {
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }

        // Unboxes a Boolean, so a null onlineDelivery throws here. playClickListener rejects
        // null for the same reason.
        if (item.getOnlineDelivery()) {
            holder.onlineGameText.setVisibility(View.VISIBLE);
        }
    }

    private void bindDownloadButton(WalletViewHolder holder, WalletItem item) {
        // Exactly -1 remaining licenses selects the install button. Any other count, including 0,
        // gets the download-background progress button.
        if (item.getRemainingLicenses() != -1) {
            // Passes 0 as the progress drawable. bindProgressButton only loads it for active
            // states.
            bindProgressButton(holder, item, R.drawable.download_button, 0);
        } else {
            bindInstallButton(holder, item);
        }
    }

    private void bindInstallButton(WalletViewHolder holder, WalletItem item) {
        holder.installButton.setText(AppDisplayUtils.getInstallLabel(activity, application.getSettings(),
                item.getPurchaseBusinessModelCategory()));
        holder.installButton.setTag(R.id.TAG_WALLET_ITEM, item);
        holder.installButton.setOnClickListener(installClickListener);
        holder.installButton.setVisibility(View.VISIBLE);

        holder.actionContainer.setVisibility(View.VISIBLE);
    }

    private void bindUpdateButton(WalletViewHolder holder, WalletItem item) {
        holder.updateButton.setTag(R.id.TAG_WALLET_ITEM, item);
        holder.updateButton.setOnClickListener(updateClickListener);
        holder.updateButton.setVisibility(View.VISIBLE);

        holder.actionContainer.setVisibility(View.VISIBLE);
    }

    private void bindPlayButton(WalletViewHolder holder, WalletItem item) {
        holder.playButton.setTag(R.id.TAG_WALLET_ITEM, item);
        // Shares playClickListener, which launches offline items after syncing their
        // download state.
        holder.playButton.setOnClickListener(playClickListener);
        holder.playButton.setVisibility(View.VISIBLE);

        holder.actionContainer.setVisibility(View.VISIBLE);
    }

    private void bindPlayOnlineButton(WalletViewHolder holder, WalletItem item) {
        holder.actionContainer.setVisibility(View.VISIBLE);

        holder.playOnlineButton.setVisibility(View.VISIBLE);
        holder.playOnlineButton.setTag(R.id.TAG_WALLET_ITEM, item);
        holder.playOnlineButton.setOnClickListener(playClickListener);

        holder.onlineGameText.setVisibility(View.VISIBLE);
    }

    private void bindProgressButton(WalletViewHolder holder, WalletItem item, int background,
                                    int progressDrawable) {
        AppDisplayUtils.setBackgroundKeepPadding(holder.downloadButton, background);

        // Inactive states label the button with the remaining-license count. Active states show a
        // percentage label and the progress bar.
        if (!item.getState().isActive()) {
            holder.downloadButton.setText(activity.getString(R.string.game_remainingLicensesFormat,
                    item.getRemainingLicenses()));
        } else {
            // Takes the progress value from getAvailableForDevice and caps it at 99. For example,
            // 100 gives 99 and 42 stays 42.
            int progress = Math.min(item.getAvailableForDevice(), 99);

            holder.downloadButton.setText(activity.getString(R.string.game_downloadProgressFormat,
                    AppDisplayUtils.formatNumber(progress)));
            holder.downloadProgressBar.setProgress(progress);
            holder.downloadProgressBar.setProgressDrawable(ContextCompat.getDrawable(activity,
                    progressDrawable));
            holder.downloadProgressBar.setVisibility(View.VISIBLE);
        }

        holder.downloadButton.setTag(R.id.TAG_WALLET_ITEM, item);
        // One listener serves start, pause and retry. It hands the tagged item, state included, to
        // onDownloadToggleMenuClicked.
        holder.downloadButton.setOnClickListener(downloadToggleClickListener);
        holder.downloadButton.setVisibility(View.VISIBLE);

        holder.actionContainer.setVisibility(View.VISIBLE);
    }

    private void bindExternalRedirectButton(WalletViewHolder holder, WalletItem item) {
        holder.externalRedirectButton.setVisibility(View.VISIBLE);
        holder.externalRedirectButton.setTag(R.id.TAG_WALLET_ITEM, item);
        holder.externalRedirectButton.setOnClickListener(externalRedirectClickListener);

        holder.actionContainer.setVisibility(View.VISIBLE);

        // Unlike bindBuyButton, the spinner shows in grid mode as well.
        if (activeItemId != 0) {
            holder.externalRedirectButton.setEnabled(false);
            if (item.getArticleId() == activeItemId) {
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Leaves actionContainer hidden from the reset, so the row offers no action.
     */
    private void bindNotAvailable(WalletViewHolder holder) {
        AppDisplayUtils.applyGrayscaleAlpha(holder.cover, 0, 0.7f);
        holder.notAvailableText.setVisibility(View.VISIBLE);
    }

    private void bindNotAvailableForDevice(WalletViewHolder holder) {
        AppDisplayUtils.applyGrayscaleAlpha(holder.cover, 0, 0.7f);
        holder.notAvailableForDeviceText.setVisibility(View.VISIBLE);
    }

    // Events listeners
    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        // Forwards the local item to onWalletItemSelected, then marks it active. The redraw
        // disables every buy button until activeItemId changes.
        @Override
        public void onClick(View view) {
            WalletItem walletItem = (WalletItem) view.getTag(R.id.TAG_WALLET_ITEM);

            String name = walletItem.getName();

            logEvent("", name);

            callbacks.onWalletItemSelected(walletItem);

            activeItemId = walletItem.getArticleId();
            notifyDataSetChanged();
        }
    };

    private View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WalletItem walletItem = (WalletItem) view.getTag(R.id.TAG_WALLET_ITEM);

            String name = walletItem.getName();

            logEvent("", name);

            // Passes this adapter's class name as the source tag, then redraws so the row reflects
            // any state change the callback made.
            callbacks.onInstallGameMenuClicked(walletItem, getTagName());

            notifyDataSetChanged();
        }
    };

    private View.OnClickListener downloadToggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WalletItem walletItem = (WalletItem) view.getTag(R.id.TAG_WALLET_ITEM);

            // Logs only when the tapped item is not already downloading.
            if (walletItem.getState() != ItemState.IN_PROGRESS) {
                String name = walletItem.getName();

                logEvent("", name);
            }

            callbacks.onDownloadToggleMenuClicked(walletItem, getTagName(), DownloadStartMode.START_INTENT);

            notifyDataSetChanged();
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WalletItem walletItem = (WalletItem) view.getTag(R.id.TAG_WALLET_ITEM);

            // Rejects a null delivery mode before the Boolean is unboxed below.
            if (walletItem.getOnlineDelivery() == null) {
                throw new IllegalArgumentException("WalletItem.getIsOnlineDelivery should not be null.");
            } else {
                // Online game
                if (walletItem.getOnlineDelivery()) {
                    String name = walletItem.getName();
                    logEvent("", name);

                    callbacks.onPlayOnlineMenuClicked(walletItem, getTagName());
                } else {
                    // Offline games
                    tracker.trackPlayMobileGame(walletItem);

                    String name = walletItem.getName();
                    logEvent("", name);

                    // A launch is attempted only when syncDownloadState returns true, and a false
                    // result does nothing more. If the launch fails, a long Snackbar appears on
                    // the callbacks' content view.
                    boolean updated =
                            application.syncDownloadState(activity, walletItem);
                    if (updated) {
                        if (!callbacks.canLaunchGameFromMenu(walletItem)) {
                            Snackbar.make(callbacks.getContentView(),
                                    R.string.game_launch_failed, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    };

    private View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WalletItem walletItem = (WalletItem) view.getTag(R.id.TAG_WALLET_ITEM);

            tracker.trackUpdateClick(walletItem);

            callbacks.onUpdateGameMenuClicked(walletItem, getTagName());

            notifyDataSetChanged();
        }
    };

    private View.OnClickListener externalRedirectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WalletItem walletItem = (WalletItem) view.getTag(R.id.TAG_WALLET_ITEM);

            logItemEvent(walletItem.getName());

            callbacks.onWalletItemActionRequested(walletItem);

            activeItemId = walletItem.getArticleId();
            notifyDataSetChanged();
        }
    };

    /**
     * Uses the runtime class, so a subclass passes its own simple name to the callbacks.
     */
    private String getTagName() {
        return getClass().getSimpleName();
    }

    private void registerObserver() {
        walletRepository.addObserver(stateObserver);
    }

    private void unregisterObserver() {
        walletRepository.deleteObserver(stateObserver);
    }

    /**
     * The calling thread is not known here, and adapter notifications belong on the UI thread, so
     * the full redraw is posted there.
     */
    private Observer stateObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Adds items to the {@linkplain #items} member.
     */
    public void addItems(List<com.quaravex.android.wallet.model.WalletItem> itemsListToAdd) {
        // Appends without notifying the RecyclerView, so the caller has to notify afterwards.
        // Passing null throws from addAll.
        if (items == null) {
            items = new ArrayList<>();
        }
        items.addAll(itemsListToAdd);
    }

    public void clearItems() {
        // Notifies only when something was removed. For example, 5 items notifies removal of
        // positions 0 through 4.
        if (items != null && !items.isEmpty()) {
            int itemCount = items.size();
            items.clear();
            notifyItemRangeRemoved(0, itemCount);
        }
    }

    private void logEvent(String event, String itemName) {
        // Starts from the callbacks' context bundle, adds the item name and sends the result as a
        // custom event.
        Bundle bundle = callbacks.getTrackingContextData();
        bundle.putString("", itemName);

        eventLogger.trackCustomEvent(event, bundle);
    }

    /**
     * Used only by the redirect click. Unlike logEvent, it fixes the event name itself and takes
     * only the item name.
     */
    private void logItemEvent(String itemName) {
        Bundle bundle = callbacks.getTrackingContextData();
        bundle.putString("", "");
        bundle.putString("", itemName);
        bundle.putString("", "");

        eventLogger.trackCustomEvent("", bundle);
    }

    // UI controls
    public static class WalletViewHolder extends RecyclerView.ViewHolder {

        private CardView actionContainer;
        private Button buyButton;
        private Button installButton;
        private Button downloadButton;
        private Button playButton;
        private Button playOnlineButton;
        private Button updateButton;
        private Button externalRedirectButton;
        private ImageView cover;
        private TextView gameName;
        private TextView notAvailableText;
        private TextView notAvailableForDeviceText;
        private TextView onlineGameText;
        private TextView publisher;
        private ProgressBar downloadProgressBar;
        private ProgressBar progressBar;

        /**
         * Looks up each control once per holder, so binding does not search the view tree. Each id
         * must exist in both the grid and list layouts, because resetViewHolder touches every
         * field.
         */
        WalletViewHolder(View itemView) {
            super(itemView);

            cover = (ImageView) itemView.findViewById(R.id.cover);
            gameName = (TextView) itemView.findViewById(R.id.gameName);
            publisher = (TextView) itemView.findViewById(R.id.publisher);
            actionContainer = (CardView) itemView.findViewById(R.id.actionContainerCard);
            buyButton = (Button) itemView.findViewById(R.id.buy);
            installButton = (Button) itemView.findViewById(R.id.install);
            downloadButton = (Button) itemView.findViewById(R.id.download);
            playButton = (Button) itemView.findViewById(R.id.play);
            playOnlineButton = (Button) itemView.findViewById(R.id.playOnline);
            updateButton = (Button) itemView.findViewById(R.id.update);
            externalRedirectButton = (Button) itemView.findViewById(R.id.externalRedirect);
            notAvailableText = (TextView) itemView.findViewById(R.id.notAvailable);
            notAvailableForDeviceText = (TextView) itemView.findViewById(R.id.notAvailableForDevice);
            onlineGameText = (TextView) itemView.findViewById(R.id.onlineGame);
            downloadProgressBar = (ProgressBar) itemView.findViewById(R.id.downloadProgressBar);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        }
    }

    /**
     * Host side of the adapter. It receives the local WalletItem from each action button and
     * supplies the tracking bundle, the Snackbar anchor view and the launch check.
     */
    public interface WalletActionCallbacks {
        void onWalletItemSelected(WalletItem walletItem);

        View getContentView();

        Bundle getTrackingContextData();

        void onWalletItemActionRequested(WalletItem walletItem);

        void onInstallGameMenuClicked(WalletItem walletItem, String name);

        void onDownloadToggleMenuClicked(WalletItem walletItem, String tagName, AbstractActivity.DownloadStartMode download);

        boolean canLaunchGameFromMenu(WalletItem item);

        void onUpdateGameMenuClicked(WalletItem walletItem, String tagName);

        void onPlayOnlineMenuClicked(WalletItem walletItem, String tagName);
    }
}
