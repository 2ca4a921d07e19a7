/*
 * Shows one catalog game's detail screen and drives its purchase, download, install, play, share
 * and rating actions. onCreate reads the game id from a deep link or from the intent extras, then
 * startLoading requests the game details and the user's rating in parallel under one request
 * timestamp. handleServiceResult routes each service answer, and showWhenLoaded binds every
 * section only once both answers for the current timestamp have arrived. updateButtons turns the
 * catalog data plus the cached wallet item into the visible set of action controls, and it runs
 * again whenever the wallet cache notifies its observer, a purchase changes state or an action
 * button is pressed. Recommendation and more-by-developer teasers are requested only after the
 * details are bound, and they appear in horizontal lists that snap to whole items when scrolling
 * stops.
 */
package com.quaravex.android.app.games.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsSeekBar;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaravex.android.app.games.activities.AbstractActivity.DownloadStartMode;
import com.quaravex.android.app.games.adapters.list.GameTeaserAdapter;
import com.quaravex.android.app.games.communication.services.oe.GetDeveloperIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetGameDetailsIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetRecommendedGamesIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetUserRatingIntentService;
import com.quaravex.android.app.games.communication.services.oe.SubmitUserRatingIntentService;
import com.quaravex.android.app.games.listeners.session.GameSession;
import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.database.wallet.WalletItem;
import com.quaravex.android.app.games.model.Destination;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.services.PurchaseService;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.network.NetworkUtils;
import com.quaravex.android.app.games.utils.ui.CustomLinearLayoutManager;
import com.quaravex.android.app.games.utils.ui.ImageRetryLoader;
import com.quaravex.android.app.games.utils.ui.ImageSetterLayoutChangeListener;
import com.quaravex.android.app.games.utils.ui.SpacingItemDecoration;
import com.quaravex.android.app.games.views.CustomDrawableRatingBar;
import com.quaravex.android.app.games.views.GameSectionHolder;
import com.quaravex.android.app.games.views.MoreByDeveloperHolder;
import com.quaravex.android.app.games.views.RecommendationHolder;
import com.quaravex.android.app.games.views.ResizableImageView;
import com.quaravex.android.logging.Logger;
import com.quaravex.android.payment.PaymentMethod;
import com.quaravex.android.recommendations.GameRecommendations;
import com.quaravex.android.store.catalog.AgeRating;
import com.quaravex.android.store.catalog.Artworks;
import com.quaravex.android.store.catalog.Developer;
import com.quaravex.android.store.catalog.Game;
import com.quaravex.android.store.catalog.Image;
import com.quaravex.android.store.catalog.MarketingBadge;
import com.quaravex.android.store.catalog.Price;
import com.quaravex.android.app.games.utils.dialog.AlertDialogs;

