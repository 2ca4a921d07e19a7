/*
 * Sets up process-wide services at startup and keeps the login, subscription and local wallet
 * state for the app. onCreate runs its init steps in a fixed order. Preferences come first, since
 * almost every later step reads appSettings; resource-driven settings, REST clients, trackers and
 * the wallet cache follow. Background work goes out through intent services whose results come
 * back on the main thread to onResult, which routes each one by service tag to a handler that
 * chains the auto-login steps, stores the shop config or applies subscription or update data. The
 * refresh token lives on an AccountManager account, and state changes reach screens as local
 * broadcasts.
 */
package com.quaravex.android.app.games.application;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.webkit.WebView;

import com.quaravex.android.client.lcm.Portal;
import com.quaravex.android.auth.model.AccessTokenResponse;
import com.quaravex.android.client.lcm.types.ClientPlatform;
import com.quaravex.android.api.ApiClient;
import com.quaravex.android.api.ApiClientImpl;
import com.quaravex.android.api.ApiException;
import com.quaravex.android.api.UserException;
import com.quaravex.android.store.catalog.PricingModel;
import com.quaravex.android.config.dto.AppUpdateInfo;
import com.quaravex.android.config.dto.KeyValue;
import com.quaravex.android.config.dto.PaywallConfig;
import com.quaravex.android.config.dto.RestCallDetails;
import com.quaravex.android.config.dto.SessionToken;
import com.quaravex.android.wallet.model.Subscription;
import com.quaravex.android.wallet.model.SubscriptionStatus;
import com.quaravex.android.wallet.model.WalletItem;
import com.quaravex.android.wallet.model.WalletItemType;
import com.quaravex.android.logging.Logger;
import com.quaravex.android.http.RequestException;
import com.quaravex.android.http.RestClient;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.app.games.communication.services.CallbackResultReceiver;
import com.quaravex.android.app.games.communication.services.SyncWalletIntentService;
import com.quaravex.android.app.games.communication.services.lcm.AutoLoginIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetAutoLoginCallDetailsIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetShopConfigIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetSubscriptionInfoIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetUpdatedClientAppInformationIntentService;
import com.quaravex.android.app.games.communication.services.oe.LoginIntentService;
import com.quaravex.android.app.games.communication.services.oe.LogoutIntentService;
import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.database.contentprovider.ContentQueryHandler;
import com.quaravex.android.app.games.database.contentprovider.MyContentProvider;
import com.quaravex.android.app.games.database.contentprovider.changes.ContentChangeInfo;
import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.receivers.ConnectivityChangeReceiver;
import com.quaravex.android.app.games.analytics.AnalyticsTracker;
import com.quaravex.android.app.games.listeners.NoOpTrackingListener;
import com.quaravex.android.app.games.listeners.TrackingListener;
import com.quaravex.android.app.games.utils.AppPreferences;
import com.quaravex.android.app.games.wallet.SendDeviceInfoTask;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.LocaleUtils;
import com.quaravex.android.app.games.utils.TeaserNotificationScheduler;
import com.quaravex.android.app.games.utils.install.PackageUtils;
import com.quaravex.android.app.games.utils.network.NetworkUtils;
import com.orb.net.PersistentCookieStore;

import dz.ooredoo.android.app.store.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Also serves as the result listener for every service started through startServiceWithReceiver.
 */
public class MyApplication extends Application implements CallbackResultReceiver.ResultListener {

    /**
     * Set in the constructor, so getInstance returns this object from the moment the system builds
     * it, before onCreate has run; the values its getters return still depend on the init steps in
     * onCreate.
     */
    private static MyApplication instance;
    public static MyApplication getInstance() { return instance; }

    /**
     * Read once from resources in initResourceFlags. They select which identity value
     * onLoginSucceeded compares to detect a user change, and relogin passes them to the login
     * call.
     */
    private boolean msisdnAndCodeTypeRequired;
    private boolean userIdentityInfoAvailable;
    private boolean uuidAvailable;

    /**
     * Passed as a string to the auto-login service in startAutoLogin, or as null when unset.
     */
    private Uri launchUri;
    public Uri getLaunchUri() { return launchUri; }
    public void setLaunchUri(Uri uri) { launchUri = uri; }

    private boolean contentReady;
    public boolean getContentReady() { return contentReady; }
    public void setContentReady(boolean isContentReady) {
        this.contentReady = isContentReady;
    }

    private AppPreferences appSettings;

    /**
     * Asynchronous content-provider handler for the wallet table. Its completions arrive in
     * walletQueryCallback, keyed by the token passed to each start call.
     */
    private ContentQueryHandler walletProvider;

    /**
     * loginClient runs without session handling through unsupportedAuthListener, while oeClient
     * carries the logged-in session through authListener and backs oeService.
     */
    private RestClient loginClient;
    private RestClient oeClient;
    private ApiClient oeService;
    /**
     * Cached shop config; getSession fills it lazily from preferences and setSession writes it
     * through to them.
     */
    private PaywallConfig session;

    /**
     * autoLoginHelper holds the AnalyticsTracker and analyticsTracker holds the TrackingListener;
     * initAutoLogin creates both.
     */
    private AnalyticsTracker autoLoginHelper;
    private TrackingListener analyticsTracker;
    private AccountManager accountManager;
    private Account appAccount;

    private boolean loginInProgress;
    /**
     * Non-null exactly while a relogin call is running. It is read and replaced only while holding
     * lock, so concurrent requests share one login attempt.
     */
    private CountDownLatch reloginLatch;

    /**
     * Loaded from preferences in initSubscriptionInfo and replaced by setSubscriptionInfo. That
     * method compares the old value with the new one to decide on a content reload, so this field
     * must be set before any update arrives.
     */
    private SubscriptionStatus subscriptionInfo;

    /**
     * In-memory copy of the wallet rows. readWalletCursor fills it from the provider; it is
     * cleared on logout and when no user is logged in at startup.
     */
    private WalletItemCache walletCache;

