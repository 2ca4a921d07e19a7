/*
 * Base activity for the app's screens. It provides the toolbar and navigation drawer, login and
 * session-expiry handling, legal-text display, sharing, push registration, and the whole game and
 * subscription purchase flow. A bound service is reached through Messengers: sendServiceMessage
 * sends numbered codes, and replies arrive on mainHandler and reach handleServiceMessage only
 * between onResume and onPause. Intent services are started with startServiceWithCallback; their
 * results come back through one CallbackResultReceiver and handleServiceResult routes them by
 * worker name. Purchase dialogs are fragments added under fixed tags, and each dialog callback
 * either moves the Purchase on (selectPaymentOption, buyGame, buyPackage, continuePurchase) or
 * ends it through onPurchaseResult. Login, subscription-info, content-reload and share-choice
 * local broadcasts are handled only while the screen is resumed.
 */
package com.quaravex.android.app.games.activities;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.quaravex.android.app.games.adapters.list.DrawerMenuAdapter;
import com.quaravex.android.app.games.adapters.list.GameListAdapter;
import com.quaravex.android.app.games.adapters2.WalletListAdapter;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.application.WalletItemCache;
import com.quaravex.android.app.games.communication.services.CallbackResultReceiver;
import com.quaravex.android.app.games.communication.services.oe.BuyPackageIntentService;
import com.quaravex.android.app.games.communication.services.oe.BuySubscriptionIntentService;
import com.quaravex.android.app.games.communication.services.oe.DeliveryIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetCmsNavigationIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetSubscriptionInfoIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetSubscriptionTeaserPopupIntentService;
import com.quaravex.android.app.games.communication.services.oe.LoginIntentService;
import com.quaravex.android.app.games.communication.services.oe.SendGcmRegistrationIdIntentService;
import com.quaravex.android.app.games.communication.services.oe.SetCampaignIdIntentService;
import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.database.contentprovider.ContentQueryHandler;
import com.quaravex.android.app.games.database.contentprovider.MyContentProvider;
import com.quaravex.android.app.games.database.contentprovider.changes.ContentChangeInfo;
import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.database.wallet.WalletItem;
import com.quaravex.android.app.games.fragments.AutoLoginDialogFragment;
import com.quaravex.android.app.games.fragments.AutoLoginErrorDialogFragment;
import com.quaravex.android.app.games.fragments.GameDownloadDialogFragment;
import com.quaravex.android.app.games.fragments.LcmSubscribeDialog;
import com.quaravex.android.app.games.fragments.LoginDialog;
import com.quaravex.android.app.games.fragments.PostPurchaseDialogFragment;
import com.quaravex.android.app.games.fragments.PrePurchaseDialogFragment;
import com.quaravex.android.app.games.fragments.ProgressDialogFragment;
import com.quaravex.android.app.games.fragments.RedeemVoucherDialogFragment;
import com.quaravex.android.app.games.fragments.RepurchaseReminderDialog;
import com.quaravex.android.app.games.fragments.ShareChooserDialogFragment;
import com.quaravex.android.app.games.fragments.StaticContentDialog;
import com.quaravex.android.app.games.fragments.SubscriptionActivationDialog;
import com.quaravex.android.app.games.fragments.SubscriptionConfirmationDialog;
import com.quaravex.android.app.games.fragments.SubscriptionPromotionDialog;
import com.quaravex.android.app.games.fragments.SubscriptionUpgradeDialog;
import com.quaravex.android.app.games.fragments.SubscriptionUpsellDialog;
import com.quaravex.android.app.games.fragments.TeaserPopupDialog;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.app.games.model.MenuAction;
import com.quaravex.android.app.games.model.MenuEntry;
import com.quaravex.android.app.games.model.NavigationItem;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.model.PurchaseType;
import com.quaravex.android.app.games.model.Token;
import com.quaravex.android.app.games.receivers.ShareChooserBroadcastReceiver;
import com.quaravex.android.app.games.services.DownloadService;
import com.quaravex.android.app.games.services.PurchaseService;
import com.quaravex.android.app.games.analytics.AnalyticsTracker;
import com.quaravex.android.app.games.listeners.TrackingListener;
import com.quaravex.android.app.games.listeners.session.GameSession;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppPreferences;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.LocaleUtils;
import com.quaravex.android.app.games.utils.PageLoadTimer;
import com.quaravex.android.app.games.utils.CustomTabsHelper;
import com.quaravex.android.app.games.utils.TeaserIntents;
import com.quaravex.android.app.games.utils.TeaserNotificationScheduler;
import com.quaravex.android.app.games.utils.dialog.AlertDialogs;
import com.quaravex.android.app.games.utils.install.PackageUtils;
import com.quaravex.android.app.games.utils.network.NetworkUtils;
import com.quaravex.android.logging.Logger;
import com.quaravex.android.api.ApiClient;
import com.quaravex.android.cms.dto.CmsCollection;
import com.quaravex.android.cms.dto.CmsItemDTO;
import com.quaravex.android.cms.dto.DownloadInfo;
import com.quaravex.android.cms.dto.SubscriptionTeaserPopup;
import com.quaravex.android.cms.dto.TeaserItem;
import com.quaravex.android.config.dto.KeyValue;
import com.quaravex.android.config.dto.LegalLinks;
import com.quaravex.android.config.dto.LinkType;
import com.quaravex.android.config.dto.PopupConfig;
import com.quaravex.android.config.dto.SessionToken;
import com.quaravex.android.payment.ConsumerError;
import com.quaravex.android.payment.DialogType;
import com.quaravex.android.payment.PaymentOption;
import com.quaravex.android.wallet.model.Subscription;
import com.quaravex.android.wallet.model.SubscriptionStatus;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import dz.ooredoo.android.app.store.R;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base class for activities.
 */