import dz.ooredoo.android.app.store.R;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class GameDetailsActivity extends AbstractActivity {

    /**
     * Packs every launch option into extras under fixed keys. Of these, onCreate reads only
     * gameId, title and startPurchase, and only when the data Uri is null, so a non-null deep link
     * makes the id, title and purchase extras go unused.
     */
    public static Intent createIntent(Context context, Uri deepLink, long gameId, String campaignId, String title, boolean fromPushNotification, boolean startPurchaseFlow, Bundle trackingContextData, GameSession contextTrackingOptions) {
        Intent intent = new Intent(context, GameDetailsActivity.class);
        intent.setData(deepLink);
        intent.putExtra("gameId", gameId);
        intent.putExtra("campaignId", campaignId);
        intent.putExtra("title", title);
        intent.putExtra("isOpenedWithPushNotification", fromPushNotification);
        intent.putExtra("startPurchase", startPurchaseFlow);
        intent.putExtra("adobeTrackingContextData", trackingContextData);
        intent.putExtra("adobeTrackingOptions", contextTrackingOptions);
        return intent;
    }

    /**
     * Push entry point: there is no deep link and the push flag is set, so onCreate takes the game
     * id from the gameId extra and never starts a purchase.
     */
    public static Intent createPushNotificationIntent(Context context, long gameId, String campaignId) {
        return createIntent(context, null, gameId, campaignId, null, true, false, null, null);
    }

    /**
     * Campaign entry point: it passes id 0, so the real id must come from the deep link's last
     * path segment; a null link would leave gameId at 0.
     */
    public static Intent createCampaignIntent(Context context, Uri deepLink, String campaignId, Bundle trackingContextExtras, GameSession contextTrackingOptions) {
        return createIntent(context, deepLink, 0, campaignId, null, false, false, trackingContextExtras, contextTrackingOptions);
    }

    /**
     * Delegates to the base-class promotion helper, with this class as the target activity.
     */
    public static Intent createFromIntent(Context context, Intent intent) {
        return createPromotionIntent(context, intent, GameDetailsActivity.class);
    }

	/**
	 * Purchase entry point: it sets startPurchase, so showWhenLoaded calls purchaseGame once the
	 * details arrive and report a price.
	 */
	public static Intent createPurchaseIntent(Context context, final long gameId, final String gameTitle) {
		return createIntent(context, null, gameId, null, gameTitle, false, true, null, null);
	}

    private View detailsView;
    private ImageView bannerImage;
    private ImageView coverImage;
    private TextView nameText;
    private TextView publisherText;
    private TextView binarySizeText;
    private TextView gradingText;
    private ImageView userImage;
    private LinearLayout preInstallActionsContainer;

	private ProgressBar headerProgress;

    private Button downloadButton;

	private ProgressBar downloadProgress;

    private Button buyButton;

    private TextView originalPriceText;

    private Button installButton;

	private Button playOnlineButton;

	private TextView preInstallPurchaseText;
	private TextView preInstallOnlineText;
    private TextView notAvailableText;
	private TextView notAvailableForDeviceText;

    private View postInstallActionsContainer;
    private View playButtonCard;
    private View updateButtonCard;
    private View uninstallButtonCard;
    private TextView postInstallPurchaseText;

    private View marketingContainer;
    private HorizontalScrollView marketingBadgeScroll;
    private RelativeLayout saveMoneyBadge;
    private TextView saveMoneyDiscountedPriceText;
    private TextView saveMoneyOriginalPriceText;
    private RelativeLayout freeInAppPurchasesBadge;
    private RelativeLayout noAdsBadge;
    private RelativeLayout unlimitedPlaysBadge;
    private LinearLayout marketingMessageContainer;
    private TextView marketingMessageTitleText;
    private TextView marketingMessageDescriptionText;

    private View descriptionHolder;
    private TextView descriptionText;
    private CardView moreLessButtonCard;
    private Button moreLessButton;

    private View userRatingContainer;
    private RatingBar userRatingBar;
    private TextView userRatingCounterText;
    private TextView userRatingStatusText;
    private Button userRatingSubmitButton;

    private RelativeLayout averageRatingHolder;
    private TextView averageRatingIndicatorText;
    private TextView textualAverageRatingText;
    private CustomDrawableRatingBar averageRatingBar;
    private TextView averageRatingNumberOfScoresText;

    private View horizontalRuleBeforeScreenshots;
    private HorizontalScrollView screenshotsScroll;
    private LinearLayout screenshotsScrollContent;

    private ProgressBar loadingIndicator;

    private View horizontalRuleBeforeGameTeasers;
    private LinearLayout recommendationContainer;
    private SpacingItemDecoration recommendationSpacing;
    private LinearLayout moreByDeveloperContainer;
    private SpacingItemDecoration developerSpacing;

    /**
     * Catalog data from the last successful details request, null until then; the wallet observer
     * and the purchase callbacks check it before they touch the buttons.
     */
    private Game gameInformation;
    /**
     * Wallet cache entry for this game, looked up on each details result and after a matching
     * purchase; null sends updateButtons into its buy or not-available branch.
     */
    private WalletItem walletItem;
    /**
     * Id of the game whose purchase is running, or 0 for none. Any nonzero value disables the buy
     * button, and a value equal to gameId also shows the header spinner.
     */
    private long purchasingGameId;

    /**
     * Game to show, and the id sent with every service request; it is 0 when neither the deep link
     * nor the extra supplied one.
     */
    private long gameId;
    /**
     * Set only from the intent extras, and cleared before purchaseGame runs so that a later run of
     * showWhenLoaded does not start a second purchase.
     */
    private boolean startPurchase;

    /**
     * The loaded flags and result codes work as one pair per request: showWhenLoaded binds nothing
     * until both flags are true, and onContentReloadRequested clears both together.
     */
    private boolean gameDetailsLoaded;
    private int gameDetailsResultCode;

    private boolean userRatingLoaded;
    private int userRatingResultCode;

    private CustomDrawableRatingBar globalRatingBar;
    private TextView numberOfScoresText;

    /**
     * Rating last confirmed for the user, either from the service or after a successful submit.
     * The change listener compares against it, so submit is enabled only when the chosen value
     * differs.
     */
    private int userRating;
    /**
     * Value that the submit button sends. Only userRatingChangeListener writes it, and the bar
     * also calls that listener for programmatic setRating calls, not just for touches.
     */
    private int submittedRating;

    /**
     * Becomes true once the details are bound. supportsShare returns it, so sharing is offered
     * only when gameInformation exists for createShareIntent.
     */
    private boolean loading;

    /**
     * Used by the no-game dialog: closing the dialog also finishes the activity, since the screen
     * has nothing to show.
     */
    private DialogInterface.OnClickListener finishOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    };

    /**
     * Kept so that onNewIntent can dismiss a dialog that is still showing before relaunching, and
     * so that showNoGameFoundDialog builds at most one.
     */
    private AlertDialog errorDialog;

    /**
     * Fires on layout changes of the description text, such as those after setText or setMaxLines,
     * and defers the more/less decision to a posted runnable.
     */
    private final View.OnLayoutChangeListener descriptionLayoutListener = new View.OnLayoutChangeListener() {
        public void onLayoutChange(View v, int left, int top, int right, int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
            postEllipsisCheck();
        }
    };

    private final Runnable ellipsisRunnable = new Runnable() {
        public void run() {
            // Reads the laid-out line data, which is why this runs posted after layout rather than
            // right after setText.
            int lineCount = descriptionText.getLineCount();

            boolean ellipsized;

            // Only the last laid-out line is checked for an ellipsis; text that fits on one line
            // counts as not ellipsized.
            if (lineCount > 1) {
                ellipsized = descriptionText.getLayout().getEllipsisCount(lineCount - 1) > 0;
            } else {
                ellipsized = false;
            }

            // When the last line is ellipsized, the button shows unless TextViewCompat.getMaxLines(descriptionText)
            // equals Integer.MAX_VALUE. When it is not ellipsized, the button shows only for more
            // than 3 lines.
            if (ellipsized) {
                ellipsized = TextViewCompat.getMaxLines(descriptionText) != Integer.MAX_VALUE;
            } else {
                ellipsized = lineCount > 3;
            }

            moreLessButtonCard.setVisibility(ellipsized ? View.VISIBLE : View.GONE);
        };
    };

    /**
     * Keeps the bar at one star or more and tracks whether the chosen value differs from
     * userRating. For example, with userRating 3, picking 4 enables submit and the counter and
     * sets submittedRating to 4, while picking 3 again disables them. A 0 is raised to 1 without
     * changing the enabled state; setRating(1) then calls this listener again with 1, which takes
     * one of the other two branches.
     */
    private RatingBar.OnRatingBarChangeListener userRatingChangeListener = new RatingBar.OnRatingBarChangeListener() {

        public void onRatingChanged(final RatingBar ratingBar, float rating, final boolean fromUser) {
            if (rating == 0) {
                rating = 1;
            } else if (rating == userRating) {
                userRatingSubmitButton.setEnabled(false);
                userRatingCounterText.setEnabled(false);
            } else {
                userRatingSubmitButton.setEnabled(true);
                userRatingCounterText.setEnabled(true);
            }

            userRatingBar.setRating(rating);
            // The counter text always shows the value that a submit would send.
            submittedRating = (int)rating;
            userRatingCounterText.setText(getString(R.string.gameDetailsActivity_counterText, submittedRating));
        };
    };

    /**
     * The refresh is posted with runOnUiThread so that views are touched only on the UI thread,
     * whichever thread notifies. Before the details arrive there is nothing to bind buttons for,
     * so the notice is dropped.
     */
    private Observer walletObserver = new Observer() {
        public void update(Observable observable, Object data) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (gameInformation != null) {
                        updateButtons();
                    }
                }
            });
        };
    };

    /**
     * Screenshot height in pixels. The details request also carries this height, and the
     * fixed-height URL mode of bindScreenshots uses it.
     */
    private int screenshotHeight;
    /**
     * Resource flag that chooses between artwork-sized screenshot loading and a URL built at the
     * fixed height.
     */
    private boolean scaleScreenshotsWithArtwork;
    /**
     * Resource flag, not per-game data. When true, the details request passes it along, a failed
     * lookup always shows the general error instead of the no-game dialog, and updateButtons
     * checks the game's own device availability before offering a purchase.
     */
    private boolean availableForDevice;

    /**
     * The header and the more button of the recommendation section both open the full
     * recommendation list for this game.
     */
    private View.OnClickListener recommendationClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            openRecommendationDetails();
        }
    };
    /**
     * The header and the more button of the developer section both open that publisher's detail
     * screen.
     */
    private View.OnClickListener developerClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            openDeveloperDetails();
        }
    };

    // Once scrolling stops, scrolls the teaser list so that a whole item lines up with the list's edge.
    private RecyclerView.OnScrollListener teaserScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Snapping runs only once the scroll has come to rest. The holder comes from the
            // RecyclerView's tag, which showRecommendations and showMoreByDeveloper set.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GameSectionHolder holder = (GameSectionHolder) recyclerView.getTag();
                CustomLinearLayoutManager layoutManager = (CustomLinearLayoutManager) recyclerView.getLayoutManager();

                // The item count comes from the data set behind the list, chosen by the holder's
                // type. Any other holder gives 0, so the last-item test below compares against -1.
                int itemCount = holder instanceof RecommendationHolder
                        ? recommendations.getGames().length
                        : holder instanceof MoreByDeveloperHolder
                        ? developer.getGames().length : 0;

                // Snapping is skipped while the final item is fully visible, so the end of the
                // list is not pulled back to a whole-item boundary.
                if (layoutManager.findLastCompletelyVisibleItemPosition() != itemCount - 1) {
                    View firstVisibleView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
                    int left = firstVisibleView.getLeft();
                    // Uses the layout-param width rather than the measured width, together with
                    // half the column spacing, which matches the SpacingItemDecoration built with
                    // spacing / 2.
                    int width = firstVisibleView.getLayoutParams().width;
                    int right = left + width;
                    int screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
                    int spacing = (int)getResources().getDimension(R.dimen.gameDetails_gameTeaser_games_spacing);
                    int paddingHorizontal = (int)getResources().getDimension(R.dimen.gameDetails_gameTeaser_games_paddingHorizontal);

                    // Right-to-left example with width 200, screen 1080, spacing 16 and padding
                    // 24. A right edge of 1200 is beyond 100 + 1080, so the list scrolls by -(1080
                    // - 1000) + 24 - 8 = -64. A right edge of 1150 scrolls by 1150 - 1080 + 24 + 8
                    // = 102.
                    if (AppDisplayUtils.isRtlLanguage()) {
                        if (right > width / 2 + screenWidth) {
                            holder.getGamesList().smoothScrollBy(-(screenWidth - (right - width)) + paddingHorizontal - spacing / 2, 0);
                        } else {
                            holder.getGamesList().smoothScrollBy(right - screenWidth + paddingHorizontal + spacing / 2, 0);
                        }
                    } else if (left < -width / 2) {
                        holder.getGamesList().smoothScrollBy(width + left - (paddingHorizontal - spacing / 2), 0);
                    } else {
                        holder.getGamesList().smoothScrollBy(left - (spacing / 2 + paddingHorizontal), 0);
                    }
                }
            }
        }
    };

    /**
     * Last successful teaser results. The scroll listener reads their game counts, and a list only
     * becomes scrollable after its result has been stored here.
     */
    private GameRecommendations recommendations;
    private Developer developer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When content isn't ready, or this is the first activity of its task, the launch Uri is
        // handed to the app and the splash screen relaunches toward this screen. This instance
        // then returns without a layout or any view fields.
        if (!getApp().getContentReady() || isTaskRoot()) {
            getApp().setLaunchUri(getIntent().getData());
            SplashActivity.relaunchWithTarget(this, Destination.GAME_DETAILS);
            return;
        }

        // Returns before setContentView when checkConnectivity reports no connection, so no view
        // field is assigned and nothing is loaded.
        if (!NetworkUtils.checkConnectivity(this)) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        // These resource values are read before loading because loadGameDetails, bindScreenshots
        // and updateButtons depend on them.
        screenshotHeight = getResources().getDimensionPixelSize(R.dimen.gameDetails_screenshots_screenshot_height);
        scaleScreenshotsWithArtwork = getResources().getBoolean(R.bool.screenshots_scaleWithArtworkSizeMetadata);
        availableForDevice = getResources().getBoolean(R.bool.game_isAvailableForDevice_available);

        String title = null;

        Uri deepLink = getIntent().getData();

        // A deep link's last path segment gives the id, with 0 passed as the fallback. Title and
        // startPurchase are read only in the extras branch, so a deep-link launch never buys
        // automatically.
        if (deepLink != null) {
            gameId = AppUtils.parseLastPathSegmentLong(deepLink, 0);
        } else {
            gameId = getIntent().getLongExtra("gameId", 0);
            title = getIntent().getStringExtra("title");
            startPurchase = getIntent().getBooleanExtra("startPurchase", false);
        }

        sendCampaignId();

        setContentView(R.layout.activity_game_details);

        setupToolbar(false);

        // The title from the extras is a placeholder; showWhenLoaded replaces it with the catalog
        // title.
        if (!TextUtils.isEmpty(title)) {
            setupActionBarTitle(title);
        } else {
            setupActionBarTitle(R.string.gameDetailsActivity_title);
        }

        configureToolbar();

        detailsView = findViewById(R.id.details);

        bannerImage = (ImageView)findViewById(R.id.gameDetails_banner);

        coverImage = (ImageView)findViewById(R.id.cover);
        nameText = (TextView)findViewById(R.id.name);
        publisherText = (TextView)findViewById(R.id.publisher);
        binarySizeText = (TextView)findViewById(R.id.binarySize);
        gradingText = (TextView)findViewById(R.id.gameDetails_header_grading);
        preInstallPurchaseText = (TextView)findViewById(R.id.gameDetails_header_preInstallInAppPurchase);
		preInstallOnlineText = (TextView)findViewById(R.id.gameDetails_header_preInstallOnlineGame);
        globalRatingBar = (CustomDrawableRatingBar)findViewById(R.id.globalRatingBar);
        numberOfScoresText = (TextView)findViewById(R.id.numberOfScores);
        userImage = (ImageView) findViewById(R.id.userImage);

        preInstallActionsContainer = (LinearLayout)findViewById(R.id.gameDetails_preInstallActionsContainer);
        buyButton = (Button)findViewById(R.id.gameDetails_header_buy);
        originalPriceText = (TextView)findViewById(R.id.originalPrice);
        downloadButton = (Button)findViewById(R.id.download);
		downloadProgress = (ProgressBar)findViewById(R.id.downloadProgressBar);
        headerProgress = (ProgressBar)findViewById(R.id.gameDetails_header_progress);
        installButton = (Button)findViewById(R.id.install);
		playOnlineButton = (Button) findViewById(R.id.gameDetails_header_playOnline);
        notAvailableText = (TextView)findViewById(R.id.notAvailable);
		notAvailableForDeviceText = (TextView)findViewById(R.id.notAvailableForDevice);

        postInstallActionsContainer = findViewById(R.id.gameDetails_postInstallActionsContainer);
        playButtonCard = findViewById(R.id.playButtonCard);
        updateButtonCard = findViewById(R.id.updateButtonCard);
        uninstallButtonCard = findViewById(R.id.uninstallButtonCard);
        postInstallPurchaseText = (TextView)findViewById(R.id.gameDetails_postInstallInAppPurchase);

        marketingContainer = findViewById(R.id.gameDetails_marketing_container);
        marketingBadgeScroll = (HorizontalScrollView)findViewById(R.id.gameDetails_marketing_badge_scroll);
        saveMoneyBadge = (RelativeLayout)findViewById(R.id.gameDetails_marketing_badge_saveMoney);
        saveMoneyDiscountedPriceText = (TextView)saveMoneyBadge.findViewById(R.id.gameDetails_marketing_badge_saveMoney_discountedPrice);
        saveMoneyOriginalPriceText = (TextView)saveMoneyBadge.findViewById(R.id.gameDetails_marketing_badge_saveMoney_originalPrice);
        freeInAppPurchasesBadge = (RelativeLayout)findViewById(R.id.gameDetails_marketing_badge_freeInAppPurchases);
        noAdsBadge = (RelativeLayout)findViewById(R.id.gameDetails_marketing_badge_noAds);
        unlimitedPlaysBadge = (RelativeLayout)findViewById(R.id.gameDetails_marketing_badge_unlimitedPlays);
        marketingMessageContainer = (LinearLayout)findViewById(R.id.gameDetails_marketing_message_container);
        marketingMessageTitleText = (TextView)findViewById(R.id.gameDetails_marketing_message_title);
        marketingMessageDescriptionText = (TextView)findViewById(R.id.gameDetails_marketing_message_description);

        descriptionHolder = findViewById(R.id.descriptionHolder);
        descriptionText = (TextView)findViewById(R.id.description);
        moreLessButtonCard = (CardView) findViewById(R.id.moreLessButtonCard);
        moreLessButton = (Button)findViewById(R.id.moreLessButton);

        userRatingContainer = findViewById(R.id.gameDetails_userRatingBarAndCounterContainer);
        userRatingBar = (RatingBar)findViewById(R.id.userRatingBar);
        // The listener is attached before any loading starts, so the setRating calls in
        // bindUserRating already go through it.
        userRatingBar.setOnRatingBarChangeListener(userRatingChangeListener);
        userRatingCounterText = (TextView)findViewById(R.id.userRatingCounterText);
        userRatingStatusText = (TextView)findViewById(R.id.userRatingStatusText);
        userRatingSubmitButton = (Button)findViewById(R.id.userRatingSubmitButton);

        averageRatingHolder = (RelativeLayout)findViewById(R.id.gameDetails_averageRatingHolder);
        averageRatingIndicatorText = (TextView)findViewById(R.id.averageRatingIndicator);
        textualAverageRatingText = (TextView)findViewById(R.id.textualAverageRating);
        averageRatingBar = (CustomDrawableRatingBar)findViewById(R.id.averageRatingBar);
        averageRatingNumberOfScoresText = (TextView)findViewById(R.id.averageRatingNumberOfScores);

        horizontalRuleBeforeScreenshots = findViewById(R.id.horizontalRuleBeforeScreenshots);
        screenshotsScroll = (HorizontalScrollView)findViewById(R.id.screenshotsScroll);
        screenshotsScrollContent = (LinearLayout)findViewById(R.id.screenshotsScrollContent);

        horizontalRuleBeforeGameTeasers = findViewById(R.id.horizontalRuleBeforeGameTeasers);
        recommendationContainer = (LinearLayout) findViewById(R.id.gameDetails_recommendation_container);
        moreByDeveloperContainer = (LinearLayout) findViewById(R.id.gameDetails_moreByDeveloper_container);

        loadingIndicator = (ProgressBar)findViewById(R.id.loading);

        // Registers walletObserver with the wallet cache. onDestroy removes it again through
        // startListening.
        onUnsubscribeCancelled();

        // Both requests start only after every view field is assigned, since their results bind
        // straight into these views.
        startLoading();

        // on API level 24, sets the rating bar's touch progress offset via reflection
        if(Build.VERSION.SDK_INT == 24) {
            try {
                Field tmpField = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");
                tmpField.setAccessible(true);
                tmpField.set(userRatingBar, 0.6f);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                Logger.warn("GameDetailsActivity: Could not find the field 'mTouchProgressOffset': " + e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binds to PurchaseService on each resume. Code 5 is sent here when the binding is already
        // up; onServiceConnected sends the same message when the binding completes later.
        bindToService(PurchaseService.class);

        if (serviceBound) {
            sendServiceMessage(5, (Object) null, (Bundle) null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        // Re-sizes the banner for the new oriented width, using the Image kept in the view tag by
        // bindBanner.
        sizeBanner();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent does not update this screen in place. A fresh instance is started with the
        // new deep link, or with the new extras when there is no link, and this one finishes.
        Intent relaunchIntent = new Intent(this, GameDetailsActivity.class);

        if (intent.getData() != null) {
            relaunchIntent.setData(intent.getData());
        } else {
            relaunchIntent.putExtras(intent);
        }

        // Any error dialog still showing is dismissed before this activity finishes.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        startActivity(relaunchIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // startListening removes walletObserver from the wallet cache before the base class tears
        // down.
        startListening();

        super.onDestroy();
    }

    @Override
    protected boolean canNavigateUp() {
        return false;
    }

    protected void configureToolbar() {
        setupDrawerWithLock(false);
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        super.onServiceConnected(name, service);

        // Same code-5 message as in onResume, for the case where the binding completes after
        // resume.
        sendServiceMessage(5, (Object) null, (Bundle) null);
    }

    @Override
    protected void handleServiceResult(final int resultCode, final Bundle extras, final String action) {
        super.handleServiceResult(resultCode, extras, action);

        if (GetGameDetailsIntentService.TAG.equals(action)) {
            // Game-details results count only when their timestamp matches the current request.
            // startLoading issues a new timestamp on every reload, so late answers to an earlier
            // request are dropped here instead of overwriting newer state.
            if (extras.getLong("startTimestamp") == getRequestTimestamp()) {
                handleGameDetailsResult(resultCode, extras);
            }
        } else if (GetUserRatingIntentService.TAG.equals(action)) {
            // Same timestamp filter as the game-details branch. A user-rating answer from before
            // the last onContentReloadRequested is ignored, so the two loaded flags always describe one request.
            if (extras.getLong("startTimestamp") == getRequestTimestamp()) {
                handleUserRatingResult(resultCode, extras);
            }
        } else if (SubmitUserRatingIntentService.TAG.equals(action)) {
            // Submit, recommendation and developer results are not checked against the request
            // timestamp, so they are applied whenever they arrive.
            handleSubmitRatingResult(resultCode, extras);
        } else if (GetRecommendedGamesIntentService.TAG.equals(action)) {
            handleRecommendationsResult(resultCode, extras);
        } else if (GetDeveloperIntentService.TAG.equals(action)) {
            handleDeveloperResult(resultCode, extras);
        }
    }

    private void startLoading() {
        // The new timestamp is taken first because both requests carry it, and handleServiceResult
        // drops answers that carry an older one.
        markRequestTimestamp();

        loadGameDetails(gameId);
        loadUserRating(gameId);
    }

    private void loadGameDetails(final long gameId) {
        // The request carries the current oriented screen width, the screenshot height, the device
        // flag and the timestamp, all read at request time.
        startServiceWithCallback(GetGameDetailsIntentService.buildIntent(this, gameId, true, AppDisplayUtils.getOrientedWidth(this), getResources().getDimensionPixelSize(R.dimen.gameDetails_screenshots_screenshot_height), availableForDevice, getRequestTimestamp()));
    }

    private void handleGameDetailsResult(final int resultCode, final Bundle extras) {
        // Even a failed result marks the request as loaded, so that showWhenLoaded can show the
        // error instead of waiting forever.
        gameDetailsLoaded = true;
        gameDetailsResultCode = resultCode;

        if (gameDetailsResultCode == Activity.RESULT_OK) {
            gameInformation = extras.getParcelable("gameInformation");

            if (gameInformation == null) {
                // A RESULT_OK answer without a game payload throws, rather than leaving a null
                // game for every bind step.
                throw AppUtils.newDidNotReturnForException(GetGameDetailsIntentService.TAG, "gameInformation", gameId);
            }

            // The wallet lookup is keyed by the returned game's id.
            walletItem = getWalletCache().getItemByKey(gameInformation.getId());
        }

        showWhenLoaded();
    }

    private void loadUserRating(final long gameId) {
        // When the user is not logged in, no request is made: the rating counts as loaded with
        // code 0, and bindUserRating's login check runs before any code is looked at. This method
        // is also called after a submit or a purchase, when the details are already loaded, so
        // each new result re-runs all of showWhenLoaded.
        if (getApp().isLoggedIn()) {
            startServiceWithCallback(GetUserRatingIntentService.createIntent(this, gameId, getRequestTimestamp()));
        } else {
            userRatingLoaded = true;
            userRatingResultCode = 0;

            showWhenLoaded();
        }
    }

    private void handleUserRatingResult(final int resultCode, final Bundle extras) {
        userRatingLoaded = true;
        userRatingResultCode = resultCode;

        // Only code 2 reads a rating value. Canceled is logged, and the other codes leave
        // userRating as it was; bindUserRating then chooses the display by the code.
        switch (userRatingResultCode) {
            case 2:
                userRating = extras.getInt("gameRating");

                break;

            case Activity.RESULT_CANCELED:
                Logger.error("Failed to get user rating for article %1$d.", gameId);

                break;
        }

        showWhenLoaded();
    }

    private void showWhenLoaded() {
        // Waits for both halves, so the order in which the details and the rating answers arrive
        // does not matter.
        if (!gameDetailsLoaded || !userRatingLoaded) {
            return;
        }

        loadingIndicator.setVisibility(View.GONE);

        if (gameDetailsResultCode != Activity.RESULT_OK) {
            Logger.error("Failed to get game details for article %1$d, mGameResultCode = %2$d", gameId, gameDetailsResultCode);

            // Result code 1 leads to the no-game dialog only when the device-availability flag is
            // off; every other failure shows the general known-error message.
            if (availableForDevice || gameDetailsResultCode != 1) {
                showKnownError("Query_Data_Article_Detail");
            } else {
                showNoGameFoundDialog();
            }
        } else {
            if (gameDetailsLoaded && userRatingLoaded) {
                trackScreen();
                trackAdobeState();
            }

            setupActionBarTitle(gameInformation.getTitle());

			// Marks the screen as loaded and enables the share action, since gameInformation now
			// exists.
			onLoadingStateChanged(true);

            // The details view becomes visible before binding. updateButtons comes last among the
            // bind steps because it reads the price and the wallet item that the earlier steps
            // leave in place.
            detailsView.setVisibility(View.VISIBLE);
            bindBanner();
            bindHeader();
            bindMarketing();

            bindScreenshots();
            bindDescription();

            bindUserRating();
            bindAverageRating();
            updateButtons();

            // startPurchase is cleared before the purchase starts, so a repeated run of
            // showWhenLoaded after a rating reload doesn't start the purchase again.
            if (startPurchase & gameInformation.hasPrice()) {
                startPurchase = false;
                purchaseGame();
            }

			// The teaser requests depend on session config and on the bound publisher, so they
			// start only after the details are shown.
			if (getApp().getSession().getGameDetailsConfig().getRecommendationsEnabled()) {
				loadRecommendations();
			}

			if (getApp().getSession().getGameDetailsConfig().getMoreByDeveloperEnabled()) {
				loadMoreByDeveloper();
			}
        }
    }

    private void showNoGameFoundDialog() {
        // Only one dialog is ever built. It can't be cancelled, so the user has to leave through
        // the button, which finishes the activity.
        if (errorDialog == null) {
            errorDialog = AlertDialogs.showMessage(
                    this,
                    R.string.gameDetailsActivity_noGameFound,
                    finishOnClickListener);

            errorDialog.setCancelable(false);
            errorDialog.show();
        }
    }

    private void bindBanner() {
        Artworks artworks = gameInformation.getArtworks();
        // Missing artworks and a missing banner are treated the same way: the banner view is
        // hidden.
        Image banner = artworks == null ? null : artworks.getBanner();

        if (banner == null) {
            bannerImage.setVisibility(View.GONE);
        } else {
            // The banner is stored in a tag because sizeBanner reads it from there, both here and
            // after configuration changes.
            bannerImage.setTag(R.id.TAG_GAME_BANNER, banner);

            sizeBanner();

            bannerImage.setVisibility(View.VISIBLE);
            // The listener loads the template URL scaled to the width the view gets at layout,
            // using the banner's own width and height.
            bannerImage.addOnLayoutChangeListener(new ImageSetterLayoutChangeListener(this, bannerImage, banner.getTemplateUrl(), banner.getWidth(), banner.getHeight(), ImageSetterLayoutChangeListener.ScaleMode.SCALE_WIDTH, R.drawable.placeholder));
        }
    }

    private void sizeBanner() {
        // The tag holds whatever bindBanner stored; when no banner was bound it is null, and that
        // null is passed on to sizeImageView.
        final Image banner = (Image)bannerImage.getTag(R.id.TAG_GAME_BANNER);
        final int screenWidth = AppDisplayUtils.getOrientedWidth(this);

        AppDisplayUtils.sizeImageView(bannerImage, banner, screenWidth);
    }

    private void bindHeader() {
		Artworks artworks = gameInformation.getArtworks();

		Image icon = artworks == null ? null : artworks.getIcon();
		
        if (icon != null) {
            // An icon artwork is preferred and loaded at the view's laid-out size. Without one,
            // Glide loads the game's default image from an absolute URL.
            coverImage.addOnLayoutChangeListener(new ImageSetterLayoutChangeListener(this, coverImage, icon.getTemplateUrl(), R.drawable.placeholder));
        } else {
            String coverUrl = AppUtils.toAbsoluteUrl(gameInformation.getDefaultImageUrl());
            Drawable placeholder = ContextCompat.getDrawable(this, R.drawable.placeholder);

            Glide.with(this).load(coverUrl).placeholder(placeholder).into(coverImage);
        }

        nameText.setText(gameInformation.getTitle());
        publisherText.setText(gameInformation.getPublisher());

        if (AppDisplayUtils.isRtlLanguage()) {
            nameText.setGravity(Gravity.RIGHT);
            publisherText.setGravity(Gravity.RIGHT);
        }

        // The binary size is shown only for native content and hidden otherwise.
        if (gameInformation.getContentType().isNative()) {
            binarySizeText.setText(AppUtils.formatFileSize(this, gameInformation.getBinarySize()));
        } else {
            binarySizeText.setVisibility(View.GONE);
        }

        bindGrading();

        // The negated test is also true for NaN. Scores below 1 hide the count and the user image,
        // but leave globalRatingBar as the layout set it.
        if (!(gameInformation.getAverageScore() >= 1f)) {
            numberOfScoresText.setVisibility(View.INVISIBLE);
            userImage.setVisibility(View.INVISIBLE);
        } else {
            globalRatingBar.setRating(gameInformation.getAverageScore());
            numberOfScoresText.setText(AppUtils.formatInteger(gameInformation.getNumberOfScores()));
            numberOfScoresText.setVisibility(View.VISIBLE);
            userImage.setVisibility(View.VISIBLE);
        }
    }

    private void bindGrading() {
        AgeRating ageRating = gameInformation.getGrading();

        if (ageRating == null) {
            gradingText.setVisibility(View.GONE);
            return;
        }

        final int drawableId;
        final int labelId;
        final int detailId;

        // Ten rating values map to an icon, a scheme label and a detail text; any other value
        // hides the grading text.
        switch (ageRating) {
            case PEGI_3:
                drawableId = R.drawable.pegi3;
                labelId = R.string.gameDetailsActivity_gradingLabelPegi;
                detailId = R.string.gameDetailsActivity_gradingLabelPegi3;

                break;

            case PEGI_7:
                drawableId = R.drawable.pegi7;
                labelId = R.string.gameDetailsActivity_gradingLabelPegi;
                detailId = R.string.gameDetailsActivity_gradingLabelPegi7;

                break;

            case PEGI_12:
                drawableId = R.drawable.pegi12;
                labelId = R.string.gameDetailsActivity_gradingLabelPegi;
                detailId = R.string.gameDetailsActivity_gradingLabelPegi12;

                break;

            case PEGI_16:
                drawableId = R.drawable.pegi16;
                labelId = R.string.gameDetailsActivity_gradingLabelPegi;
                detailId = R.string.gameDetailsActivity_gradingLabelPegi16;

                break;

            case PEGI_18:
                drawableId = R.drawable.pegi18;
                labelId = R.string.gameDetailsActivity_gradingLabelPegi;
                detailId = R.string.gameDetailsActivity_gradingLabelPegi18;

                break;

            case USK_0:
                drawableId = R.drawable.usk0;
                labelId = R.string.gameDetailsActivity_gradingLabelUsk;
                detailId = R.string.gameDetailsActivity_gradingLabelUsk0;

                break;

            case USK_6:
                drawableId = R.drawable.usk6;
                labelId = R.string.gameDetailsActivity_gradingLabelUsk;
                detailId = R.string.gameDetailsActivity_gradingLabelUsk6;

                break;

            case USK_12:
                drawableId = R.drawable.usk12;
                labelId = R.string.gameDetailsActivity_gradingLabelUsk;
                detailId = R.string.gameDetailsActivity_gradingLabelUsk12;

                break;

            case USK_16:
                drawableId = R.drawable.usk16;
                labelId = R.string.gameDetailsActivity_gradingLabelUsk;
                detailId = R.string.gameDetailsActivity_gradingLabelUsk16;

                break;

            case USK_18:
                drawableId = R.drawable.usk18;
                labelId = R.string.gameDetailsActivity_gradingLabelUsk;
                detailId = R.string.gameDetailsActivity_gradingLabelUsk18;

                break;

            default:
                gradingText.setVisibility(View.GONE);

                return;
        }

        showGradingLabel(drawableId, labelId, detailId);
    }

    private void showGradingLabel(final int drawableId, final int labelId, final int detailId) {
        // With the symbol enabled, the icon is bounded to a square of the grading image size and
        // the label string embeds the detail text; otherwise only the detail text appears.
        if (getResources().getBoolean(R.bool.gameDetails_ageRatingSymbol_enabled)) {
            Drawable ageRatingDrawable = ContextCompat.getDrawable(this, drawableId);

            int ageRatingSize = getResources().getDimensionPixelSize(R.dimen.gameDetails_header_gradingImage_size);
            ageRatingDrawable.setBounds(0, 0, ageRatingSize, ageRatingSize);

            gradingText.setCompoundDrawables(ageRatingDrawable, null, null, null);
            gradingText.setText(getString(labelId, getString(detailId)));
        } else {
            gradingText.setText(detailId);
        }
    }

    private void bindMarketing() {
        boolean hasMarketingBadges = gameInformation.getMarketingBadges() != null && gameInformation.getMarketingBadges().length > 0;
        boolean hasMarketingMessage = gameInformation.getMarketingMessage() != null;

        // Hides the whole marketing block only when there are neither badges nor a message. Badge
        // types missing from the list keep the visibility the layout gave them.
        if (!hasMarketingBadges && !hasMarketingMessage) {
            marketingContainer.setVisibility(View.GONE);
        } else {
            if (hasMarketingBadges) {
                final MarketingBadge[] arrayOfMarketingBadge = gameInformation.getMarketingBadges();
                final int arrayLength = arrayOfMarketingBadge.length;
                for (int i = 0; i < arrayLength; i++) {
                    final MarketingBadge marketingBadge = arrayOfMarketingBadge[i];

                    switch (marketingBadge.getType()) {
                        case SAVE_MONEY:
                            saveMoneyBadge.setVisibility(View.VISIBLE);
                            // The save-money badge shows a zero amount in the badge's currency,
                            // followed by the badge amount with a strike-through line. For
                            // example, a detail amount of 4.99 shows the formatted zero and then
                            // 4.99 crossed out.
                            saveMoneyDiscountedPriceText.setText(String.format("%s ", AppDisplayUtils.formatCurrency(new BigDecimal(0), marketingBadge.getDetail().getCurrency())));
                            saveMoneyOriginalPriceText.setText(AppDisplayUtils.formatCurrency(marketingBadge.getDetail().getAmount(), marketingBadge.getDetail().getCurrency()));
                            saveMoneyOriginalPriceText.setPaintFlags(saveMoneyOriginalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            break;

                        case FREE_IN_APP_PURCHASE:
                            freeInAppPurchasesBadge.setVisibility(View.VISIBLE);

                            break;


                        case NO_ADS:
                            noAdsBadge.setVisibility(View.VISIBLE);

                            break;


                        case UNLIMITED_PLAYS:
                            unlimitedPlaysBadge.setVisibility(View.VISIBLE);

                            break;


                        default:
                            // A badge type without a case here stops binding with an exception.
                            throw new UnsupportedOperationException(String.format("MarketingBadgeType %1$s is not supported.", marketingBadge.getType()));
                    }
                }
            } else {
                // Without badges only the badge strip is hidden; the message can still show.
                marketingBadgeScroll.setVisibility(View.GONE);
            }

            if (hasMarketingMessage) {
                marketingMessageTitleText.setText(gameInformation.getMarketingMessage().getTitle());
                marketingMessageDescriptionText.setText(gameInformation.getMarketingMessage().getDescription());
            } else {
                marketingMessageContainer.setVisibility(View.GONE);
            }
        }
    }

    private void bindScreenshots() {
        Artworks artworks = gameInformation.getArtworks();
        final Image[] screenshots = artworks == null ? null : artworks.getScreenShots();

        if (screenshots == null || screenshots.length == 0) {
            horizontalRuleBeforeScreenshots.setVisibility(View.GONE);
            screenshotsScroll.setVisibility(View.GONE);

            return;
        }

        // Old children are removed first, so that binding again after a reload doesn't duplicate
        // the screenshots.
        screenshotsScrollContent.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();

        // A separator goes before every screenshot except the first, so 3 screenshots produce 5
        // children.
        for (int i = 0; i < screenshots.length; i++) {
            if (i != 0) {
                final View separator = inflater.inflate(R.layout.activity_game_details_screenshot_separator, screenshotsScrollContent, false);
                screenshotsScrollContent.addView(separator);
            }

            final Image screenshot = screenshots[i];
            final View screenshotContainer = inflater.inflate(R.layout.activity_game_details_screenshot, screenshotsScrollContent, false);
            screenshotsScrollContent.addView(screenshotContainer);

            // The index stored here is what onScreenshotClicked reads to open the gallery at that
            // screenshot.
            screenshotContainer.setTag(R.id.TAG_GAME_SCREENSHOT_INDEX, i);

            final ResizableImageView screenshotImageView = (ResizableImageView)screenshotContainer.findViewById(R.id.gameDetailsActivity_screenshot_image);

            // Artwork mode sizes each image from its own width and height metadata. The other mode
            // builds a URL with width 0 and the fixed screenshot height, and loads it through
            // ImageRetryLoader.
            if (scaleScreenshotsWithArtwork) {
                screenshotImageView.addOnLayoutChangeListener(new ImageSetterLayoutChangeListener(this, screenshotImageView, screenshot.getTemplateUrl(), screenshot.getWidth(), screenshot.getHeight(), ImageSetterLayoutChangeListener.ScaleMode.SCALE_WIDTH, R.drawable.placeholder));
            } else {
                String screenshotUrl = AppUtils.buildImageUrl(screenshot.getTemplateUrl(), 0, screenshotHeight);
                new ImageRetryLoader(this, screenshotImageView, screenshotUrl, R.drawable.placeholder).load();
            }
        }

        horizontalRuleBeforeScreenshots.setVisibility(View.VISIBLE);
        screenshotsScroll.setVisibility(View.VISIBLE);
    }

    public void onScreenshotClicked(final View v) {
        // The clicked view must be the screenshot container carrying the index tag set in
        // bindScreenshots.
        int screenshotNumber = ((Number)v.getTag(R.id.TAG_GAME_SCREENSHOT_INDEX)).intValue();

        startActivity(GameScreenshotsActivity.createIntent(this, gameInformation, screenshotNumber));
    }

    private void bindDescription() {
        if (TextUtils.isEmpty(gameInformation.getDescription())) {
            descriptionHolder.setVisibility(View.GONE);
        } else {
            // The layout listener must be attached before setText, so that the layout triggered by
            // the new text reaches the ellipsis check.
            descriptionText.addOnLayoutChangeListener(descriptionLayoutListener);
            descriptionText.setText(gameInformation.getDescription());

            descriptionHolder.setVisibility(View.VISIBLE);
        }
    }

    private void postEllipsisCheck() {
        // Posting onto the card's queue lets the check run after the current layout pass has
        // finished.
        moreLessButtonCard.post(ellipsisRunnable);
    }

	public void onMoreLessButtonClicked(final View v) {
        // When TextViewCompat.getMaxLines(descriptionText) is above 3, the text collapses to 3 lines. Otherwise it
        // expands without a line limit.
        if (TextViewCompat.getMaxLines(descriptionText) > 3) {
            descriptionText.setMaxLines(3);
            moreLessButton.setText(getString(R.string.gameDetailsActivity_showMore));
        } else {
            // In both states the button stays visible after relayout: collapsed, the last line is
            // ellipsized with maxLines 3; expanded, the text has more than 3 lines.
            descriptionText.setMaxLines(Integer.MAX_VALUE);
            moreLessButton.setText(getString(R.string.gameDetailsActivity_showLess));
        }
    }

    private void bindUserRating() {
		// A logged-out user sees the rating controls disabled, with text that explains why,
		// whatever the rating result code is.
		if (!getApp().isLoggedIn()) {
			userRatingBar.setEnabled(false);
            userRatingCounterText.setEnabled(false);
            userRatingStatusText.setText(R.string.gameDetailsActivity_notLoggedInToRate);
			userRatingSubmitButton.setEnabled(false);

			return;
		}

        switch (userRatingResultCode) {
            // Code 2 shows the stored rating with the already-rated text. The bar stays enabled so
            // the user can change the value, and the change listener then enables submit.
            case 2: {
                userRatingBar.setRating(userRating);
                userRatingBar.setEnabled(true);
                userRatingCounterText.setText(getString(R.string.gameDetailsActivity_counterText, userRating));
                userRatingCounterText.setEnabled(false);
                userRatingStatusText.setText(R.string.gameDetailsActivity_alreadyRated);
                userRatingSubmitButton.setEnabled(false);

                break;
            }

            // Code 3 shows the not-rated text, with the bar enabled at the current userRating.
            case 3: {
                userRatingBar.setRating(userRating);
                userRatingBar.setEnabled(true);
                userRatingCounterText.setEnabled(false);
                userRatingStatusText.setText(R.string.gameDetailsActivity_notRated);
                userRatingSubmitButton.setEnabled(false);

                break;
            }

            // Code 4 disables rating and explains how the game could be obtained. The checks run
            // in order: no price, selectable payment method, chargeable, online delivery, then
            // free.
            case 4: {
                String ratingText;

                userRatingBar.setEnabled(false);
                userRatingCounterText.setEnabled(false);

                if (!gameInformation.hasPrice()) {
                    ratingText = getString(R.string.gameDetailsActivity_gameNotInWallet_notAvailable);
                } else if (gameInformation.getPrice().getPaymentMethod() == PaymentMethod.SELECT) {
                    ratingText = getString(R.string.gameDetailsActivity_gameNotInWallet_costUnknown);
                } else if (gameInformation.getPrice().getPricingModel().isChargeable()) {
                    ratingText = getString(R.string.gameDetailsActivity_gameNotInWallet_cost);
                } else if (gameInformation.isOnlineDelivery()) {
                    ratingText = getString(R.string.gameDetailsActivity_gameNotInWallet_noCostOnline);
                } else {
                    ratingText = getString(R.string.gameDetailsActivity_gameNotInWallet_noCost);
                }

                userRatingStatusText.setText(ratingText);
                userRatingSubmitButton.setEnabled(false);

                break;
            }

            // Codes 0 and 1 hide the rating container and the submit button and set the failure
            // text. Any other code leaves the controls as they are.
            case 0:
            case 1: {
                userRatingContainer.setVisibility(View.GONE);
                userRatingCounterText.setEnabled(false);
                userRatingStatusText.setText(R.string.gameDetailsActivity_ratingLoadingFailed);
                userRatingSubmitButton.setVisibility(View.GONE);

                break;
            }

            default:
                break;
        }
    }

	public void onSubmitButtonClick(final View v) {
        // Sends submittedRating, the value that the change listener last recorded from the bar.
        getTracker().trackRatingSubmit(gameInformation);
        submitUserRating(gameId, submittedRating);
    }

    private void submitUserRating(long itemId, int rating) {
		startServiceWithCallback(SubmitUserRatingIntentService.createIntent(this, itemId, rating));
    }

	private void handleSubmitRatingResult(final int resultCode, final Bundle extras) {
        // A failure leaves the controls enabled, so the same rating can be sent again.
        if (resultCode != Activity.RESULT_OK) {
            Snackbar.make(getContentView(), R.string.gameDetailsActivity_submitFailed, Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(getContentView(), R.string.gameDetailsActivity_submitSucceeded, Snackbar.LENGTH_LONG).show();

            // The submitted value becomes the new baseline, so submit stays disabled until the bar
            // changes again. The rating is then reloaded under the current timestamp, which
            // re-runs showWhenLoaded.
            userRating = (int)userRatingBar.getRating();
            userRatingSubmitButton.setEnabled(false);
            userRatingCounterText.setEnabled(false);

            loadUserRating(gameId);
        }
    }

    private void bindAverageRating() {
        // The average section appears only for scores of 1 or more, the same threshold as the
        // header.
        if (gameInformation.getAverageScore() >= 1f) {
            averageRatingIndicatorText.setText(AppUtils.formatDecimal(gameInformation.getAverageScore()));
            showTextualRating();
            averageRatingBar.setRating(gameInformation.getAverageScore());
            averageRatingNumberOfScoresText.setText(AppUtils.formatInteger(gameInformation.getNumberOfScores()));
        } else {
            averageRatingHolder.setVisibility(View.GONE);
        }
    }

    private void showTextualRating() {
        String strTextualRating;

        final float avgRating = gameInformation.getAverageScore();

        // The lower bounds are inclusive and the upper ones exclusive; for example 3.99 gives the
        // 3-to-4 text, 4.3 gives the 4-to-4.4 text and 4.4 gives the top band.
        if (avgRating >= 1 && avgRating < 2) {
            strTextualRating = getString(R.string.gameDetailsActivity_textualRatingFrom1To2);
        } else if (avgRating >= 2 && avgRating < 3) {
            strTextualRating = getString(R.string.gameDetailsActivity_textualRatingFrom2to3);
        } else if (avgRating >= 3 && avgRating < 4) {
            strTextualRating = getString(R.string.gameDetailsActivity_textualRatingFrom3To4);
        } else if (avgRating >= 4 && avgRating < 4.4) {
            strTextualRating = getString(R.string.gameDetailsActivity_textualRatingFrom4To4AndHalf);
        } else if (avgRating >= 4.4 && avgRating <= 5) {
            strTextualRating = getString(R.string.gameDetailsActivity_textualRatingFrom4AndHalfTo5);
        } else {
            // Scores above 5 give an empty text.
            strTextualRating = "";
        }

        textualAverageRatingText.setText(strTextualRating);
    }

    private void updateButtons() {
    	// Everything is hidden first, so each branch below only needs to show its own controls.
    	buttonsHide();

        // Without a wallet item, device availability is checked only when the resource flag is on;
        // after that, a price means buy, and no price means not available.
        if (walletItem == null) {
            if (availableForDevice && !gameInformation.isAvailableForDevice()) {
              showNotAvailableForDevice();
            } else if (gameInformation.hasPrice()) {
                showBuyButton();
                showPreInstallInfo();
            } else {
                showNotAvailable();
            }
        } else if (walletItem.getOnlineDelivery() == null) {
            showNotAvailable();
        } else {
            // inLibrary, from isItemDeliverable, decides between offering the purchase and
            // offering the game's action.
            boolean inLibrary = getApp().isItemDeliverable(walletItem);

            // Online games follow the same order as the native states: the device check, then the
            // library check, then play online.
            if (walletItem.getOnlineDelivery().booleanValue()) {
                if (!gameInformation.isAvailableForDevice()) {
                    showNotAvailableForDevice();
                } else if (!inLibrary) {
                    showBuyOrNotAvailable();
                } else {
                    showPlayOnline();
                }
            } else {
                switch (walletItem.getState()) {
                    case NEW:
                        if (!gameInformation.isAvailableForDevice()) {
                            showNotAvailableForDevice();
                        } else if (!inLibrary) {
                            showBuyOrNotAvailable();
                        } else {
                            showDownloadOrInstall();
                        }

                        break;

                    // Paused and running downloads show progress without the device or library
                    // checks.
                    case PAUSED:
                        showDownloadProgress(R.drawable.download_paused, R.drawable.progress_paused);

                        break;

                    case IN_PROGRESS:
                        showDownloadProgress(R.drawable.download_in_progress, R.drawable.progress_download);

                        break;

                    case FAILED:
                        if (!gameInformation.isAvailableForDevice()) {
                            showNotAvailableForDevice();
                        } else if (!inLibrary) {
                            showBuyOrNotAvailable();
                        } else {
                            showDownloadProgress(R.drawable.download_abort, R.drawable.progress_failed);
                        }

                        break;

                    case DONE:
                        // DONE without a package name is handled like NEW; with one, play and
                        // uninstall are offered.
                        if (TextUtils.isEmpty(walletItem.getPackageName())) {
                            if (!gameInformation.isAvailableForDevice()) {
                                showNotAvailableForDevice();
                            } else if (!inLibrary) {
                                showBuyOrNotAvailable();
                            } else {
                                showDownloadOrInstall();
                            }
                        } else {
                            showPlayAndUninstall();
                        }

                        break;

                    case UPDATE:
                        if (!gameInformation.isAvailableForDevice()) {
                            showNotAvailableForDevice();
                        } else if (!inLibrary) {
                            showBuyOrNotAvailable();
                        } else {
                        	showUpdateAndUninstall();
                        }

                        break;

                    case INVALID:
                        // INVALID and any unknown state end binding with an exception.
                        throw new IllegalArgumentException(String.format(Locale.US, "The WalletItemState.%1$s state is invalid for native games.", walletItem.getState()));

                    default:
                        throw new UnsupportedOperationException(String.format(Locale.US, "WalletItemState.%1$s is not supported!", walletItem.getState()));
                }
            }
        }
    }

    private void buttonsHide() {
    	preInstallActionsContainer.setVisibility(View.GONE);
    	// The buy button is re-enabled here because showBuyButton may have
    	// disabled it during an earlier purchase.
    	buyButton.setEnabled(true);
    	buyButton.setVisibility(View.GONE);

        downloadButton.setVisibility(View.GONE);
        installButton.setVisibility(View.GONE);
        playOnlineButton.setVisibility(View.GONE);
        downloadProgress.setVisibility(View.GONE);
        headerProgress.setVisibility(View.GONE);

        originalPriceText.setVisibility(View.GONE);

        preInstallPurchaseText.setVisibility(View.GONE);
        preInstallOnlineText.setVisibility(View.GONE);
        notAvailableText.setVisibility(View.GONE);
        notAvailableForDeviceText.setVisibility(View.GONE);

        postInstallActionsContainer.setVisibility(View.GONE);

        uninstallButtonCard.setVisibility(View.GONE);
        playButtonCard.setVisibility(View.GONE);
        updateButtonCard.setVisibility(View.GONE);

        postInstallPurchaseText.setVisibility(View.GONE);
    }

    private void showBuyOrNotAvailable() {
        if (gameInformation.hasPrice()) {
            showBuyButton();
        } else {
            showNotAvailable();
        }
    }

    private void showBuyButton() {
    	// The price text is built from a model Game converted from the details. While any purchase
    	// runs the button stays visible but disabled, and the spinner shows only for this game's
    	// purchase.
    	buyButton.setText(AppDisplayUtils.getProductDetailsPriceText(this, getPreferences(), com.quaravex.android.app.games.model.Game.fromDetails(gameInformation)));
    	buyButton.setVisibility(View.VISIBLE);

        if (purchasingGameId != 0) {
        	buyButton.setEnabled(false);

            if (purchasingGameId == gameId) {
            	headerProgress.setVisibility(View.VISIBLE);
            }
        }

        showOriginalPrice();

        preInstallActionsContainer.setVisibility(View.VISIBLE);
    }

    private void showDownloadOrInstall() {
        // A remaining-licenses value of -1 selects the install button; any other value shows the
        // download button.
        if (walletItem.getRemainingLicenses() != -1) {
            showDownloadProgress(R.drawable.download_button, 0);
        } else {
        	showInstallButton();
        }
    }

    private void showInstallButton() {
    	installButton.setText(AppDisplayUtils.getEntityPriceText(this, getPreferences(), walletItem));
    	installButton.setVisibility(View.VISIBLE);

        showPreInstallInfo();
        preInstallActionsContainer.setVisibility(View.VISIBLE);
    }

    private void showUpdateAndUninstall() {
        uninstallButtonCard.setVisibility(View.VISIBLE);
        updateButtonCard.setVisibility(View.VISIBLE);

        showPostInstallInfo();
        postInstallActionsContainer.setVisibility(View.VISIBLE);
    }

    private void showDownloadProgress(final int backgroundId, final int progressBackgroundId) {
        AppDisplayUtils.setBackgroundKeepPadding(downloadButton, backgroundId);

        // An inactive state shows the remaining-license count. An active state shows the
        // percentage, the progress bar with the state's drawable, and the pre-install notes.
        if (!walletItem.getState().isActive()) {
            downloadButton.setText(getString(R.string.game_remainingLicensesFormat, walletItem.getRemainingLicenses()));
        } else {
            // The text is capped at 99, so 100 reads as 99 percent while the bar below gets the
            // uncapped 100.
            int percentage = Math.min(walletItem.getAvailableForDevice(), 99);

            String progressText = getString(R.string.game_downloadProgressFormat,
                    AppDisplayUtils.formatNumber(percentage));
            downloadButton.setText(progressText);

            downloadProgress.setProgress(walletItem.getAvailableForDevice());
            downloadProgress.setProgressDrawable(ContextCompat.getDrawable(this, progressBackgroundId));
            downloadProgress.setVisibility(View.VISIBLE);

            showPreInstallInfo();
        }

        downloadButton.setVisibility(View.VISIBLE);

        preInstallActionsContainer.setVisibility(View.VISIBLE);
    }

    private void showPlayAndUninstall() {
        uninstallButtonCard.setVisibility(View.VISIBLE);
        playButtonCard.setVisibility(View.VISIBLE);

        showPostInstallInfo();
        postInstallActionsContainer.setVisibility(View.VISIBLE);
    }

    private void showPlayOnline() {
        playOnlineButton.setVisibility(View.VISIBLE);

        showPreInstallInfo();
        preInstallActionsContainer.setVisibility(View.VISIBLE);
    }

    private void showPreInstallInfo() {
        Price price = gameInformation.getPrice();

        // Each link is null-checked, so a game without a price or a pricing model simply shows no
        // in-app note.
        if (price != null && price.getPricingModel() != null && price.getPricingModel().hasInApp()) {
            preInstallPurchaseText.setVisibility(View.VISIBLE);
        }

		if (gameInformation.isOnlineDelivery()) {
			preInstallOnlineText.setVisibility(View.VISIBLE);
		}
	}

    private void showPostInstallInfo() {
        Price price = gameInformation.getPrice();

        if (price != null && price.getPricingModel() != null && price.getPricingModel().hasInApp()) {
            postInstallPurchaseText.setVisibility(View.VISIBLE);
        }
    }

    private void showOriginalPrice() {
        Price price = gameInformation.getPrice();

    	// The original price appears, crossed out, only when the price has one.
    	if (price != null && price.getOriginalPrice() != null) {
    		originalPriceText.setText(AppDisplayUtils.formatCurrency(price.getOriginalPrice(), price.getCurrency()));
    		originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    		originalPriceText.setVisibility(View.VISIBLE);
    	}
    }

    private void showNotAvailable() {
    	notAvailableText.setVisibility(View.VISIBLE);
    }

    private void showNotAvailableForDevice() {
    	notAvailableForDeviceText.setVisibility(View.VISIBLE);
    }

    public void onBuyButtonClick(View v) {
        getAdobeTracker().trackEvent("", copyAdobeTrackingData());
        purchaseGame();
    }

    private void purchaseGame() {
        // The id is set before updateButtons so that the buy button is disabled and the spinner
        // shows before the purchase flow starts.
        purchasingGameId = gameInformation.getId();

        updateButtons();

        startGamePurchase(com.quaravex.android.app.games.model.Game.fromDetails(gameInformation));
    }

    public void onDownloadGameButtonClick(View v) {
        // Tracking is skipped when the click acts on a download that is already in progress.
        if (walletItem.getState() != ItemState.IN_PROGRESS) {
			getAdobeTracker().trackEvent("", copyAdobeTrackingData());
        }

		// The buttons are rebuilt right after the toggle so they reflect the wallet item's state.
		onDownloadToggleClicked(walletItem, getSourceName(), DownloadStartMode.START_INTENT);
        updateButtons();
    }

    private boolean isUpdateAvailable(WalletItem item) {
        return item.getState() == ItemState.UPDATE;
    }

    private String getSourceName() {
        return getClass().getSimpleName();
    }

    public void onInstallGameButtonClick(View v) {
        getAdobeTracker().trackEvent("", copyAdobeTrackingData());
        installGame(walletItem, getSourceName());
        updateButtons();
    }

    public void onUpdateGameButtonClick(View v) {
        updateGame(walletItem, getSourceName());
        updateButtons();
    }

    public void onPlayGameButtonClick(View v) {
        // Guards for states in which updateButtons never shows the play button.
        if (walletItem.getOnlineDelivery() == null) {
            throw new IllegalArgumentException("WalletItem.getIsOnlineDelivery() can't be null, not available should've been displayed.");
        } else if (walletItem.getOnlineDelivery().booleanValue()) {
            throw new IllegalArgumentException("WalletItem.getIsOnlineDelivery() can't be true, play online button should've been displayed.");
        }

        getTracker().trackPlayMobileGame(walletItem);
        getAdobeTracker().trackEvent("", copyAdobeTrackingData());

        // A snackbar appears only when canLaunchGame returns false and the item is not in the
        // UPDATE state.
        if (!canLaunchGame(walletItem) && !isUpdateAvailable(walletItem)) {
            Snackbar.make(getContentView(), R.string.game_launch_failed, Snackbar.LENGTH_LONG).show();
        }
    }

	public void onPlayOnlineButtonClick(final View v) {
        // Guards for states in which updateButtons never shows the play-online button.
        if (walletItem.getOnlineDelivery() == null) {
            throw new IllegalArgumentException("WalletItem.getIsOnlineDelivery() can't be null, not available should've been displayed.");
        } else if (!walletItem.getOnlineDelivery().booleanValue()) {
            throw new IllegalArgumentException("WalletItem.getIsOnlineDelivery() can't be false, play button should've been displayed.");
        }

        getTracker().trackPlayMobileGame(walletItem);
        getAdobeTracker().trackEvent("", copyAdobeTrackingData());
        playOnlineGame(walletItem, getSourceName());
    }

    public void onUninstallButtonClick(View v) {
        getTracker().trackUninstallClick(walletItem);

        uninstallGame(walletItem);
    }

    @Override
    protected void onUninstallActivityResult(int resultCode, Intent data) {
        super.onUninstallActivityResult(resultCode, data);

        // The uninstall result is applied to this screen's wallet item.
        onUninstallResultForItem(resultCode, data, walletItem);
    }

    @Override
    protected void notifyPurchaseInProgress(final long itemId) {
        super.notifyPurchaseInProgress(itemId);

        // Id 0 is ignored. A real id disables buying, and the buttons are rebuilt once the details
        // exist.
        if (itemId != 0) {
            purchasingGameId = itemId;

            if (gameInformation != null) {
                updateButtons();
            }
        }
    }

    @Override
    protected void onPurchaseStateChanged(final Purchase purchase, final int action, final int index, final boolean success, final boolean cancelled) {
        super.onPurchaseStateChanged(purchase, action, index, success, cancelled);

        // Action 1 refreshes the rating and the wallet item only when the purchase is for this
        // game. Without details it returns before purchasingGameId is reset.
        switch (action) {
            case 1:
                if (gameInformation != null) {
                    if (gameInformation.getId() == purchase.getGame().getId()) {
                        loadUserRating(gameId);
                        walletItem = getWalletCache().getItemByKey(gameInformation.getId());
                    }

                    break;
                }

                return;

            default:
                break;
        }
        
        // For every other action, or after a handled action 1, the purchase counts as over and the
        // buy button comes back.
        purchasingGameId = 0;

        if (gameInformation != null) {
            updateButtons();
        }
    }

    @Override
    protected void onContentReloadRequested() {
        super.onContentReloadRequested();

        detailsView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        // Both flags are reset so rendering waits for a fresh pair of results. startLoading then
        // issues a new timestamp, which makes late answers to the old request count as stale.
        gameDetailsLoaded = false;
        gameDetailsResultCode = 0;

        userRatingLoaded = false;
        userRatingResultCode = 0;

        // Turns sharing off until the new details are bound.
        onLoadingStateChanged(false);

        startLoading();
    }

    public void onUnsubscribeCancelled() {
        // Called from onCreate, so the wallet observer is registered once the screen's views are
        // set up.
        getWalletCache().addObserver(walletObserver);
    }

    public void startListening() {
        // Removes the observer that onUnsubscribeCancelled added; onDestroy calls this.
        getWalletCache().deleteObserver(walletObserver);
    }

    @Override
    protected boolean supportsShare() {
        return loading;
    }

    private void onLoadingStateChanged(final boolean loaded) {
        loading = loaded;

        invalidateMenu();
    }

    @Override
    protected Intent createShareIntent() {
        // The shared link is built from the loaded game's id and the game deep-link prefix, so
        // this needs gameInformation to be bound.
        String deepLink = buildHttpDeepLink(getString(R.string.deepLink_prefix_game), String.valueOf(gameInformation.getId()));

        return createTextShareIntent(gameInformation.getTitle(), deepLink);
    }

    @Override
    protected void onShareTargetChosen(final String targetPackage) {
        getTracker().trackShareGame(gameInformation, targetPackage);
    }

    private void loadRecommendations() {
        // Asks for the first 10 recommendations for this game.
        Intent intent = GetRecommendedGamesIntentService.buildIntent(this, gameId, false, getRequestTimestamp());
        intent.putExtra("offset", 0);
        intent.putExtra("limit", 10);

        startServiceWithCallback(intent);
    }

    private void handleRecommendationsResult(final int resultCode, final Bundle extras) {
        if (resultCode == Activity.RESULT_OK) {
            recommendations = extras.getParcelable("recommendation");

            showRecommendations();
        }
    }

    private void showRecommendations() {
        // An empty or missing result leaves the section hidden.
        if (recommendations != null && recommendations.getGames() != null && recommendations.getGames().length > 0) {
            final RecommendationHolder holder = new RecommendationHolder(recommendationContainer);

            holder.getHeader().setOnClickListener(recommendationClickListener);
            holder.getMoreButton().setOnClickListener(recommendationClickListener);

            if (recommendationSpacing == null) {
                int columnSpacing = (int)getResources().getDimension(R.dimen.gameDetails_gameTeaser_games_spacing);
                recommendationSpacing = new SpacingItemDecoration(columnSpacing / 2);
            }

            // Removing the decoration before adding it keeps repeated binds from stacking the
            // spacing.
            holder.getGamesList().removeItemDecoration(recommendationSpacing);
            holder.getGamesList().addItemDecoration(recommendationSpacing);

            // The scroll listener reads this tag to find the holder and its item count.
            holder.getGamesList().setTag(holder);
            holder.getGamesList().addOnScrollListener(teaserScrollListener);
            holder.getGamesList().setLayoutManager(new CustomLinearLayoutManager(this));

            List<Game> gamesList = Arrays.asList(recommendations.getGames());

            GameTeaserAdapter adapter = new GameTeaserAdapter(this, gamesList);

            holder.getGamesList().setAdapter(adapter);
            adapter.notifyDataSetChanged();

            horizontalRuleBeforeGameTeasers.setVisibility(View.VISIBLE);
            recommendationContainer.setVisibility(View.VISIBLE);
        }
    }

    private void openRecommendationDetails() {
        startActivity(RecommendationDetailsActivity.createIntent(this, gameId));
    }

    private void loadMoreByDeveloper() {
        // The current game's id is sent with the publisher name to the developer service, and at
        // most 10 games are requested.
        long[] gameseIdsArray = new long[1];

        gameseIdsArray[0] = gameId;

        Intent intent = GetDeveloperIntentService.buildIntent(this, gameInformation.getPublisher(), gameseIdsArray, false, getRequestTimestamp());
        intent.putExtra("offset", 0);
        intent.putExtra("limit", 10);

        startServiceWithCallback(intent);
    }

    private void handleDeveloperResult(final int resultCode, final Bundle extras) {
        if (resultCode == Activity.RESULT_OK) {
            developer = extras.getParcelable("developer");

            showMoreByDeveloper();
        }
    }

    private void showMoreByDeveloper() {
        if (developer != null && developer.getGames() != null && developer.getGames().length > 0) {
            final MoreByDeveloperHolder holder = new MoreByDeveloperHolder(moreByDeveloperContainer);

            ((TextView) moreByDeveloperContainer.findViewById(R.id.gameDetails_moreByDeveloper_title)).setText(String.format(getResources().getString(R.string.gameDetailsActivity_moreByDeveloper_title), gameInformation.getPublisher()));

            holder.getHeader().setOnClickListener(developerClickListener);
            holder.getMoreButton().setOnClickListener(developerClickListener);

            if (developerSpacing == null) {
                int columnSpacing = (int)getResources().getDimension(R.dimen.gameDetails_gameTeaser_games_spacing);
                developerSpacing = new SpacingItemDecoration(columnSpacing / 2);
            }

            holder.getGamesList().removeItemDecoration(developerSpacing);
            holder.getGamesList().addItemDecoration(developerSpacing);

            holder.getGamesList().setTag(holder);
            holder.getGamesList().addOnScrollListener(teaserScrollListener);
            holder.getGamesList().setLayoutManager(new CustomLinearLayoutManager(this));

            List<Game> gamesList = Arrays.asList(developer.getGames());

            GameTeaserAdapter adapter = new GameTeaserAdapter(this, gamesList);

            holder.getGamesList().setAdapter(adapter);
            adapter.notifyDataSetChanged();

            horizontalRuleBeforeGameTeasers.setVisibility(View.VISIBLE);
            moreByDeveloperContainer.setVisibility(View.VISIBLE);
        }
    }

    private void openDeveloperDetails() {
        // Opens the developer screen by publisher name alone.
        startActivity(DeveloperDetailsActivity.createIntent(this, null, gameInformation.getPublisher(), null));
    }

    @Override
    public String getAdobePageName() {
        return "Article Detail";
    }

    @Override
    public String getAnalyticsKey() {
        return "Article Detail";
    }

    @Override
    protected Bundle createTrackingStateBundle() {
        Bundle extras = super.createTrackingStateBundle();

        // Adds the game's id, title and publisher, so this may only run after the details are
        // bound.
        getTracker().putItemParams(extras, gameInformation.getId(), gameInformation.getTitle(), gameInformation.getPublisher());

        return extras;
    }

    @Override
	protected boolean usesAdobeTracking() {
        return false;
    }

    @Override
    public String getAnalyticsPath() {
        return gameInformation.getTitle();
    }

    @Override
    public Bundle getAdobeTrackingData() {
        Bundle extras = super.getAdobeTrackingData();

        extras.putString("", gameInformation.getTitle());

        return extras;
    }

    @Override
    public boolean usesAnalyticsTracking() {
        return false;
    }
}
