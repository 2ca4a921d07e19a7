/*
 * Binds one wallet item row from a database cursor. It reads the row's columns, loads the cover
 * image with Glide and tags the root view and action buttons for a shared click listener. It then
 * picks the action or status to show. That choice runs through availability, online versus offline
 * delivery, device support, deliverability and the item's download state, and ends in a show
 * method after hideAllViews has cleared the previous row's views. Settings and the wallet cache
 * are loaded in every constructor and child views after inflation, and accept needs both done
 * first.
 */
package com.quaravex.android.app.games.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaravex.android.app.games.adapters2.DataCallback;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.application.WalletItemCache;
import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.database.wallet.WalletItem;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.store.catalog.PricingModel;
import com.quaravex.android.wallet.model.WalletItemType;

import dz.ooredoo.android.app.store.R;

import java.lang.ref.WeakReference;

public class WalletItemView extends RelativeLayout implements DataCallback<Cursor> {

    /**
     * These column indexes are resolved again from the cursor on every accept call, so they always
     * match the cursor just bound.
     */
    private int idColumn;
    private int walletItemTypeColumn;
    private int nameColumn;
    private int publisherColumn;
    private int thumbnailUrlColumn;
    private int remainingLicensesColumn;
    private int isAvailableColumn;
    private int isAvailableForDeviceColumn;
    private int stateColumn;
    private int packageNameColumn;
    private int businessModelColumn;
    private int isOnlineDeliveryColumn;

    private ImageView coverImage;
    private SmartTextView gameName;
    private TextView publisher;
    private CardView actionContainer;
    private Button buyButton;
    private Button installButton;
    private Button downloadButton;
    private Button playButton;
    private Button playOnlineButton;
    private Button updateButton;
    private TextView notAvailableText;
    private TextView notAvailableForDeviceText;
    private TextView onlineGameText;
    private ProgressBar progressBar;
    private ProgressBar downloadProgressBar;

    /**
     * Both flags come from boolean resources in loadSettings. gridEnabled decides whether
     * hideAllViews hides progressBar, and purchaseForZeroLicenseEnabled decides whether an item
     * with zero licenses left still shows a buy button.
     */
    private boolean gridEnabled;
    private boolean purchaseForZeroLicenseEnabled;
    private MyApplication app;
    private WalletItemCache downloadTracker;
    /**
     * Held weakly. When the referent has been collected, accept leaves any click listeners already
     * set in place.
     */
    private WeakReference<OnClickListener> viewClickListener;

    public WalletItemView(Context context) {
        super(context);
        loadSettings();
    }