    /**
     * Main-looper handler given to each CallbackResultReceiver, so onResult and the handlers it
     * calls run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Lets the analytics listener follow the foreground activity: resumed activities are tracked
     * and paused ones dropped, and the other callbacks do nothing.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks () {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            analyticsTracker.trackActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            analyticsTracker.untrackActivity(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public MyApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because initResourceFlags, initCrashReporting, initAutoLogin and
        // initSubscriptionInfo all read appSettings.
        initPreferences();
        // Calls refreshLocale while oeClient is still null, so the language code is set on the
        // client later, inside initOeClient.
        initResourceFlags();
        initLogging();
        initCookies();
        initCrashReporting();
        // The wallet handler must exist before initWalletCache registers its observer, because a
        // wallet change calls queryWalletItems on this handler.
        initWalletProvider();
        // Every token read goes through the account, so this step precedes any code that checks
        // isLoggedIn.
        initAccount();
        initLoginClient();
        initOeClient();
        enableWebDebugging();
        // Builds both trackers. The lifecycle callbacks and restoreAdobeUserStatus call
        // analyticsTracker, so this step must come before the callbacks are registered and before
        // any subscription update.
        initAutoLogin();
        initSubscriptionInfo();
        initWalletCache();
        // The shop config comes back through onResult, which stores it with setSession.
        startServiceWithReceiver(GetShopConfigIntentService.newIntent(this));

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        CalligraphyConfig.initDefault(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath(getString(R.string.CUSTOM_FONT))
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        // Registered at runtime on the application, so the receiver gets connectivity changes for
        // as long as the process lives.
        registerReceiver(new ConnectivityChangeReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Needs the AnalyticsTracker built by initAutoLogin.
        autoLoginHelper.trackAppStart();

        // The APP_LAUNCH report of device and app goes to the Merchant API at each start until
        // one is accepted.
        if (!appSettings.isAppReportingCompleted()) {
            new SendDeviceInfoTask(this).execute();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the locale, so a system language change reaches the number and file-size
        // formats and the language code of the API client.
        super.onConfigurationChanged(newConfig);

        refreshLocale();
    }

    private void initResourceFlags() {
        msisdnAndCodeTypeRequired = getResources().getBoolean(R.bool.login_msisdnAndCodeType_required);
        userIdentityInfoAvailable = getResources().getBoolean(R.bool.loginInfo_userIdentityInfo_available);
        uuidAvailable = getResources().getBoolean(R.bool.loginInfo_uuid_available);

        // Copies resource values into the static Constants.Settings2 fields, which other code
        // reads directly.
        Constants.Settings2.userAgent = getString(R.string.image_format);

        Constants.Settings2.debugMode = getResources().getBoolean(R.bool.app_custom_number_format_enabled);

        // The separator is the first character of the resource string. It is read only when the
        // flag is true, so the string must not be empty in that case.
        if (Constants.Settings2.debugMode) {
            Constants.Settings2.separator = getString(R.string.app_custom_number_separator).charAt(0);
        }

        Constants.Settings2.offlineMode =
                getResources().getBoolean(R.bool.app_priceFormat_customMaximumFractionDigits_enabled);

        // pageSize comes from the integer resource only when the flag is true; otherwise the field
        // keeps its existing value.
        if (Constants.Settings2.offlineMode) {
            Constants.Settings2.pageSize =
                    getResources().getInteger(R.integer.app_priceFormat_maximumFractionDigits);
        }

        // The number formats that refreshLocale builds read the separator and digit settings above.
        refreshLocale();

        // Built after refreshLocale, so the date format uses the resolved locale rather than the
        // system default.
        Constants.Settings2.dateFormat = new SimpleDateFormat(getString(R.string.date_format), Constants.Settings2.locale);

        // Runs only when one of the two grids is enabled; with both off, maxRetries keeps its
        // previous value.
        if (getResources().getBoolean(R.bool.wallet_grid_enabled) ||
                getResources().getBoolean(R.bool.category_details_grid_enabled)) {
            int columns = getResources().getInteger(R.integer.grid_columns);
            // Example: 3 columns give (3/2)*10 = 10, then 10 - 10%3 = 9; 4 columns give 20, which
            // is already a multiple, so the result stays 20.
            int maxRetries = (columns / 2) * 10;

            // Rounded down to a multiple of the grid column count.
            Constants.Settings2.maxRetries = maxRetries - (maxRetries % columns);
        }
    }

    /**
     * Resolves the locale and applies it to the application context. It then pushes the language
     * code to oeClient when that client exists, and rebuilds the file-size and decimal formats,
     * which read the locale and the separator and digit settings from Constants.Settings2. Called
     * from initResourceFlags and on configuration changes.
     */
    public void refreshLocale() {
        Constants.Settings2.locale = resolveLocale();
        applyLocale(getApplicationContext(), Constants.Settings2.locale);

        if (oeClient != null) {
            oeClient.setLanguageCode(Constants.Settings2.locale.getLanguage());
        }

        AppUtils.initFileSizeFormat();
        AppUtils.initDecimalFormats();
    }

    /**
     * Picks the locale in this order: the user-selected language when selection is enabled and a
     * language was chosen; the full system locale when app_locales lists it; the bare system
     * language when the list has that; otherwise the configured default language and region.
     * Example: system fr_FR with the list [fr, en] misses in the first loop, matches fr in the
     * second, and yields a Locale with language fr and no region.
     */
    private Locale resolveLocale() {
        if (getResources().getBoolean(R.bool.settings_selectLanguage_enabled) &&
                getSettings().isLanguageSelected()) {
            return new Locale(getSettings().getSelectedLanguage());
        }

        String[] locales = getResources().getStringArray(R.array.app_locales);
        Locale systemLocale = Locale.getDefault();

        boolean localeFound = false;

        for (String language : locales) {
            if (systemLocale.toString().equals(language)) {
                localeFound = true;
                break;
            }
        }

        if (localeFound) {
            return systemLocale;
        }

        String systemLanguage = Locale.getDefault().getLanguage();

        for (String language : locales) {
            if (systemLanguage.equals(language)) {
                return new Locale(systemLanguage);
            }
        }

        return new Locale(getString(R.string.app_locale_default_language),
                getString(R.string.app_locale_default_region));
    }

    public static void applyLocale(Context context, Locale locale) {
        LocaleUtils.setLocale(context, locale);
    }

    /**
     * Returns null when the app has a single portal. Otherwise it parses the configured default
     * portal name, and valueOf throws if that name matches no Portal constant.
     */
    public Portal getDefaultPortal() {
        return !getResources().getBoolean(R.bool.general_hasMultiplePortals) ? null :
                Portal.valueOf(getString(R.string.general_defaultPortal));
    }

    private void initLogging() {
        final String logTag = getString(R.string.log_tag);
        final int logLevel = getResources().getInteger(R.integer.log_level);

        Logger.configure(getApplicationContext(), logTag, logLevel);
    }

    public AppPreferences getSettings() { return appSettings; }

    /**
     * The default values from both preference XML files are written before the wrapper is created,
     * so reads through AppPreferences see them. With readAgain true the defaults are applied again
     * on each start, but values that are already set are not overwritten.
     */
    private void initPreferences() {
        PreferenceManager.setDefaultValues(this, R.xml.settings, true);
        PreferenceManager.setDefaultValues(this, R.xml.debug, true);

        appSettings = new AppPreferences(this);
    }