public abstract class AbstractActivity extends AppCompatActivity implements ServiceConnection,
                                                            GameListAdapter.GamesListFragment,
                                                            WalletListAdapter.WalletActionCallbacks,
                                                            ContentQueryHandler.ContentObserverListener,
                                                            ShareChooserDialogFragment.ShareChooserListener,
                                                            StaticContentDialog.StaticContentListener,
                                                            SubscriptionActivationDialog.SubscriptionActivationListener,
                                                            SubscriptionConfirmationDialog.SubscriptionConfirmationListener,
                                                            SubscriptionPromotionDialog.SubscriptionPromotionListener,
                                                            RepurchaseReminderDialog.RepurchaseReminderListener,
                                                            TeaserPopupDialog.TeaserPopupListener,
                                                            SubscriptionUpgradeDialog.SubscriptionUpgradeListener,
                                                            SubscriptionUpsellDialog.SubscriptionUpsellListener,
                                                            AutoLoginDialogFragment.AutoLoginListener,
                                                            AutoLoginErrorDialogFragment.AutoLoginErrorListener,
                                                            LcmSubscribeDialog.LcmSubscribeDialogCallback,
                                                            LoginDialog.LoginDialogCallback,
                                                            PrePurchaseDialogFragment.PrePurchaseListener {

    // Feature switches copied from boolean resources in onCreate. The display flags decide which
    // entries buildDrawerItems creates. buySubscriptionAvailable decides which purchase service
    // buyPackage starts, and paymentErrorAvailable decides whether handleBuyPackageResult reads a
    // payment error from the result.
    private boolean displayHelp;
    private boolean displayFaq;
    private boolean displayTermsInSingleCategory;
    private boolean displayTermsOfUseInSingleCategory;
    private boolean displayPrivacyPolicyInSingleCategory;
    private boolean displayAbout;
    private boolean displayCustomerSite;
    private boolean debugScreenEnabled;
    private boolean buySubscriptionAvailable;
    private boolean paymentErrorAvailable;
    // Set first thing in onDestroy. isActivityDestroyed uses it below API 17, where the
    // framework's Activity.isDestroyed is not available.
    private boolean destroyed;
    // True from startListening in onResume until stopListening in onPause. While it is false,
    // handleServiceMessage drops replies from the bound service rather than queueing them, so
    // replies sent during a pause are lost to this screen.
    private boolean messagesEnabled;
    // Built from the binder in onServiceConnected and cleared on disconnect or after a failed
    // send. A null value turns sendServiceMessage into a silent no-op until the service connects
    // again.
    private Messenger serviceMessenger;
    // Kept from onCreateOptionsMenu so onResume can collapse a search view left expanded. It stays
    // null until the framework first creates the menu.
    private Menu optionsMenu;
    // A plain AlertDialog, not a fragment, so onPause and onSaveInstanceState dismiss it by hand.
    // onResume builds a new one while the application still reports an expired session.
    private AlertDialog reLoginDialog;

    /**
     * Indicates whether the activity was loaded by promotion deep link or not.
     */
    private boolean activatedByPromotion;

    /** Controls whether the content needs reloading or not. */
    private long lastLoadTimestamp;

    // Snapshot of preferences.getContentVersion taken in onCreate and refreshed by
    // onContentReloadRequested. Subclasses read it through getContentVersion.
    private int contentVersion;
    // Bundle taken from the launching intent's "adobeTrackingContextData" extra. It may be null
    // until getAdobeTrackingData replaces it with an empty Bundle on first read.
    private Bundle adobeTrackingData;
    // Parcelable read from the "adobeTrackingOptions" extra in onCreate. It is null when the
    // launching intent did not carry that extra.
    private GameSession adobeTrackingOptions;
    // Wall-clock milliseconds written by markRequestTimestamp and read back by subclasses through
    // getRequestTimestamp. It is zero until the first mark.
    private long requestTimestamp;
    // Start time of the newest navigation request. requestCmsNavigation sends this value with the
    // request. handleServiceResult accepts a navigation result only when its echoed startTimestamp
    // equals this value, so an older request that finishes late cannot add its entries to the
    // drawer.
    private long cmsNavigationTimestamp;
    // Tracks the one known-error dialog. showKnownErrorDialog skips new errors while this one is
    // showing, and the dialog's dismiss listener resets the field to null.
    private AlertDialog errorDialog;
    // Asynchronous content-provider helper built in onCreate with this activity as its listener.
    // Query completions arrive in onQueryComplete and update completions in onUpdateComplete.
    private ContentQueryHandler contentHelper;
    private Toolbar toolbar;
    // These drawer views and the toggle stay null unless setupDrawerWithLock finds
    // R.id.drawer_layout in the content view.
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerListView;
    private DrawerMenuAdapter drawerAdapter;
    // Mutable list that backs drawerAdapter. buildDrawerItems creates it. refreshDrawer and
    // handleCmsNavigationResult insert and remove entries in place, and each of them ends with
    // notifyDataSetChanged so the list view follows.
    private List<MenuEntry> drawerItems;
    // Created only when forcedAutoLogin is false. Index 0 of drawerItems then holds either
    // loginItem or logoutItem, and refreshDrawer swaps between the two according to login state.
    private MenuEntry loginItem;
    private MenuEntry logoutItem;
    // Built once by buildDrawerItems but left out of the list until refreshDrawer sees a logged-in
    // user. voucherItem stays null when the voucher switch is off, and mySubscriptionsItem stays
    // null in single-category mode.
    private MenuEntry voucherItem;
    private MenuEntry walletItem;
    private MenuEntry mySubscriptionsItem;
    // Insertion anchor for the logged-in entries: refreshDrawer places voucher, wallet and My
    // Subscriptions directly in front of it. It is null in single-category mode, where
    // refreshDrawer falls back to index 0 or 1.
    private MenuEntry settingsItem;
    // Navigation to highlight once the CMS entries arrive. selectDrawerNavigation can only find
    // MAIN_PAGE_NAVIGATION entries after handleCmsNavigationResult has inserted them, so the
    // result handler applies this value.
    private NavigationItem pendingNavigation;
    // Set by enableCustomTabsSupport during onCreate. onResume, onPause and onDestroy touch
    // customTabsHelper only while it is true, and openInCustomTab throws while it is false.
    private boolean customTabsEnabled;
    private CustomTabsHelper customTabsHelper;
    // Decoded once in enableCustomTabsSupport and reused as the close icon whenever
    // openInCustomTab gets close button mode 1.
    private Bitmap closeButtonBitmap;
    // Read from the "isOfflineMode" extra. When true, the search, share and subscription-info menu
    // items are hidden, wallet, voucher and My Subscriptions stay out of the drawer, no CMS
    // navigation is requested, and Help, FAQ and About receive the flag in their intents.
    protected boolean offlineMode;
    // Holds the return value of bindService. unbindServiceIfBound checks it, so unbindService is
    // only called for a binding the system accepted.
    protected boolean serviceBound;
    // Application-wide objects copied from MyApplication at the start of onCreate and exposed
    // through the getters below.
    private MyApplication app;
    private AppPreferences preferences;
    private AnalyticsTracker tracker;
    private TrackingListener adobeTracker;
    private WalletItemCache walletCache;

    /** Force auto-login functionality. */
    private boolean forcedAutoLogin;

    /** Moves status-bar to overlay the Activity. */
    private boolean translucentStatusBar;

    // Resource flags read in onCreate. voucherEnabled gates the voucher drawer entry,
    // displaySubscriptionInfo gates the credits item in the app bar, and displayMySubscriptions
    // gates the My Subscriptions entry.
    private boolean voucherEnabled;
    private boolean displaySubscriptionInfo;
    private boolean displayMySubscriptions;
    // Main-looper handler shared by bound-service replies, CallbackResultReceiver results and
    // delayed toolbar work. ActivityHandler keeps only a weak reference to the activity.
    private final Handler mainHandler = new ActivityHandler(this, Looper.getMainLooper());
    // Attached as replyTo on every outgoing message, so the service's answers are delivered to
    // mainHandler and from there to handleServiceMessage.
    private final Messenger replyMessenger = new Messenger(mainHandler);
    // True between onResume and the end of onPause. onLoginFailed only tries a refresh-token login
    // or the forced auto-login error dialog while it is true.
    private boolean resumed = false;

    // Listener on the search action view. Both callbacks return true, so expanding and collapsing
    // the search view always proceed.
    private MenuItemCompat.OnActionExpandListener searchExpandListener = new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // On RTL languages the toolbar rotation is applied again 10 ms later through
            // mainHandler, after the expansion has been processed. updateToolbarRotation itself
            // only acts on API 17 and 18.
            if (AppDisplayUtils.isRtlLanguage()) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateToolbarRotation();
                    }
                }, 10L);
            }
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            return true;
        }
    };

    // One receiver handles five local broadcast actions. It is registered at the end of onResume
    // and unregistered at the start of onPause, so broadcasts sent while this screen is paused or
    // stopped are not seen here.
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each case matches one action registered in registerLoginReceiver. The default branch
            // ignores anything else.
            switch (intent.getAction()) {
                case "loginRequest":
                    onSessionExpired();
                    break;

                case "loginSucceeded":
                    handleLoginSucceeded(intent);
                    break;

                case "subscriptionInfoUpdated":
                    onSubscriptionInfoUpdated(intent);
                    break;

                case "contentReloadRequest":
                    onContentReloadRequested();
                    break;

                case "shareChosen":
                    onChosenComponent(intent);
                    break;

                default:
                    break;
            }
        }

    };

    // Result sink for every service started through startServiceWithCallback. Results that arrive
    // after the activity has been destroyed are dropped, so the handlers below run only on a live
    // activity.
    private CallbackResultReceiver.ResultListener serviceResultListener = new CallbackResultReceiver.ResultListener() {

        @Override
        public void onResult(int resultCode, Bundle resultData, String workerName) {
            if (!isActivityDestroyed()) {
                handleServiceResult(resultCode, resultData, workerName);
            }
        }

    };

    // Protected so subclasses can read it. It becomes true in setupDrawerWithLock once the drawer
    // layout is found, and the menu, toolbar and lifecycle code test it before using drawerToggle,
    // drawerLayout or drawerListView.
    protected boolean drawerEnabled = false;

    // Forwards the clicked row position to onDrawerItemSelected, which resolves the entry through
    // drawerAdapter.
    private AdapterView.OnItemClickListener drawerItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onDrawerItemSelected(position);
        }

    };

    // Outcome callbacks for openOnlineGameUrl. The cookie is the PendingWalletItem built there,
    // and each outcome is reported to the tracker together with the wallet item.
    private CustomTabsHelper.CustomTabCallback onlineGameCallback = new CustomTabsHelper.CustomTabCallback() {
        @Override
        public void onOpenedInCustomTab(Object cookie) {
            PendingWalletItem pendingWalletItem = (PendingWalletItem) cookie;
            getTracker().trackHtml5GameEvent(pendingWalletItem.walletItem, "Click Play HTML5 Game|Chrome Custom Tab");
        }

        @Override
        public void onOpenedInBrowser(Object cookie) {
            PendingWalletItem pendingWalletItem = (PendingWalletItem) cookie;
            getTracker().trackHtml5GameEvent(pendingWalletItem.walletItem, "Click Play HTML5 Game|Browser");
        }

        @Override
        public void onOpenFailed(Object cookie) {
            PendingWalletItem pendingWalletItem = (PendingWalletItem) cookie;
            // When neither a Custom Tab nor a browser could open the delivery URL, the failure is
            // tracked, logged with the row and article ids, and shown to the user as a long
            // Snackbar.
            getTracker().trackDeviceCannotOpenHtml5(pendingWalletItem.walletItem);
            Logger.debug("Failed to open online game delivery URL for wallet item %1$d, article %2$d.",
                    pendingWalletItem.walletItem.getRowId(), pendingWalletItem.walletItem.getArticleId());
            Snackbar.make(getContentView(), R.string.game_launch_failed, Snackbar.LENGTH_LONG).show();
        }
    };

    // Outcome callbacks for openUrl. The cookie is the OpenUrlData built there, and each outcome
    // is only logged with its URL.
    protected CustomTabsHelper.CustomTabCallback urlOpenCallback = new CustomTabsHelper.CustomTabCallback() {
        @Override
        public void onOpenedInCustomTab(Object cookie) {
            Logger.debug("Url opened in Custom Tab. URL: %1$s.", ((OpenUrlData) cookie).url);
        }

        @Override
        public void onOpenedInBrowser(Object cookie) {
            Logger.debug("Url opened in browser. URL: %1$s.", ((OpenUrlData) cookie).url);
        }

        @Override
        public void onOpenFailed(Object cookie) {
            Logger.debug("Failed to open URL: %1$s.", ((OpenUrlData) cookie).url);
        }
    };

    // Button handler of the re-login dialog. After dismissing the dialog it starts auto-login with
    // no purchase and no voucher token to resume.
    private DialogInterface.OnClickListener reLoginClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            showAutoLoginDialog(null, null);
        }
    };

    // Used by showKnownErrorWithTitle: the button only closes the error dialog and the activity
    // stays open.
    private DialogInterface.OnClickListener dismissClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    // Used by the ...AndFinish error variants. After the button, the activity finishes unless a
    // subclass overrides allowsFinish to return false.
    private DialogInterface.OnClickListener finishClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (allowsFinish()) {
                finish();
            }
        }
    };

    // Page-load timer that logActivityInfo names and starts during onCreate. Subclasses reach it
    // through getLogger.
    private PageLoadTimer logger = new PageLoadTimer();

    // Builds an intent for another activity that carries the deep-link data URI and all extras of
    // the incoming intent, plus "isActivatedByPromotion" = true. The target's onCreate reads that
    // flag into activatedByPromotion. A splash-flow screen then stays open in onResume while
    // logged out and opens auto-login instead of finishing.
    protected static Intent createPromotionIntent(Context context, Intent intent,
                                                  Class<?> otherActivityClass) {
        Intent promotionIntent = new Intent(context, otherActivityClass);
        promotionIntent.setData(intent.getData());
        promotionIntent.putExtras(intent);
        promotionIntent.putExtra("isActivatedByPromotion", true);
        return promotionIntent;
    }

    public MyApplication getApp() {
        return app;
    }

    public AppPreferences getPreferences() {
        return preferences;
    }

    public AnalyticsTracker getTracker() {
        return tracker;
    }

    public TrackingListener getAdobeTracker() {
        return adobeTracker;
    }

    public WalletItemCache getWalletCache() {
        return walletCache;
    }

    protected boolean isForcedAutoLogin() {
        return forcedAutoLogin;
    }

    protected boolean isVoucherEnabled() {
        return voucherEnabled;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    // Writes activatedByPromotion, the flag onResume and resetLoginState read to decide the
    // splash-flow behaviour after a promotion deep link.
    protected void setWalletItemFlag(boolean activatedByPromotion) {
        this.activatedByPromotion = activatedByPromotion;
    }

    protected int getContentVersion() {
        return contentVersion;
    }

    protected void setAdobeTrackingData(Bundle adobeTrackingData) {
        this.adobeTrackingData = adobeTrackingData;
    }

    protected GameSession getAdobeTrackingOptions() {
        return adobeTrackingOptions;
    }

    protected long getRequestTimestamp() {
        return requestTimestamp;
    }

    // Stores the current wall-clock time in milliseconds. Subclasses read it back through
    // getRequestTimestamp to time or compare their own requests.
    protected void markRequestTimestamp() {
        requestTimestamp = new Date().getTime();
    }

    /**
     * Deep-link screens call this once their extras are read: the campaign a link, teaser or push
     * carried ("campaignId") is reported to the backend.
     */
    protected void sendCampaignId() {
        // The service result goes to handleServiceResult. No branch there names
        // SetCampaignIdIntentService, so the outcome is ignored unless a subclass handles that
        // worker.
        String campaignId = getIntent().getStringExtra("campaignId");
        if (!TextUtils.isEmpty(campaignId)) {
            startServiceWithCallback(SetCampaignIdIntentService.createIntent(this, campaignId));
        }
    }

    // Taken immediately before the navigation service starts. The same value is sent with the
    // request and kept for matching its result.
    private void markCmsNavigationTimestamp() {
        cmsNavigationTimestamp = new Date().getTime();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper is applied first and the Calligraphy wrapper goes around it, so font
        // injection works on a context that already carries Constants.Settings2.locale.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(
                LocaleUtils.wrapContext(newBase, Constants.Settings2.locale)));
    }

    // The application helpers are copied before super.onCreate, which restores fragments. Anything
    // those fragments call back into during the restore then finds the getters already set.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (MyApplication) getApplication();
        preferences = app.getSettings();
        tracker = app.getAutoLoginHelper();
        adobeTracker = app.getAnalyticsTracker();
        walletCache = app.getWalletCache();

        super.onCreate(savedInstanceState);

        // Names the page-load timer after the concrete class and the launching intent, then starts
        // it, so the timer covers the rest of creation.
        logActivityInfo();

        // Launch options read from extras. A missing extra gives false or null.
        // isActivatedByPromotion is set by createPromotionIntent.
        offlineMode = getIntent().getBooleanExtra("isOfflineMode", false);
        activatedByPromotion = getIntent().getBooleanExtra("isActivatedByPromotion", false);
        adobeTrackingData = getIntent().getBundleExtra("adobeTrackingContextData");
        adobeTrackingOptions = (GameSession) getIntent().getParcelableExtra("adobeTrackingOptions");

        // Branding and feature switches come from boolean resources, so they are fixed for the
        // lifetime of this activity instance.
        forcedAutoLogin = getResources().getBoolean(R.bool.login_forcedAutoLogin_enabled);
        translucentStatusBar = getResources().getBoolean(R.bool.statusBar_isTranslucent);
        displaySubscriptionInfo = getResources().getBoolean(R.bool.toolbar_displaySubscriptionInfo);
        voucherEnabled = getResources().getBoolean(R.bool.voucher_isEnabled);
        displayMySubscriptions = getResources().getBoolean(R.bool.drawer_displayMySubscriptions);
        displayHelp = getResources().getBoolean(R.bool.drawer_displayHelp);
        displayFaq = getResources().getBoolean(R.bool.drawer_displayFaq);
        displayTermsInSingleCategory = getResources()
                .getBoolean(R.bool.drawer_displayTermsAndConditionsInSingleCategoryMode);
        displayTermsOfUseInSingleCategory = getResources()
                .getBoolean(R.bool.drawer_displayTermsOfUseInSingleCategoryMode);
        displayPrivacyPolicyInSingleCategory = getResources()
                .getBoolean(R.bool.drawer_displayPrivacyPolicyInSingleCategoryMode);
        displayAbout = getResources().getBoolean(R.bool.drawer_displayAbout);
        displayCustomerSite = getResources().getBoolean(R.bool.drawer_displayCustomerSite);
        debugScreenEnabled = getResources().getBoolean(R.bool.debugScreen_isEnabled);
        buySubscriptionAvailable = getResources().getBoolean(R.bool.buySubscription_available);
        paymentErrorAvailable = getResources().getBoolean(R.bool.paymentError_available);

        // The content helper and Custom Tabs support are both created here, so subclass code that
        // runs after super.onCreate finds them ready.
        initContentHelper();

        enableCustomTabsSupport();

        // Snapshot of the content fingerprint and version. onResume compares the stored
        // fingerprint with the current preference value to decide whether content must be
        // reloaded.
        lastLoadTimestamp = preferences.getContentFingerprint();
        contentVersion = preferences.getContentVersion();

        // Screen tracking runs once per creation. Subclasses can opt out by overriding
        // usesAnalyticsTracking or usesAdobeTracking, but they must still implement the abstract
        // key, path and page-name methods.
        if (usesAnalyticsTracking()) {
            trackScreen();
        }

        if (usesAdobeTracking()) {
            trackAdobeState();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // drawerToggle exists only once setupDrawerWithLock has run, so screens without a drawer
        // skip the sync.
        if (drawerEnabled) {
            // Synchronizes the indicator with the drawer layout
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before the splash check, so even a screen that finishes immediately counts as
        // resumed until onPause clears the flag.
        resumed = true;

        // A splash-flow screen with nobody logged in, no expired session and no promotion link
        // finishes at once and registers nothing. Example: isSplashFlow() true, isLoggedIn()
        // false, isSessionExpired() false and activatedByPromotion false gives finish(). With an
        // expired session, the else branch runs instead and shows the re-login dialog.
        if (isSplashFlow() && !app.isLoggedIn() && !app.isSessionExpired() && !activatedByPromotion) {
            finish();
        } else {
            if (app.isSessionExpired()) {
                showReLoginDialog();
            }

            // A promotion deep link opened on a splash-flow screen while logged out starts
            // auto-login straight away, with no purchase or token to resume.
            if (isSplashFlow() && !app.isLoggedIn() && activatedByPromotion) {
                showAutoLoginDialog(null, null);
            }

            // Login state can change while another screen is in front, so drawer entries and menu
            // items are recomputed on each resume.
            if (drawerEnabled) {
                refreshDrawer();
            }
            invalidateMenu();

            // Collapses a search view left expanded when the user moved away from this screen. The
            // item is null when the menu has no search action.
            if (optionsMenu != null) {
                MenuItem searchItem = optionsMenu.findItem(R.id.appBar_action_search);
                if (searchItem != null) {
                    MenuItemCompat.collapseActionView(searchItem);
                }
            }
            // Screens opened from a drawer teaser receive "drawerSelectedPosition" in their
            // intent, so the same row is highlighted in the new screen's drawer.
            if (drawerAdapter != null && getIntent().hasExtra("drawerSelectedPosition")) {
                int lastSelectedPosition = getIntent().getIntExtra("drawerSelectedPosition", 0);
                drawerAdapter.setSelectedPosition(lastSelectedPosition);
            }

            // Enables handling of service replies and sends message code 3 to the bound service.
            // The send is skipped while no service is connected.
            startListening();

            // If the fingerprint stored in preferences changed since onCreate or the last reload,
            // the content is reloaded. onContentReloadRequested stores the new value, so this runs
            // once per change.
            if (lastLoadTimestamp != preferences.getContentFingerprint()) {
                onContentReloadRequested();
            }

            // Bound here and unbound in onPause, so the Custom Tabs connection exists only while
            // this screen is in front.
            if (customTabsEnabled) {
                customTabsHelper.bindCustomTabsService(this);
            }

            // Registered last and unregistered first in onPause, so the broadcast handlers only
            // run on a fully resumed screen.
            registerLoginReceiver();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu looks up the search, subscription-info, share and home items from
        // this resource and calls setVisible on each, so R.menu.app_bar_actions must define all
        // four.
        getMenuInflater().inflate(R.menu.app_bar_actions, menu);
        optionsMenu = menu;
        MenuItem searchItem = menu.findItem(R.id.appBar_action_search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView mySearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (mySearchView != null) {
            // Search requests are configured from this activity's own searchable metadata,
            // obtained through SearchManager with the activity's component name.
            mySearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Made non-focusable so the search view does not take focus when the menu is built.
            mySearchView.setFocusable(false);

            // The expand listener reapplies the RTL toolbar mirroring on API 17 and 18 after the
            // search view opens.
            MenuItemCompat.setOnActionExpandListener(searchItem, searchExpandListener);

            // The query field is found by appcompat's internal search_src_text id. Its hint and
            // text colours come from colour resources.
            EditText searchTextView = (EditText) mySearchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
            searchTextView.setHintTextColor(ContextCompat.getColor(this,
                    R.color.appBar_action_search_searchBox_hint));
            searchTextView.setTextColor(ContextCompat.getColor(this,
                    R.color.appBar_action_search_searchBox_text));
        }

        // The subscription item uses a custom action view, and such a view does not trigger the
        // menu click. A click on its image is therefore forwarded to onOptionsItemSelected with
        // the item itself, which opens SubscriptionsActivity like a plain menu item.
        final MenuItem subscriptionInfoItem = menu.findItem(R.id.appBar_action_subscriptionInfo);
        MenuItemCompat.setActionView(subscriptionInfoItem, R.layout.app_bar_action_subscription_info);
        View subscriptionInfoContainer = MenuItemCompat.getActionView(subscriptionInfoItem);
        ImageView subscriptionInfoImage = (ImageView) subscriptionInfoContainer.findViewById(R.id.appBar_action_subscriptionInfo_image);
        TextView subscriptionInfoCredits = (TextView) subscriptionInfoContainer.findViewById(R.id.appBar_action_subscriptionInfo_credits);

        // The icon follows the current subscription info: the unlimited drawable when
        // hasGamesClubSubscriptionEnabled() is true, otherwise the default one. Each
        // invalidateMenu call rebuilds the menu, so the icon and the credits below are refreshed
        // after subscription changes.
        subscriptionInfoImage.setImageDrawable(ContextCompat.getDrawable(this,
                app.getSubscriptionInfo().hasGamesClubSubscriptionEnabled()
                ? R.drawable.app_bar_action_subscription_info_unlimited
                : R.drawable.app_bar_action_subscription_info_default));
        subscriptionInfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(subscriptionInfoItem);
            }
        });
        // Remaining credits are shown as plain digits, so 5 remaining credits become "5".
        subscriptionInfoCredits.setText(String.valueOf(app.getSubscriptionInfo().getRemainingCredits()));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // drawerEnabled is tested first so drawerLayout is not touched on screens without a
        // drawer. While the drawer is open, search, credits and share are hidden.
        boolean drawerOpen = drawerEnabled && drawerLayout.isDrawerOpen(drawerListView);
        boolean singleCategoryModeEnabled = app.isSingleCategoryMode();

        // Search visibility is delegated to isSearchVisible so subclasses can change the rule.
        boolean searchMenuItemVisible = isSearchVisible(drawerOpen, singleCategoryModeEnabled);
        menu.findItem(R.id.appBar_action_search).setVisible(searchMenuItemVisible);

        // Example: logged in, resource enabled, drawer closed, online and not in single-category
        // mode shows the credits item. Any one of these failing hides it.
        boolean subscriptionInfoMenuItemVisible = app.isLoggedIn() && displaySubscriptionInfo
                && !drawerOpen
                && !offlineMode
                && !singleCategoryModeEnabled;
        menu.findItem(R.id.appBar_action_subscriptionInfo).setVisible(subscriptionInfoMenuItemVisible);

        boolean shareEnabled = getApp().getSession().getShareConfig().getShareEnabled();
        boolean subscriptionInfoShareAttributeAvailable
                = getResources().getBoolean(R.bool.subscriptionInfo_isShareEnabled_available);
        boolean subscriptionInfoDependent
                = getApp().getSession().getShareConfig().getShareSubscriptionInfoDependent();
        boolean subscriptionInfoShareEnabled = getApp().getSubscriptionInfo().isShareEnabled();
        // Share visibility below depends on the subscription-info share flag. A configuration that
        // makes share depend on subscription info while the resource says subscription info has no
        // such attribute is rejected by throwing, each time the menu is prepared.
        if (subscriptionInfoDependent && !subscriptionInfoShareAttributeAvailable) {
            throw new UnsupportedOperationException(
                    "Checking the requirements of subscription info dependent share can't be done because the controlling attribute is not available in subscription info!");
        }
        // Example: share enabled, supportsShare() true, drawer closed, online, attribute
        // available, logged in, share depending on subscription info and
        // subscriptionInfoShareEnabled false hides the item. The same state while logged out shows
        // it, because the last clause only applies to logged-in users.
        boolean shareMenuItemVisible = shareEnabled
                && supportsShare()
                && !drawerOpen
                && !offlineMode
                && (subscriptionInfoShareAttributeAvailable || !singleCategoryModeEnabled)
                && (!getApp().isLoggedIn() || !subscriptionInfoDependent || subscriptionInfoShareEnabled);
        menu.findItem(R.id.appBar_action_share).setVisible(shareMenuItemVisible);

        // The home action shows only when the home_enabled resource is true and the subclass keeps
        // usesHomeButton() returning true.
        boolean homeMenuItemVisible
                = getResources().getBoolean(R.bool.home_enabled)
                  && usesHomeButton();
        menu.findItem(R.id.appBar_action_home).setVisible(homeMenuItemVisible);

        return super.onPrepareOptionsMenu(menu);
    }

    // Default rule for the search action, given the drawer and single-category state computed in
    // onPrepareOptionsMenu. Subclasses override it to show search in more or fewer cases.
    protected boolean isSearchVisible(boolean drawerOpen, boolean singleCategoryModeEnabled) {
        return !drawerOpen
                && !offlineMode
                && !singleCategoryModeEnabled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        // When the drawer indicator is enabled, the toggle consumes the home button and opens the
        // drawer. navigateUp therefore runs only on screens without a drawer, or with a locked
        // drawer whose indicator setupDrawerWithLock disabled.
        if (!(drawerEnabled && drawerToggle.onOptionsItemSelected(item))) {
            switch (item.getItemId()) {

                case android.R.id.home:
                    // Up navigation: back to the main screen when this activity is the task root,
                    // to the parent activity when canNavigateUp() allows it, otherwise finish.
                    navigateUp();
                    break;

                case R.id.appBar_action_subscriptionInfo:
                    startActivity(SubscriptionsActivity.newIntent((Context) this, (Uri) null, (String) null));
                    break;

                case R.id.appBar_action_share:
                    shareContent();
                    break;

                case R.id.appBar_action_home:
                    navigateToMain();
                    break;

                default:
                    // Unknown items fall through to the framework, and its return value is
                    // reported as the result.
                    processed = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return processed;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The toggle must learn of configuration changes to keep its indicator in step with the
        // drawer. This is skipped without a drawer.
        if (drawerEnabled) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request codes match the callers in this class: 1 comes from installApk, 2 from
        // uninstallGame, 3 from the settings drawer entry. Any other code is ignored here.
        switch (requestCode) {
            case 1:
                onInstallActivityResult(resultCode, data);
                break;

            case 2:
                onUninstallActivityResult(resultCode, data);
                break;

            case 3:
                onSettingsActivityResult(resultCode);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        // Reverses onResume. Local broadcasts and bound-service replies stop being handled before
        // the dialogs are closed. Results from intent services still arrive through
        // serviceResultListener while the screen is paused.
        unregisterLoginReceiver();

        stopListening();

        // Plain AlertDialogs are closed here. onResume shows the re-login prompt again if the
        // session is still expired.
        if (reLoginDialog != null && reLoginDialog.isShowing()) {
            reLoginDialog.dismiss();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        if (customTabsEnabled) {
            // Matches the bind in onResume.
            customTabsHelper.unbindCustomTabsService(this);
        }
        super.onPause();
        // Cleared after super.onPause, so code the framework runs during the pause still sees the
        // screen as resumed.
        resumed = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These AlertDialogs are not fragments and are not restored from saved state, so they are
        // closed here as well as in onPause.
        super.onSaveInstanceState(outState);

        if (reLoginDialog != null && reLoginDialog.isShowing()) {
            reLoginDialog.dismiss();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        // Checked on every stop. The check only acts when the app is no longer in the foreground
        // and a user is logged in.
        checkForcedLogout();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Marked first, so isActivityDestroyed reports true below API 17 for everything that runs
        // afterwards.
        destroyed = true;

        // Sends code 2 to the service and unbinds, but only if a binding exists.
        unbindServiceIfBound();

        if (customTabsEnabled) {
            // Clears the connection callback so customTabsHelper stops reporting to this destroyed
            // activity.
            customTabsHelper.setConnectionCallback((CustomTabsHelper.ConnectionCallback) null);
        }

        super.onDestroy();
    }

    @TargetApi(17)
    public boolean isActivityDestroyed() {
        // Below API 17 the flag set in onDestroy is used; from API 17 on, the framework's
        // isDestroyed().
        return Build.VERSION.SDK_INT < 17 ? destroyed : isDestroyed();
    }

    /**
     * See if we should use the up navigation of the parent activity.
     * @return true if activity navigates up to its parent
     */
    protected boolean canNavigateUp() {
        // Subclasses return false so that the home button finishes the activity instead of going
        // to its parent. This has no effect when the activity is the task root.
        return true;
    }

    private void navigateUp() {
        // A task root has no back stack to return to, so the main screen is started and this one
        // finishes.
        if (isTaskRoot()) {
            navigateToMain();
        } else if (canNavigateUp()) {
            NavUtils.navigateUpFromSameTask(this);
        } else {
            finish();
        }
    }

    private void navigateToMain() {
        // Starts MainActivity with a plain intent and finishes this screen.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    protected ContentQueryHandler getContentHelper() {
        return contentHelper;
    }

    private void initContentHelper() {
        // The helper works on this activity's ContentResolver and reports each completion through
        // the ContentObserverListener methods below.
        contentHelper = new ContentQueryHandler(getContentResolver());
        contentHelper.setListener(this);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor is ignored. Otherwise the subclass hook runs, and the cursor is closed
        // afterwards even if the hook throws, so onCursorLoaded must not keep the cursor.
        if (cursor != null) {
            try {
                onCursorLoaded(token, cookie, cursor);
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    // Empty hook for subclasses. The cursor is closed by onQueryComplete right after this method
    // returns.
    protected void onCursorLoaded(int token, Object cookie, Cursor cursor) {
    }

    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
        // Token 1 is the one markWalletItemNew uses, with the WalletItem as cookie. Other update
        // tokens are ignored here.
        switch (token) {
            case 1:
                logSetNewResult(cookie, result);
                break;

            default:
                break;
        }
    }

    // Insert, delete, bulk-insert and batch completions are not used by this class. Subclasses may
    // override them.
    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {
    }

    @Override
    public void onBulkInsertComplete(int token, Object cookie, int result) {
    }

    @Override
    public void onBatchComplete(int token, Object cookie, ContentChangeInfo info) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is wrapped in a Messenger, and message code 1 is sent at once, before
        // anything else goes over this connection.
        serviceMessenger = new Messenger(service);
        sendServiceMessage(1, (Object) null, (Bundle) null);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Dropping the messenger makes later sendServiceMessage calls no-ops until the service
        // connects again.
        serviceMessenger = null;
    }

    protected void bindToService(Class<?> serviceClass) {
        // Bound through the application context with BIND_AUTO_CREATE. serviceBound records
        // whether bindService accepted, while serviceMessenger is only set later, in
        // onServiceConnected.
        serviceBound = getApplicationContext().bindService(new Intent(this, serviceClass), this, Context.BIND_AUTO_CREATE);
    }

    protected void unbindServiceIfBound() {
        if (serviceBound) {
            // Code 2 is sent while the messenger is still set. The binding is then released on the
            // same application context it was made on.
            sendServiceMessage(2, (Object) null, (Bundle) null);
            getApplicationContext().unbindService(this);
            serviceBound = false;
        }
    }

    public void sendServiceMessage(int what, Object someObj, Bundle paramsBundle) {
        // Without a connected service nothing is sent and nothing is logged.
        if (serviceMessenger != null) {
            try {
                // Message.obtain takes a message from the global pool. The data bundle may be
                // null.
                Message msg = Message.obtain();
                msg.what = what;
                msg.obj = someObj;
                msg.setData(paramsBundle);
                // replyTo lets the service answer on mainHandler.
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
                Logger.info("%1$s sends what = %2$d, obj = %3$s, data = %4$s",
                        getClass().getSimpleName(), what, someObj, paramsBundle);
            } catch (RemoteException r) {
                Logger.debug(r,
                        "AbstractActivity.sendServiceMessage: %1$s could not send what = %2$d, obj = %3$s, data = %4$s",
                        getClass().getSimpleName(), what, someObj, paramsBundle);
                // A failed send drops the messenger, so further sends are skipped until
                // onServiceConnected sets a new one.
                serviceMessenger = null;
            }
        }
    }

    private void startListening() {
        // Replies are accepted from now on, and code 3 goes to the service if one is connected.
        messagesEnabled = true;
        sendServiceMessage(3, (Object) null, (Bundle) null);
    }

    private void stopListening() {
        // Only the flag changes. No message is sent, so the service is not told that the screen
        // paused.
        messagesEnabled = false;
    }

    protected void handleServiceMessage(Message msg) {
        // Messages received while paused are dropped. Each accepted message is first answered with
        // code 4 and then dispatched on msg.what. Unknown codes are ignored.
        if (messagesEnabled) {
            sendServiceMessage(4, (Object) null, (Bundle) null);
            switch (msg.what) {
                case 2:
                    handlePurchaseInProgressMessage(msg);
                    break;

                case 3:
                    handleRepurchaseReminderMessage(msg);
                    break;

                case 4:
                    handlePaymentOptionsMessage(msg);
                    break;

                case 5:
                    handleSubscriptionActivationMessage(msg);
                    break;

                case 6:
                    handlePurchaseStateMessage(msg);
                    break;

                default:
                    break;
            }
        }
    }

    protected void setupToolbar(boolean showHomeButton) {
        // From API 19 the toolbar sits inside the app_bar view. With a translucent status bar,
        // that view is padded by the status bar height so the toolbar starts below it. Before API
        // 19 the app_bar view is itself the toolbar.
        if (19 <= Build.VERSION.SDK_INT) {
            View appBar = findViewById(R.id.app_bar);
            toolbar = (Toolbar) appBar.findViewById(R.id.appBar_toolbar);
            if (translucentStatusBar) {
                appBar.setPadding(0, AppDisplayUtils.getStatusBarHeight(this), 0, 0);
            }
        } else {
            toolbar = (Toolbar) findViewById(R.id.app_bar);
        }

        setSupportActionBar(toolbar);

        // The home icon is always shown; showHomeButton only decides whether the up arrow appears.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeButton);
        }

        // RTL correction for API 17 and 18; a no-op elsewhere.
        updateToolbarRotation();
    }

    protected void setupToolbarWithNavigation(boolean showHomeButton, boolean showTitle) {
        // Title visibility is applied after setupToolbar, so the support action bar already
        // exists.
        setupToolbar(showHomeButton);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(showTitle);
        }
    }

    /**
     * With RTL layout on API 17 and 18 the home button of the toolbar is mirrored.
     */
    private void updateToolbarRotation() {
        // On the affected API levels with no toolbar yet, the toolbar is set up first.
        // setupToolbar assigns toolbar before calling back here, so the nested call finds it set.
        // Only the first ImageButton child is rotated 180 degrees around Y, and the method returns
        // right after that.
        if (AppDisplayUtils.isRtlLanguage() && Build.VERSION.SDK_INT < 19 && Build.VERSION.SDK_INT >= 17) {
            if (toolbar == null) {
                if (this instanceof MainActivity) {
                    setupToolbarWithNavigation(true, getResources().getBoolean(R.bool.toolbar_title_enabled));
                } else {
                    setupToolbar(false);
                }
            }

            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View currentChild = toolbar.getChildAt(i);
                if (currentChild instanceof ImageButton) {
                    currentChild.setRotationY(180.0F);
                    return;
                }
            }
        }
    }

    protected void invalidateMenu() {
        // supportInvalidateOptionsMenu makes the framework rebuild the menu. That reruns
        // onCreateOptionsMenu and onPrepareOptionsMenu, so every visibility rule and the credits
        // value are recomputed.
        supportInvalidateOptionsMenu();
    }

    protected void setupActionBarTitle(int resId) {
        // The title setters do nothing when no support action bar has been set, for example before
        // setupToolbar has run.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    protected void setupActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    protected void setupActionBarSubtitle(String subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    protected boolean usesHomeButton() {
        // Subclasses return false to hide the home action, whatever the home_enabled resource
        // says.
        return true;
    }

    private void registerLoginReceiver() {
        // One receiver is registered under five separate filters.
        // LocalBroadcastManager.unregisterReceiver removes all five registrations at once.
        IntentFilter filter = new IntentFilter("loginRequest");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter);

        IntentFilter filter2 = new IntentFilter("loginSucceeded");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter2);

        IntentFilter filter3 = new IntentFilter("subscriptionInfoUpdated");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter3);

        IntentFilter filter4 = new IntentFilter("contentReloadRequest");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter4);

        IntentFilter filter5 = new IntentFilter("shareChosen");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter5);
    }

    private void unregisterLoginReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        } catch (Exception e) {
            // A failure to unregister is only logged, at verbose level.
            Logger.verboseRes(R.string.abstractActivity_failedToUnregisterLoginRequestReceiver);
        }
    }

    protected void startServiceWithCallback(Intent intent) {
        // Every intent gets a CallbackResultReceiver under "RESULT_RECEIVER". It posts results to
        // mainHandler, where serviceResultListener passes them to handleServiceResult.
        intent.putExtra("RESULT_RECEIVER", new CallbackResultReceiver(getMainHandler(), serviceResultListener));

        ComponentName componentName = startService(intent);
        // startService returns null when no service matches the intent. That case is turned into
        // an IllegalArgumentException instead of silently doing nothing.
        if (componentName == null) {
            throw new IllegalArgumentException(String.format(Locale.US, "Cannot start service " +
                    "with %1$s intent, the service does not exists.", intent));
        }

        Logger.verbose("The service %1$s has been started.", componentName.getClassName());
    }

    /**
     * Handles the result of all the services started in
     * {@link #startServiceWithCallback(android.content.Intent)}.
     *
     * @param resultCode result code from a Service, part of ResultReceiver
     * @param resultData result data with the specified resultCode.
     * @param workerName name of the worker that sent the result.
     */
    protected void handleServiceResult(int resultCode, Bundle resultData, String workerName) {
        // Navigation results are matched by timestamp. If requests start at T1 and then T2,
        // cmsNavigationTimestamp holds T2, so a late result echoing T1 is dropped and only the T2
        // result changes the drawer.
        if (GetCmsNavigationIntentService.WORKER_NAME.equals(workerName)) {
            if (resultData.getLong("startTimestamp") == cmsNavigationTimestamp) {
                handleCmsNavigationResult(resultCode, resultData);
            }
        } else if (LoginIntentService.TAG.equals(workerName)) {
            handleAutoLoginResult(resultCode, resultData);
        } else if (GetSubscriptionInfoIntentService.TAG.equals(workerName)) {
            handleSubscriptionInfoResult(resultCode, resultData);
        } else if (SendGcmRegistrationIdIntentService.TAG.equals(workerName)) {
            handleRegistrationId(resultCode, resultData);
        } else if (BuyPackageIntentService.TAG.equals(workerName)) {
            // Both purchase services report into the same handler; buyPackage decides which of
            // them runs.
            handleBuyPackageResult(resultCode, resultData);
        } else if (BuySubscriptionIntentService.TAG.equals(workerName)) {
            handleBuyPackageResult(resultCode, resultData);
        } else if (DeliveryIntentService.TAG.equals(workerName)) {
            handleDeliveryResult(resultCode, resultData);
        } else if (GetSubscriptionTeaserPopupIntentService.TAG.equals(workerName)) {
            // Workers not named here are ignored unless a subclass overrides this method.
            handleTeaserPopupResult(resultCode, resultData);
        }
    }

    protected void setPendingNavigation(NavigationItem navigationItem) {
        // Kept until handleCmsNavigationResult has added the navigation entries; it is then
        // selected in the drawer.
        pendingNavigation = navigationItem;
    }

    protected void setupDrawer() {
        // The usual case: the drawer can be swiped open and its indicator is shown.
        setupDrawerWithLock(true);
    }

    protected void setupDrawerWithLock(boolean unlocked) {
        // Layouts without R.id.drawer_layout skip the whole setup, and drawerEnabled keeps its
        // current value.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            sizeDrawer();

            // The toggle invalidates the menu when the drawer opens or closes, so
            // onPrepareOptionsMenu can hide actions while it is open. Opening is also tracked.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
                                                     R.string.drawer_close) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    AbstractActivity.this.supportInvalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    trackDrawerOpen();
                    AbstractActivity.this.supportInvalidateOptionsMenu();
                }
            };

            // The toggle listens to the layout so its indicator follows the drawer's slide state.
            drawerLayout.addDrawerListener(drawerToggle);

            if (!unlocked) {
                // A locked drawer stays closed and cannot be swiped open. Its indicator is also
                // disabled further below.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            drawerListView = (ListView) findViewById(R.id.drawer);

            // Static entries come first. refreshDrawer then adds or removes the entries that
            // depend on login, and the CMS entries arrive later from the service.
            drawerItems = buildDrawerItems();

            drawerAdapter = new DrawerMenuAdapter(this, R.layout.drawer_list_item, drawerItems);
            drawerListView.setAdapter(drawerAdapter);
            // Applies the login-dependent entries to the freshly built list before the user sees
            // it.
            refreshDrawer();
            drawerListView.setDivider(null);
            if (19 <= Build.VERSION.SDK_INT && translucentStatusBar) {
                // With a translucent status bar on API 19+, the list is padded so its first row is
                // not hidden under the status bar.
                drawerListView.setPadding(0, AppDisplayUtils.getStatusBarHeight(this), 0, 0);
            }
            drawerListView.setOnItemClickListener(drawerItemClickListener);

            drawerToggle.setDrawerIndicatorEnabled(unlocked);

            // Set after all drawer fields are assigned.
            drawerEnabled = true;

            // CMS navigation entries are only requested online and outside single-category mode.
            // Otherwise the drawer keeps just its static entries.
            if (!offlineMode && !app.isSingleCategoryMode()) {
                requestCmsNavigation();
            }
        }
    }

    private void sizeDrawer() {
        // The drawer width is the shorter screen side minus the toolbar height. It is the same in
        // both orientations and leaves a strip of content visible. Example: 1080 x 1920 px with a
        // 168 px toolbar gives 1080 - 168 = 912 px.
        View drawer = drawerLayout.findViewById(R.id.drawer);
        ViewGroup.LayoutParams layoutParams = drawer.getLayoutParams();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        layoutParams.width = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - getResources()
                .getDimensionPixelOffset(R.dimen.appBar_toolbar_height);
        drawer.setLayoutParams(layoutParams);
    }

    private List<MenuEntry> buildDrawerItems() {
        // Entry positions matter. When forcedAutoLogin is false, index 0 is the login slot and
        // index 1 a spacer, and refreshDrawer and handleCmsNavigationResult insert at these
        // positions. Example with login allowed and help and about enabled outside single-category
        // mode: [login, spacer, settings, help, about].
        List<MenuEntry> drawerItems = new ArrayList<>();
        boolean isSingleCategoryModeEnabled = app.isSingleCategoryMode();

        // With forced auto-login there is no login or logout entry and no spacer, so the list
        // starts directly with the remaining entries.
        if (!forcedAutoLogin) {
            loginItem = new MenuEntry(getString(R.string.drawer_login), R.drawable.navigation_login,
                                      MenuAction.LOGIN, true, false);
            // logoutItem is created here but not added; refreshDrawer puts it into slot 0 after
            // login.
            loginItem.setEnabled(true);
            drawerItems.add(loginItem);
            logoutItem = new MenuEntry(getString(R.string.drawer_logout), R.drawable.navigation_logout,
                                       MenuAction.LOGOUT, true, false);
            logoutItem.setEnabled(true);
            drawerItems.add(new MenuEntry("", 0, MenuAction.SECTION_SPACING, false, false));
        }

        // These items are only added to the list when the user is logged in
        if (voucherEnabled) {
            voucherItem = new MenuEntry(getString(R.string.drawer_redeem_voucher),
                                        R.drawable.navigation_voucher_redeem, MenuAction.VOUCHER, true, false);
        }

        // Always created, but refreshDrawer adds it only while logged in and online.
        walletItem = new MenuEntry(getString(R.string.drawer_wallet), R.drawable.navigation_wallet,
                                   MenuAction.WALLET, true, false);

        // In single-category mode mySubscriptionsItem and settingsItem stay null, so refreshDrawer
        // uses its fallback index for the wallet and the voucher.
        if (!isSingleCategoryModeEnabled) {
            mySubscriptionsItem = new MenuEntry(getString(R.string.drawer_mySubscriptions), R.drawable.navigation_my_subscriptions,
                                                MenuAction.MY_SUBSCRIPTIONS, true, false);
        }

        if (!isSingleCategoryModeEnabled) {
            settingsItem = new MenuEntry(getString(R.string.drawer_settings), R.drawable.navigation_settings,
                                         MenuAction.SETTINGS, true, false);
            drawerItems.add(settingsItem);
        }

        if (displayHelp) {
            drawerItems.add(new MenuEntry(getString(R.string.drawer_help), R.drawable.navigation_help,
                                          MenuAction.HELP, true, false));
        }

        if (displayFaq) {
            drawerItems.add(new MenuEntry(getString(R.string.drawer_faq), R.drawable.navigation_faq,
                                          MenuAction.FAQ, true, false));
        }

        // The three legal entries exist only in single-category mode, and each has its own
        // resource switch.
        if (displayTermsInSingleCategory && isSingleCategoryModeEnabled) {
            drawerItems.add(new MenuEntry(getString(R.string.drawer_termsAndConditions),
                                          R.drawable.navigation_terms_and_conditions,
                                          MenuAction.TERMS_AND_CONDITIONS, true, false));
        }

        if (displayTermsOfUseInSingleCategory && isSingleCategoryModeEnabled) {
            drawerItems.add(new MenuEntry(getString(R.string.drawer_termsOfUse),
                                          R.drawable.navigation_terms_of_use,
                                          MenuAction.TERMS_OF_USE, true, false));
        }

        if (displayPrivacyPolicyInSingleCategory && isSingleCategoryModeEnabled) {
            drawerItems.add(new MenuEntry(getString(R.string.drawer_privacyPolicy),
                                          R.drawable.navigation_privacy_policy,
                                          MenuAction.PRIVACY_POLICY, true, false));
        }

        if (displayAbout) {
            drawerItems.add(new MenuEntry(getString(R.string.drawer_about), R.drawable.navigation_about,
                                          MenuAction.ABOUT, true, false));
        }

        if (displayCustomerSite) {
            drawerItems.add(new MenuEntry(getString(R.string.drawer_customer_site), R.drawable.navigation_customer_site,
                                          MenuAction.CUSTOMER_SITE, true, false));
        }

        if (debugScreenEnabled) {
            // Added last. Later insertions in this class go to index 0 or 1 or in front of
            // settings, so this entry stays the final one.
            drawerItems.add(new MenuEntry(getString(R.string.drawer_debugScreen), 0,
                                          MenuAction.DEBUG_SCREEN, true, false));
        }

        return drawerItems;
    }

    protected void requestCmsNavigation() {
        // The timestamp is stored before the intent is built. The service echoes it back as
        // "startTimestamp" for the check in handleServiceResult.
        markCmsNavigationTimestamp();
        startServiceWithCallback(GetCmsNavigationIntentService.buildIntent(this, cmsNavigationTimestamp));
    }

    private void handleCmsNavigationResult(int resultCode, Bundle resultData) {
        // Only result code -1 adds entries. Any other result leaves the drawer with its static
        // entries and leaves pendingNavigation unapplied.
        if (resultCode == -1) {
            CmsCollection cmsCollection = (CmsCollection) resultData.getParcelable("collection");
            if (cmsCollection == null) {
                // A success without a collection is turned into an exception built by AppUtils,
                // naming the worker and the missing key.
                throw AppUtils.newDidNotReturnException(GetCmsNavigationIntentService.WORKER_NAME, "collection");
            }

            List<MenuEntry> menuEntries = buildNavigationEntries(cmsCollection.getItems());

            // The navigation block is framed by spacers. Example with three entries and login
            // allowed: [login, spacer, settings] becomes [login, spacer, e1, e2, e3, spacer,
            // spacer, settings]. With forced auto-login the block goes to index 0 instead.
            if (menuEntries.size() != 0) {
                menuEntries.add(0, new MenuEntry("", 0, MenuAction.SECTION_SPACING, false, false));
                menuEntries.add(new MenuEntry("", 0, MenuAction.SECTION_SPACING, false, false));
                menuEntries.get(menuEntries.size() - 1).setEnabled(true);

                if (forcedAutoLogin) {
                    drawerItems.addAll(0, menuEntries);
                } else {
                    drawerItems.addAll(1, menuEntries);
                }
            }

            // The adapter is notified even when no entries were added.
            drawerAdapter.notifyDataSetChanged();

            if (pendingNavigation != null) {
                // Applied only after the entries exist. The field is not cleared, so a later
                // navigation result selects the same item again.
                selectDrawerNavigation(pendingNavigation);
            }
        }
    }

    private List<MenuEntry> buildNavigationEntries(CmsItemDTO[] items) {
        List<MenuEntry> menuEntries = new ArrayList<>();
        // A null item array yields an empty list, which handleCmsNavigationResult treats as
        // nothing to insert.
        if (items != null) {
            for (CmsItemDTO cmsItem : items) {
                // Each CMS item is cast to TeaserItem, and its title becomes the entry label.
                TeaserItem item = (TeaserItem) cmsItem;
                MenuEntry entry = new MenuEntry(item.getTitle());

                switch (item.getType()) {
                    // Genre, category and game teasers open a details screen. They are not marked
                    // visible, so onDrawerItemSelected does not keep them highlighted.
                    case Genre:
                    case Category:
                    case Game:
                        entry.setAction(MenuAction.TEASER);
                        entry.setPayment(item);
                        entry.setVisible(false);
                        break;

                    case Url: {
                        // The URL is lower-cased with Locale.US before the prefix test. Case in
                        // the URL does not affect the comparison, and the label passed to
                        // NavigationItem.findByLabel is lower case.
                        String teaserUrl = item.getUrl().toLowerCase(Locale.US);
                        String appUrlPrefix = getString(R.string.navigationItem_appUrl_prefix);
                        boolean isAppUrl = teaserUrl.startsWith(appUrlPrefix);

                        // Prefixed URLs become in-app main-page navigation and stay highlighted
                        // when chosen. Other URLs open through TeaserIntents.openUrl and are not
                        // highlighted.
                        if (isAppUrl) {
                            entry.setAction(MenuAction.MAIN_PAGE_NAVIGATION);
                            entry.setNavigationItem(
                                    NavigationItem.findByLabel(this, teaserUrl.substring(appUrlPrefix.length())));
                        } else {
                            entry.setAction(MenuAction.TEASER);
                            entry.setPayment(item);
                        }

                        entry.setVisible(isAppUrl);
                        break;
                    }

                    // Other teaser types are added with only their title set.
                    default:
                        break;
                }

                menuEntries.add(entry);
            }
        }
        return menuEntries;
    }

    private void onDrawerItemSelected(int position) {
        // The position comes from the ListView click. An adapter that returns null for it is
        // reported with the position.
        MenuEntry selectedDrawerItem = drawerAdapter.getItem(position);

        if (selectedDrawerItem == null) {
            throw new IllegalArgumentException(String.format(Locale.US, "DrawerItem does not " +
                    "exists at position %1$d", position));
        }

        // Only entries whose isVisible() is true become the selected row. buildNavigationEntries
        // sets it to false for teaser entries and to true for in-app page links.
        if (selectedDrawerItem.isVisible()) {
            drawerAdapter.setSelectedPosition(position);
        }

        switch (selectedDrawerItem.getAction()) {
            case LOGIN:
                handleLoginClick();
                break;

            case LOGOUT:
                performLogout();
                break;

            case MAIN_PAGE_NAVIGATION:
                navigateToMainPage(selectedDrawerItem);
                break;

            case TEASER: {
                TeaserItem teaserItem = selectedDrawerItem.getPayment();
                switch (teaserItem.getType()) {
                    case Genre: {
                        // Details screens get "drawerSelectedPosition" so that their own drawer
                        // highlights the same row in onResume.
                        Intent genreDetailsIntent = GenreDetailsActivity
                                .createIntent(this, null, teaserItem.getGenreId(), null,
                                              selectedDrawerItem.getKey(), false, null, null);
                        genreDetailsIntent.putExtra("drawerSelectedPosition", position);
                        startActivity(genreDetailsIntent);
                        break;
                    }

                    case Category: {
                        Intent categoryDetailsIntent = CategoryDetailsActivity.createIntent(this, null,
                                                                                            teaserItem.getCategoryId(), null,
                                                                                            selectedDrawerItem.getKey(),
                                                                                            false, false, null, null, 0);
                        categoryDetailsIntent.putExtra("drawerSelectedPosition", position);
                        startActivity(categoryDetailsIntent);
                        break;
                    }

                    case Game: {
                        Intent gameDetailsIntent = GameDetailsActivity
                                .createIntent(this, null, teaserItem.getGameId(), null,
                                              selectedDrawerItem.getKey(), false, false, null, null);
                        gameDetailsIntent.putExtra("drawerSelectedPosition", position);
                        startActivity(gameDetailsIntent);
                        break;
                    }

                    case Url:
                        // External teaser URLs go through TeaserIntents.openUrl, not through
                        // openUrl in this class.
                        TeaserIntents.openUrl(this, teaserItem.getUrl(), null, null);
                        break;

                    default:
                        break;
                }
                break;
            }

            case VOUCHER:
                showVoucherRedeem();
                break;

            case WALLET:
                startActivity(WalletActivity.createIntent(this, false));
                break;

            case MY_SUBSCRIPTIONS:
                startActivity(SubscriptionsActivity.newIntent((Context) this, (Uri) null, (String) null));
                break;

            case SETTINGS:
                // Started for a result with request code 3. onSettingsActivityResult recreates
                // this screen when settings return RESULT_OK.
                startActivityForResult(SettingsActivity.createIntent(this), 3);
                break;

            // Help, FAQ and About receive offlineMode in their intents.
            case HELP:
                startActivity(HelpActivity.createIntent(this, offlineMode));
                break;

            case FAQ:
                startActivity(FaqActivity.createIntent(this, offlineMode));
                break;

            case TERMS_AND_CONDITIONS:
                showTermsAndConditions();
                break;

            case TERMS_OF_USE:
                showTermsOfUse();
                break;

            case PRIVACY_POLICY:
                showPrivacyPolicy();
                break;

            case ABOUT:
                startActivity(AboutActivity.createIntent(this, offlineMode));
                break;

            case CUSTOMER_SITE:
                // The customer-site URL is a string resource and opens like any other link through
                // openUrl.
                openUrl(getString(R.string.general_customerSiteUrl));
                break;

            case DEBUG_SCREEN:
                startActivity(DebugScreenActivity.createIntent(this));
                break;

            default:
                // Unknown actions are logged as a warning, and the drawer still closes.
                Logger.warn(getString(R.string.abstractActivity_unknownDrawerItemType));
                break;
        }

        // Runs after every handled action, so the drawer is closed when the new screen or dialog
        // appears.
        drawerLayout.closeDrawers();
    }

    private void onSettingsActivityResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            // RESULT_OK from settings restarts this activity, so changed settings take effect in a
            // fresh instance.
            recreateActivity();
        }
    }

    protected void navigateToMainPage(MenuEntry menuEntry) {
        // MainActivity builds the intent for the NavigationItem stored on the entry.
        startActivity(MainActivity.buildPageIntent(this, menuEntry.getNavigationItem()));
    }

    protected void selectDrawerNavigation(NavigationItem navigationItem) {
        // Searches by identity for the MAIN_PAGE_NAVIGATION entry holding this NavigationItem. -1
        // goes to the adapter when none matches, for example before the CMS entries have arrived.
        int position = -1;
        for (MenuEntry entry : drawerItems) {
            if (entry.getAction() == MenuAction.MAIN_PAGE_NAVIGATION && entry.getNavigationItem() == navigationItem) {
                position = drawerItems.indexOf(entry);
                break;
            }
        }
        drawerAdapter.setSelectedPosition(position);
    }

    protected void selectDrawerType(MenuAction menuAction) {
        // Same search, by action type. The first matching entry wins, and -1 is passed when the
        // action is absent.
        int position = -1;
        for (MenuEntry entry : drawerItems) {
            if (entry.getAction() == menuAction) {
                position = drawerItems.indexOf(entry);
                break;
            }
        }
        drawerAdapter.setSelectedPosition(position);
    }

    private void refreshDrawer() {
        // The contains checks keep repeated calls from inserting duplicates. Example, logged in,
        // online, voucher and My Subscriptions on, not single-category: [login, spacer, settings,
        // help] becomes [logout, spacer, voucher, wallet, mySubscriptions, settings, help], each
        // new entry inserted at the current index of settings.
        boolean isSingleCategoryModeEnabled = app.isSingleCategoryMode();
        if (app.isLoggedIn()) {
            boolean drawerDisplaysMsisdn = getResources().getBoolean(R.bool.drawer_displayMsisdn);

            if (!forcedAutoLogin) {
                // With drawer_displayMsisdn enabled, the logout entry shows the stored MSISDN, or
                // the general unknown label when none is stored.
                if (drawerDisplaysMsisdn) {
                    String msisdn = preferences.getMsisdn();
                    String drawerMsisdn = TextUtils.isEmpty(msisdn) ? getString(R.string.general_unknown)
                                                                    : msisdn;
                    logoutItem.setTitle(drawerMsisdn);
                }
                // Slot 0 is replaced, not inserted into, so the login and logout entries share one
                // position.
                drawerItems.set(0, logoutItem);
            }
            if (voucherEnabled && !offlineMode && !drawerItems.contains(voucherItem)) {
                int settingsIndex = drawerItems.indexOf(settingsItem);
                // Without a settings entry, the voucher goes to index 0 under forced auto-login,
                // or to index 1 right after the login slot.
                drawerItems.add(settingsIndex != -1 ? settingsIndex : (forcedAutoLogin ? 0 : 1), voucherItem);
            }
            if (!drawerItems.contains(walletItem) && !offlineMode) {
                int settingsIndex = drawerItems.indexOf(settingsItem);
                // When the settings entry is not in the list, as in single-category mode, the
                // wallet goes to the top instead, after the login slot when there is one.
                if (settingsIndex != -1) {
                    drawerItems.add(settingsIndex, walletItem);
                } else {
                    drawerItems.add(forcedAutoLogin ? 0 : 1, walletItem);
                }
            }
            // Only added outside single-category mode, where buildDrawerItems added settingsItem,
            // so it is placed in front of settings.
            if (displayMySubscriptions && !offlineMode && !isSingleCategoryModeEnabled && !drawerItems.contains(mySubscriptionsItem)) {
                int settingsIndex = drawerItems.indexOf(settingsItem);
                drawerItems.add(settingsIndex, mySubscriptionsItem);
            }
        } else {
            if (!forcedAutoLogin) {
                // The logout title is cleared so the MSISDN is not kept on the unused entry.
                logoutItem.setTitle("");
                drawerItems.set(0, loginItem);
            }
            if (voucherEnabled) {
                // List.remove on an entry that is not present does nothing, so logged-out
                // refreshes can repeat.
                drawerItems.remove(voucherItem);
            }

            drawerItems.remove(walletItem);

            if (!isSingleCategoryModeEnabled) {
                drawerItems.remove(mySubscriptionsItem);
            }
        }
        drawerAdapter.notifyDataSetChanged();
    }

    private void handlePurchaseInProgressMessage(Message msg) {
        // The service names the game by "gameId"; the value is re-broadcast locally.
        notifyPurchaseInProgress(msg.getData().getLong("gameId"));
    }

    protected void notifyPurchaseInProgress(long gameId) {
        // Local broadcast "purchaseInProgress" carrying "inProgressId". onPurchaseStateChanged
        // sends the same action without an id after a purchase state change.
        Intent intent = new Intent("purchaseInProgress");
        intent.putExtra("inProgressId", gameId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void onCatalogGameSelected(com.quaravex.android.store.catalog.Game game) {
        // Catalog games are converted to the local Game model and then take the same purchase
        // start as a list selection.
        startGamePurchase(Game.fromDetails(game));
    }

    @Override
    public void onGameSelected(Game game) {
        startGamePurchase(game);
    }

    @Override
    public void onGameActionRequested(Game game) {
        // Action buttons start the flow with service code 12, plain selections with code 6; the
        // rest of the flow is the same.
        startGamePurchaseFlow(game, 12);
    }

    @Override
    public void onWalletItemSelected(WalletItem walletItem) {
        // Wallet entries are converted to Game and go through the same purchase start as catalog
        // games.
        startGamePurchase(Game.fromWalletItem(walletItem));
    }

    @Override
    public void onWalletItemActionRequested(WalletItem walletItem) {
        startGamePurchaseFlow(Game.fromWalletItem(walletItem), 12);
    }

    public void startGamePurchase(Game game) {
        startGamePurchaseFlow(game, 6);
    }

    public void startGamePurchaseFlow(Game game, int what) {
        // Each switch from the session's PopupConfig is copied into the Purchase, so the dialogs
        // shown later follow the configuration as it was when the purchase started.
        PopupConfig config = app.getSession().getPopupConfig();
        Purchase purchase = Purchase.createGamePurchase(game, config.getArticlePurchasePrePurchaseEnabled(),
                                                        config.getArticlePurchaseRepurchaseReminderEnabled(),
                                                        config.getArticlePurchaseUpgradeEnabled(),
                                                        config.getArticlePurchasePromotionEnabled(),
                                                        config.getArticlePurchasePromotionFallbackToPrePurchaseEnabled(),
                                                        config.getArticlePurchaseConfirmationEnabled(),
                                                        config.getArticlePurchaseConfirmationTimeout(),
                                                        config.getArticlePurchaseActivationEnabled());

        // A logged-out user gets the auto-login dialog carrying the purchase, and applyLoginResult
        // restarts it after login. A logged-in user's purchase bundle is sent to the service with
        // the given code.
        if (!app.isLoggedIn()) {
            showAutoLoginDialog(purchase, (Token) null);
        } else {
            sendServiceMessage(what, null, PurchaseService.createPurchaseBundle(purchase));
        }
    }

    public void startPurchaseFlow(Purchase purchase) {
        PaymentOption paymentOption = purchase.getPaymentOption();
        // A renewable purchase that is not consumed and has a payment option id first shows the
        // subscription promotion. Otherwise the option's flow type picks the native package
        // purchase or the LCM dialog, and any other flow type throws.
        if (!purchase.isConsumed() && purchase.isRenewable()
                && !TextUtils.isEmpty(paymentOption.getId())) {
            showSubscriptionPromotion(purchase);
        } else {
            DialogType dialogType = paymentOption.getPurchaseFlowType();
            switch (dialogType) {
                case OE_NATIVE:
                    buyPackage(purchase);
                    break;

                case LCM_DIALOG:
                    showLcmSubscribe(purchase);
                    break;

                default:
                    throw new UnsupportedOperationException(String.format(Locale.US,
                                                                          "PurchaseFlowType.%1$s is not supported!",
                                                                          dialogType));
            }
        }
    }

    private void handlePaymentOptionsMessage(Message msg) {
        // Message code 4 must carry "purchaseData"; its absence throws.
        Purchase purchaseData = (Purchase) msg.getData().getParcelable("purchaseData");
        if (purchaseData == null) {
            throw new IllegalArgumentException(String.format(Locale.US, "%1$s is missing from %2$s",
                                                             "purchaseData", 4));
        }

        // A single payment option is handled directly; with several, the pre-purchase dialog lets
        // the user choose. Example: one option that is a purchase, not renewable, OE_NATIVE and
        // not a trial ends in buyGame with that option selected.
        if (purchaseData.getPaymentOptions().length == 1) {
            PaymentOption paymentOption = purchaseData.getPaymentOptions()[0];
            // Upgrade options go to the upgrade check, which shows the upgrade dialog only for
            // recurring purchases.
            if (paymentOption.isUpgrade()) {
                purchaseData.setPaymentOption(paymentOption);
                handleUpgradePaymentOption(purchaseData);
            } else if (paymentOption.isPurchase()) {
                // A renewable purchase with an option id gets the promotion dialog first, as in
                // startPurchaseFlow.
                if (purchaseData.isRenewable() && !TextUtils.isEmpty(paymentOption.getId())) {
                    purchaseData.setPaymentOption(paymentOption);
                    showSubscriptionPromotion(purchaseData);
                } else {
                    DialogType dialogType = paymentOption.getPurchaseFlowType();
                    switch (dialogType) {
                        case OE_NATIVE:
                            // A trial shows the pre-purchase dialog without preselecting the
                            // option.
                            if (purchaseData.isTrial()) {
                                showPrePurchase(purchaseData);
                                break;
                            }
                            purchaseData.setPaymentOption(paymentOption);
                            buyGame(purchaseData);
                            break;

                        case LCM_DIALOG:
                            purchaseData.setPaymentOption(paymentOption);
                            showLcmSubscribe(purchaseData);
                            break;

                        default:
                            throw new UnsupportedOperationException(String.format(Locale.US,
                                                                                  "PurchaseFlowType.%1$s is not supported!",
                                                                                  dialogType));
                    }
                }
            } else if (purchaseData.isTrial()) {
                // Among options that are neither an upgrade nor a purchase, trials show the
                // pre-purchase dialog and all others are bought at once with the option selected.
                showPrePurchase(purchaseData);
            } else {
                purchaseData.setPaymentOption(paymentOption);
                buyGame(purchaseData);
            }
        } else {
            showPrePurchase(purchaseData);
        }

        // The menu is rebuilt so purchase-dependent items refresh.
        invalidateMenu();
    }

    private void showLcmSubscribe(Purchase purchaseData) {
        // Added under the tag that findLcmSubscribeDialog uses for dismissal.
        LcmSubscribeDialog dialog = LcmSubscribeDialog.newInstance(purchaseData);
        getSupportFragmentManager().beginTransaction().add(dialog, "lcmSubscribeDialog").commit();
    }

    private LcmSubscribeDialog findLcmSubscribeDialog() {
        return (LcmSubscribeDialog) getSupportFragmentManager().findFragmentByTag("lcmSubscribeDialog");
    }

    private void dismissLcmSubscribeDialog() {
        LcmSubscribeDialog dialog = findLcmSubscribeDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onSubscribeCancelled(Purchase purchase) {
        // Cancelling the LCM dialog ends the purchase through onPurchaseResult, which tracks the
        // cancellation.
        dismissLcmSubscribeDialog();
        onPurchaseResult(purchase);
    }

    @Override
    public void onSubscribeFinished(int purchaseResultCode, Purchase purchase) {
        dismissLcmSubscribeDialog();

        PurchaseType purchaseFlow = purchase.getType();

        // The LCM dialog works on the selected payment option, so a missing one throws.
        if (purchase.getPaymentOption() == null) {
            throw new IllegalArgumentException(String.format(Locale.US, "Selected payment option " +
                    "is required during PurchaseFlow.%1$s!", purchaseFlow));
        }

        switch (purchaseFlow) {
            case GAME_PURCHASE:
                // For game purchases the LCM result code decides. 1 tracks success and then shows
                // activation for a cancelable purchase with a reference, otherwise buys the game.
                // 2 tracks an already owned subscription and still buys the game. 3 tracks an
                // unknown failure, ends the purchase and alerts.
                switch (purchaseResultCode) {
                    case 1:
                        getTracker().trackSubscriptionSuccess();
                        if (purchase.isCancelable() && !TextUtils.isEmpty(purchase.getReference())) {
                            showSubscriptionActivation(purchase);
                            return;
                        }
                        buyGame(purchase);
                        return;

                    case 2:
                        getTracker().trackSubscriptionFailed("Subscription type already owned");
                        buyGame(purchase);
                        return;

                    case 3:
                        getTracker().trackSubscriptionFailed("Unknown");
                        onPurchaseResult(purchase);
                        AlertDialogs.showAlert(this, R.string.subscriptionPurchase_failed_message).show();
                        return;

                    default:
                        throw new UnsupportedOperationException(String.format(Locale.US,
                                                                              "Cannot handle result code %1$s!",
                                                                              purchaseResultCode));
                }

            case BUY_PACKAGE:
                // For packages the code is kept in validityDays. After the subscription-info
                // refresh, handleSubscriptionInfoResult reads it in its LCM_DIALOG branch, with 1
                // for success, 2 for already owned and 3 for failure.
                purchase.setValidityDays(purchaseResultCode);
                fetchSubscriptionInfo(purchase);
                break;

            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "PurchaseFlow.%1$s is not supported!",
                                                                      purchaseFlow));
        }
    }

    private void showPrePurchase(Purchase purchaseData) {
        // Skipped once the activity is destroyed; the purchase is then not continued from this
        // screen.
        if (!isActivityDestroyed()) {
            PrePurchaseDialogFragment dialog = PrePurchaseDialogFragment.newInstance(purchaseData);
            getSupportFragmentManager().beginTransaction().add(dialog, "prePurchaseDialog").commit();
        }
    }

    private void handleRepurchaseReminderMessage(Message msg) {
        // Message code 3 must carry "purchaseData".
        Purchase purchaseData = (Purchase) msg.getData().getParcelable("purchaseData");
        if (purchaseData == null) {
            throw new IllegalArgumentException(String.format(Locale.US, "%1$s is missing from %2$s",
                                                             "purchaseData", 3));
        }

        showRepurchaseReminder(purchaseData);
    }

    private void showRepurchaseReminder(Purchase purchase) {
        RepurchaseReminderDialog dialog = RepurchaseReminderDialog.newInstance(purchase);
        getSupportFragmentManager().beginTransaction().add(dialog, "subscriptionRepurchaseReminderDialog").commit();
    }

    private RepurchaseReminderDialog findRepurchaseReminderDialog() {
        return (RepurchaseReminderDialog) getSupportFragmentManager()
                .findFragmentByTag("subscriptionRepurchaseReminderDialog");
    }

    private void dismissRepurchaseReminderDialog() {
        RepurchaseReminderDialog dialog = findRepurchaseReminderDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onContinue(Purchase purchase) {
        // Continuing a game purchase after the reminder is tracked, and code 7 is sent to the
        // service. Reminders are rejected for package purchases.
        dismissRepurchaseReminderDialog();

        PurchaseType purchaseFlow = purchase.getType();

        switch (purchaseFlow) {
            case GAME_PURCHASE: {
                Game game = purchase.getGame();
                getTracker().trackRepurchaseReminderContinue(game);
                sendServiceMessage(7, (Object) null, (Bundle) null);
                return;
            }

            case BUY_PACKAGE:
                throw new IllegalArgumentException(String.format(Locale.US,
                                                                 "Subscription reminder is invalid during PurchaseFlow.%1$s.",
                                                                 purchaseFlow));

            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "PurchaseFlow.%1$s is not supported!",
                                                                      purchaseFlow));
        }
    }

    @Override
    public void onDismissed(Purchase purchase) {
        // Dismissing the reminder ends the purchase as a cancellation.
        onPurchaseResult(purchase);
    }

    private PrePurchaseDialogFragment findPrePurchaseDialog() {
        return (PrePurchaseDialogFragment) getSupportFragmentManager().findFragmentByTag("prePurchaseDialog");
    }

    private void dismissPrePurchaseDialog() {
        PrePurchaseDialogFragment dialog = findPrePurchaseDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onPrePurchase(Purchase purchase) {
        dismissPrePurchaseDialog();

        // The dialog must have set a payment option. An upsell option id on it shows the upsell
        // dialog first, an upgrade goes to the upgrade check, and anything else goes straight to
        // selectPaymentOption.
        boolean suggestedPaymentOptionIsSet = !TextUtils.isEmpty(purchase.getPaymentOption().getUpsellPaymentOptionId());
        if (suggestedPaymentOptionIsSet) {
            showSubscriptionUpsell(purchase);
        } else if (purchase.getPaymentOption().isUpgrade()) {
            handleUpgradePaymentOption(purchase);
        } else {
            selectPaymentOption(purchase);
        }
    }

    @Override
    public void onPurchaseAborted(Purchase purchase) {
        // Aborting the pre-purchase dialog ends the purchase through onPurchaseResult.
        onPurchaseResult(purchase);
    }

    // The legal-link callbacks from the purchase dialogs show the text in a dialog or open the
    // configured URL, through the ...Dialog methods below.
    @Override
    public void onTermsAndConditionsRequested() {
        showTermsAndConditionsDialog();
    }

    @Override
    public void onTermsOfUseRequested() {
        showTermsOfUseDialog();
    }

    @Override
    public void onPrivacyPolicyRequested() {
        showPrivacyPolicyDialog();
    }

    @Override
    public void onUrlSelected(String url) {
        openUrl(url);
    }

    public void onPrePurchaseCancelClicked(View view) {
        dismissPrePurchaseDialog();
        // The Purchase is read from the clicked view's R.id.TAG_PURCHASE_DATA tag, the same
        // pattern as the other ...Clicked(View) handlers.
        onPurchaseResult((Purchase) view.getTag(R.id.TAG_PURCHASE_DATA));
    }

    private void handleUpgradePaymentOption(Purchase purchase) {
        // Recurring purchases confirm the upgrade in a dialog; others proceed directly.
        if (purchase.isRecurring()) {
            showSubscriptionUpgrade(purchase);
        } else {
            selectPaymentOption(purchase);
        }
    }

    private void showSubscriptionUpgrade(Purchase purchase) {
        // Upgrade dialogs exist only for game purchases that have a game and a selected option.
        // Package purchases and other flows throw.
        PurchaseType purchaseFlow = purchase.getType();
        PaymentOption paymentOption = purchase.getPaymentOption();
        switch (purchaseFlow) {
            case GAME_PURCHASE: {
                if (purchase.getGame() == null) {
                    throw new IllegalArgumentException(String.format(Locale.US,
                                                                     "game is required during PurchaseFlow.%1$s!", purchaseFlow));
                }
                if (paymentOption == null) {
                    throw new IllegalArgumentException(String.format(Locale.US,
                                                                     "Selected payment option is required during PurchaseFlow.%1$s!",
                                                                     purchaseFlow));
                }
                SubscriptionUpgradeDialog dialog = SubscriptionUpgradeDialog.newInstance(purchase);
                getSupportFragmentManager().beginTransaction().add(dialog, "subscriptionUpgradeDialog").commit();
                return;
            }

            case BUY_PACKAGE:
                throw new IllegalArgumentException(String.format(Locale.US,
                                                                 "Subscription upgrade is invalid during PurchaseFlow.%1$s.",
                                                                 purchaseFlow));

            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "PurchaseFlow.%1$s is not supported!",
                                                                      purchaseFlow));
        }
    }

    private SubscriptionUpgradeDialog findSubscriptionUpgradeDialog() {
        return (SubscriptionUpgradeDialog) getSupportFragmentManager().findFragmentByTag("subscriptionUpgradeDialog");
    }

    private void dismissSubscriptionUpgradeDialog() {
        SubscriptionUpgradeDialog dialog = findSubscriptionUpgradeDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void onSubscriptionUpgradeUpgradeClicked(View view) {
        dismissSubscriptionUpgradeDialog();
        // Confirming the upgrade proceeds with the same Purchase and its selected option.
        selectPaymentOption((Purchase) view.getTag(R.id.TAG_PURCHASE_DATA));
    }

    public void onSubscriptionUpgradeCancelClicked(View view) {
        dismissSubscriptionUpgradeDialog();
        onPurchaseResult((Purchase) view.getTag(R.id.TAG_PURCHASE_DATA));
    }

    @Override
    public void onSubscribe(Purchase purchase) {
        // Subscribe from the upgrade dialog follows the same path as the upgrade button.
        dismissSubscriptionUpgradeDialog();
        selectPaymentOption(purchase);
    }

    @Override
    public void onGenreRedirect(Purchase purchase, String genreId) {
        // The purchase ends first; a non-empty genre id then opens that genre's details screen.
        dismissSubscriptionUpgradeDialog();
        onPurchaseResult(purchase);
        if (!TextUtils.isEmpty(genreId)) {
            startActivity(GenreDetailsActivity.createIntent(this, null, genreId, null, null, false, null, null));
        }
    }

    @Override
    public void onUpgradeCancelled(Purchase purchase) {
        dismissSubscriptionUpgradeDialog();
        onPurchaseResult(purchase);
    }

    @Override
    public void onUpgradeFailed(Purchase purchase) {
        // The purchase is ended before the alert. Only game purchases can get this far; package
        // purchases throw.
        dismissSubscriptionUpgradeDialog();
        onPurchaseResult(purchase);
        PurchaseType purchaseFlow = purchase.getType();
        switch (purchaseFlow) {
            case GAME_PURCHASE:
                AlertDialogs.showAlert(this, R.string.subscriptionPurchase_failed_message).show();
                return;

            case BUY_PACKAGE:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "Subscription upgrade is invalid during PurchaseFlow.%1$s.",
                                                                      purchaseFlow));

            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "PurchaseFlow.%1$s is not supported!",
                                                                      purchaseFlow));
        }
    }

    @Override
    public void onTermsAndConditionsClicked4() {
        showTermsAndConditionsDialog();
    }

    @Override
    public void onTermsOfUseClicked4() {
        showTermsOfUseDialog();
    }

    @Override
    public void onPrivacyPolicyClicked4() {
        showPrivacyPolicyDialog();
    }

    @Override
    public void onStaticContentRequested(String url) {
        openUrl(url);
    }

    protected void showSubscriptionUpsell(Purchase purchase) {
        // Same preconditions as the upgrade dialog: a game purchase, with its game present and an
        // option selected.
        PurchaseType purchaseFlow = purchase.getType();
        PaymentOption paymentOption = purchase.getPaymentOption();
        switch (purchaseFlow) {
            case GAME_PURCHASE: {
                if (purchase.getGame() == null) {
                    throw new IllegalArgumentException(String.format(Locale.US,
                                                                     "game is required during PurchaseFlow.%1$s!", purchaseFlow));
                }
                if (paymentOption == null) {
                    throw new IllegalArgumentException(String.format(Locale.US,
                                                                     "Selected payment option is required during PurchaseFlow.%1$s!",
                                                                     purchaseFlow));
                }
                SubscriptionUpsellDialog dialog = SubscriptionUpsellDialog.newInstance(purchase);
                getSupportFragmentManager().beginTransaction().add(dialog, "subscriptionUpsellDialog").commit();
                return;
            }

            case BUY_PACKAGE:
                throw new IllegalArgumentException(String.format(Locale.US,
                                                                 "Subscription upsell is invalid during PurchaseFlow.%1$s.",
                                                                 purchaseFlow));

            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "PurchaseFlow.%1$s is not supported!",
                                                                      purchaseFlow));
        }
    }

    private SubscriptionUpsellDialog findSubscriptionUpsellDialog() {
        return (SubscriptionUpsellDialog) getSupportFragmentManager().findFragmentByTag("subscriptionUpsellDialog");
    }

    private void dismissSubscriptionUpsellDialog() {
        SubscriptionUpsellDialog dialog = findSubscriptionUpsellDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void onSubscriptionUpsellConfirmClicked(View view) {
        // The button handler reuses the dialog callback path.
        onUpsellConfirmed((Purchase) view.getTag(R.id.TAG_PURCHASE_DATA));
    }

    @Override
    public void onUpsellConfirmed(Purchase purchase) {
        dismissSubscriptionUpsellDialog();
        // Looks for the option whose id equals the upsell id and selects it. If none matches, the
        // original option stays selected and the purchase continues with it.
        for (PaymentOption paymentOption : purchase.getPaymentOptions()) {
            if (paymentOption.getId().equals(purchase.getPaymentOption().getUpsellPaymentOptionId())) {
                purchase.setPaymentOption(paymentOption);
                break;
            }
        }
        PurchaseType purchaseFlow = purchase.getType();
        switch (purchaseFlow) {
            case GAME_PURCHASE: {
                Game game = purchase.getGame();
                // The upsell confirmation is tracked before the selected option is bought.
                getTracker().trackSubscriptionUpsellConfirm(game);
                selectPaymentOption(purchase);
                return;
            }

            case BUY_PACKAGE:
                throw new IllegalArgumentException(String.format(Locale.US,
                                                                 "Subscription upsell is invalid during PurchaseFlow.%1$s.",
                                                                 purchaseFlow));

            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "PurchaseFlow.%1$s is not supported!",
                                                                      purchaseFlow));
        }
    }

    public void onSubscriptionUpsellCancelClicked(View view) {
        dismissSubscriptionUpsellDialog();
        // Cancelling the upsell does not end the purchase. The cancel is tracked, and the original
        // option is bought through selectPaymentOption.
        Purchase purchase = (Purchase) view.getTag(R.id.TAG_PURCHASE_DATA);
        PurchaseType purchaseFlow = purchase.getType();
        switch (purchaseFlow) {
            case GAME_PURCHASE: {
                Game game = purchase.getGame();
                getTracker().trackSubscriptionUpsellCancel(game);
                selectPaymentOption(purchase);
                return;
            }

            case BUY_PACKAGE:
                throw new IllegalArgumentException(String.format(Locale.US,
                                                                 "Subscription upsell is invalid during PurchaseFlow.%1$s.",
                                                                 purchaseFlow));

            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "PurchaseFlow.%1$s is not supported!",
                                                                      purchaseFlow));
        }
    }

    @Override
    public void onTermsAndConditionsClicked3() {
        showTermsAndConditionsDialog();
    }

    @Override
    public void onTermsOfUseClicked3() {
        showTermsOfUseDialog();
    }

    @Override
    public void onPrivacyPolicyClicked3() {
        showPrivacyPolicyDialog();
    }

    @Override
    public void onUpsellCancelled(Purchase purchase) {
        // Unlike the cancel button, this callback ends the whole purchase.
        onPurchaseResult(purchase);
    }

    public void onSubscriptionUpsellFailed(Purchase purchase) {
        // Closes the upsell dialog, ends the purchase, then alerts for game purchases; packages
        // throw.
        dismissSubscriptionUpsellDialog();
        onPurchaseResult(purchase);
        PurchaseType purchaseFlow = purchase.getType();
        switch (purchaseFlow) {
            case GAME_PURCHASE:
                AlertDialogs.showAlert(this, R.string.subscriptionPurchase_failed_message).show();
                return;

            case BUY_PACKAGE:
                throw new IllegalArgumentException(String.format(Locale.US,
                                                                 "Subscription upsell is invalid during PurchaseFlow.%1$s.",
                                                                 purchaseFlow));

            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "PurchaseFlow.%1$s is not supported!",
                                                                      purchaseFlow));
        }
    }

    @Override
    public void onContentRequested(String url) {
        openUrl(url);
    }

    private void showSubscriptionPromotion(Purchase purchase) {
        PurchaseType purchaseFlow = purchase.getType();

        // Promotion needs a selected option, and game purchases also need their game. Package
        // purchases pass with the option alone.
        if (purchase.getPaymentOption() == null) {
            throw new IllegalArgumentException("showSubscriptionPromotion needs selected payment option!");
        }

        switch (purchaseFlow) {
            case GAME_PURCHASE:
                if (purchase.getGame() == null) {
                    throw new IllegalArgumentException(String.format(Locale.US, "game is required" +
                            " during PurchaseFlow.%1$s!", purchaseFlow));
                }
                break;

            case BUY_PACKAGE:
                break;

            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "PurchaseFlow.%1$s is not supported!",
                                                                      purchaseFlow));
        }

        // Added under the tag findSubscriptionPromotionDialog searches for.
        SubscriptionPromotionDialog dialog = SubscriptionPromotionDialog.newInstance(purchase);
        getSupportFragmentManager().beginTransaction().add(dialog, "subscriptionPromotionDialog").commit();
    }

    private SubscriptionPromotionDialog findSubscriptionPromotionDialog() {
        return (SubscriptionPromotionDialog) getSupportFragmentManager()
                .findFragmentByTag("subscriptionPromotionDialog");
    }

    private void dismissSubscriptionPromotionDialog() {
        SubscriptionPromotionDialog dialog = findSubscriptionPromotionDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void onSubscriptionPromotionSubscribeClicked(View view) {
        dismissSubscriptionPromotionDialog();

        Purchase purchaseData = (Purchase) view.getTag(R.id.TAG_PURCHASE_DATA);

        PaymentOption paymentOption = purchaseData.getPaymentOption();
        if (paymentOption == null) {
            throw new IllegalArgumentException("onSubscriptionPromotionSubscribeClicked needs " +
                    "selected payment option!");
        }

        // An expired purchase with an option id asks for confirmation first; otherwise the option
        // is processed at once.
        if (purchaseData.isExpired() && !TextUtils.isEmpty(paymentOption.getId())) {
            showSubscriptionConfirmation(purchaseData);
        } else {
            selectPaymentOption(purchaseData);
        }
    }

    public void onSubscriptionPromotionCancelClicked(View view) {
        dismissSubscriptionPromotionDialog();
        onPurchaseResult((Purchase) view.getTag(R.id.TAG_PURCHASE_DATA));
    }

    @Override
    public void onTermsAndConditionsRequested2() {
        showTermsAndConditionsDialog();
    }

    @Override
    public void onTermsOfUseRequested2() {
        showTermsOfUseDialog();
    }

    @Override
    public void onPrivacyPolicyRequested2() {
        showPrivacyPolicyDialog();
    }

    @Override
    public void onPurchaseDismissed(Purchase purchase) {
        // Dismissing the promotion ends the purchase as a cancellation.
        onPurchaseResult(purchase);
    }

    @Override
    public void onPurchaseFailed(Purchase purchase) {
        dismissSubscriptionPromotionDialog();

        // A purchase that is not owned ends with a failure alert. An owned one falls back to the
        // pre-purchase dialog.
        if (!purchase.isOwned()) {
            getTracker().trackSubscriptionFailed("Subscription promotion failed");
            onPurchaseResult(purchase);
            AlertDialogs.showAlert(this, R.string.subscriptionPurchase_failed_message).show();
        } else {
            showPrePurchase(purchase);
        }
    }

    @Override
    public void openLink(String url) {
        openUrl(url);
    }

    private void showSubscriptionConfirmation(Purchase purchase) {
        PurchaseType purchaseFlow = purchase.getType();

        // Same preconditions as the promotion dialog.
        if (purchase.getPaymentOption() == null) {
            throw new IllegalArgumentException("showSubscriptionConfirmation needs selected payment option!");
        }

        switch (purchaseFlow) {
            case GAME_PURCHASE:
                if (purchase.getGame() == null) {
                    throw new IllegalArgumentException(String.format(Locale.US, "game is required " +
                            "during PurchaseFlow.%1$s!", purchaseFlow));
                }
                break;

            case BUY_PACKAGE:
                break;

            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "PurchaseFlow.%1$s is not supported!",
                                                                      purchaseFlow));
        }

        SubscriptionConfirmationDialog dialog = SubscriptionConfirmationDialog.newInstance(purchase);
        getSupportFragmentManager().beginTransaction().add(dialog, "subscriptionConfirmationDialog").commit();
    }

    private SubscriptionConfirmationDialog findSubscriptionConfirmationDialog() {
        return (SubscriptionConfirmationDialog) getSupportFragmentManager()
                .findFragmentByTag("subscriptionConfirmationDialog");
    }

    private void dismissSubscriptionConfirmationDialog() {
        SubscriptionConfirmationDialog dialog = findSubscriptionConfirmationDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void onSubscriptionConfirmationConfirmClicked(View view) {
        dismissSubscriptionConfirmationDialog();
        // Confirming proceeds with the option already selected on the Purchase.
        selectPaymentOption((Purchase) view.getTag(R.id.TAG_PURCHASE_DATA));
    }

    public void onSubscriptionConfirmationCancelClicked(View view) {
        dismissSubscriptionConfirmationDialog();
        onPurchaseResult((Purchase) view.getTag(R.id.TAG_PURCHASE_DATA));
    }

    @Override
    public void onTermsAndConditionsClicked5() {
        showTermsAndConditionsDialog();
    }

    @Override
    public void onTermsOfUseClicked5() {
        showTermsOfUseDialog();
    }

    @Override
    public void onPrivacyPolicyClicked5() {
        showPrivacyPolicyDialog();
    }

    @Override
    public void onDismissed2(Purchase purchase) {
        // Dismissing the confirmation ends the purchase.
        onPurchaseResult(purchase);
    }

    @Override
    public void onRetryPurchase(Purchase purchase) {
        // Closes the confirmation, tracks the failure, ends the purchase and shows the generic
        // failure alert.
        dismissSubscriptionConfirmationDialog();
        getTracker().trackSubscriptionFailed("Subscription confirmation failed");
        onPurchaseResult(purchase);
        AlertDialogs.showAlert(this, R.string.subscriptionPurchase_failed_message).show();
    }

    @Override
    public void onLinkClicked(String url) {
        openUrl(url);
    }

    private void selectPaymentOption(Purchase paymentData) {
        // Common step after the dialogs. According to purchase kind and flow type it buys the game
        // through the service, starts a package purchase, or shows the LCM dialog. An option must
        // be selected beforehand.
        PaymentOption paymentOption = paymentData.getPaymentOption();

        if (paymentOption == null) {
            throw new IllegalArgumentException("selectPaymentOption must be called with selected payment option");
        }

        DialogType dialogType = paymentOption.getPurchaseFlowType();
        PurchaseType purchaseFlow = paymentData.getType();
        boolean isPurchase = paymentOption.isPurchase();
        boolean isUpgrade = paymentOption.isUpgrade();

        switch (purchaseFlow) {
            case GAME_PURCHASE:
                // A purchase option on a game is tracked as a subscription confirm and then bought
                // natively or through the LCM dialog. Unknown flow types throw.
                if (isPurchase) {
                    Game game = paymentData.getGame();
                    getTracker().trackSubscriptionConfirm(game);
                    switch (dialogType) {
                        case OE_NATIVE:
                            buyGame(paymentData);
                            return;

                        case LCM_DIALOG:
                            showLcmSubscribe(paymentData);
                            return;

                        default:
                            throw new UnsupportedOperationException(String.format(Locale.US,
                                                                                  "PurchaseFlowType.%1$s is not supported!",
                                                                                  dialogType));
                    }
                }
                // Upgrades are tracked and then bought the same way as a plain game purchase.
                // Neither of these paths looks at the flow type.
                if (isUpgrade) {
                    Game game = paymentData.getGame();
                    getTracker().trackSubscriptionUpgradeConfirm(game);
                    buyGame(paymentData);
                    break;
                }
                buyGame(paymentData);
                break;

            case BUY_PACKAGE:
                // Package purchases are tracked only when the option is a purchase, then routed by
                // flow type like game purchases.
                if (isPurchase) {
                    getTracker().trackSubscriptionConfirm();
                }

                switch (dialogType) {
                    case OE_NATIVE:
                        buyPackage(paymentData);
                        return;

                    case LCM_DIALOG:
                        showLcmSubscribe(paymentData);
                        return;

                    default:
                        throw new UnsupportedOperationException(String.format(Locale.US,
                                                                              "PurchaseFlowType.%1$s is not supported!",
                                                                              dialogType));
                }

            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "PurchaseFlow.%1$s is not supported!",
                                                                      purchaseFlow));
        }
    }

    private void buyGame(Purchase paymentData) {
        // Message code 8 carries the purchase in a bundle built by
        // PurchaseService.createPurchaseBundleChecked.
        sendServiceMessage(8, null, PurchaseService.createPurchaseBundleChecked(paymentData));
    }

    private void buyPackage(Purchase purchaseData) {
        // Rejects game purchases. Any other kind needs a selected option.
        PurchaseType purchaseFlow = purchaseData.getType();
        switch (purchaseFlow) {
            case GAME_PURCHASE:
                throw new IllegalArgumentException(String.format(Locale.US,
                                                                 "buyPackage is invalid during PurchaseFlow.%1$s",
                                                                 purchaseFlow));

            default: {
                PaymentOption paymentOption = purchaseData.getPaymentOption();
                if (paymentOption == null) {
                    throw new IllegalArgumentException("buyPackage must be called with selected payment option");
                }

                // The progress dialog stays up until handleBuyPackageResult receives code 1, or
                // until handleSubscriptionInfoResult runs after the info refresh.
                showProgressDialog(getString(R.string.abstractActivity_buyPackage_progressDialog_title));

                // buySubscriptionAvailable selects the service, and both services report through
                // handleBuyPackageResult.
                startServiceWithCallback(buySubscriptionAvailable
                        ? BuySubscriptionIntentService.createIntent(this, paymentOption, purchaseData)
                        : BuyPackageIntentService.createIntent(this, paymentOption, purchaseData));
                return;
            }
        }
    }

    private void handleBuyPackageResult(int resultCode, Bundle resultData) {
        // Code 1 only closes the progress dialog. Any other code clears the stored teaser popup,
        // cancels its scheduled notification, and refreshes subscription info with the result code
        // kept on the Purchase.
        if (resultCode == 1) {
            dismissProgressDialog();
        } else {
            preferences.clearTeaserPopup();
            new TeaserNotificationScheduler(getApplicationContext()).cancelTeaser();

            Purchase purchaseData;
            if (buySubscriptionAvailable) {
                // Both services must return the Purchase as "cookie". A missing cookie is thrown
                // with the service's tag.
                purchaseData = (Purchase) resultData.getParcelable("cookie");
                if (purchaseData == null) {
                    throw AppUtils.newDidNotReturnException(BuySubscriptionIntentService.TAG, "cookie");
                }

                // When payment errors are enabled, a ConsumerError marks the purchase active and
                // stores its consumer description. handleSubscriptionInfoResult then shows that
                // text instead of the built-in one.
                if (paymentErrorAvailable) {
                    ConsumerError error = (ConsumerError) resultData.getParcelable("paymentError");
                    if (error != null) {
                        purchaseData.setActive(true);
                        purchaseData.setMessage(error.getConsumerDescription());
                    }
                }
            } else {
                purchaseData = (Purchase) resultData.getParcelable("cookie");
                if (purchaseData == null) {
                    throw AppUtils.newDidNotReturnException(BuyPackageIntentService.TAG, "cookie");
                }
            }

            // The service result code is stored in maxCount and read back in
            // handleSubscriptionInfoResult. Example: code 4 is stored, the info refresh runs, and
            // the OE_NATIVE branch tracks "MSISDN out of charge" and shows an alert.
            purchaseData.setMaxCount(resultCode);
            fetchSubscriptionInfo(purchaseData);
        }
    }

    // Empty hooks for subclasses. The first runs when the subscription was already owned, the
    // second after a failed subscription purchase.
    protected void onBuyPackageResultHook() {
    }

    protected void onPurchaseFailedHook() {
    }

    private void fetchSubscriptionInfo(Purchase purchaseData) {
        // The Purchase goes along as the cookie so handleSubscriptionInfoResult can finish the
        // flow. Whether subscriptions are included comes from a resource.
        startServiceWithCallback(GetSubscriptionInfoIntentService.newIntent(this,
                getResources().getBoolean(R.bool.subscriptionInfo_includeSubscriptions), purchaseData));
    }

    private void handleSubscriptionInfoResult(int resultCode, Bundle resultData) {
        // The progress dialog from buyPackage closes, and the application stores the new
        // subscription info whatever the result.
        dismissProgressDialog();

        app.handleSubscriptionInfo(resultCode, resultData);

        // Result code 1 ends here with nothing more to report. Every other code finishes a package
        // purchase from the cookie.
        if (resultCode != 1) {
            Purchase purchaseData = (Purchase) resultData.getParcelable("cookie");
            if (purchaseData == null) {
                throw AppUtils.newDidNotReturnException(GetSubscriptionInfoIntentService.TAG, "cookie");
            }

            PurchaseType purchaseFlow = purchaseData.getType();
            switch (purchaseFlow) {
                case GAME_PURCHASE:
                    // Only package purchases are expected here; a game purchase throws.
                    throw new IllegalArgumentException(String.format(Locale.US,
                                                                     "onGetSubscriptionInfoResultReceived is invalid during PurchaseFlow.%1$s!",
                                                                     purchaseFlow));

                case BUY_PACKAGE: {
                    PaymentOption paymentOption = purchaseData.getPaymentOption();
                    if (paymentOption == null) {
                        throw new IllegalArgumentException("onGetSubscriptionInfoResultReceived needs selected payment option!");
                    }

                    DialogType dialogType = paymentOption.getPurchaseFlowType();
                    switch (dialogType) {
                        case OE_NATIVE: {
                            // Values written in handleBuyPackageResult: maxCount holds the service
                            // code, and isActive() marks a payment error whose text is in
                            // getMessage().
                            int subscriptionResultCode = purchaseData.getMaxCount();
                            boolean oldDialogs = purchaseData.isActive();
                            String serviceReply = purchaseData.getMessage();

                            switch (subscriptionResultCode) {
                                // Code -1 is success: the activation dialog for cancelable
                                // purchases, otherwise the subclass's completion hook.
                                case -1:
                                    getTracker().trackSubscriptionSuccess();
                                    if (purchaseData.isCancelable()) {
                                        showSubscriptionActivation(purchaseData);
                                        break;
                                    }
                                    showPurchaseCompleted(purchaseData);
                                    break;

                                case 0:
                                    getTracker().trackSubscriptionFailed("Unknown");
                                    // Message choice for the failure codes. With a payment error,
                                    // the server text is used, or the generic failure text when
                                    // that is empty. Without one, each code has its own text.
                                    // Example: code 3 without a payment error shows the
                                    // subscriptionTypeNotFound text. Code 3 with a payment error
                                    // and empty text shows the generic message.
                                    if (oldDialogs) {
                                        if (TextUtils.isEmpty(serviceReply)) {
                                            serviceReply = getString(R.string.subscriptionPurchase_failed_message);
                                        }
                                    } else {
                                        serviceReply = getString(R.string.subscriptionPurchase_failed_message);
                                    }
                                    AlertDialogs.showAlert(this, serviceReply).show();
                                    onPurchaseFailedHook();
                                    break;

                                case 2:
                                    getTracker().trackSubscriptionFailed("Subscription type already owned");
                                    // Already owned: with a payment error, its text or the generic
                                    // failure; without one, the already-owned notice. This case is
                                    // shown as a message, not as an alert.
                                    AlertDialogs.showMessage(this,
                                            oldDialogs
                                            ? !TextUtils.isEmpty(serviceReply) ? serviceReply
                                            : getString(R.string.subscriptionPurchase_failed_message)
                                            : getString(R.string.subscriptionPurchase_succeeded_subscriptionTypeAlreadyOwned_message))
                                            .show();
                                    onBuyPackageResultHook();
                                    break;

                                case 3:
                                    getTracker().trackSubscriptionFailed("Subscription type not found");
                                    if (oldDialogs) {
                                        if (TextUtils.isEmpty(serviceReply)) {
                                            serviceReply = getString(R.string.subscriptionPurchase_failed_message);
                                        }
                                    } else {
                                        serviceReply = getString(R.string.subscriptionPurchase_failed_subscriptionTypeNotFound_message);
                                    }
                                    AlertDialogs.showAlert(this, serviceReply).show();
                                    onPurchaseFailedHook();
                                    break;

                                case 4:
                                    getTracker().trackSubscriptionFailed("MSISDN out of charge");
                                    if (oldDialogs) {
                                        if (TextUtils.isEmpty(serviceReply)) {
                                            serviceReply = getString(R.string.subscriptionPurchase_failed_message);
                                        }
                                    } else {
                                        serviceReply = getString(R.string.subscriptionPurchase_failed_msisdnOutOfCharge_message);
                                    }
                                    AlertDialogs.showAlert(this, serviceReply).show();
                                    onPurchaseFailedHook();
                                    break;

                                case 5:
                                    getTracker().trackSubscriptionFailed("Subscription purchase is pending");
                                    if (oldDialogs) {
                                        if (TextUtils.isEmpty(serviceReply)) {
                                            serviceReply = getString(R.string.subscriptionPurchase_failed_message);
                                        }
                                    } else {
                                        serviceReply = getString(R.string.subscriptionPurchase_failed_subscriptionPurchaseIsPending);
                                    }
                                    AlertDialogs.showAlert(this, serviceReply).show();
                                    onPurchaseFailedHook();
                                    break;

                                // Unknown codes throw.
                                default:
                                    throw new UnsupportedOperationException(String.format(Locale.US,
                                                                                          "Cannot handle result code %1$s!",
                                                                                          subscriptionResultCode));
                            }
                            break;
                        }

                        case LCM_DIALOG:
                            // LCM purchases use the code that onSubscribeFinished stored in
                            // validityDays. Activation here also requires a non-empty reference.
                            switch (purchaseData.getValidityDays()) {
                                case 1:
                                    getTracker().trackSubscriptionSuccess();
                                    if (purchaseData.isCancelable() && !TextUtils.isEmpty(purchaseData.getReference())) {
                                        showSubscriptionActivation(purchaseData);
                                        break;
                                    }
                                    showPurchaseCompleted(purchaseData);
                                    break;

                                case 2:
                                    getTracker().trackSubscriptionFailed("Subscription type already owned");
                                    AlertDialogs.showMessage(this,
                                            R.string.subscriptionPurchase_succeeded_subscriptionTypeAlreadyOwned_message)
                                            .show();
                                    onBuyPackageResultHook();
                                    break;

                                case 3:
                                    getTracker().trackSubscriptionFailed("Unknown");
                                    AlertDialogs.showAlert(this, R.string.subscriptionPurchase_failed_message).show();
                                    onPurchaseFailedHook();
                                    break;

                                default:
                                    throw new UnsupportedOperationException(String.format(Locale.US,
                                                                                          "Cannot handle result code %1$s!",
                                                                                          purchaseData.getValidityDays()));
                            }
                            break;

                        default:
                            throw new UnsupportedOperationException(String.format(Locale.US,
                                                                                  "PurchaseFlowType.%1$s is not supported!",
                                                                                  dialogType));
                    }
                    break;
                }

                default:
                    throw new UnsupportedOperationException(String.format(Locale.US,
                                                                          "PurchaseFlow.%1$s is not supported!",
                                                                          purchaseFlow));
            }
        }
    }

    private void handleSubscriptionActivationMessage(Message msg) {
        Purchase purchaseData = (Purchase) msg.getData().getParcelable("purchaseData");
        // Message code 5 must carry "purchaseData", which the activation dialog then shows.
        if (purchaseData == null) {
            throw new IllegalArgumentException(String.format(Locale.US, "%1$s is missing from %2$s",
                                                             "purchaseData", 5));
        }

        showSubscriptionActivation(purchaseData);
    }

    private void showSubscriptionActivation(Purchase purchase) {
        SubscriptionActivationDialog dialog = SubscriptionActivationDialog.newInstance(purchase);
        getSupportFragmentManager().beginTransaction().add(dialog, "subscriptionActivationDialog").commit();
    }

    private SubscriptionActivationDialog findSubscriptionActivationDialog() {
        return (SubscriptionActivationDialog) getSupportFragmentManager()
                .findFragmentByTag("subscriptionActivationDialog");
    }

    private void dismissSubscriptionActivationDialog() {
        SubscriptionActivationDialog dialog = findSubscriptionActivationDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void onSubscriptionActivationContinueClicked(View view) {
        dismissSubscriptionActivationDialog();
        // Continue in the activation dialog resumes the purchase with the Purchase from the view
        // tag.
        continuePurchase((Purchase) view.getTag(R.id.TAG_PURCHASE_DATA));
    }

    @Override
    public void onTermsAndConditionsClicked6() {
        showTermsAndConditionsDialog();
    }

    @Override
    public void onTermsOfUseClicked6() {
        showTermsOfUseDialog();
    }

    @Override
    public void onPrivacyPolicyClicked6() {
        showPrivacyPolicyDialog();
    }

    @Override
    public void onMySubscriptionsClicked() {
        Intent intent = new Intent(this, SubscriptionsActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP reuses SubscriptionsActivity when it is already on top instead
        // of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onDismissed3(Purchase purchase) {
        // Dismissing the activation dialog does not cancel; the purchase continues as after
        // Continue.
        continuePurchase(purchase);
    }

    @Override
    public void onRetryPurchase2(Purchase purchase) {
        // Same continuation as the Continue button, after closing the dialog.
        dismissSubscriptionActivationDialog();
        continuePurchase(purchase);
    }

    @Override
    public void onLinkClicked2(String url) {
        openUrl(url);
    }

    private void continuePurchase(Purchase purchase) {
        PurchaseType purchaseFlow = purchase.getType();
        PaymentOption paymentOption = purchase.getPaymentOption();

        if (paymentOption == null) {
            throw new IllegalArgumentException(String.format(Locale.US, "Selected payment option " +
                    "is required during PurchaseFlow.%1$s!", purchaseFlow));
        }

        // Game purchases continue by flow type: OE_NATIVE sends code 9 to the service, and LCM
        // buys the game through buyGame. Package purchases show completion.
        switch (purchaseFlow) {
            case GAME_PURCHASE: {
                DialogType dialogType = paymentOption.getPurchaseFlowType();
                switch (dialogType) {
                    case OE_NATIVE:
                        sendServiceMessage(9, (Object) null, (Bundle) null);
                        return;

                    case LCM_DIALOG:
                        buyGame(purchase);
                        return;

                    default:
                        throw new UnsupportedOperationException(String.format(Locale.US,
                                                                              "PurchaseFlowType.%1$s is not supported!",
                                                                              dialogType));
                }
            }

            case BUY_PACKAGE:
                showPurchaseCompleted(purchase);
                break;

            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "PurchaseFlow.%1$s is not supported!",
                                                                      purchaseFlow));
        }
    }

    // Empty hook called when a package purchase completes. Subclasses show their own confirmation.
    protected void showPurchaseCompleted(Purchase purchase) {
    }

    private void handlePurchaseStateMessage(Message msg) {
        // "state" and "flag" come from message code 6. Missing values read as 0 and missing
        // booleans as false, as Bundle defaults.
        int purchaseState = msg.getData().getInt("state");
        int purchaseStateDetails = msg.getData().getInt("flag");
        Purchase purchaseData = (Purchase) msg.getData().getParcelable("purchaseData");
        // With flag 0, purchaseData may be null. State 2 then only logs a reset and state 3 only
        // ends the purchase, and neither reads it.
        if (purchaseStateDetails != 0 && purchaseData == null) {
            throw new IllegalArgumentException(String.format(Locale.US, "%1$s is missing from %2$s",
                                                             "purchaseData", 6));
        }
        onPurchaseStateChanged(purchaseData, purchaseState, purchaseStateDetails,
                               msg.getData().getBoolean("articlePurchaseCostValue"),
                               msg.getData().getBoolean("purchaseCostValue"));
    }

    protected void onPurchaseStateChanged(final Purchase purchaseData, int purchaseState,
                                          int purchaseStateDetails, boolean articlePurchaseCost, boolean purchaseCost) {
        // State 1 covers success flags 1, 2 and 10. State 2 covers the failure flags. State 3 ends
        // the service flow. An unknown state or flag throws before the closing broadcast.
        switch (purchaseState) {
            case 1: {
                Game game = purchaseData.getGame();
                switch (purchaseStateDetails) {
                    case 1: {
                        // Flag 1: the new wallet item is looked up by game id. The success is
                        // tracked with the price and shown only when the article purchase had a
                        // cost, then delivery starts as part of the purchase.
                        WalletItem newItem = walletCache.getItemByKey(game.getId());
                        if (articlePurchaseCost) {
                            getTracker().trackGamePurchaseSuccess(game, purchaseData.getPaymentOption().getPrice());
                            Snackbar.make(getContentView(), R.string.gamePurchase_succeeded_message, Snackbar.LENGTH_LONG).show();
                        }
                        deliverGame(newItem, purchaseDescription(purchaseData), true, DownloadStartMode.START_INTENT);
                        break;
                    }

                    case 2: {
                        final WalletItem walletItem = walletCache.getItemByKey(game.getId());
                        boolean oldDialogs = purchaseData.isActive();
                        String serviceReply = purchaseData.getMessage();
                        // Flag 2, whose messages use the alreadyBoughtArticle texts: the cached
                        // item must record whether it is delivered online.
                        if (walletItem.getOnlineDelivery() == null) {
                            throw new IllegalArgumentException("WalletItem.getOnlineDelivery() can't be null, PurchaseService guarantees that WalletCache is updated.");
                        }
                        // Online games are delivered at once.
                        if (walletItem.getOnlineDelivery()) {
                            deliverGame(walletItem, purchaseDescription(purchaseData), true, DownloadStartMode.START_INTENT);
                            break;
                        }
                        // With no article cost and a package name: if syncDownloadState reports
                        // the game present, the purchase ends with a notice; otherwise delivery
                        // starts.
                        if (!articlePurchaseCost && walletItem.getPackageName() != null) {
                            if (app.syncDownloadState(this, walletItem)) {
                                dismissProgressDialogAndPurchase();
                                Snackbar.make(getContentView(),
                                              R.string.gamePurchase_succeeded_alreadyBoughtArticle_message_noCost,
                                              Snackbar.LENGTH_LONG).show();
                                break;
                            }
                            deliverGame(walletItem, purchaseDescription(purchaseData), true, DownloadStartMode.START_INTENT);
                            break;
                        }
                        // Otherwise a Snackbar with an install action is shown. With no costs at
                        // all it uses the no-cost text. With a payment error it uses the server
                        // message or the cost-failure text. In all other cases it uses the
                        // already-bought cost text.
                        View view = getContentView();
                        if (!articlePurchaseCost && !purchaseCost) {
                            serviceReply = getString(R.string.gamePurchase_succeeded_alreadyBoughtArticle_message_noCost);
                        } else if (oldDialogs) {
                            if (TextUtils.isEmpty(serviceReply)) {
                                serviceReply = getString(R.string.gamePurchase_failed_message_cost);
                            }
                        } else {
                            serviceReply = getString(R.string.gamePurchase_succeeded_alreadyBoughtArticle_message_cost);
                        }
                        Snackbar.make(view, serviceReply, Snackbar.LENGTH_LONG)
                                .setAction(R.string.gamePurchase_succeeded_alreadyBoughtArticle_action_install,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                deliverGame(walletItem, purchaseDescription(purchaseData), true, DownloadStartMode.START_INTENT);
                                            }
                                        })
                                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        super.onDismissed(snackbar, event);
                                        // Any dismissal other than the action ends the service
                                        // flow. The action path continues it through deliverGame
                                        // instead.
                                        if (event != DISMISS_EVENT_ACTION) {
                                            dismissProgressDialogAndPurchase();
                                        }
                                    }
                                })
                                .show();
                        break;
                    }

                    case 10: {
                        // Flag 10 only delivers an online item that is in the cache. A missing
                        // item or a download game does nothing here.
                        WalletItem walletItem = walletCache.getItemByKey(game.getId());
                        if (walletItem != null) {
                            if (walletItem.getOnlineDelivery() == null) {
                                throw new IllegalArgumentException("WalletItem.getOnlineDelivery() can't be null, PurchaseService guarantees that WalletCache is updated.");
                            }
                            if (walletItem.getOnlineDelivery()) {
                                deliverGame(walletItem, purchaseDescription(purchaseData), true, DownloadStartMode.START_INTENT);
                            }
                        }
                        break;
                    }

                    default:
                        throw new UnsupportedOperationException(String.format(Locale.US,
                                "Purchase result flag %1$d in %2$s is not implemented.", purchaseStateDetails,
                                getClass().getSimpleName()));
                }
                break;
            }

            case 2:
                switch (purchaseStateDetails) {
                    // Flag 0 in state 2 is only logged as a service reset.
                    case 0:
                        Logger.debug("AbstractActivity.onPurchaseStateMessageReceived: PurchaseService has been reset");
                        break;

                    case 1: {
                        Game game = purchaseData.getGame();
                        boolean oldDialogs = purchaseData.isActive();
                        String message = purchaseData.getMessage();
                        getTracker().trackGamePurchaseFailed(game, "Unknown");
                        // Failure text: with no costs, the online or offline no-cost text. With a
                        // payment error, its message or the cost text. Otherwise, the cost text.
                        if (!articlePurchaseCost && !purchaseCost) {
                            if (purchaseData.getGame().isOnlineDelivery()) {
                                message = getString(R.string.gamePurchase_failed_message_noCost_online);
                            } else {
                                message = getString(R.string.gamePurchase_failed_message_noCost);
                            }
                        } else if (oldDialogs) {
                            if (TextUtils.isEmpty(message)) {
                                message = getString(R.string.gamePurchase_failed_message_cost);
                            }
                        } else {
                            message = getString(R.string.gamePurchase_failed_message_cost);
                        }
                        AlertDialogs.showAlert(this, message).show();
                        break;
                    }

                    case 3: {
                        Game game = purchaseData.getGame();
                        getTracker().trackGamePurchaseFailed(game, "No wallet items");
                        // Flag 3 shows the post-purchase dialog, told whether an article cost was
                        // generated.
                        showPostPurchase(articlePurchaseCost);
                        break;
                    }

                    case 4: {
                        Game game = purchaseData.getGame();
                        getTracker().trackGamePurchaseFailed(game, "No payment option could be retrieved");
                        getTracker().trackErrorPage("Purchase No Payment Option Could Be Retrieved");
                        // Text chosen by cost and delivery kind: the cost text when an article
                        // cost occurred, otherwise the online or offline no-cost variant.
                        AlertDialogs.showAlert(this,
                                articlePurchaseCost
                                ? R.string.gamePurchase_failed_noPaymentOptionCouldBeRetrieved_message_cost
                                : purchaseData.getGame().isOnlineDelivery()
                                ? R.string.gamePurchase_failed_noPaymentOptionCouldBeRetrieved_message_noCost_online
                                : R.string.gamePurchase_failed_noPaymentOptionCouldBeRetrieved_message_noCost)
                                .show();
                        break;
                    }

                    case 5: {
                        Game game = purchaseData.getGame();
                        boolean oldDialogs = purchaseData.isActive();
                        String message = purchaseData.getMessage();
                        getTracker().trackGamePurchaseFailed(game, "MSISDN out of charge");
                        getTracker().trackErrorPage("Purchase Msisdn Out Of Charge");
                        // Flag 5 ignores the cost flags. With a payment error it shows the server
                        // text or the cost text, otherwise the out-of-charge text.
                        if (oldDialogs) {
                            if (TextUtils.isEmpty(message)) {
                                message = getString(R.string.gamePurchase_failed_message_cost);
                            }
                        } else {
                            message = getString(R.string.gamePurchase_failed_msisdnOutOfCharge_message);
                        }
                        AlertDialogs.showAlert(this, message).show();
                        break;
                    }

                    case 6: {
                        Game game = purchaseData.getGame();
                        boolean oldDialogs = purchaseData.isActive();
                        String message = purchaseData.getMessage();
                        getTracker().trackGamePurchaseFailed(game, "Subscription purchased but article not purchased");
                        getTracker().trackErrorPage("Purchase Subscription Succeeded Article Failed");
                        // Flag 6 differs from flag 1 only in its last branch, which uses the
                        // no-cost texts instead of the cost text.
                        if (!articlePurchaseCost && !purchaseCost) {
                            if (purchaseData.getGame().isOnlineDelivery()) {
                                message = getString(R.string.gamePurchase_failed_message_noCost_online);
                            } else {
                                message = getString(R.string.gamePurchase_failed_message_noCost);
                            }
                        } else if (oldDialogs) {
                            if (TextUtils.isEmpty(message)) {
                                message = getString(R.string.gamePurchase_failed_message_cost);
                            }
                        } else if (purchaseData.getGame().isOnlineDelivery()) {
                            message = getString(R.string.gamePurchase_failed_message_noCost_online);
                        } else {
                            message = getString(R.string.gamePurchase_failed_message_noCost);
                        }
                        AlertDialogs.showAlert(this, message).show();
                        break;
                    }

                    case 7: {
                        Game game = purchaseData.getGame();
                        getTracker().trackGamePurchaseFailed(game, "Article not found");
                        AlertDialogs.showAlert(this, R.string.gamePurchase_failed_articleNotFound_message).show();
                        break;
                    }

                    case 8: {
                        Game game = purchaseData.getGame();
                        boolean oldDialogs = purchaseData.isActive();
                        String message = purchaseData.getMessage();
                        getTracker().trackGamePurchaseFailed(game, "User has only inactive subscriptions");
                        // Flags 8 and 9 share one pattern. They show their own text when there is
                        // no cost, or when there is no payment error. With a payment error they
                        // show the server text, or the cost text when that is empty.
                        if (!articlePurchaseCost && !purchaseCost) {
                            message = getString(R.string.gamePurchase_failed_userHasOnlyInactiveSubscriptions);
                        } else if (oldDialogs) {
                            if (TextUtils.isEmpty(message)) {
                                message = getString(R.string.gamePurchase_failed_message_cost);
                            }
                        } else {
                            message = getString(R.string.gamePurchase_failed_userHasOnlyInactiveSubscriptions);
                        }
                        AlertDialogs.showAlert(this, message).show();
                        break;
                    }

                    case 9: {
                        Game game = purchaseData.getGame();
                        boolean oldDialogs = purchaseData.isActive();
                        String message = purchaseData.getMessage();
                        getTracker().trackGamePurchaseFailed(game, "Subscription purchase is pending");
                        if (!articlePurchaseCost && !purchaseCost) {
                            message = getString(R.string.gamePurchase_failed_subscriptionPurchaseIsPending);
                        } else if (oldDialogs) {
                            if (TextUtils.isEmpty(message)) {
                                message = getString(R.string.gamePurchase_failed_message_cost);
                            }
                        } else {
                            message = getString(R.string.gamePurchase_failed_subscriptionPurchaseIsPending);
                        }
                        AlertDialogs.showAlert(this, message).show();
                        break;
                    }

                    default:
                        throw new UnsupportedOperationException(String.format(Locale.US,
                                "Purchase result flag %1$d in %2$s is not implemented.", purchaseStateDetails,
                                getClass().getSimpleName()));
                }
                break;

            case 3:
                // State 3 sends code 11 to the service to end the purchase.
                dismissProgressDialogAndPurchase();
                break;

            default:
                throw new IllegalStateException(String.format(Locale.US, "Unknown purchase state %1$s, flag %2$s",
                                                              purchaseState, purchaseStateDetails));
        }

        // Each handled state ends with a "purchaseInProgress" broadcast without "inProgressId" and
        // a menu rebuild.
        Intent intent = new Intent("purchaseInProgress");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        invalidateMenu();
    }

    private String purchaseDescription(Purchase purchaseData) {
        // Builds the area-of-app label passed to deliverGame. Example: a GAME_PURCHASE for game 42
        // on MainActivity gives "Purchase GAME_PURCHASE 42 on MainActivity". A BUY_PACKAGE uses
        // the payment option id in place of the game id.
        PurchaseType purchaseFlow = purchaseData.getType();
        String description;
        switch (purchaseFlow) {
            case GAME_PURCHASE:
                description = String.format(Locale.US, "Purchase %1$s %2$d on %3$s", purchaseData.getType(),
                                            purchaseData.getGame().getId(), getClass().getSimpleName());
                break;

            case BUY_PACKAGE:
                description = String.format(Locale.US, "Purchase %1$s %2$s on %3$s", purchaseData.getType(),
                                            purchaseData.getPaymentOption().getId(), getClass().getSimpleName());
                break;

            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "PurchaseFlow.%1$s is not supported!",
                                                                      purchaseFlow));
        }
        return description;
    }

    /**
     * Shows a {@link PostPurchaseDialogFragment}.
     *
     * @param articlePurchaseCost defines whether a cost of article purchase was generated
     */
    private void showPostPurchase(boolean articlePurchaseCost) {
        PostPurchaseDialogFragment dialog = PostPurchaseDialogFragment.newInstance(articlePurchaseCost);
        getSupportFragmentManager().beginTransaction().add(dialog, "postPurchaseDialog").commit();
    }

    public void onPurchaseResult(Purchase purchaseData) {
        // Final step for aborted or failed purchases. The cancellation is tracked according to
        // what was chosen, and game purchases also end the service flow.
        PurchaseType purchaseFlow = purchaseData.getType();
        PaymentOption paymentOption = purchaseData.getPaymentOption();

        // Example: a game purchase with no option selected calls trackPurchaseCancel. With a
        // purchase option it calls trackSubscriptionCancel, and with an upgrade option
        // trackSubscriptionUpgradeCancel.
        boolean isPurchase = paymentOption != null && paymentOption.isPurchase();
        boolean isUpgrade = paymentOption != null && paymentOption.isUpgrade();

        switch (purchaseFlow) {
            case GAME_PURCHASE: {
                Game game = purchaseData.getGame();
                if (isPurchase) {
                    getTracker().trackSubscriptionCancel(game);
                } else if (isUpgrade) {
                    getTracker().trackSubscriptionUpgradeCancel(game);
                } else {
                    getTracker().trackPurchaseCancel(game);
                }
                dismissProgressDialogAndPurchase();
                break;
            }

            case BUY_PACKAGE:
                // Package purchases are only tracked; no service message is sent.
                getTracker().trackSubscriptionCancel();
                break;

            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                                                                      "PurchaseFlow.%1$s is not supported!",
                                                                      purchaseFlow));
        }
    }

    private void dismissProgressDialogAndPurchase() {
        // Sends only code 11 to the service. The local progress dialog is closed elsewhere, by
        // dismissProgressDialog.
        sendServiceMessage(11, (Object) null, (Bundle) null);
    }

    @Override
    public void onInstallGameClicked(WalletItem walletItem, String source) {
        // The card and menu install actions share installGame.
        installGame(walletItem, source);
    }

    @Override
    public void onInstallGameMenuClicked(WalletItem walletItem, String source) {
        installGame(walletItem, source);
    }

    protected void installGame(WalletItem walletItem, String source) {
        // syncDownloadState decides whether the game counts as installed. If so, only a notice is
        // shown; otherwise delivery starts with "/install" appended to the source.
        if (app.syncDownloadState(this, walletItem)) {
            Snackbar.make(getContentView(), R.string.installGame_alreadyInstalled, Snackbar.LENGTH_LONG).show();
        } else {
            deliverGame(walletItem, source + "/install", false, DownloadStartMode.START_INTENT);
        }
    }

    @Override
    public void onUpdateGameClicked(WalletItem walletItem, String source) {
        updateGame(walletItem, source);
    }

    @Override
    public void onUpdateGameMenuClicked(WalletItem walletItem, String source) {
        updateGame(walletItem, source);
    }

    protected void updateGame(WalletItem walletItem, String source) {
        // Updates always deliver again, with "/update" appended, and no installed check runs
        // first.
        deliverGame(walletItem, source + "/update", false, DownloadStartMode.START_INTENT);
    }

    private void deliverGame(WalletItem walletItem, String areaOfApp, boolean partOfPurchase, DownloadStartMode startMode) {
        // The cached item must record whether it is delivered online. The two messages distinguish
        // a purchase, where the service should already have updated the cache, from a user action.
        if (walletItem.getOnlineDelivery() == null) {
            if (partOfPurchase) {
                throw new IllegalArgumentException("WalletItem.getOnlineDelivery() can't be null, PurchaseService guarantees that WalletCache is updated.");
            }
            throw new IllegalArgumentException("WalletItem.getOnlineDelivery() can't be null, not available should've been displayed.");
        }

        // Online games end a running purchase first, then request a delivery URL. Download games
        // go through the Wi-Fi check.
        if (walletItem.getOnlineDelivery()) {
            if (partOfPurchase) {
                dismissProgressDialogAndPurchase();
            }
            requestOnlineDelivery(walletItem);
        } else {
            checkWifiAndDownload(walletItem, areaOfApp, partOfPurchase, startMode);
        }
    }

    @Override
    public void onDownloadToggleClicked(WalletItem walletItem, String source, DownloadStartMode startMode) {
        // Both toggles share resumeOrStartDownload.
        resumeOrStartDownload(walletItem, source, startMode);
    }

    @Override
    public void onDownloadToggleMenuClicked(WalletItem walletItem, String source, DownloadStartMode startMode) {
        resumeOrStartDownload(walletItem, source, startMode);
    }

    protected void resumeOrStartDownload(WalletItem walletItem, String source, DownloadStartMode startMode) {
        // A running download is paused; in any other state a download is started.
        if (walletItem.getState() == ItemState.IN_PROGRESS) {
            pauseDownload(walletItem, source, DownloadStartMode.START_INTENT);
        } else {
            checkWifiAndDownload(walletItem, source, false, DownloadStartMode.START_INTENT);
        }
    }

    public void checkWifiAndDownload(WalletItem walletItem, String source, boolean partOfPurchase, DownloadStartMode startMode) {
        // The dialog appears only when it is enabled in resources and Wi-Fi is not connected;
        // otherwise the download starts at once.
        boolean showDownloadDialog = getResources().getBoolean(R.bool.gameDownloadDialog_enabled)
                && !NetworkUtils.isWifiConnected((Context) this);
        // Area labels grow along the path. Example: source "wallet" becomes "wallet/wifi check",
        // then "wallet/wifi check/download dialog" if the dialog is used, and startDownloadNow
        // finally appends "/start".
        String areaOfAppWifiCheck = source + "/wifi check";
        if (showDownloadDialog) {
            showDownloadDialog(walletItem, areaOfAppWifiCheck, partOfPurchase, startMode);
        } else {
            startDownloadNow(walletItem, areaOfAppWifiCheck, partOfPurchase, startMode);
        }
    }

    private void showDownloadDialog(final WalletItem walletItem, final String areaOfApp, final boolean partOfPurchase,
                                    final DownloadStartMode startMode) {
        // The dialog is created with the wallet row id and knows whether it runs inside a
        // purchase.
        final GameDownloadDialogFragment dialog = GameDownloadDialogFragment.newInstance(walletItem.getRowId(), partOfPurchase);
        getSupportFragmentManager().beginTransaction().add(dialog, "articleDownloadDialog").commit();
        dialog.setDoNotDownloadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining ends a running purchase before closing the dialog.
                if (partOfPurchase) {
                    dismissProgressDialogAndPurchase();
                }
                dialog.dismiss();
            }
        });
        dialog.setDownloadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting starts the download with the dialog added to the area label.
                startDownloadNow(walletItem, areaOfApp + "/download dialog", partOfPurchase, startMode);
                dialog.dismiss();
            }
        });
    }

    private void startDownloadNow(WalletItem walletItem, String areaOfAppDownload, boolean partOfPurchase,
                                  DownloadStartMode startMode) {
        // The cache is marked IN_PROGRESS before the start request, so lists show the new state at
        // once.
        walletCache.applyState(walletItem.getRowId(), ItemState.IN_PROGRESS);
        String areaOfAppStart = areaOfAppDownload + "/start";
        // Inside a purchase, the service drives the download through code 10. Otherwise the start
        // goes either as message code 5 with the row id as obj, or as a start intent to
        // DownloadService.
        if (partOfPurchase) {
            sendServiceMessage(10, (Object) null, (Bundle) null);
        } else {
            switch (startMode) {
                case MESSAGE: {
                    Bundle sourceBundle = DownloadService.createSourceBundle(areaOfAppStart);
                    sendServiceMessage(5, walletItem.getRowId(), sourceBundle);
                    break;
                }

                case START_INTENT:
                    startService(DownloadService.createStartIntent(this, walletItem.getRowId(), areaOfAppStart));
                    break;

                default:
                    throw new UnsupportedOperationException(String.format(Locale.US, "%1$s is not supported", startMode));
            }
        }
    }

    public void pauseDownload(WalletItem walletItem, String source, DownloadStartMode startMode) {
        // The cache is marked PAUSED first. The stop then goes as message code 7 or as a stop
        // intent.
        walletCache.applyState(walletItem.getRowId(), ItemState.PAUSED);
        String areaOfApp = source + "/pause";
        switch (startMode) {
            case MESSAGE: {
                Bundle infoBundle = DownloadService.createSourceInfoBundle(areaOfApp);
                sendServiceMessage(7, walletItem.getRowId(), infoBundle);
                break;
            }

            case START_INTENT:
                startService(DownloadService.createStopIntent(this, walletItem.getRowId(), areaOfApp));
                break;

            default:
                throw new UnsupportedOperationException(String.format(Locale.US, "%1$s is not supported", startMode));
        }
    }

    public void installApk(String path) {
        // Request code 1 brings the installer result back to onInstallActivityResult.
        PackageUtils.installPackage(this, 1, new File(path));
    }

    protected void onInstallActivityResult(int resultCode, Intent data) {
        logInstallResult(resultCode, data, (String) null);
    }

    protected void logInstallResult(int resultCode, Intent data, String name) {
        String packageManagerResult;
        // Builds a readable PackageManager result from the returned intent: no data, no extras, no
        // INSTALL_RESULT extra, or the extra's value.
        if (data == null) {
            packageManagerResult = "no data";
        } else if (data.getExtras() == null) {
            packageManagerResult = "no extras";
        } else {
            Object installResult = data.getExtras().get("android.intent.extra.INSTALL_RESULT");
            if (installResult == null) {
                packageManagerResult = "no android.intent.extra.INSTALL_RESULT";
            } else {
                packageManagerResult = installResult.toString();
            }
        }
        if (name == null) {
            name = "unknown";
        }
        // RESULT_FIRST_USER is logged as a failed install, and other unknown codes as a warning.
        switch (resultCode) {
            case RESULT_OK:
                Logger.info("Install of %1$s succeeded, PackageManager result %2$s.", name, packageManagerResult);
                break;

            case RESULT_CANCELED:
                Logger.info("Install of %1$s cancelled, PackageManager result %2$s.", name, packageManagerResult);
                break;

            case RESULT_FIRST_USER:
                Logger.info("Install of %1$s failed, PackageManager result %2$s.", name, packageManagerResult);
                break;

            default:
                Logger.warn("Install of %1$s resulted unknown result code %2$d, PackageManager result %3$s.",
                               name, resultCode, packageManagerResult);
                break;
        }
    }

    @Override
    public boolean canLaunchGame(WalletItem walletItem) {
        // Returns whatever PackageUtils.launchApp reports for the item's package.
        return PackageUtils.launchApp(this, walletItem.getPackageName());
    }

    @Override
    public boolean canLaunchGameFromMenu(WalletItem walletItem) {
        return canLaunchGame(walletItem);
    }

    protected boolean isGameInstalled(WalletItem walletItem) {
        return PackageUtils.isPackageInstalled(this, walletItem.getPackageName());
    }

    public void uninstallGame(WalletItem walletItem) {
        // Request code 2 brings the uninstall result back to onUninstallActivityResult.
        PackageUtils.uninstallPackage(this, 2, walletItem.getPackageName());
    }

    protected void onUninstallActivityResult(int resultCode, Intent data) {
        logUninstallResult(resultCode, data, (WalletItem) null);
    }

    protected void logUninstallResult(int resultCode, Intent data, WalletItem walletItem) {
        String name;
        // Without an item the log says unknown; otherwise it names the row and article ids.
        if (walletItem == null) {
            name = "unknown";
        } else {
            name = String.format(Locale.US, "wallet item %1$d (article %2$d)", walletItem.getRowId(), walletItem.getArticleId());
        }
        switch (resultCode) {
            case RESULT_OK:
                Logger.info("Uninstall of %1$s succeeded.", name);
                break;

            case RESULT_CANCELED:
                Logger.info("Uninstall of %1$s canceled.", name);
                break;

            default:
                Logger.warn("Uninstall of %1$s resulted unknown code %2$d.", name, resultCode);
                break;
        }
    }

    protected void onUninstallResultForItem(int resultCode, Intent data, WalletItem walletItem) {
        logUninstallResult(resultCode, data, walletItem);
        // After a successful uninstall, the cache entry goes back to NEW with flag 0, and the
        // database row is updated to match.
        switch (resultCode) {
            case RESULT_OK:
                getWalletCache().applyStateAndFlag(walletItem.getRowId(), ItemState.NEW, 0);
                markWalletItemNew(walletItem);
                break;

            default:
                break;
        }
    }

    private void markWalletItemNew(WalletItem walletItem) {
        ContentValues values = new ContentValues();
        // Stores the enum's toString() in the "state" column of the row whose _id is the wallet
        // row id. Token 1, with the item as cookie, leads to logSetNewResult.
        values.put("state", ItemState.NEW.toString());
        contentHelper.startUpdate(1, walletItem, MyContentProvider.WALLET_CONTENT_URI, values,
                             String.format(Locale.US, "%1$s = ?", "_id"),
                             new String[]{String.valueOf(walletItem.getRowId())});
    }

    private void logSetNewResult(Object cookie, int result) {
        WalletItem walletItem = (WalletItem) cookie;
        // Logs the number of rows updated, for example 1 when the row existed.
        Logger.info("Set installed game %1$s to new, result = %2$d",
                       String.format(Locale.US, "wallet item %1$d (article %2$d)", walletItem.getRowId(), walletItem.getArticleId()),
                       result);
    }

    @Override
    public void onPlayOnlineClicked(WalletItem walletItem, String source) {
        playOnlineGame(walletItem, source);
    }

    @Override
    public void onPlayOnlineMenuClicked(WalletItem walletItem, String source) {
        playOnlineGame(walletItem, source);
    }

    protected void playOnlineGame(WalletItem walletItem, String source) {
        // Play online goes through deliverGame, which downloads instead when the item is not
        // delivered online.
        deliverGame(walletItem, source + "/play online", false, DownloadStartMode.START_INTENT);
    }

    private void requestOnlineDelivery(WalletItem walletItem) {
        // A progress dialog covers the request until handleDeliveryResult closes it.
        Logger.debug("Requesting online game delivery URL for wallet item %1$d, article %2$d...",
                        walletItem.getRowId(), walletItem.getArticleId());
        showProgressDialog(getString(R.string.abstractActivity_requestOnlineGameDeliveryUrl_progressDialog_title));
        startServiceWithCallback(DeliveryIntentService.createIntent(this, walletItem.getRowId(), walletItem.getArticleId(), null));
    }

    private void handleDeliveryResult(int resultCode, Bundle resultData) {
        dismissProgressDialog();

        // The item is looked up by article id first, then by wallet row id. It can still be null,
        // so tracking below checks for that.
        long walletId = resultData.getLong("walletId");
        long articleId = resultData.getLong("articleId");

        WalletItem walletItem = getWalletCache().getItemByKey(articleId);
        if (walletItem == null) {
            walletItem = getWalletCache().getItem(walletId);
        }

        // Result -1 is success. Any other code shows or logs a failure and is tracked with a label
        // when the item is known.
        if (resultCode != -1) {
            String errorLabel;
            switch (resultCode) {
                case 1:
                    // Code 1 is only logged, with no dialog shown.
                    Logger.debug("User lost during requesting online game delivery URL for wallet item %1$d, article %2$d.",
                                    walletId, articleId);
                    errorLabel = "Delivery Request Failed | User Lost";
                    break;

                case 2:
                    Logger.debug("Failed to request online game delivery URL for wallet item %1$d, article %2$d.",
                                    walletId, articleId);
                    AlertDialogs.showAlert(this, R.string.game_launch_failed).show();
                    errorLabel = "Delivery Failed | Article Has No More Valid License";
                    break;

                case 3:
                    Logger.debug("Failed to request online game delivery URL for wallet item %1$d, article %2$d.",
                                    walletId, articleId);
                    AlertDialogs.showAlert(this, R.string.game_launch_failed).show();
                    errorLabel = "Delivery Failed | No Article Exists For The Specified Id";
                    break;

                case 4: {
                    Logger.debug("Failed to request online game delivery URL for wallet item %1$d, article %2$d, because user has no active unlimited subscription.",
                                    walletId, articleId);
                    // Code 4 refreshes subscription info and offers the purchase screen for the
                    // article, passing the item name when the item is known.
                    app.requestSubscriptionInfo();
                    final WalletItem dialogItem = walletItem;
                    AlertDialogs.showMessage(this, R.string.game_launch_failed,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = GameDetailsActivity.createPurchaseIntent(AbstractActivity.this,
                                            articleId, dialogItem != null ? dialogItem.getName() : null);
                                    startActivity(intent);
                                }
                            }).show();
                    errorLabel = "Delivery Failed | No Active Unlimited Subscription";
                    break;
                }

                default:
                    Logger.debug("Failed to request online game delivery URL for wallet item %1$d, article %2$d.",
                                    walletId, articleId);
                    AlertDialogs.showAlert(this, R.string.game_launch_failed).show();
                    errorLabel = "Delivery Failed | Unknown Error";
                    break;
            }
            if (walletItem != null) {
                getTracker().trackWalletItemEvent(walletItem, errorLabel);
            }
        } else {
            // On success a delivery info is required. The delivery URL is opened directly or after
            // a data-charges warning.
            DownloadInfo deliveryInfo = (DownloadInfo) resultData.getParcelable("deliveryInfo");
            if (deliveryInfo == null) {
                throw AppUtils.newDidNotReturnForException(DeliveryIntentService.TAG, "deliveryInfo",
                        String.format(Locale.US, "%1$s/%2$s", walletId, articleId));
            }
            getTracker().trackDeliveryHtml5Url(walletItem);
            String deliveryUrl = deliveryInfo.getDownloadUrl();
            if (deliveryInfo.getShowDataChargesWarning()) {
                // The warning text is the server's when the resource allows it, otherwise the
                // built-in string.
                showDataChargesWarning(getResources()
                                               .getBoolean(R.bool.deliveryInfo_dataChargesWarningMessage_available)
                                       ? deliveryInfo.getDataChargesWarningMessage()
                                       : getString(R.string.dataChargesWarning_message),
                                       walletItem, deliveryUrl);
            } else {
                openOnlineGameUrl(walletItem, deliveryUrl);
            }
        }
    }

    private void showDataChargesWarning(String dataChargesWarning, final WalletItem walletItem, final String deliveryUrl) {
        // Not cancelable: continue opens the game, and cancel only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(dataChargesWarning)
                .setCancelable(false)
                .setPositiveButton(R.string.dataChargesWarning_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openOnlineGameUrl(walletItem, deliveryUrl);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    private void openOnlineGameUrl(WalletItem walletItem, String deliveryUrl) {
        // The URL is unwrapped by AppUtils.unwrapDurl before opening with close button mode 1. The
        // original URL goes in the cookie.
        openInCustomTab(AppUtils.unwrapDurl(deliveryUrl), 1, onlineGameCallback,
                        new PendingWalletItem(walletItem, deliveryUrl));
    }

    protected void enableCustomTabsSupport() {
        // Sets up the helper and the close icon that openInCustomTab needs.
        customTabsEnabled = true;
        customTabsHelper = new CustomTabsHelper();
        closeButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.custom_tabs_close_back);
    }

    public void openUrl(String url) {
        // mailto: links go to a mail app, with an alert when none is found. All other URLs open in
        // a Custom Tab.
        if (url.startsWith("mailto:")) {
            if (!PackageUtils.sendMail(this, url)) {
                AlertDialogs.showAlert(this,
                        R.string.abstractActivity_couldNotFindApplicationToSendEMail).show();
            }
        } else {
            openInCustomTab(url, 1, urlOpenCallback, new OpenUrlData(url));
        }
    }

    protected void openInCustomTab(String url, int closeButtonMode,
                                   CustomTabsHelper.CustomTabCallback callback, Object cookie) {
        // Using Custom Tabs requires enableCustomTabsSupport to have run.
        if (!customTabsEnabled) {
            throw new IllegalArgumentException("Enable Custom Tabs support with enableCustomTabsSupport() to use the feature.");
        }

        // The tab uses the app-bar colour, hides the URL bar on scroll and shows the page title.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(customTabsHelper.getSession())
                .setToolbarColor(ContextCompat.getColor(this, R.color.appBar_content))
                .enableUrlBarHiding()
                .setShowTitle(true);

        // Mode 1 uses the custom close bitmap. Any other value keeps the default close icon.
        switch (closeButtonMode) {
            case 1:
                builder.setCloseButtonIcon(closeButtonBitmap);
                break;

            default:
                break;
        }

        // A BrowserFallback is handed to the helper for when the URL is not opened in a Custom
        // Tab. The callback reports the outcome with the cookie.
        CustomTabsHelper.openCustomTab(this, builder.build(), url, true,
                new CustomTabsHelper.BrowserFallback(), callback, cookie);
    }

    protected void showProgressDialog(String message) {
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(message);
        // Not cancelable, so it stays until dismissProgressDialog finds it by tag.
        dialog.setCancelable(false);
        getSupportFragmentManager().beginTransaction().add(dialog, "progressDialog").commit();
    }

    private ProgressDialogFragment findProgressDialog() {
        return (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progressDialog");
    }

    protected void dismissProgressDialog() {
        ProgressDialogFragment dialog = findProgressDialog();
        // A missing dialog is ignored, so extra dismiss calls do nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    protected void showTermsAndConditions() {
        // Drawer entry path: shows the text in a full activity, with no tracking context.
        showTermsAndConditionsActivity((Bundle) null, (GameSession) null);
    }

    protected void showTermsAndConditionsActivity(Bundle bundle, GameSession gameSession) {
        LegalLinks legalLinks = getApp().getSession().getLegalConfig();
        LinkType linkType = legalLinks.getTermsAndConditionsLinkType();
        // A missing link type is only logged. Otherwise the single-category or normal link is
        // chosen, then opened as a URL or shown as CMS static content in StaticContentActivity
        // with its tracking labels. Other types throw.
        if (linkType == null) {
            Logger.info("Cannot display Terms and Conditions activity because the link type is null.");
        } else {
            String url;
            if (getApp().isSingleCategoryMode()) {
                url = legalLinks.getTermsAndConditionsLinkSingleCategoryMode();
            } else {
                url = legalLinks.getTermsAndConditionsLink();
            }
            switch (linkType) {
                case URL:
                    openUrl(url);
                    break;

                case CMS_STATIC_CONTENT:
                    startActivity(StaticContentActivity.createIntent(this,
                            new StaticContentActivity.TextualContentOptions(url,
                                    getString(R.string.termsAndConditionsActivity_title),
                                    "Service", "Terms and Conditions", "Query_Data_Terms_And_Conditions", ""),
                            offlineMode, bundle, gameSession));
                    break;

                default:
                    throw new UnsupportedOperationException(String.format(Locale.US, "%1$s is not supported.", linkType));
            }
        }
    }

    /**
     * Displays terms and conditions in the browser when a URL is provided, otherwise the CMS
     * static content in a dialog.
     */
    protected void showTermsAndConditionsDialog() {
        // Uses the same link selection as showTermsAndConditionsActivity.
        LegalLinks legalLinks = getApp().getSession().getLegalConfig();
        LinkType linkType = legalLinks.getTermsAndConditionsLinkType();
        if (linkType == null) {
            Logger.info("Cannot display Terms and Conditions dialog because the link type is null.");
        } else {
            String url;
            if (getApp().isSingleCategoryMode()) {
                url = legalLinks.getTermsAndConditionsLinkSingleCategoryMode();
            } else {
                url = legalLinks.getTermsAndConditionsLink();
            }
            switch (linkType) {
                case URL:
                    openUrl(url);
                    break;

                case CMS_STATIC_CONTENT:
                    showStaticContentDialog(new StaticContentDialog.StaticContentOptions(url,
                            getString(R.string.termsAndConditionsDialog_title),
                            "Service", "Terms and Conditions", "Query_Data_Terms_And_Conditions"));
                    break;

                default:
                    throw new UnsupportedOperationException(String.format(Locale.US, "%1$s is not supported.", linkType));
            }
        }
    }

    protected void showTermsOfUse() {
        showTermsOfUseActivity((Bundle) null, (GameSession) null);
    }

    protected void showTermsOfUseActivity(Bundle bundle, GameSession gameSession) {
        LegalLinks legalLinks = getApp().getSession().getLegalConfig();
        LinkType linkType = legalLinks.getTermsOfUseLinkType();
        if (linkType == null) {
            Logger.info("Cannot display Terms of Use activity because the link type is null.");
        } else {
            String url;
            if (getApp().isSingleCategoryMode()) {
                url = legalLinks.getTermsOfUseLinkSingleCategoryMode();
            } else {
                url = legalLinks.getTermsOfUseLink();
            }
            switch (linkType) {
                case URL:
                    openUrl(url);
                    break;

                case CMS_STATIC_CONTENT:
                    startActivity(StaticContentActivity.createIntent(this,
                            new StaticContentActivity.TextualContentOptions(url,
                                    getString(R.string.termsOfUseActivity_title), "Service",
                                    "Terms of Use", "Query_Data_Terms_Of_Use", ""),
                            offlineMode, bundle, gameSession));
                    break;

                default:
                    throw new UnsupportedOperationException(String.format(Locale.US, "%1$s is not supported.", linkType));
            }
        }
    }

    protected void showTermsOfUseDialog() {
        LegalLinks legalLinks = getApp().getSession().getLegalConfig();
        LinkType linkType = legalLinks.getTermsOfUseLinkType();
        if (linkType == null) {
            Logger.info("Cannot display Terms of Use dialog because the link type is null.");
        } else {
            String url;
            if (getApp().isSingleCategoryMode()) {
                url = legalLinks.getTermsOfUseLinkSingleCategoryMode();
            } else {
                url = legalLinks.getTermsOfUseLink();
            }
            switch (linkType) {
                case URL:
                    openUrl(url);
                    break;

                case CMS_STATIC_CONTENT:
                    showStaticContentDialog(new StaticContentDialog.StaticContentOptions(url,
                            getString(R.string.termsOfUseDialog_title), "Service",
                            "Terms of Use", "Query_Data_Terms_Of_Use"));
                    break;

                default:
                    throw new UnsupportedOperationException(String.format(Locale.US, "%1$s is not supported.", linkType));
            }
        }
    }

    protected void showPrivacyPolicy() {
        showPrivacyPolicyActivity((Bundle) null, (GameSession) null);
    }

    protected void showPrivacyPolicyActivity(Bundle bundle, GameSession gameSession) {
        LegalLinks legalLinks = getApp().getSession().getLegalConfig();
        LinkType linkType = legalLinks.getPrivacyPolicyLinkType();
        if (linkType == null) {
            Logger.info("Cannot display Privacy Policy activity because the link type is null.");
        } else {
            String url;
            if (getApp().isSingleCategoryMode()) {
                url = legalLinks.getPrivacyPolicyLinkSingleCategoryMode();
            } else {
                url = legalLinks.getPrivacyPolicyLink();
            }
            switch (linkType) {
                case URL:
                    openUrl(url);
                    break;

                case CMS_STATIC_CONTENT:
                    startActivity(StaticContentActivity.createIntent(this,
                            new StaticContentActivity.TextualContentOptions(url,
                                    getString(R.string.privacyPolicyActivity_title), "Service",
                                    "Privacy Policy", "Query_Data_Privacy_Policy", ""),
                            offlineMode, bundle, gameSession));
                    break;

                default:
                    throw new UnsupportedOperationException(String.format(Locale.US, "%1$s is not supported.", linkType));
            }
        }
    }

    protected void showPrivacyPolicyDialog() {
        LegalLinks legalLinks = getApp().getSession().getLegalConfig();
        LinkType linkType = legalLinks.getPrivacyPolicyLinkType();
        if (linkType == null) {
            Logger.info("Cannot display Privacy Policy dialog because the link type is null.");
        } else {
            String url;
            if (getApp().isSingleCategoryMode()) {
                url = legalLinks.getPrivacyPolicyLinkSingleCategoryMode();
            } else {
                url = legalLinks.getPrivacyPolicyLink();
            }
            switch (linkType) {
                case URL:
                    openUrl(url);
                    break;

                case CMS_STATIC_CONTENT:
                    showStaticContentDialog(new StaticContentDialog.StaticContentOptions(url,
                            getString(R.string.privacyPolicyDialog_title), "Service",
                            "Privacy Policy", "Query_Data_Privacy_Policy"));
                    break;

                default:
                    throw new UnsupportedOperationException(String.format(Locale.US, "%1$s is not supported.", linkType));
            }
        }
    }

    protected void showStaticContentDialog(StaticContentDialog.StaticContentOptions data) {
        // Added under "staticContentDialog", the tag dismissStaticContentDialog searches for.
        StaticContentDialog dialog = StaticContentDialog.newInstance(data);
        getSupportFragmentManager().beginTransaction().add(dialog, "staticContentDialog").commit();
    }

    private StaticContentDialog findStaticContentDialog() {
        return (StaticContentDialog) getSupportFragmentManager().findFragmentByTag("staticContentDialog");
    }

    private void dismissStaticContentDialog() {
        StaticContentDialog dialog = findStaticContentDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void onStaticContentCloseClicked(View v) {
        dismissStaticContentDialog();
    }

    @Override
    public void onContentResult(StaticContentDialog.StaticContentOptions data, boolean isSuccess) {
        // A failed load closes the dialog and reports a known error, tracked with the content
        // subtitle. A successful load sends a screen event with the content code and page name.
        if (!isSuccess) {
            dismissStaticContentDialog();
            showKnownError(data.getSubtitle(), new Object[0]);
        } else {
            getTracker().sendScreenEvent(data.getContentCode(), data.getPageName());
        }
    }

    @Override
    public void onLinkClicked3(String url) {
        openUrl(url);
    }

    protected void onSessionExpired() {
        // Only the first expiry acts. It marks the session as expired, refreshes menu and drawer,
        // and prompts for re-login. Repeats are ignored until the flag is cleared again.
        if (!app.isSessionExpired()) {
            app.setSessionExpired(true);
            refreshAfterLogout();
            showReLoginDialog();
        }
    }

    protected void showReLoginDialog() {
        // Not cancelable; its only button starts auto-login.
        reLoginDialog = AlertDialogs.showMessage(this,
                R.string.abstractActivity_reLogin_message, reLoginClickListener);
        reLoginDialog.setCancelable(false);
        reLoginDialog.show();
    }

    private void handleLoginSucceeded(Intent intent) {
        // Resets the drawer and session flags, clears the push registration if the user changed,
        // then checks push registration again.
        boolean userChanged = intent.getBooleanExtra("UserChanged", false);
        resetLoginState();
        onUserChanged(userChanged);
        checkGcmRegistration();
    }

    private void resetLoginState() {
        if (drawerEnabled) {
            refreshDrawer();
        }

        // On splash-flow screens ai() runs while the expired flag is still set; the flag is
        // cleared afterwards.
        if (isSplashFlow() && app.isSessionExpired()) {
            ai();
        }

        app.setSessionExpired(false);

        // On splash-flow screens opened by a promotion link, aj() runs after the flag is cleared.
        if (isSplashFlow() && activatedByPromotion) {
            aj();
        }
    }

    private void checkForcedLogout() {
        // Checked only while logged in, with the app in the background and outside
        // DebugScreenActivity. Only the first subscription's attributes are compared with the
        // configured key and value; a match logs out and closes the app.
        boolean doForcedLogoutsCheck = getResources().getBoolean(R.bool.forcedLogout_subscriptionInfoDependent)
                && getApp().isLoggedIn()
                && !AppUtils.isAppInForeground(this)
                && !(this instanceof DebugScreenActivity);
        // Example: the first subscription carries the configured key with the configured value,
        // the user is logged in and the app is in the background. Logout actions then run and
        // CloseApplicationActivity starts.
        Subscription[] subscriptions = getApp().getSubscriptionInfo().getSubscriptions();
        if (doForcedLogoutsCheck && subscriptions != null && subscriptions.length > 0) {
            String attributeKey = getString(R.string.forcedLogout_subscriptionInfoDependent_subscriptionPackageAttributeKey);
            String attributeValue = getString(R.string.forcedLogout_subscriptionInfoDependent_subscriptionPackageAttributeValue);
            for (KeyValue attribute : subscriptions[0].getAttributes()) {
                if (attribute.getKey().equals(attributeKey) && attribute.getValue().equals(attributeValue)) {
                    getApp().performLogoutActions();
                    startActivity(CloseApplicationActivity.createIntent(this));
                    return;
                }
            }
        }
    }

    private void onSubscriptionInfoUpdated(Intent intent) {
        // Both the old and the new status must be present; a broadcast without them throws.
        SubscriptionStatus oldSubscriptionStatus =
                (SubscriptionStatus) intent.getExtras().getParcelable("oldSubscriptionInfo");
        SubscriptionStatus subscriptionStatus =
                (SubscriptionStatus) intent.getExtras().getParcelable("subscriptionInfo");
        if (oldSubscriptionStatus == null || subscriptionStatus == null) {
            throw new IllegalArgumentException("Subscription info updated broadcast should never " +
                                               "be received without subscription information.");
        }
        // Outside single-category mode only the menu is refreshed. In that mode, losing the
        // single-category subscription shows the restart-or-exit dialog, and a changed category id
        // opens the new category. In any other case the menu is refreshed.
        if (!getResources().getBoolean(R.bool.discovery_singleCategoryMode_enabled)) {
            invalidateMenu();
        } else if (oldSubscriptionStatus.hasSingleCategoryModeSubscriptionEnabled() && !subscriptionStatus.hasSingleCategoryModeSubscriptionEnabled()) {
            showSingleCategoryError();
        } else if (oldSubscriptionStatus.getSingleCategoryModeCategoryId() != subscriptionStatus.getSingleCategoryModeCategoryId()) {
            startActivity(CategoryDetailsActivity.createCategoryIntent(this, subscriptionStatus.getSingleCategoryModeCategoryId(), null));
        } else {
            invalidateMenu();
        }
    }

    protected void showVoucherRedeem() {
        showRedeemVoucherDialog(RedeemVoucherDialogFragment.newInstance());
    }

    protected void showVoucherRedeemForToken(Token token) {
        showRedeemVoucherDialog(RedeemVoucherDialogFragment.newInstance(token));
    }

    private void showRedeemVoucherDialog(RedeemVoucherDialogFragment dialog) {
        // Any open voucher dialog is dismissed before the new one is added.
        dismissRedeemVoucherDialog();
        getSupportFragmentManager().beginTransaction().add(dialog, "redeemVoucherDialog").commit();
    }

    private RedeemVoucherDialogFragment findRedeemVoucherDialog() {
        return (RedeemVoucherDialogFragment) getSupportFragmentManager().findFragmentByTag("redeemVoucherDialog");
    }

    private void dismissRedeemVoucherDialog() {
        RedeemVoucherDialogFragment dialog = findRedeemVoucherDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public View getContentView() {
        // Root content view, used as the Snackbar anchor.
        return findViewById(android.R.id.content);
    }

    @Override
    public Bundle getTrackingContextData() {
        // Callers get a copy, so their changes do not reach this activity's tracking data.
        return copyAdobeTrackingData();
    }

    protected boolean isSplashFlow() {
        // Subclasses return true for splash-flow screens, which finish when logged out and react
        // to promotion logins.
        return false;
    }

    private void handleLoginClick() {
        // Drawer login: auto-login when the application offers it, otherwise the manual login
        // dialog.
        if (app.hasAutoLoginOption()) {
            showAutoLoginDialog((Purchase) null, (Token) null);
        } else {
            showLoginDialog((Purchase) null, (Token) null);
        }
    }

    protected void showAutoLoginDialog(Purchase purchaseData, Token token) {
        // Closes an auto-login error dialog first. When offline, nothing is shown. With forced
        // auto-login the dialog cannot be cancelled.
        dismissAutoLoginErrorDialog();
        if (NetworkUtils.isConnected(this)) {
            AutoLoginDialogFragment dialog = AutoLoginDialogFragment.newInstance(purchaseData, token);
            dialog.setCancelable(!forcedAutoLogin);
            getSupportFragmentManager().beginTransaction().add(dialog, "autoLoginDialog").commit();
        }
    }

    @Override
    public void onDismissed(boolean purchaseInProgress) {
        // A dismissal during a purchase ends the service flow.
        if (purchaseInProgress) {
            dismissProgressDialogAndPurchase();
        }
    }

    @Override
    public void onLoginFailed(Purchase purchaseData, Token token) {
        // Forced auto-login on a resumed screen uses a stored refresh token once and then clears
        // it. Example: token present gives a background login; a second failure, with the token
        // now null, shows the error dialog. Without forced auto-login the manual login dialog
        // opens.
        if (forcedAutoLogin && resumed) {
            if (MyApplication.getInstance().getRefreshToken() != null) {
                requestLoginRefresh(MyApplication.getInstance().getRefreshToken());
                MyApplication.getInstance().setRefreshToken(null);
            } else {
                showAutoLoginErrorDialog(purchaseData, token);
            }
        } else {
            showLoginDialog(purchaseData, token);
        }
    }

    protected void showAutoLoginErrorDialog(Purchase purchaseData, Token token) {
        // Not cancelable; the user must retry or exit.
        AutoLoginErrorDialogFragment dialog = AutoLoginErrorDialogFragment.newInstance(purchaseData, token);
        dialog.setCancelable(false);
        getSupportFragmentManager().beginTransaction().add(dialog, "autoLoginErrorDialog").commit();
    }

    private AutoLoginErrorDialogFragment findAutoLoginErrorDialog() {
        return (AutoLoginErrorDialogFragment) getSupportFragmentManager().findFragmentByTag("autoLoginErrorDialog");
    }

    private void dismissAutoLoginErrorDialog() {
        AutoLoginErrorDialogFragment dialog = findAutoLoginErrorDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onRetry(Purchase purchaseData, Token token) {
        // Retry reopens auto-login with the same purchase and token.
        showAutoLoginDialog(purchaseData, token);
    }

    @Override
    public void onExit() {
        // Clears the expired flag and closes the app.
        app.setSessionExpired(false);
        startActivity(CloseApplicationActivity.createIntent(this));
    }

    private void showLoginDialog(Purchase purchaseData, Token token) {
        // When offline, nothing is shown.
        if (NetworkUtils.isConnected(this)) {
            LoginDialog dialog = LoginDialog.newInstance(purchaseData, token);
            getSupportFragmentManager().beginTransaction().add(dialog, "loginDialog").commit();
        }
    }

    @Override
    public void onLoginDismissed(boolean purchaseInProgress) {
        // A running purchase ends. A splash-flow screen that is still logged out finishes;
        // otherwise the expired flag is cleared.
        if (purchaseInProgress) {
            dismissProgressDialogAndPurchase();
        }
        if (isSplashFlow() && !app.isLoggedIn()) {
            finish();
        } else {
            app.setSessionExpired(false);
        }
    }

    @Override
    public void onLoginFailed() {
        // A manual login failure ends the purchase and shows a generic error.
        dismissProgressDialogAndPurchase();
        AlertDialogs.showAlert(this, R.string.login_alert_dialog_error).show();
    }

    @Override
    public void onLoginTokens(String msisdn, String password) {
    }

    @Override
    public void onLoginSuccess(SessionToken session, Purchase purchase, Token token) {
        applyLoginResult(session, purchase, token);
    }

    private void applyLoginResult(SessionToken session, Purchase purchase, Token token) {
        // The application stores the session first, then an interrupted action resumes. A consumed
        // purchase restarts at startPurchaseFlow. Any other purchase restarts from its game with
        // fresh popup config. Failing both, a voucher token reopens redemption.
        app.onLoginSucceeded(session);
        if (purchase != null) {
            if (purchase.isConsumed()) {
                startPurchaseFlow(purchase);
            } else {
                startGamePurchase(purchase.getGame());
            }
        } else if (token != null) {
            showVoucherRedeemForToken(token);
        }
    }

    protected void ai() {
    }

    protected void aj() {
    }

    private void requestLoginRefresh(String refreshToken) {
        // Background login with the refresh-token grant; the result arrives in
        // handleAutoLoginResult.
        startServiceWithCallback(LoginIntentService.createIntent(this, "unknown",
                ApiClient.GrantType.REFRESH_TOKEN, refreshToken));
    }

    private void handleAutoLoginResult(int resultCode, Bundle resultData) {
        // Only -1 succeeds, and the session from "loginInfo" then goes to the application.
        // Failures are only logged and tracked.
        if (resultCode != -1) {
            Logger.warn("Background auto-login: could not login into OE");
            tracker.trackAutoLoginOeTokenFailed();
        } else {
            Logger.debug("Background auto-login: succeeded");
            SessionToken sessionToken = (SessionToken) resultData.getParcelable("loginInfo");
            tracker.trackAutoLoginSuccess();
            app.onLoginSucceeded(sessionToken);
        }
    }

    private void performLogout() {
        // Tracked first, then the application logs out. Splash-flow screens finish; others refresh
        // menu and drawer.
        getTracker().trackLogoutByUser();
        app.performLogoutActions();
        if (isSplashFlow()) {
            finish();
        } else {
            refreshAfterLogout();
        }
    }

    private void refreshAfterLogout() {
        // Both the menu and the drawer depend on login state.
        invalidateMenu();
        if (drawerEnabled) {
            refreshDrawer();
        }
    }

    protected void onContentReloadRequested() {
        // New snapshots stop onResume from reloading again, and setupDrawer rebuilds the drawer
        // items and requests navigation anew.
        lastLoadTimestamp = preferences.getContentFingerprint();
        contentVersion = preferences.getContentVersion();
        setupDrawer();
    }

    public void recreateActivity() {
        // Finishes and restarts with the same intent, both without transition animation, so the
        // extras survive the restart.
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    protected void checkGcmRegistration() {
        // Checks in order: push enabled in resources, Play Services available without showing a
        // dialog, then the stored registration. Example: a stored id with version 21 needs nothing
        // more. A stored id with another version, or no stored id, registers again.
        if (!getResources().getBoolean(R.bool.googlePush_enabled)) {
            Logger.debug("GCM is not enabled");
        } else if (!checkPlayServices(false)) {
            Logger.warn("No play services found.");
        } else {
            String registrationId = preferences.getGcmRegistrationId();
            if (!TextUtils.isEmpty(registrationId)) {
                int registeredVersion = preferences.getGcmRegistrationAppVersion();
                if (registeredVersion == 21) {
                    Logger.info("GCM registration found, app not updated, no registration required.");
                    return;
                }
                Logger.info("GCM registration found but app updated (registeredVersion = %1$d, currentVersion = %2$d), registering...",
                               registeredVersion, 21);
            } else {
                Logger.debug("GCM registration not found, registering...");
            }
            registerGcm();
        }
    }

    protected boolean checkPlayServices(boolean showDialog) {
        // 0 means available. A resolvable problem shows the Play Services dialog with request code
        // 9000 only when showDialog is true. An unresolvable one always shows an alert.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        boolean playServicesAvailable;
        if (resultCode != 0) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                if (showDialog) {
                    GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 9000).show();
                }
            } else {
                AlertDialogs.showAlert(this,
                        R.string.abstractActivity_google_play_service_not_available).show();
            }
            playServicesAvailable = false;
        } else {
            playServicesAvailable = true;
        }
        return playServicesAvailable;
    }

    private void registerGcm() {
        // The token request blocks, so it runs on an AsyncTask thread. On success the id is sent
        // to the backend through an intent service; an IOException is only logged.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String registrationId = InstanceID.getInstance(AbstractActivity.this)
                            .getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
                    Logger.info("GCM registration succeeded.");
                    onGcmRegistered(registrationId);
                } catch (IOException e) {
                    Logger.debug(e, "GCM registration failed.");
                }
                return null;
            }
        }.execute(null, null, null);
    }

    private void onGcmRegistered(String registrationId) {
        startServiceWithCallback(SendGcmRegistrationIdIntentService.createIntent(this, registrationId));
    }

    private void handleRegistrationId(int resultCode, Bundle resultData) {
        // The service must echo the id. Only -1 saves it, with version 21, the value
        // checkGcmRegistration compares against.
        String registrationId = resultData.getString("registrationId");
        if (registrationId == null) {
            throw AppUtils.newDidNotReturnException(SendGcmRegistrationIdIntentService.TAG, "registrationId");
        }
        if (resultCode != -1) {
            Logger.error("Failed to store GCM registration at Orchestration Engine.");
        } else {
            preferences.saveGcmRegistration(registrationId, 21);
        }
    }

    private void onUserChanged(boolean userChanged) {
        // A changed user drops the stored registration, so the checkGcmRegistration call right
        // after in handleLoginSucceeded registers anew.
        if (userChanged) {
            preferences.clearGcmRegistration();
        }
    }

    protected String buildHttpDeepLink(String path, String query) {
        return buildDeepLink(getString(R.string.deepLink_scheme_http), path, query);
    }

    protected String buildDeepLink(String scheme, String path, String query) {
        return String.format(Locale.US, "%1$s://%2$s%3$s/%4$s", scheme,
                             getString(R.string.deepLink_host), path, query);
    }

    protected boolean supportsShare() {
        // Share stays hidden unless a subclass returns true, and such a subclass must also
        // override createShareIntent.
        return false;
    }

    protected void shareContent() {
        shareIntent(createShareIntent());
    }

    protected Intent createShareIntent() {
        // The default throws, naming the subclass that tried to share without an intent.
        throw new UnsupportedOperationException(String.format(Locale.US, "%1$s does not support sharing!",
                                                              getClass().getSimpleName()));
    }

    protected Intent createTextShareIntent(String subject, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Plain-text share with subject and text extras.
        shareIntent.setType("text/plain");
        return shareIntent;
    }

    protected void shareIntent(Intent shareIntent) {
        // Below API 22 the app shows its own chooser of the resolved targets, listing every target
        // package as preferred, or a Snackbar when nothing can handle the intent. From API 22 the
        // system chooser reports the pick through a pending broadcast to
        // ShareChooserBroadcastReceiver. The "shareChosen" local broadcast is handled by
        // onChosenComponent.
        if (Build.VERSION.SDK_INT < 22) {
            ArrayList<String> preferredTargets = new ArrayList<>();
            ArrayList<ResolveInfo> resolvedTargets =
                    (ArrayList<ResolveInfo>) getPackageManager().queryIntentActivities(shareIntent, 0);

            if (resolvedTargets.isEmpty()) {
                Snackbar.make(getContentView(), R.string.abstractActivity_couldNotFindApplicationToShare,
                              Snackbar.LENGTH_LONG).show();
            } else {
                for (ResolveInfo target : resolvedTargets) {
                    preferredTargets.add(target.activityInfo.packageName);
                }

                ShareChooserDialogFragment dialog = ShareChooserDialogFragment.newInstance(resolvedTargets, preferredTargets, shareIntent);
                getSupportFragmentManager().beginTransaction().add(dialog, "shareChooserDialog").commit();
            }
        } else {
            PendingIntent chooserCallback = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, ShareChooserBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            startActivity(Intent.createChooser(shareIntent,
                                               getString(R.string.shareChooserDialog_title),
                                               chooserCallback.getIntentSender()));
        }
    }

    @Override
    public void onShareTargetSelected(ResolveInfo targetInfo, String targetPackage, Intent shareIntent) {
        launchShareTarget(targetInfo, targetPackage, shareIntent);
    }

    private void launchShareTarget(ResolveInfo targetInfo, String targetPackage, Intent shareIntent) {
        // The hook sees the package before the intent is pointed at the chosen activity and
        // launched.
        onShareTargetChosen(targetPackage);
        shareIntent.setComponent(new ComponentName(targetPackage, targetInfo.activityInfo.name));
        startActivity(shareIntent);
    }

    /**
     * Handles the share chooser selection.
     * @param intent to figure out which component was selected
     */
    private void onChosenComponent(Intent intent) {
        // The chosen component comes from the "android.intent.extra.CHOSEN_COMPONENT" extra; when
        // it is missing, nothing happens.
        ComponentName componentName =
                (ComponentName) intent.getExtras().get("android.intent.extra.CHOSEN_COMPONENT");
        if (componentName != null) {
            onShareTargetChosen(componentName.getPackageName());
        }
    }

    // Empty hook called with the chosen share target's package.
    protected void onShareTargetChosen(String targetPackage) {
    }

    /**
     * Displays an error dialog and tracks the error page.
     *
     * @param message      tracking tag format
     * @param formatParams format parameters, optional
     */
    protected void showKnownError(String message, Object... formatParams) {
        showKnownErrorWithTitle(R.string.general_knownErrorRetryLater, message, formatParams);
    }

    protected void showKnownErrorWithTitle(int titleStringRes, String message, Object... formatParams) {
        showKnownErrorDialog(titleStringRes, dismissClickListener, message, formatParams);
    }

    protected void showKnownErrorAndFinish(String message, Object... formatParams) {
        showKnownErrorWithTitleAndFinish(R.string.general_knownErrorRetryLater, message, formatParams);
    }

    protected void showKnownErrorWithTitleAndFinish(int titleStringRes, String message, Object... formatParams) {
        showKnownErrorDialog(titleStringRes, finishClickListener, message, formatParams);
    }

    // Subclasses return false to keep the activity open after an ...AndFinish error.
    protected boolean allowsFinish() {
        return true;
    }

    protected void showKnownErrorDialog(int titleStringRes, DialogInterface.OnClickListener clickListener,
                                        String tag, Object... formatParams) {
        // Only one error dialog at a time: while one shows, new errors are neither shown nor
        // tracked. The tag is only used for tracking and is formatted with Locale.US; for example
        // "Game %1$s" with "42" gives "Game 42". The dialog itself shows the title resource.
        if (errorDialog == null || !errorDialog.isShowing()) {
            errorDialog = AlertDialogs.showMessage(this, titleStringRes, clickListener);
            errorDialog.setCancelable(false);
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    errorDialog = null;
                }
            });
            errorDialog.show();
            String formattedTag = String.format(Locale.US, tag, formatParams);
            getTracker().trackErrorPage(formattedTag);
        }
    }

    private void showSingleCategoryError() {
        // Not cancelable: restart goes back to the splash screen, exit closes the app.
        AlertDialog dialog = AlertDialogs.showTwoChoiceDialog(this,
                getString(R.string.abstractActivity_singleCategoryMode_subscriptionErrorDialog_message),
                getString(R.string.abstractActivity_singleCategoryMode_subscriptionErrorDialog_restart),
                getString(R.string.abstractActivity_singleCategoryMode_subscriptionErrorDialog_exit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restartApp();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeApp();
                    }
                });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void restartApp() {
        startActivity(SplashActivity.createSplashIntent(this));
    }

    private void closeApp() {
        startActivity(CloseApplicationActivity.createIntent(this));
    }

    private void showTeaserPopup(final SubscriptionTeaserPopup teaserPopup) {
        // The show time is recorded before the delay. If a teaser dialog is already attached,
        // nothing more happens. Otherwise the dialog is added after the configured number of
        // seconds with commitAllowingStateLoss, since the delayed run can come after the state was
        // saved.
        int delaySeconds = getApp().getSession().getTeaserPopupConfig().getSecondsToShow();
        preferences.setTeaserLastTimeShowed(System.currentTimeMillis());
        if (!isTeaserPopupShown()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TeaserPopupDialog dialog = TeaserPopupDialog.newInstance(teaserPopup);
                    getSupportFragmentManager().beginTransaction().add(dialog, "subscriptionTeaserPopupDialog").commitAllowingStateLoss();
                }
            }, TimeUnit.SECONDS.toMillis(delaySeconds));
        }
    }

    private TeaserPopupDialog findTeaserPopupDialog() {
        return (TeaserPopupDialog) getSupportFragmentManager().findFragmentByTag("subscriptionTeaserPopupDialog");
    }

    private void dismissTeaserPopupDialog() {
        TeaserPopupDialog dialog = findTeaserPopupDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private boolean isTeaserPopupShown() {
        // The presence of the tagged fragment counts as shown.
        return findTeaserPopupDialog() != null;
    }

    public void storeTeaserPopup(String version, String id, String offerId) {
        // New teaser identity: version, id and offer are stored, and the show counter restarts at
        // 0.
        preferences.setResetDate(version);
        preferences.setIdentificationKey(id);
        preferences.setSubscriptionTypeId(offerId);
        preferences.setNumberOfTimesShowed(0);
    }

    private void handleTeaserPopupResult(int resultCode, Bundle resultData) {
        // Only a success with a teaser config in the shop config is handled. A disabled teaser
        // clears storage. No stored id stores the teaser and shows it, and a changed id or version
        // restarts it the same way. The same id and version show again only below the show limit
        // and after the interval. Example: shown 1 of 3 times, last shown 30 h ago, interval 24 h:
        // shown again.
        if (resultCode == -1 && preferences.getShopConfig().getTeaserPopupConfig() != null) {
            SubscriptionTeaserPopup teaserPopup = (SubscriptionTeaserPopup) resultData.getParcelable("teaserPopup");
            // The popup must carry a selected payment option, whose id is stored as the offer.
            if (teaserPopup.getSelectedPaymentOption() == null) {
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Selected payment option is required during subscription teaser popup purchase"));
            }
            boolean enabled = teaserPopup.getActivated();
            String storedId = preferences.getIdentificationKey();
            String id = teaserPopup.getIdentificationKey();
            String storedVersion = preferences.getResetDate();
            String version = teaserPopup.getResetDate();
            if (!enabled) {
                preferences.clearTeaserPopup();
            } else if (storedId == null) {
                storeTeaserPopup(teaserPopup.getResetDate(), teaserPopup.getIdentificationKey(), teaserPopup.getSelectedPaymentOption().getId());
                showTeaserPopup(teaserPopup);
            } else if (storedId.equals(id) && storedVersion.equals(version)) {
                int showCount = preferences.getNumberOfTimesShowed();
                int maxShowCount = getApp().getSession().getTeaserPopupConfig().getNumberOfTimesToShow();
                long currentTimeMillis = System.currentTimeMillis();
                long lastShownTime = preferences.getTeaserLastTimeShowed();
                int intervalHours = getApp().getSession().getTeaserPopupConfig().getSecondTimeHoursToShow();
                boolean intervalElapsed = currentTimeMillis >= lastShownTime + TimeUnit.HOURS.toMillis(intervalHours);
                if (showCount < maxShowCount && intervalElapsed) {
                    showTeaserPopup(teaserPopup);
                }
            } else {
                storeTeaserPopup(teaserPopup.getResetDate(), teaserPopup.getIdentificationKey(), teaserPopup.getSelectedPaymentOption().getId());
                showTeaserPopup(teaserPopup);
            }
        }
    }

    @Override
    public void onSubscribeRequested(PaymentOption paymentOption) {
        dismissTeaserPopupDialog();
        PopupConfig config = getApp().getSession().getPopupConfig();
        // Builds a package purchase from the teaser option with the sub-page popup switches. When
        // logged out, the login dialog keeps the purchase for applyLoginResult; when logged in,
        // the purchase starts at once. The teaser purchase is tracked either way.
        Purchase purchase = Purchase.createPackagePurchaseWithFlag(paymentOption, config.getSubPagePromotionEnabled(),
                                                           config.getSubPagePromotionFallbackToPrePurchaseEnabled(),
                                                           config.getSubPageConfirmationEnabled(),
                                                           config.getSubPageConfirmationTimeout(),
                                                           config.getSubPageActivationEnabled(), true);
        if (!getApp().isLoggedIn()) {
            showLoginDialog(purchase, null);
        } else {
            startPurchaseFlow(purchase);
        }
        getTracker().trackTeaserOverlayPurchase(paymentOption.getId());
    }

    @Override
    public void onCancelled(int showCount, PaymentOption paymentOption) {
        dismissTeaserPopupDialog();
        // The dialog reports how often it has been shown. When notifications are enabled and the
        // limit is not reached, a reminder is scheduled after the interval. Example: with limit 3,
        // count 2 schedules one getSecondTimeHoursToShow hours later, and count 3 schedules none.
        preferences.setNumberOfTimesShowed(showCount);
        int intervalHours = getApp().getSession().getTeaserPopupConfig().getSecondTimeHoursToShow();
        int maxShowCount = getApp().getSession().getTeaserPopupConfig().getNumberOfTimesToShow();
        if (getResources().getBoolean(R.bool.subscriptionTeaserPopup_notification_enabled)
                && showCount != maxShowCount) {
            new TeaserNotificationScheduler(getApplicationContext()).scheduleTeaser(TimeUnit.HOURS.toMillis(intervalHours));
        }
        getTracker().trackTeaserOverlayLater(paymentOption.getId());
    }

    @Override
    public void onDismissRequested() {
        dismissTeaserPopupDialog();
    }


    protected PageLoadTimer getLogger() {
        return logger;
    }

    private void logActivityInfo() {
        // The page name holds the class name and the intent's string form.
        logger.setPageName(String.format(Locale.US, "%1$s, info = %2$s", getClass().getSimpleName(), getIntent()));
        logger.start();
    }

    protected boolean usesAnalyticsTracking() {
        return true;
    }

    protected void trackScreen() {
        // The screen bundle is built from the subclass's analytics key and path.
        Bundle stateBundle = createTrackingStateBundle();
        getTracker().sendScreen(stateBundle);
    }

    protected Bundle createTrackingStateBundle() {
        return getTracker().screenBundle(getAnalyticsKey(), getAnalyticsPath());
    }

    protected void trackDrawerOpen() {
        // Opening the drawer is tracked with the screen's analytics path.
        getTracker().trackMenu(getAnalyticsPath());
    }

    protected Bundle getAdobeTrackingData() {
        // Created lazily and kept, so changes made through this getter persist for later tracking.
        if (adobeTrackingData == null) {
            adobeTrackingData = new Bundle();
        }
        return adobeTrackingData;
    }

    public Bundle copyAdobeTrackingData() {
        Bundle data = getAdobeTrackingData();
        // Copy constructor, so callers cannot change the stored bundle's mappings.
        return new Bundle(data);
    }

    protected boolean usesAdobeTracking() {
        return true;
    }

    protected void trackAdobeState() {
        // Sends the subclass's page name together with the tracking data.
        getAdobeTracker().trackEvent(getAdobePageName(), getAdobeTrackingData());
    }

    // Every subclass supplies the key, path and page name used by screen, menu and adobeTracker
    // tracking.
    public abstract String getAnalyticsKey();

    public abstract String getAnalyticsPath();

    public abstract String getAdobePageName();

    // Cookie for urlOpenCallback, carrying the URL for its log lines.
    protected class OpenUrlData {
        String url;

        public OpenUrlData(String url) {
            this.url = url;
        }
    }

    // Cookie for onlineGameCallback; the callbacks read its wallet item.
    private static class PendingWalletItem {
        WalletItem walletItem;
        String deliveryUrl;

        PendingWalletItem(WalletItem walletItem, String deliveryUrl) {
            this.walletItem = walletItem;
            this.deliveryUrl = deliveryUrl;
        }
    }

    // How a download is started or paused: MESSAGE goes through the bound service, START_INTENT
    // through an intent to DownloadService.
    public enum DownloadStartMode {
        MESSAGE,
        START_INTENT
    }

    // Handler for bound-service replies. The weak reference lets a finished activity be
    // garbage-collected while messages are still queued, and those messages are then dropped.
    private static class ActivityHandler extends Handler {

        private final WeakReference<AbstractActivity> activityRef;

        ActivityHandler(AbstractActivity activity, Looper looper) {
            super(looper);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() != null) {
                activityRef.get().handleServiceMessage(msg);
            }
        }
    }
}