    public WalletItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadSettings();
    }

    public WalletItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadSettings();
    }

    /**
     * Called from every constructor, so the settings and the shared wallet cache are ready before
     * inflation or binding.
     */
    private void loadSettings() {
        purchaseForZeroLicenseEnabled = getResources().getBoolean(R.bool.wallet_gamePurchaseForZeroLicenceGames_enabled);
        app = MyApplication.getInstance();
        downloadTracker = app.getWalletCache();
        gridEnabled = getResources().getBoolean(R.bool.wallet_grid_enabled);
    }

    @Override
    protected void onFinishInflate() {
        // Binds the child views once the layout's XML children exist. accept dereferences all of
        // these, so it must not run before inflation finishes.
        super.onFinishInflate();
        coverImage = (ImageView) findViewById(R.id.cover);
        gameName = (SmartTextView) findViewById(R.id.gameName);
        publisher = (TextView) findViewById(R.id.publisher);
        actionContainer = (CardView) findViewById(R.id.actionContainerCard);
        buyButton = (Button) findViewById(R.id.buy);
        installButton = (Button) findViewById(R.id.install);
        downloadButton = (Button) findViewById(R.id.download);
        playButton = (Button) findViewById(R.id.play);
        playOnlineButton = (Button) findViewById(R.id.playOnline);
        updateButton = (Button) findViewById(R.id.update);
        notAvailableText = (TextView) findViewById(R.id.notAvailable);
        notAvailableForDeviceText = (TextView) findViewById(R.id.notAvailableForDevice);
        onlineGameText = (TextView) findViewById(R.id.onlineGame);
        downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
        progressBar = (ProgressBar) findViewById(R.id.progress);
    }

    @Override
    public void accept(Cursor data) {
        // getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is missing
        // from the cursor's projection.
        idColumn = data.getColumnIndexOrThrow("_id");
        walletItemTypeColumn = data.getColumnIndexOrThrow("walletItemType");
        nameColumn = data.getColumnIndexOrThrow("name");
        publisherColumn = data.getColumnIndexOrThrow("publisher");
        thumbnailUrlColumn = data.getColumnIndexOrThrow("thumbnailUrl");
        remainingLicensesColumn = data.getColumnIndexOrThrow("remainingLicenses");
        isAvailableColumn = data.getColumnIndexOrThrow("isAvailable");
        isAvailableForDeviceColumn = data.getColumnIndexOrThrow("isAvailableForDevice");
        stateColumn = data.getColumnIndexOrThrow("state");
        packageNameColumn = data.getColumnIndexOrThrow("packageName");
        businessModelColumn = data.getColumnIndexOrThrow("purchaseBusinessModelCategory");
        isOnlineDeliveryColumn = data.getColumnIndexOrThrow("isOnlineDelivery");

        // Resets every action view first, because the view may be reused for another row and each
        // show method only turns its own views on.
        hideAllViews();
        String imageUrl = AppUtils.toAbsoluteUrl(data.getString(thumbnailUrlColumn));
        // A null or empty URL clears any pending Glide load for coverImage, so a recycled row
        // cannot later receive the previous item's image. It then shows the placeholder directly.
        if(imageUrl != null && imageUrl.length() > 0) {
            Drawable placeholder = ContextCompat.getDrawable(getContext(), R.drawable.placeholder);
            Glide.with(getContext()).load(imageUrl).placeholder(placeholder).into(coverImage);
        }
        else {
            Glide.clear(coverImage);
            coverImage.setImageResource(R.drawable.placeholder);
        }
        gameName.setText(data.getString(nameColumn));
        publisher.setText(data.getString(publisherColumn));
        if(AppDisplayUtils.isRtlLanguage()) {
            gameName.setGravity(Gravity.RIGHT);
            publisher.setGravity(Gravity.RIGHT);
        }

        // The shared listener tells targets apart by tag. Each button carries the cursor row
        // position. The root view's tag is cleared here and set to the position only once the item
        // passes the availability check below.
        if(viewClickListener != null && viewClickListener.get() != null) {
            setTag(null);
            setOnClickListener(viewClickListener.get());

            buyButton.setTag(data.getPosition());
            buyButton.setOnClickListener(viewClickListener.get());
            installButton.setTag(data.getPosition());
            installButton.setOnClickListener(viewClickListener.get());
            downloadButton.setTag(data.getPosition());
            downloadButton.setOnClickListener(viewClickListener.get());
            playButton.setTag(data.getPosition());
            playButton.setOnClickListener(viewClickListener.get());
            playOnlineButton.setTag(data.getPosition());
            playOnlineButton.setOnClickListener(viewClickListener.get());
            updateButton.setTag(data.getPosition());
            updateButton.setOnClickListener(viewClickListener.get());
        }

        // Null columns map to null rather than being parsed. A non-null type string must name a
        // WalletItemType constant, or valueOf throws IllegalArgumentException. The delivery flag
        // counts as true only when stored as 1.
        WalletItemType walletItemType = data.isNull(walletItemTypeColumn) ? null : WalletItemType.valueOf(data.getString(walletItemTypeColumn));
        Boolean isOnlineDelivery = data.isNull(isOnlineDeliveryColumn) ? null : data.getInt(isOnlineDeliveryColumn) == 1;
        // A null type, a null delivery flag or an isAvailable value other than 1 each end in the
        // not-available state, with no action button shown.
        if(walletItemType == null || isOnlineDelivery == null || data.getInt(isAvailableColumn) != 1) {
            showNotAvailable();
        }
        else {
            setTag(data.getPosition());
            long itemId = data.getLong(idColumn);
            // An unknown state string makes valueOf throw IllegalArgumentException.
            ItemState itemState = ItemState.valueOf(data.getString(stateColumn));
            PricingModel businessModelCategory = PricingModel.parse(data.getString(businessModelColumn));
            int remainingLicenseCount = data.getInt(remainingLicensesColumn);
            boolean isAvailableForDevice = data.getInt(isAvailableForDeviceColumn) == 1;
            // Deliverability is decided by the application object from the pricing model and
            // remaining license count alone. When it is false, each state that checks it takes the
            // purchase path.
            boolean deliverable = app.isWalletItemDeliverable(businessModelCategory, remainingLicenseCount);
            // Online items ignore itemState entirely: device support is checked first, then
            // deliverability, then the play-online action.
            if(isOnlineDelivery) {
                if(!isAvailableForDevice) {
                    showNotAvailableForDevice();
                }
                else if(!deliverable) {
                    // Passes true because this branch is online delivery. In the offline switch
                    // below, isOnlineDelivery is always false, so those calls pass false.
                    showPurchaseButton(businessModelCategory, remainingLicenseCount, true);
                }
                else {
                    showPlayOnlineButton();
                }
            }
            else {
                // Offline items branch on the download state. NEW, UPDATE, FAILED and DONE without
                // a package share the same device and deliverability checks before their own
                // action.
                switch(itemState) {
                    case NEW:
                        if(!isAvailableForDevice) {
                            showNotAvailableForDevice();
                        }
                        else if(!deliverable) {
                            showPurchaseButton(businessModelCategory, remainingLicenseCount, isOnlineDelivery);
                        }
                        else {
                            showDownloadAction(itemId, itemState, remainingLicenseCount, businessModelCategory);
                        }
                        break;
                    case UPDATE:
                        if(!isAvailableForDevice) {
                            showNotAvailableForDevice();
                        }
                        else if(!deliverable) {
                            showPurchaseButton(businessModelCategory, remainingLicenseCount, isOnlineDelivery);
                        }
                        else {
                            showUpdateButton();
                        }
                        break;
                    case IN_PROGRESS:
                        // In-progress and paused downloads show progress without rechecking device
                        // support or deliverability, and only the drawables differ.
                        showDownloadProgress(itemId, itemState, remainingLicenseCount,
                                             R.drawable.download_in_progress, R.drawable.progress_download);
                        break;
                    case PAUSED:
                        showDownloadProgress(itemId, itemState, remainingLicenseCount,
                                             R.drawable.download_paused, R.drawable.progress_paused);
                        break;
                    case FAILED:
                        if(!isAvailableForDevice) {
                            showNotAvailableForDevice();
                        }
                        else if(!deliverable) {
                            showPurchaseButton(businessModelCategory, remainingLicenseCount, isOnlineDelivery);
                        }
                        else {
                            // A deliverable failed item keeps the progress view, using the failure
                            // drawables.
                            showDownloadProgress(itemId, itemState, remainingLicenseCount,
                                                 R.drawable.download_abort, R.drawable.progress_failed);
                        }
                        break;
                    case DONE:
                        // In the DONE state, an empty package name is handled like NEW and offers
                        // the download again; otherwise the play button is shown.
                        if(TextUtils.isEmpty(data.getString(packageNameColumn))) {
                            if(!isAvailableForDevice) {
                                showNotAvailableForDevice();
                            }
                            else if(!deliverable) {
                                showPurchaseButton(businessModelCategory, remainingLicenseCount, isOnlineDelivery);
                            }
                            else {
                                showDownloadAction(itemId, itemState, remainingLicenseCount, businessModelCategory);
                            }
                        }
                        else {
                            showPlayButton();
                        }
                        break;
                    case INVALID:
                        // INVALID, and any state not listed, abort binding with an exception.
                        throw new IllegalArgumentException("The WalletItemState.INVALID state is not valid for non online games.");
                    default:
                        throw new UnsupportedOperationException(String.format(
                                "WalletItemState.%1$s is not supported!", itemState));
                }
            }
        }
    }

    private void hideAllViews() {
        // Restores the cover with 1 and 1, so a recycled row does not keep the 0 and 0.7f
        // treatment of the not-available states.
        AppDisplayUtils.applyGrayscaleAlpha(coverImage, 1, 1);
        actionContainer.setVisibility(GONE);
        buyButton.setVisibility(GONE);
        installButton.setVisibility(GONE);
        downloadButton.setVisibility(GONE);
        playButton.setVisibility(GONE);
        playOnlineButton.setVisibility(GONE);
        updateButton.setVisibility(GONE);
        notAvailableText.setVisibility(GONE);
        notAvailableForDeviceText.setVisibility(GONE);
        // INVISIBLE, unlike the GONE used for the others, keeps the online label's space in the
        // layout.
        onlineGameText.setVisibility(INVISIBLE);
        downloadProgressBar.setVisibility(View.GONE);
        // progressBar is left untouched when the grid setting is enabled.
        if(!gridEnabled) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showPurchaseButton(PricingModel pricingModel, int remainingLicenseCount, boolean isOnlineDelivery) {
        // With zero licenses left and the zero-license purchase setting off, the item is shown as
        // not available instead of offering a purchase.
        if(remainingLicenseCount == 0 && !purchaseForZeroLicenseEnabled) {
            showNotAvailable();
        }
        else {
            buyButton.setText(AppDisplayUtils.formatPricingModel(getContext(), MyApplication.getInstance().getSettings(),
                                                                 pricingModel, isOnlineDelivery));
            buyButton.setVisibility(VISIBLE);
            if(isOnlineDelivery) {
                onlineGameText.setVisibility(VISIBLE);
            }
            actionContainer.setVisibility(VISIBLE);
        }
    }

    private void showDownloadAction(long itemId, ItemState itemState, int remainingLicenseCount, PricingModel businessModelCategory) {
        // A remaining count of -1 shows the install button. Any other count, including 0, shows
        // the download button labeled with that count (or with progress if the state is active),
        // passing 0 for the progress drawable.
        if(remainingLicenseCount != -1) {
            showDownloadProgress(itemId, itemState, remainingLicenseCount, R.drawable.download_button, 0);
        }
        else {
            showInstallButton(businessModelCategory);
        }
    }

    private void showInstallButton(PricingModel pricingModel) {
        installButton.setText(
                AppDisplayUtils.getInstallLabel(
                        getContext(),
                        MyApplication.getInstance().getSettings(),
                        pricingModel));
        installButton.setVisibility(VISIBLE);
        actionContainer.setVisibility(VISIBLE);
    }

    private void showUpdateButton() {
        updateButton.setVisibility(VISIBLE);
        actionContainer.setVisibility(VISIBLE);
    }

    private void showDownloadProgress(long itemId, ItemState itemState, int remainingLicenseCount, int downloadButtonBackground, int downloadProgressBackground) {
        AppDisplayUtils.setBackgroundKeepPadding(downloadButton, downloadButtonBackground);
        // Active states show a percentage read from the tracked WalletItem's getAvailableForDevice
        // value, and other states show the remaining license count.
        if(itemState.isActive()) {
            WalletItem walletItem = downloadTracker.getItem(itemId);
            // Clamped to 99 and defaulting to 0 when the cache has no entry, so a value of 120
            // displays as 99 and a missing item as 0.
            int downloadProgress = Math.min(walletItem == null ? 0 : walletItem.getAvailableForDevice(), 99);
            downloadButton.setText(getContext().getString(R.string.game_downloadProgressFormat,
                                                          AppDisplayUtils.formatNumber(downloadProgress)));
            downloadProgressBar.setProgress(downloadProgress);
            // The caller picks the progress drawable per state: download, paused or failed.
            downloadProgressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), downloadProgressBackground));
            downloadProgressBar.setVisibility(VISIBLE);
        }
        else {
            downloadButton.setText(getContext().getString(R.string.game_remainingLicensesFormat, remainingLicenseCount));
        }
        downloadButton.setVisibility(VISIBLE);
        actionContainer.setVisibility(VISIBLE);
    }

    private void showPlayButton() {
        playButton.setVisibility(VISIBLE);
        actionContainer.setVisibility(VISIBLE);
    }

    private void showPlayOnlineButton() {
        actionContainer.setVisibility(VISIBLE);
        playOnlineButton.setVisibility(VISIBLE);
        onlineGameText.setVisibility(VISIBLE);
    }

    private void showNotAvailable() {
        // Both not-available states apply the same 0 and 0.7f cover treatment and show only their
        // label, and actionContainer stays hidden from hideAllViews.
        AppDisplayUtils.applyGrayscaleAlpha(coverImage, 0, 0.7f);
        notAvailableText.setVisibility(VISIBLE);
    }

    private void showNotAvailableForDevice() {
        AppDisplayUtils.applyGrayscaleAlpha(coverImage, 0, 0.7f);
        notAvailableForDeviceText.setVisibility(VISIBLE);
    }

    /**
     * Takes effect on the next accept call, which is where the listener is attached to the root
     * view and buttons.
     */
    public void setOnViewClickListener(WeakReference<OnClickListener> viewClickListener) {
        this.viewClickListener = viewClickListener;
    }
}