    /**
     * Installs a persistent cookie store as the process-wide default CookieHandler, so connections
     * that consult it keep cookies across restarts. Only cookies from the server that set them are
     * accepted.
     */
    private void initCookies() {
        final PersistentCookieStore cookieStore =
                new PersistentCookieStore(this, getString(R.string.log_tag));

        CookieHandler.setDefault(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
    }

    /**
     * Crash reporting is registered only when the build enables it and the user's setting allows
     * sending technical problems. Crashes upload without asking unless the confirmation resource
     * is true.
     */
    private void initCrashReporting() {
        if (!getResources().getBoolean(R.bool.hockeyApp_crashReportEnabled)) {
            return;
        }

        if (appSettings.isSendAnonymousTechnicalProblems()) {
            CrashManager.register(this, getString(R.string.hockeyApp_key),
                    new CrashManagerListener() {
                        @Override
                        public boolean shouldAutoUploadCrashes() {
                            return !getResources().getBoolean(R.bool.sendTechnicalProblems_confirmationRequired);
                        }
                    });
        }
    }

    /**
     * Attaches a CallbackResultReceiver bound to mainHandler and this object, so the service's
     * result arrives in onResult on the main thread. Throws IllegalArgumentException when
     * startService returns null, which means no matching service exists.
     */
    private void startServiceWithReceiver(Intent intent) {
        intent.putExtra("RESULT_RECEIVER",
                new CallbackResultReceiver(mainHandler, this));

        ComponentName serviceName = startService(intent);

        if (serviceName == null) {
            throw new IllegalArgumentException(
                    String.format(Locale.US,
                            "Cannot start service with %1$s intent, the service does not exists.",
                            intent));
        }

        Logger.verbose("The service %1$s has been started.",
                serviceName.getClassName());
    }

    @Override
    public void onResult(int resultCode, Bundle resultData, String serviceTag) {
        if (GetUpdatedClientAppInformationIntentService.TAG.equals(serviceTag)) {
            handleUpdateCheck(resultCode, resultData);
        } else if (GetAutoLoginCallDetailsIntentService.TAG.equals(serviceTag)) {
            handleAutoLoginDetails(resultCode, resultData);
        } else if (AutoLoginIntentService.TAG.equals(serviceTag)) {
            handleLcmLogin(resultCode, resultData);
        } else if (LoginIntentService.TAG.equals(serviceTag)) {
            handleOeLogin(resultCode, resultData);
        } else if (GetSubscriptionInfoIntentService.TAG.equals(serviceTag)) {
            handleSubscriptionInfo(resultCode, resultData);
        } else if (LogoutIntentService.TAG.equals(serviceTag)) {
            handleLogoutResult(resultCode, resultData);
        } else if (GetShopConfigIntentService.TAG.equals(serviceTag) && resultCode == Activity.RESULT_OK) {
            setSession((PaywallConfig) resultData.getParcelable("shopConfig"));
        }
    }

    /**
     * The listener must be set before any start call, because completions of both the delete and
     * the query with token 1 are dispatched through it.
     */
    private void initWalletProvider() {
        walletProvider = new ContentQueryHandler(getContentResolver());
        walletProvider.setListener(walletQueryCallback);
    }

    /**
     * Built with unsupportedAuthListener, so any call this client makes to check the session,
     * store a refresh token or relogin throws; it only reads the content fingerprint.
     */
    private void initLoginClient() {
        final String systemAgent = AppUtils.getSystemUserAgent();
        final String appUserAgent = AppUtils.getAppUserAgent();

        loginClient = new RestClient(this, systemAgent, appUserAgent, false, 0, 0,
                unsupportedAuthListener);
    }

    public RestClient getLoginClient() { return loginClient; }

    /**
     * Builds the session-carrying client. Through authListener it checks login state, stores
     * received refresh tokens and calls relogin. oeService wraps it with the base URL from
     * resources, fixed timeouts and a maximum staleness.
     */
    private void initOeClient() {
        String systemAgent = AppUtils.getSystemUserAgent();
        String appUserAgent = AppUtils.getAppUserAgent();

        oeClient = new RestClient(this, systemAgent, appUserAgent, true,
                403, 463, authListener);

        // Needed here because the refreshLocale call made from initResourceFlags ran while
        // oeClient was still null.
        oeClient.setLanguageCode(Constants.Settings2.locale.getLanguage());

        oeService = new ApiClientImpl(getString(R.string.api_oe_baseUrl), oeClient);

        oeService.setConnectTimeout(30000);
        oeService.setReadTimeout(30000);
        oeService.setMaxStale(30);
    }

    public RestClient getOeClient() { return oeClient; }
    public ApiClient getOeService() { return oeService; }

    /**
     * Treats only UserException as an auth error. For that type it logs the user out when someone
     * is logged in and returns true whether or not logout ran; any other throwable returns false
     * and changes nothing.
     */
    public boolean handleAuthError(Throwable ex) {
        boolean handled = ex instanceof UserException;

        if (handled && isLoggedIn()) {
            performLogoutActions();
        }

        return handled;
    }

    /**
     * WebView remote debugging is turned on only for debuggable builds on API 19 and up, where the
     * method exists.
     */
    private void enableWebDebugging() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Falls back to the config kept in preferences on first use; if that is also null, the lookup
     * is repeated on the next call.
     */
    public PaywallConfig getSession() {
        if (session == null) {
            session = appSettings.getShopConfig();
        }

        return session;
    }

    /**
     * Keeps memory and preferences in step, so getSession returns the same config after a restart.
     */
    public void setSession(PaywallConfig session) {
        this.session = session;

        appSettings.setShopConfig(session);
    }

    private void initAutoLogin() {
        autoLoginHelper = new AnalyticsTracker(this, loggedInChecker, getSettings());
        analyticsTracker = new NoOpTrackingListener(getSettings().openCachedContent("adobeUserStatus"));

        analyticsTracker.trackContext(this);
    }

    public AnalyticsTracker getAutoLoginHelper() { return autoLoginHelper; }

    public TrackingListener getAnalyticsTracker() { return analyticsTracker; }

    /**
     * Stamps the fingerprint with the current wall-clock time in milliseconds; both session
     * listeners hand this value to their REST client.
     */
    private void updateContentFingerprint() {
        long time = new Date().getTime();

        appSettings.setContentFingerprint(time);

        Logger.info("Updated contentFingerprint = %1$d.", time);
    }

    /**
     * The fingerprint is renewed before the broadcast, so receivers that reload content see the
     * new value. Only receivers registered locally for contentReloadRequest get it.
     */
    private void broadcastContentReload() {
        updateContentFingerprint();

        final long contentFingerprint = appSettings.getContentFingerprint();

        final Intent intent = new Intent("contentReloadRequest");

        Logger.info("Broadcasting %1$s locally, contentFingerprint = %2$d.", intent,
                contentFingerprint);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Account getAppAccount() { return appAccount; }

    /**
     * The account here is only a name and a type; it is added to the AccountManager on the first
     * setRefreshToken.
     */
    private void initAccount() {
        accountManager = AccountManager.get(this);

        appAccount = new Account(
                getString(R.string.authenticator_appAccount_name),
                getString(R.string.authenticator_accountType));
    }

    /**
     * True when mobile-data auto-login is both allowed and possible right now, or when an IMSI can
     * be read.
     */
    public boolean hasAutoLoginOption() { return canAutoLoginOnMobileData() || hasImsi(); }

    public boolean canAutoLoginOnMobileData() {
        return getResources().getBoolean(R.bool.login_autoLoginOnMobileData_available) &&
                NetworkUtils.isMobileConnected(this);
    }

    /**
     * Needs both the build resource and the user's setting to be true.
     */
    public boolean isImsiLoginEnabled() {
        return getResources().getBoolean(R.bool.imsiLogin_isEnabled) &&
                appSettings.isImsiLoginEnabled();
    }

    /**
     * Null when IMSI login is off by resource or by user setting; otherwise whatever subscriber id
     * NetworkUtils returns, which may also be null.
     */
    public String getImsi() { return !isImsiLoginEnabled() ? null : NetworkUtils.getSubscriberId(this); }

    public boolean hasImsi() { return getImsi() != null; }

    /**
     * Logged in means a non-empty refresh token is cached on the app account; a null and an empty
     * token both count as logged out.
     */
    public boolean isLoggedIn() {
        final String refreshToken = getRefreshToken();
        return !TextUtils.isEmpty(refreshToken);
    }

    public String getRefreshToken() {
        // The token type string is fixed, and every read and write of the token in this class uses
        // the same one.
        return accountManager.peekAuthToken(appAccount, "authTokenTypeIgnored");
    }

    public void setRefreshToken(String refreshToken) {
        Logger.info("MyApplication.setRefreshToken");

        // The token is kept only on an account that exists; the first login adds it, and with it
        // the daily game-update sync of GameUpdatesSyncAdapter.
        if (accountManager.addAccountExplicitly(appAccount, null, null)) {
            ContentResolver.setSyncAutomatically(appAccount, MyContentProvider.AUTHORITY, true);
            // The poll frequency of addPeriodicSync is given in seconds, so 24*60*60 is 86400
            // seconds.
            ContentResolver.addPeriodicSync(appAccount, MyContentProvider.AUTHORITY, Bundle.EMPTY, 24 * 60 * 60);
        }

        accountManager.setAuthToken(appAccount, "authTokenTypeIgnored",
                refreshToken);
    }

    /**
     * Invalidating by account type and token value removes the cached token, after which
     * isLoggedIn returns false.
     */
    private void removeRefreshToken() {
        final String refreshToken = getRefreshToken();
        Logger.info("MyApplication.removeRefreshToken...");

        accountManager.invalidateAuthToken(appAccount.type, refreshToken);
    }

    /**
     * When nobody is logged in, it resets the subscription info to an empty status without a
     * content broadcast, drops the wallet cache and starts the background auto-login chain. A
     * logged-in user leaves everything unchanged.
     */
    public void checkLoginOnStartup() {
        if (!isLoggedIn()) {
            Logger.debug("No user is logged in on startup, clear wallet cache, initiate background " +
                    "auto-login...");

            setSubscriptionInfo(new SubscriptionStatus(), true);
            walletCache.clearAll();

            tryBackgroundLogin();
        } else {
            Logger.info("User is already logged in on startup");
        }
    }

    public boolean getLoginInProgress() { return loginInProgress; }

    public void setLoginInProgress(boolean loginInProgress) {
        this.loginInProgress = loginInProgress;
    }

    /**
     * Ends with only a log line when neither mobile-data auto-login nor an IMSI is available.
     */
    private void tryBackgroundLogin() {
        if (!hasAutoLoginOption()) {
            Logger.debug("MyApplication.tryBackgroundLogin: cannot try auto-login");
        } else {
            Logger.debug("MyApplication.tryBackgroundLogin: trying auto-login...");

            startAutoLoginCallDetails();
        }
    }

    /**
     * First link of the auto-login chain. Its result reaches handleAutoLoginDetails, then
     * startAutoLogin, handleLcmLogin, loginWithAccessToken and handleOeLogin, which ends in
     * onLoginSucceeded. Each step that fails records its own tracking event and ends the chain.
     */
    private void startAutoLoginCallDetails() {
        startServiceWithReceiver(
                GetAutoLoginCallDetailsIntentService.createIntent(this));
    }

    private void handleAutoLoginDetails(int resultCode, Bundle resultData) {
        if (resultCode != Activity.RESULT_OK) {
            Logger.error("Background auto-login: could not retrieve auto-login call details");

            autoLoginHelper.trackAutoLoginGetUrlFailed();
        } else {
            startAutoLogin((RestCallDetails) resultData.getParcelable(
                    "restCallDetails"));
        }
    }

    /**
     * Sends the call details with the fixed app id, version name and version number. It adds the
     * current network state, the APP platform, the default portal (null for single-portal apps)
     * and the launch URI if one was set.
     */
    private void startAutoLogin(RestCallDetails restCallDetails) {
        startServiceWithReceiver(
                AutoLoginIntentService.createIntent(this, restCallDetails,
                        "dz.ooredoo.android.app.store",
                        "1.0.0", 21,
                        NetworkUtils.isMobileConnected(this),
                        NetworkUtils.getNetworkGeneration(this),
                        NetworkUtils.getNetworkType(this),
                        ClientPlatform.APP,
                        getDefaultPortal(),
                        launchUri != null ? launchUri.toString() : null));
    }

    private void handleLcmLogin(int resultCode, Bundle resultData) {
        if (resultCode != Activity.RESULT_OK) {
            Logger.error("Background auto-login: could not auto-login with LCM");

            autoLoginHelper.trackAutoLoginLcmTokenFailed();
        } else {
            AccessTokenResponse accessTokenResponse =
                    resultData.getParcelable("accessTokenResponse");

            loginWithAccessToken(accessTokenResponse);
        }
    }

    /**
     * Trades the refresh token from the access-token response for a session through
     * LoginIntentService with the refresh-token grant; the result comes back to handleOeLogin.
     */
    private void loginWithAccessToken(AccessTokenResponse accessTokenResponse) {
        String refreshToken = accessTokenResponse.getRefreshToken();

        startServiceWithReceiver(
                LoginIntentService.createIntent(this, "unknown",
                        ApiClient.GrantType.REFRESH_TOKEN, refreshToken));
    }

    private void handleOeLogin(int resultCode, Bundle resultData) {
        if (resultCode != Activity.RESULT_OK) {
            Logger.error("Background auto-login: could not login into OE");

            autoLoginHelper.trackAutoLoginOeTokenFailed();
        } else {
            Logger.debug("Background auto-login: succeeded");

            SessionToken loginInfo = resultData.getParcelable("loginInfo");

            onLoginSucceeded(loginInfo);
        }
    }

    /**
     * Decides whether a different user logged in by comparing a stored identity with the new one:
     * the UUID when uuidAvailable, else the user identity info when userIdentityInfoAvailable,
     * else the MSISDN. An empty stored value counts as a change, so the first login always does.
     * The new value replaces the stored one in every case.
     */
    public void onLoginSucceeded(SessionToken loginInfo) {
        boolean userChanged = false;
        final String msisdn = loginInfo.getMsisdn();

        appSettings.setRefreshTokenLast(null);

        if (uuidAvailable) {
            String uuid = loginInfo.getUuid();
            String lastUuid = appSettings.getUuidLast();

            Logger.info("Login succeeded, MSISDN is %1$s, last UUID is %2$s, new UUID is %3$s.",
                    msisdn, lastUuid, uuid);

            // Example: a stored UUID a1 and a new UUID a1 keep userChanged false; a stored empty
            // value or b2 sets it to true.
            if (TextUtils.isEmpty(lastUuid) || !lastUuid.equals(uuid)) {
                userChanged = true;
            }

            appSettings.setUuidLast(uuid);

            autoLoginHelper.setVisitorId(uuid);
        } else if (userIdentityInfoAvailable) {
            String userIdentityInfo = loginInfo.getUserIdentityInfo();
            String lastUserIdentityInfo = appSettings.getUserIdentityInfoLast();

            Logger.info("Login succeeded, MSISDN is %1$s, last user identity info is %2$s, " +
                            "new user identity info is %3$s.",
                    msisdn, lastUserIdentityInfo, userIdentityInfo);

            if (TextUtils.isEmpty(lastUserIdentityInfo) ||
                    !lastUserIdentityInfo.equals(userIdentityInfo)) {
                userChanged = true;
            }

            appSettings.setUserIdentityInfoLast(userIdentityInfo);
        } else {
            String lastMsisdn = appSettings.getMsisdnLast();

            Logger.info("Login succeeded, last MSISDN is %1$s, new MSISDN is %2$s.", lastMsisdn,
                    msisdn);

            if (TextUtils.isEmpty(lastMsisdn) || !lastMsisdn.equals(msisdn)) {
                userChanged = true;
            }

            appSettings.setMsisdnLast(msisdn);
        }

        // The MSISDN and the tracking id are saved whichever identity branch ran.
        appSettings.setMsisdn(msisdn);
        appSettings.setPortalTrackingId(loginInfo.getTrackingId());

        updateContentFingerprint();

        // A changed user gets the local wallet deleted, and onWalletDeleted then starts a sync
        // without menu information. A returning user keeps the rows, which are synced with menu
        // information and re-read into the cache.
        if (userChanged) {
            clearWalletCache();
        } else {
            startWalletSync(true);
            queryWalletItems();
        }

        // Subscription info is requested in both cases, and the loginSucceeded broadcast carries
        // whether the user changed.
        requestSubscriptionInfo();

        broadcastLoginSucceeded(userChanged);
    }

    /**
     * Runs the same refresh as for a returning user after login, but leaves identity and
     * fingerprint untouched.
     */
    public void refreshAfterUpdate() {
        startWalletSync(true);

        queryWalletItems();
        requestSubscriptionInfo();
    }

    /**
     * Called by oeClient through authListener when a request needs a new session. The first caller
     * installs a latch under lock and logs in with the stored refresh token. Later callers wait on
     * that latch and then judge the outcome by isLoggedIn. The finally block counts down and
     * clears the latch under lock, so waiters wake and the next relogin starts fresh whether the
     * login succeeded or threw.
     */
    public void relogin(RestRequest request) throws RequestException {
        boolean isReloginAlreadyInProgress;
        CountDownLatch latchToWait = null;

        synchronized (lock) {
            isReloginAlreadyInProgress = reloginLatch != null;

            if (isReloginAlreadyInProgress) {
                latchToWait = reloginLatch;
            } else {
                reloginLatch = new CountDownLatch(1);
            }
        }

        if (isReloginAlreadyInProgress) {
            Logger.info("Re-login requested during %1$s but it's already in progress, waiting...",
                    request.getUrl());

            try {
                // An interrupt while waiting becomes a RequestException that wraps the
                // InterruptedException.
                latchToWait.await();
            } catch (InterruptedException ex) {
                throw new RequestException(String.format(Locale.US,
                        "Re-login failed during %1$s.", request.getUrl()),
                        ex);
            }

            // Waiters see a failure only through the token: the failing caller runs
            // performLogoutActions, which removes the refresh token.
            if (!isLoggedIn()) {
                Logger.info("Re-login requested during %1$s but it was already in progress and failed",
                        request.getUrl());

                throw new RequestException(
                        String.format(Locale.US, "Re-login failed during %1$s.",
                                request.getUrl()));
            } else {
                Logger.info("Re-login requested during %1$s but it was already in progress and succeeded",
                        request.getUrl());
            }
        } else {
            final String refreshToken = getRefreshToken();

            Logger.info("Re-login requested during %1$s, re-login with refresh token",
                    request.getUrl());

            try {
                try {
                    oeService.login(
                            "unknown",
                            ApiClient.GrantType.REFRESH_TOKEN, refreshToken,
                            Constants.appType, msisdnAndCodeTypeRequired, userIdentityInfoAvailable,
                            uuidAvailable);

                    Logger.info("Re-login succeeded during %1$s.", request.getUrl());

                    updateContentFingerprint();
                } catch (ApiException ex) {
                    Logger.error(ex, "Re-login failed during %1$s.", request.getUrl());

                    // Logging out before the rethrow removes the token, which is what waiting
                    // callers check to detect the failure.
                    performLogoutActions();

                    throw new RequestException(String.format(Locale.US,
                            "Re-login failed during %1$s.",
                            request.getUrl()),
                            ex);
                }
            } finally {
                synchronized (lock) {
                    // Counting down wakes the waiters, and clearing the field lets a later relogin
                    // create a new latch.
                    reloginLatch.countDown();
                    reloginLatch = null;
                }
            }
        }
    }

    /**
     * Asks the server to log out only when a network is connected, but always clears local state:
     * the refresh token, MSISDN, tracking id, subscription info (without the change broadcast) and
     * wallet cache. It then sends one content reload broadcast with a fresh fingerprint.
     */
    public void performLogoutActions() {
        Logger.debug("MyApplication.performLogoutActions");

        if (NetworkUtils.isConnected(this)) {
            startServiceWithReceiver(LogoutIntentService.createIntent(this));
        }

        removeRefreshToken();

        appSettings.clearMsisdn();
        appSettings.clearPortalTrackingId();

        setSubscriptionInfo(new SubscriptionStatus(), true);
        walletCache.clearAll();

        broadcastContentReload();
    }

    /**
     * The outcome of the server logout is only logged, since local state was already cleared.
     */
    private void handleLogoutResult(int resultCode, Bundle resultData) {
        if (resultCode != Activity.RESULT_OK) {
            Logger.debug("Failed to logout on server.");
        } else {
            Logger.debug("Successfully logged out on server as well.");
        }
    }

    /**
     * Receivers read the boolean extra UserChanged to tell a new user from a returning one.
     */
    private void broadcastLoginSucceeded(boolean userChanged) {
        Intent intent = new Intent("loginSucceeded");
        intent.putExtra("UserChanged", userChanged);

        Logger.info("Broadcasting %1$s locally", intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public SubscriptionStatus getSubscriptionInfo() { return subscriptionInfo; }

    private void initSubscriptionInfo() {
        subscriptionInfo = appSettings.getSubscriptionInfo();
    }

    /**
     * Public path for applying new data; unlike the resets at logout and startup, it lets the
     * content reload broadcast go out.
     */
    public void updateSubscriptionInfo(SubscriptionStatus subscriptionInfo) {
        setSubscriptionInfo(subscriptionInfo, false);
    }

    /**
     * Stores the value in memory and preferences and re-derives the analytics user status before
     * deciding on a broadcast. Unless ignoreBroadcast is set, a content reload is broadcast when
     * remaining credits cross zero in either direction or the games club flag flips. Example:
     * credits going from 2 to 0 or from 0 to 5 reload; going from 3 to 1 does not. The old value
     * is dereferenced, so subscriptionInfo must already be non-null.
     */
    public void setSubscriptionInfo(SubscriptionStatus subscriptionInfo, boolean ignoreBroadcast) {
        SubscriptionStatus oldSubscriptionInfo = this.subscriptionInfo;

        this.subscriptionInfo = subscriptionInfo;

        appSettings.setSubscriptionInfo(subscriptionInfo);

        restoreAdobeUserStatus(subscriptionInfo);

        if (!ignoreBroadcast && ((oldSubscriptionInfo.getRemainingCredits() > 0 && this.subscriptionInfo.getRemainingCredits() == 0) ||
                (oldSubscriptionInfo.getRemainingCredits() == 0 && this.subscriptionInfo.getRemainingCredits() > 0) ||
                (oldSubscriptionInfo.hasGamesClubSubscriptionEnabled() != this.subscriptionInfo.hasGamesClubSubscriptionEnabled()))) {
            broadcastContentReload();
        }
    }

    /**
     * Scans the subscriptions in order and takes the value of the first package attribute with the
     * status key, then passes it to trackScreen. Null lists are skipped, and null is passed when
     * no subscription carries the key.
     */
    private void restoreAdobeUserStatus(SubscriptionStatus subscriptionInfo) {
        String adobeUserStatus = null;

        if(subscriptionInfo.getSubscriptions() != null) {
            for (Subscription sub:subscriptionInfo.getSubscriptions()) {
                if(sub.getPackageAttributes() != null) {
                    for (KeyValue kv:sub.getPackageAttributes()) {
                        if(kv.getKey().equals("ADOBE_OMNITURE_USER_STATUS")) {
                            adobeUserStatus = kv.getValue();
                            break;
                        }
                    }
                    if(adobeUserStatus != null) {
                        break;
                    }
                }
            }
        }

        analyticsTracker.trackScreen(adobeUserStatus);
    }

    // Set when the server reports the session lost; every screen then asks for a new login.
    private boolean sessionExpired;

    public boolean isSessionExpired() { return sessionExpired; }

    public void setSessionExpired(boolean sessionExpired) { this.sessionExpired = sessionExpired; }

    /**
     * The include-subscriptions resource decides whether the service fetches the subscription
     * list; the result arrives in handleSubscriptionInfo.
     */
    public void requestSubscriptionInfo() {
        startServiceWithReceiver(
                GetSubscriptionInfoIntentService.newIntent(this,
                        getResources().getBoolean(R.bool.subscriptionInfo_includeSubscriptions)));
    }

    /**
     * A result code of 1 is ignored, with no change and no broadcast. RESULT_OK requires a
     * subscriptionInfo extra and throws when it is missing; any other code only triggers a content
     * reload broadcast.
     */
    public void handleSubscriptionInfo(int resultCode, Bundle resultData) {
        if (resultCode == 1) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            SubscriptionStatus subscriptionInfo = resultData.getParcelable(
                    "subscriptionInfo");
            if (subscriptionInfo == null) {
                throw AppUtils.newDidNotReturnException(GetSubscriptionInfoIntentService.TAG,
                        "subscriptionInfo");
            }
            // When a returned subscription has the id stored as the subscription type, the type is
            // saved from the shop config and the teaser notification is cancelled; the first match
            // ends the loop.
            if(subscriptionInfo.getSubscriptions() != null) {
                for (Subscription sub : subscriptionInfo.getSubscriptions()) {
                    if (sub.getSubscriptionId().equals(getSettings().getSubscriptionTypeId())) {
                        getSettings().saveSubscriptionTypeFromShopConfig();
                        TeaserNotificationScheduler notificationScheduler = new TeaserNotificationScheduler(getApplicationContext());
                        notificationScheduler.cancelTeaser();
                        break;
                    }
                }
            }

            // Captured before the update, so the broadcast can carry both the old and the new
            // status.
            SubscriptionStatus oldSubscriptionInfo = this.subscriptionInfo;

            updateSubscriptionInfo(subscriptionInfo);

            broadcastSubscriptionUpdate(oldSubscriptionInfo, subscriptionInfo);
        } else {
            broadcastContentReload();
        }
    }

    private void broadcastSubscriptionUpdate(SubscriptionStatus oldSubscriptionInfo,
                                             SubscriptionStatus subscriptionInfo) {

        // Listeners get the old and new status as parcelable extras and can compare them
        // themselves.
        Intent intent = new Intent("subscriptionInfoUpdated");
        intent.putExtra("oldSubscriptionInfo", oldSubscriptionInfo);
        intent.putExtra("subscriptionInfo", subscriptionInfo);

        Logger.info("Broadcasting %1$s locally.", intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Needs both the resource switch and a single-category subscription.
     */
    public boolean isSingleCategoryMode() {
        return getResources().getBoolean(R.bool.discovery_singleCategoryMode_enabled) &&
                subscriptionInfo.hasSingleCategoryModeSubscriptionEnabled();
    }

    public WalletItemCache getWalletCache() { return walletCache; }

    /**
     * The observer watches the wallet URI and its descendants; any change there triggers a fresh
     * query into the cache while a user is logged in.
     */
    private void initWalletCache() {
        walletCache = new WalletItemCache();

        getContentResolver().registerContentObserver(MyContentProvider.WALLET_CONTENT_URI, true,
                walletContentObserver);
    }

    private void clearWalletCache() {
        // Deletes every wallet row asynchronously, since the selection is null, with token 1; the
        // completion is routed to onWalletDeleted.
        walletProvider.startDelete(1, null, MyContentProvider.WALLET_CONTENT_URI,
                null, null);
    }

    private void onWalletDeleted(Object token, int rowCount) {
        Logger.debug("Deleted wallet, removed %1$s entries.", rowCount);

        startWalletSync(false);
    }

    private void startWalletSync(boolean loadMenuInformation) {
        // Started with plain startService, so no result comes back to onResult.
        startService(SyncWalletIntentService.createIntent(this, loadMenuInformation));
    }

    private void queryWalletItems() {
        // Token 1 sends the cursor to readWalletCursor through onQueryComplete, and the reader
        // looks up exactly these column names.
        walletProvider.startQuery(1, null, MyContentProvider.WALLET_CONTENT_URI,
                new String[]{
                        "_id",
                        "walletItemType",
                        "articleId",
                        "name",
                        "publisher",
                        "thumbnailUrl",
                        "purchaseBusinessModel",
                        "purchaseBusinessModelCategory",
                        "state",
                        "packageName",
                        "remainingLicenses",
                        "purchaseDate",
                        "isAvailableForDevice",
                        "isOnlineDelivery"
                },
                null, null, null);
    }

    /**
     * Turns each row into a database WalletItem and replaces the cache content with the full list.
     * Null walletItemType and isOnlineDelivery values become null, an integer 1 reads as true, and
     * state and type strings must match enum names or valueOf throws. An empty cursor still calls
     * putAllItems, with an empty list.
     */
    private void readWalletCursor(Cursor cursor, Object cookie) {
        ArrayList<com.quaravex.android.app.games.database.wallet.WalletItem> walletItems = new ArrayList<>();

        while (cursor.moveToNext()) {
            long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            WalletItemType itemType = cursor.isNull(cursor.getColumnIndex("walletItemType")) ?
                    null :
                    WalletItemType.valueOf(
                            cursor.getString(cursor.getColumnIndex("walletItemType")));
            long articleId = cursor.getLong(cursor.getColumnIndex("articleId"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String publisher = cursor.getString(cursor.getColumnIndex("publisher"));
            String thumbnailUrl =
                    cursor.getString(cursor.getColumnIndex("thumbnailUrl"));
            String purchaseBusinessModel =
                    cursor.getString(cursor.getColumnIndex("purchaseBusinessModel"));
            PricingModel purchaseBusinessModelCategory = PricingModel.parse(
                    cursor.getString(
                            cursor.getColumnIndex("purchaseBusinessModelCategory")));
            ItemState state =
                    ItemState.valueOf(cursor.getString(cursor.getColumnIndex("state")));
            String packageName =
                    cursor.getString(cursor.getColumnIndex("packageName"));
            int remainingLicenses =
                    cursor.getInt(cursor.getColumnIndex("remainingLicenses"));
            boolean available =
                    cursor.getInt(cursor.getColumnIndex("isAvailableForDevice")) == 1;
            Boolean onlineDelivery =
                    cursor.isNull(cursor.getColumnIndex("isOnlineDelivery")) ?
                            null : (cursor.getInt(
                            cursor.getColumnIndex("isOnlineDelivery")) == 1);

            com.quaravex.android.app.games.database.wallet.WalletItem item =
                    new com.quaravex.android.app.games.database.wallet.WalletItem(rowId, itemType, articleId, name, publisher,
                            thumbnailUrl, purchaseBusinessModel, purchaseBusinessModelCategory, state,
                            packageName, remainingLicenses, cursor.getLong(cursor.getColumnIndex("purchaseDate")), available, onlineDelivery);

            walletItems.add(item);
        }

        walletCache.putAllItems(walletItems, true);
    }

    /**
     * Merges a server wallet list into the provider. Rows whose ids match received items get only
     * their changed fields written, in one batch; received items without a row are bulk inserted.
     * Returns true when missing items were looked for (a partial list or a count mismatch), when
     * the cursor or the installed-package set is unavailable, or for an empty partial list.
     * Returns false when a full list matched existing rows exactly or was empty.
     */
    public boolean updateLocalWallet(boolean receivedFullWallet, List<WalletItem> walletItems) {
        // The selection for n items is n copies of _id=? joined by OR, with a capacity of (5 + 4)
        // * n characters. Example: 3 items give a capacity of 27 and the string _id=? OR _id=? OR
        // _id=? with three id arguments.
        StringBuilder selectionBuilder = new StringBuilder(
                ("_id=?".length() + " OR ".length()) * walletItems.size());

        String[] selectionArgs = new String[walletItems.size()];

        for (int i = 0; i < walletItems.size(); i++) {
            selectionBuilder.append("_id=?");

            if (i != walletItems.size() - 1) {
                selectionBuilder.append(" OR ");
            }

            selectionArgs[i] = String.valueOf(walletItems.get(i).getItemId());
        }

        // Checked after the loop, which does nothing for an empty list: an empty full wallet
        // returns false and an empty partial one returns true.
        if (walletItems.isEmpty()) {
            return !receivedFullWallet;
        }

        final String selection = selectionBuilder.toString();
        final Cursor walletCursor = getContentResolver().query(MyContentProvider.WALLET_CONTENT_URI,
                new String[]{
                        "_id",
                        "walletItemType",
                        "remainingLicenses",
                        "packageName",
                        "isOnlineDelivery",
                        "state",
                        "isAvailable"
                }, selection, selectionArgs, null);
        int rowCount = walletItems.size();

        if (walletCursor == null) {
            Logger.info("MyApplication.updateLocalWallet: cursor null for info of received wallet items");

            return true;
        }

        final Set<String> installedPackages = PackageUtils.getInstalledPackageNames(this);
        if (installedPackages == null) {
            // Without the installed packages no state can be resolved; the local wallet stays.
            walletCursor.close();
            return true;
        }

        ArrayList<ContentProviderOperation> updateOps = new ArrayList<>();

        List<Long> rowIds = new ArrayList<>(rowCount);

        try {
            final int idIndex = walletCursor.getColumnIndex("_id");
            final int itemTypeIndex = walletCursor.getColumnIndex("walletItemType");
            final int remainingLicensesIndex = walletCursor.getColumnIndex("remainingLicenses");
            final int packageNameIndex = walletCursor.getColumnIndex("packageName");
            final int onlineDeliveryIndex = walletCursor.getColumnIndex("isOnlineDelivery");
            final int stateIndex = walletCursor.getColumnIndex("state");
            final int availableIndex = walletCursor.getColumnIndex("isAvailable");

            while (walletCursor.moveToNext()) {

                final long itemId = walletCursor.getLong(idIndex);
                final boolean hasItemType = !walletCursor.isNull(itemTypeIndex);
                final int remainingLicenses = walletCursor.getInt(remainingLicensesIndex);
                String packageName = walletCursor.getString(packageNameIndex);
                final boolean hasOnlineDelivery = !walletCursor.isNull(onlineDeliveryIndex);
                final ItemState state = ItemState.valueOf(walletCursor.getString(stateIndex));
                final boolean available = walletCursor.getInt(availableIndex) == 1;

                // Every id the query returns is recorded, so the insert step can tell which
                // received items have no row.
                rowIds.add(itemId);

                WalletItem walletItem = null;

                for (WalletItem receivedItem : walletItems) {
                    if (receivedItem.getItemId() == itemId) {
                        walletItem = receivedItem;

                        break;
                    }
                }

                // The query used the received ids, so each row is expected to match a received
                // item; a row without one stops the merge with IllegalArgumentException.
                if (walletItem == null) {
                    throw new IllegalArgumentException(
                            String.format(Locale.US,
                                    "Cannot find received wallet item for game %1$d although we queried database with " +
                                            "ids of received wallet items.",
                                    itemId));
                }

                // Each update targets one row by id. Yield is allowed after each operation, so a
                // long batch need not hold the provider's transaction throughout.
                ContentProviderOperation.Builder updateOp =
                        ContentProviderOperation.newUpdate(MyContentProvider.WALLET_CONTENT_URI)
                                .withSelection("_id = ?",
                                        new String[]{String.valueOf(itemId)})
                                .withYieldAllowed(true);

                boolean updatesMade = false;

                // Update remaining licenses.

                if (walletItem.getRemainingLicenses() != remainingLicenses) {
                    updatesMade = true;

                    updateOp.withValue("remainingLicenses",
                            walletItem.getRemainingLicenses());
                }

                // Add item type.

                if (!hasItemType) {
                    // Type, package name and online-delivery flag are filled in only when the row
                    // lacks them; values already stored are never overwritten.
                    updatesMade = true;

                    updateOp.withValue("walletItemType",
                            walletItem.getItemType().name());
                }

                // Update package name.

                if (TextUtils.isEmpty(packageName) && walletItem.hasBinaryDetails()) {
                    updatesMade = true;
                    // The new package name is kept in the local variable, so the state below is
                    // resolved against the installed packages with it.
                    packageName = walletItem.getBinaryDetails().getPackageName();

                    updateOp.withValue("packageName", packageName);
                }

                // Update online delivery flag.

                if (!hasOnlineDelivery) {
                    updatesMade = true;

                    updateOp.withValue("isOnlineDelivery",
                            walletItem.isOnlineDelivery());
                }

                // Update state.

                ItemState newState = resolveWalletState(state, packageName, walletItem, installedPackages);

                // Example: a NEW row whose package is now installed resolves to DONE and gets a
                // state update; an online-delivery item resolves to INVALID.
                if (state != newState) {
                    updatesMade = true;

                    updateOp.withValue("state", newState.toString());
                }

                if (available != walletItem.isAvailable()) {
                    updatesMade = true;

                    updateOp.withValue("isAvailable",
                            walletItem.isAvailable());
                }

                // A row with nothing to change adds no operation, so an unchanged wallet sends no
                // batch.
                if (updatesMade) {
                    updateOps.add(updateOp.build());
                }
            }
        } finally {
            walletCursor.close();
        }

        Logger.debug("MyApplication.updateLocalWallet: updateOps = %1$d", updateOps.size());

        // Execute content provider operations.
        if (updateOps.size() > 0) {
            // Batch failures are logged and skipped, and the insert step below still runs.
            try {
                getContentResolver().applyBatch("dz.ooredoo.android.app.store.database.contentprovider", updateOps);
            } catch (RemoteException ex) {
                Logger.warn(ex,
                        "MyApplication.updateLocalWallet: could not execute ContentProviderOperation.");
            } catch (OperationApplicationException ex) {
                Logger.warn(ex,
                        "MyApplication.updateLocalWallet: could not apply ContentProviderOperation.");
            }
        }

        // Add entries for new wallet items.
        if (!receivedFullWallet || walletItems.size() != rowIds.size()) {
            // Missing items are looked for when the list is partial or when fewer rows than items
            // came back; a full list that matches every row skips this step.
            List<ContentValues> newWalletItemContentValuesList = new ArrayList<>();

            for (WalletItem walletItem : walletItems) {
                boolean missing = true;

                for (Long rowId : rowIds) {
                    if (rowId.equals(walletItem.getItemId())) {
                        missing = false;

                        break;
                    }
                }

                if (missing) {
                    // New rows get their state from resolveWalletState with no current state:
                    // INVALID for online delivery, DONE when the package is installed, else NEW.
                    String packageName = walletItem.hasBinaryDetails() ?
                            walletItem.getBinaryDetails().getPackageName() : null;

                    newWalletItemContentValuesList.add(
                            com.quaravex.android.app.games.database.wallet.WalletItem.toContentValues(walletItem,
                                    resolveWalletState(null, packageName, walletItem, installedPackages)));
                }
            }

            Logger.debug("MyApplication.updateLocalWallet: newWalletItemContentValuesList = %1$d",
                    newWalletItemContentValuesList.size());

            if (newWalletItemContentValuesList.size() > 0) {
                getContentResolver().bulkInsert(MyContentProvider.WALLET_CONTENT_URI,
                        newWalletItemContentValuesList.toArray(
                                new ContentValues[newWalletItemContentValuesList.size()]));
            }

            // Returns true even when no missing item was found.
            return true;
        }

        return false;
    }

    /**
     * Maps a row's state to one that fits the device. Online-delivery items are always INVALID.
     * When the package is installed, a missing state or NEW becomes DONE; UPDATE, PAUSED,
     * IN_PROGRESS, FAILED and DONE are kept, and any other state reaches the exception. When it is
     * not installed, a missing state becomes NEW; NEW, PAUSED, IN_PROGRESS and FAILED are kept,
     * and any other state, such as DONE or UPDATE, becomes NEW.
     */
    private ItemState resolveWalletState(ItemState currentState, String packageName,
                                         WalletItem walletItem, Set<String> installedPackages) {
        if (walletItem.isOnlineDelivery()) {
            return ItemState.INVALID;
        } else if (installedPackages.contains(packageName)) {
            if (currentState == null) {
                return ItemState.DONE;
            } else {
                switch (currentState) {
                    case NEW:
                        return ItemState.DONE;
                    case UPDATE:
                    case PAUSED:
                    case IN_PROGRESS:
                    case FAILED:
                    case DONE:
                        return currentState;
                }
            }
        } else {
            if (currentState == null) {
                return ItemState.NEW;
            } else {
                switch (currentState) {
                    case NEW:
                    case PAUSED:
                    case IN_PROGRESS:
                    case FAILED:
                        return currentState;
                }
            }

            return ItemState.NEW;
        }

        throw new IllegalArgumentException(String.format(Locale.US, "Invalid WalletItemState %1$s.",
                currentState));
    }

    /**
     * Reconciles one cached item with the device. A DONE item whose package is gone becomes NEW,
     * and a NEW item whose package is installed becomes DONE, in the cache at once and in the
     * provider asynchronously. Returns whether the package is installed, or false without checking
     * when the item has no package name.
     */
    public boolean syncDownloadState(Context context,
                                     com.quaravex.android.app.games.database.wallet.WalletItem walletItem) {
        String packageName = walletItem.getPackageName();

        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        boolean packageExists = PackageUtils.isPackageInstalled(context, packageName);

        if (walletItem.getState() == ItemState.DONE && !packageExists) {
            walletCache.applyStateAndFlag(walletItem.getRowId(), ItemState.NEW, 0);

            updateWalletState(walletItem.getRowId(), ItemState.DONE, ItemState.NEW);
        } else if (walletItem.getState() == ItemState.NEW && packageExists) {
            walletCache.applyStateAndPackage(walletItem.getRowId(), ItemState.DONE, packageName);

            updateWalletState(walletItem.getRowId(), ItemState.NEW, ItemState.DONE);
        }

        return packageExists;
    }

    /**
     * The selection also matches the old state, so the update writes nothing if the row changed
     * state in the meantime; its completion reaches the empty onUpdateComplete.
     */
    private void updateWalletState(final long walletItemId, ItemState oldState, ItemState newState) {
        ContentValues values = new ContentValues();
        values.put("state", newState.toString());

        walletProvider.startUpdate(0, null,
                MyContentProvider.WALLET_CONTENT_URI, values,
                String.format(Locale.US, "%1$s = ? AND %2$s = ?", "_id",
                        "state"),
                new String[]{String.valueOf(walletItemId), oldState.toString()});
    }

    public boolean isItemDeliverable(
            com.quaravex.android.app.games.database.wallet.WalletItem item) {
        return isWalletItemDeliverable(item.getPurchaseBusinessModelCategory(), item.getRemainingLicenses());
    }

    /**
     * No licenses left means not deliverable under any model, while a null model with licenses
     * left is deliverable. ALL_YOU_CAN_EAT items depend on an active games club subscription, the
     * listed free and paid models always pass, and any other PricingModel value throws
     * UnsupportedOperationException.
     */
    public boolean isWalletItemDeliverable(PricingModel purchaseBusinessModelCategory,
                                           int remainingLicenses) {
        if (remainingLicenses == 0) {
            return false;
        }

        if (purchaseBusinessModelCategory == null) {
            return true;
        }

        boolean deliverable;

        switch (purchaseBusinessModelCategory) {
            case FREE:
            case FREEMIUM:
            case CONTINGENT_SUBSCRIPTION:
            case PRICE_PER_DOWNLOAD:
            case PRICE_PER_DOWNLOAD_AND_INAPP:
                deliverable = true;
                break;
            case ALL_YOU_CAN_EAT:
                deliverable = subscriptionInfo.hasGamesClubSubscriptionEnabled();
                break;
            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                        "MyApplication.isWalletItemDeliverable does not support %1$s.",
                        purchaseBusinessModelCategory));
        }

        return deliverable;
    }

    /**
     * Sends a fixed version number and the device API level; the result goes to handleUpdateCheck.
     */
    public void checkForUpdates() {
        Logger.debug("Starting update check...");

        startServiceWithReceiver(
                GetUpdatedClientAppInformationIntentService.createIntent(this,
                        21, Build.VERSION.SDK_INT));
    }

    /**
     * On success, a null appInformation extra means there is no newer version; otherwise the offer
     * is tracked and shown as a notification.
     */
    private void handleUpdateCheck(int resultCode, Bundle resultData) {
        if (resultCode != Activity.RESULT_OK) {
            Logger.error("Failed to check for updates.");
        } else {
            final AppUpdateInfo appUpdateInfo =
                    resultData.getParcelable("appInformation");

            if (appUpdateInfo == null) {
                Logger.debug("No new version.");
            } else {
                Logger.info("There's new version %1$s (%2$d) for update, showing notification.",
                        appUpdateInfo.getVersionName(), appUpdateInfo.getVersionCode());

                autoLoginHelper.trackNewAppInfo(appUpdateInfo);
                showUpdateNotification(appUpdateInfo);
            }
        }
    }

    /**
     * A tap opens the store's launcher activity with the update info attached as the
     * appInformation extra. FLAG_UPDATE_CURRENT refreshes the extras of an existing pending
     * intent, and the fixed notification id 2 replaces an earlier update notification instead of
     * adding a second one.
     */
    private void showUpdateNotification(AppUpdateInfo appUpdateInfo) {
        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String title = getString(R.string.firstAppUpdate_notificationTitle);
        String message = getString(R.string.firstAppUpdate_notificationMessage);
        Intent resultIntent = getPackageManager().getLaunchIntentForPackage("dz.ooredoo.android.app.store");
        // The store's task starts anew (a running one would only come to the front), and the
        // launcher hands its extras on to MainActivity, which downloads the offered version.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.putExtra("appInformation", appUpdateInfo);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(MyApplication.this, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_small_icon)
                        .setColor(ContextCompat.getColor(MyApplication.this, R.color.notification_color))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);

        notificationManager.notify(2, builder.build());
    }

    /**
     * Only delete and query completions with token 1 do anything. The other callbacks are empty,
     * so completions such as those from updateWalletState have no effect here.
     */
    private ContentQueryHandler.ContentObserverListener walletQueryCallback = new ContentQueryHandler.ContentObserverListener() {
        @Override
        public void onBatchComplete(int token, Object cookie, ContentChangeInfo changeInfo) {

        }

        @Override
        public void onInsertComplete(int token, Object cookie, Uri uri) {

        }

        @Override
        public void onUpdateComplete(int token, Object cookie, int count) {

        }

        @Override
        public void onBulkInsertComplete(int token, Object cookie, int count) {

        }

        @Override
        public void onDeleteComplete(int token, Object cookie, int count) {
            switch (token) {
                case 1:
                    onWalletDeleted(cookie, count);
                    break;
            }
        }

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Any cursor the token 1 branch has not already closed, including one for another
            // token, is closed below; the isClosed check keeps it from being closed twice.
            if (cursor != null) {
                switch (token) {
                    case 1:
                        try {
                            readWalletCursor(cursor, cookie);
                        } finally {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                        break;
                }
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    };

    /**
     * Given to loginClient. Its session callbacks throw UnsupportedOperationException, so that
     * client must never need login state, receive a refresh token or trigger a relogin; only the
     * content fingerprint is answered.
     */
    private RestClient.SessionListener unsupportedAuthListener = new RestClient.SessionListener() {
        @Override
        public boolean isUserLoggedIn() {
            throw new UnsupportedOperationException("Logged-in state shall not be required!");
        }

        @Override
        public void onRefreshTokenReceived(String refreshToken) {
            throw new UnsupportedOperationException("Refresh token should never be received.");
        }

        @Override
        public void onReloginRequired(RestRequest request) {
            throw new UnsupportedOperationException("Re-login is not supported!");
        }

        @Override
        public long getContentFingerprint() {
            return appSettings.getContentFingerprint();
        }
    };

    /**
     * Connects oeClient to this class: login state comes from the account token, received refresh
     * tokens are stored on the account, relogin goes through the shared latch, and the current
     * content fingerprint is returned.
     */
    private RestClient.SessionListener authListener = new RestClient.SessionListener() {
        @Override
        public boolean isUserLoggedIn() {
            return isLoggedIn();
        }

        @Override
        public void onRefreshTokenReceived(String refreshToken) {
            setRefreshToken(refreshToken);
        }

        @Override
        public void onReloginRequired(RestRequest request) throws RequestException {
            relogin(request);
        }

        @Override
        public long getContentFingerprint() {
            return appSettings.getContentFingerprint();
        }
    };

    /**
     * Handed to AnalyticsTracker so it can ask whether a user is logged in.
     */
    private Eligibility loggedInChecker = new Eligibility() {
        @Override
        public boolean isEligible() {
            return isLoggedIn();
        }
    };

    /**
     * Monitor for every read and write of reloginLatch.
     */
    private final Object lock = new Object();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the application, the
     * main thread, so onChange runs there.
     */
    private final ContentObserver walletContentObserver = new ContentObserver(new Handler()) {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onChange(boolean selfChange) {
            // The single-argument form forwards to the two-argument one, so both paths behave the
            // same; the uri is not used.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (isLoggedIn()) {
                queryWalletItems();
            }
        }
    };

}
