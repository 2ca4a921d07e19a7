/*
 * Hosts the store's home screen: a tab bar over a view pager whose pages are built from a CMS home
 * configuration fetched by an intent service. onCreate either relaunches through the splash screen
 * or sets up the views, forwards to a target screen named in the intent, handles any link URI and
 * starts the configuration request. The timestamped result feeds showConfiguration, which builds
 * the page list and selects currentPage. currentPage and fromDrawer are shared by link handling,
 * drawer navigation, page swipes and selection, and a content reload resets them to their launch
 * values. Static builders create the intents that launch this screen for app entry, page
 * navigation and deep links.
 */
package com.quaravex.android.app.games.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.quaravex.android.app.games.adapters.GamePagerAdapter;
import com.quaravex.android.app.games.fragments.CmsCollectionFragment.CmsPageListener;
import com.quaravex.android.app.games.fragments.TeaserPopupDialog2;
import com.quaravex.android.app.games.communication.services.oe.GetCmsCollectionIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetCmsConfigurationIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetSubscriptionTeaserPopupIntentService;
import com.quaravex.android.app.games.model.DisplayMode;
import com.quaravex.android.app.games.model.Destination;
import com.quaravex.android.app.games.model.MenuEntry;
import com.quaravex.android.app.games.model.NavigationItem;
import com.quaravex.android.app.games.model.Token;
import com.quaravex.android.app.games.model.WalletEntry;
import com.quaravex.android.app.games.model.DownloadStatus;
import com.quaravex.android.app.games.application.StubDefaults;
import com.quaravex.android.app.games.services.PurchaseService;
import com.quaravex.android.app.games.updates.AppUpdateDownloadTask;
import com.quaravex.android.app.games.updates.UpdateResult;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.dialog.AlertDialogs;
import com.quaravex.android.app.games.utils.network.NetworkUtils;
import com.quaravex.android.app.games.views.CustomViewPager;
import com.quaravex.android.app.games.views.SlidingTabLayout;
import com.quaravex.android.cms.dto.CmsCollection;
import com.quaravex.android.cms.dto.CmsHome;
import com.quaravex.android.cms.dto.CmsItemDTO;
import com.quaravex.android.cms.dto.TeaserItem;
import com.quaravex.android.config.dto.ActionType;
import com.quaravex.android.config.dto.AppUpdateInfo;
import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.Tracking;
import net.hockeyapp.android.UpdateManager;

/**
 * Implements CmsPageListener so page fragments can report their page back through
 * onPageSelected(WalletEntry).
 */
public class MainActivity extends AbstractActivity implements CmsPageListener {
	/**
	 * Read from the intent; when true, onCreate skips the startup login check and the next
	 * onResume shows the re-login dialog.
	 */
	private boolean reLoginRequested;
	private SlidingTabLayout tabBar;
	private CustomViewPager tabPager;
	private GamePagerAdapter pagesAdapter;
	private View loadingProgressBar;
	/**
	 * defaultPage is the page chosen at launch and is restored on a content reload; currentPage is
	 * the page selectCurrentPage scrolls to.
	 */
	private NavigationItem defaultPage;
	private NavigationItem currentPage;
	/**
	 * fromDrawer is passed to the selected page via setInstalled and is cleared after each
	 * selectPage; initialFromDrawer keeps the launch value for content reloads.
	 */
	private boolean initialFromDrawer;
	private boolean fromDrawer;
	/**
	 * Teaser popup collection from the last configuration; its release id is compared with the
	 * stored last one before the popup is fetched.
	 */
	private CmsCollection teaserCollection;
	/**
	 * Banner collection handed to the adapter with the pages; it is left unset when the stored
	 * content version is 2.
	 */
	private CmsCollection configuredCollection;

	/**
	 * Supplies the default page and returns the page list built from the candidate pages.
	 */
	private ItemListProvider pageFactory = new DefaultPageFactory();

	/**
	 * Packs launch options into extras that onCreate and onNewIntent read back; when an incoming
	 * intent is given, its data URI replaces uri and its extras are merged in.
	 */
	public static Intent buildIntent(Context context, Uri uri,
			String campaignId, boolean isAppEntry,
			boolean reLoginRequestReceived, boolean isFromDrawer,
			NavigationItem pageType, Intent intent, int flags) {
		Intent ret = new Intent(context, MainActivity.class);

		ret.setData(uri);

		ret.putExtra("campaignId", campaignId);
		ret.putExtra("isAppEntry", isAppEntry);
		ret.putExtra("reLoginRequestReceived", reLoginRequestReceived);
		ret.putExtra("isFromDrawer", isFromDrawer);

		if (pageType != null)
			ret.putExtra("pageType", pageType.name());

		if (intent != null) {
			Uri uri2 = intent.getData();
			if (uri2 != null)
				ret.setData(uri2);

			// The extras put above make this check pass, so the incoming extras are merged over
			// them and any same-named key in intent, such as isAppEntry, replaces the value just
			// set.
			if (ret.getExtras() != null && !ret.getExtras().isEmpty())
				ret.putExtras(intent);
		}

		// setFlags replaces all flags; passing 0 leaves none set.
		ret.setFlags(flags);

		return ret;
	}

	public static Intent buildAppEntryIntent(Context context,
			boolean reLoginRequestReceived, Intent intent) {
		// Marks an app entry so onCreate does not send a task-root start back to the splash
		// screen, and carries over the launching intent's data and extras.
		return buildIntent(context, null, null, true, reLoginRequestReceived,
				false, null, intent, 0);
	}

	public static Intent buildPageIntent(Context context,
			NavigationItem pageType) {
		// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainActivity in the task;
		// when the intent reaches that instance, onNewIntent selects pageType.
		return buildIntent(context, null, null, false, false, true, pageType,
				null, Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	public static Intent buildDeepLinkIntent(Context context, Uri uri,
			String campaignId) {
		// Neither app entry nor drawer, so a start at the task root goes through the splash
		// screen, which receives uri as the launch URI.
		return buildIntent(context, uri, campaignId, false, false, false, null,
				null, 0);
	}

	/**
	 * Returns the same indicator colour for every tab position.
	 */
	private SlidingTabLayout.TabColorizer tabColorizer = new SlidingTabLayout.TabColorizer() {
		@Override
		public int getIndicatorColor(int position) {
			int ret = ContextCompat.getColor(MainActivity.this,
					R.color.main_tabBar_indicator);
			return ret;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The logger started here is stopped once the configuration has been shown in
		// handleCmsNavigationResult.
		getLogger().start();

		boolean isAppEntry = getIntent().getBooleanExtra("isAppEntry", false);

		setContentView(R.layout.activity_main);

		// Relaunches through the splash screen when content is not loaded yet, or when this
		// activity is the task root without the app-entry flag, such as a deep-link intent
		// starting a new task; the URI is stored on the application so it survives the relaunch.
		if (!getApp().getContentReady()
				|| (isTaskRoot() && !isAppEntry)) {
			getApp().setLaunchUri(getIntent().getData());
			SplashActivity.relaunchWithTarget(this, Destination.MAIN);

			return;
		}
		// Without connectivity setup stops here, leaving the views, adapter and pages unset.
		if (!NetworkUtils.checkConnectivity(this)) {
			return;
		}

		if (isFinishing()) {
			return;
		}

		initialFromDrawer = getIntent().getBooleanExtra("isFromDrawer", false);
		fromDrawer = initialFromDrawer;

		// NavigationItem.valueOf throws IllegalArgumentException for a pageType that names no
		// constant; the fallback name applies only when the extra exists with a null value.
		if(getIntent().hasExtra("pageType")){
			defaultPage = NavigationItem.valueOf(getIntent().getExtras()
				.getString("pageType", pageFactory.getFragment().name()));
		}else{
			defaultPage = pageFactory.getFragment();			
		}		
		currentPage = defaultPage;

		reLoginRequested = getIntent().getBooleanExtra(
				"reLoginRequestReceived", false);

		tabBar = (SlidingTabLayout) findViewById(R.id.main_tabBar);
		tabPager = (CustomViewPager) findViewById(R.id.main_tabPager);
		loadingProgressBar = findViewById(R.id.main_loadingProgressBar);

		tabBar.setTabViews(R.layout.activity_main_tab_bar_title,
				R.id.main_tabBar_title_text,
				R.id.main_tabBar_title_text_selected);

		tabBar.setCustomTabColorizer(tabColorizer);

		tabPager.setOffscreenPageLimit(getResources().getInteger(
				R.integer.main_tabCachedSiblingCount));

		// The adapter starts with no sections; showConfiguration fills them once the configuration
		// arrives.
		pagesAdapter = new GamePagerAdapter(getSupportFragmentManager());
		tabPager.setAdapter(pagesAdapter);
		tabPager.setEnabled(false);
		tabPager.addOnPageChangeListener(pageChangeListener);

		setupToolbarWithNavigation(true, getResources().getBoolean(R.bool.toolbar_title_enabled));
		setupActionBarTitle(R.string.main_title);
		setupDrawer();

		// Forwarding runs before handleLink; when it starts another screen it clears the intent
		// data, so handleLink then finds no URI and returns.
		forwardToTargetActivity();
		// The store version offered by the update notification (MyApplication.showUpdateNotification).
		AppUpdateInfo appUpdateInfo = getIntent().getParcelableExtra("appInformation");
		// Only binary-download updates are fetched here; the outcome goes to
		// appUpdateResultListener.
		if (appUpdateInfo != null && appUpdateInfo.getUrlType() == ActionType.BINARY_DOWNLOAD) {
			new AppUpdateDownloadTask(this, appUpdateResultListener).execute(appUpdateInfo.getUrl());
		}
		handleLink(false);
		if (!reLoginRequested) {
			getApp().checkLoginOnStartup();
		}

		checkPlayServices(true);
		if(getApp().isLoggedIn()){
			getApp().requestSubscriptionInfo();
			checkGcmRegistration();
		}
		
		
		// Each onCreate sends a fresh configuration request tagged with a new timestamp.
		requestCmsConfiguration();

		if (this.getResources().getBoolean(R.bool.promoDialog_enabled)){
			showPromoDialog();
		}
		
		
	}

	private void showPromoDialog() {
		// Shown once: the preference flag is set right after the first display.
		if(!getPreferences().isPromoPopupDialogAlreadyDisplayed()){
			AlertDialog ad = AlertDialogs.showDialog(this, R.string.promoDialog_title, R.string.promoDialog_message, R.style.promoDialog);
			ad.show();
			// The dialog's button is only available after show(), so its colour is set afterwards.
			ad.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.commonButton_flat_primary_textColor));
			getPreferences().setPromoPopupDialogAlreadyDisplayed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The bind may complete later; onServiceConnected then sends the same message 5, so the
		// message goes out whether or not the service was already bound.
		bindToService(PurchaseService.class);
		if (serviceBound) {
			sendServiceMessage(5, null, null);
		}
		// Sections stay empty until the configuration has been shown; after that every resume
		// scrolls smoothly back to currentPage.
		if(!pagesAdapter.getSections().isEmpty()){
			reselectCurrentPage();
		}
		registerCrashManager();
		registerUpdateManager();
		startUsageTracking();
		// Cleared both in the field and in the intent, so a later resume or a recreation from this
		// intent does not show the dialog again.
		if (reLoginRequested) {
			showReLoginDialog();
			reLoginRequested = false;
			getIntent().putExtra("reLoginRequestReceived", false);
		}

		if (this.getResources().getBoolean(R.bool.subscriptionTeaserPopup_enabled)) {
			requestSubscriptionTeaserPopup();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		super.onServiceConnected(name, binder);

		sendServiceMessage(5, null, null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes getIntent return the new intent, which handleLink and the extras below
		// read.
		setIntent(intent);

		// true lets a highlights link switch tabs at once, since the pages already exist here.
		handleLink(true);

		fromDrawer = getIntent().getBooleanExtra("isFromDrawer", false);

		// Only an explicit pageType changes the tab; a new intent without it leaves currentPage as
		// it is.
		if (getIntent().hasExtra("pageType")) {
			currentPage = NavigationItem.valueOf(getIntent().getExtras()
					.getString("pageType", pageFactory.getFragment().name()));
			selectCurrentPage(false);
		}
	}

	@Override
	protected void onPause() {
		// Update and usage tracking are unregistered before the superclass pause, matching their
		// registration in onResume.
		unregisterUpdateManager();
		stopUsageTracking();
		super.onPause();
	}

	@Override
	protected boolean usesHomeButton() {
		return false;
	}

	@Override
	protected void handleServiceResult(int resultCode, Bundle data, String tag) {
		super.handleServiceResult(resultCode, data, tag);

		// Configuration results carry their request's timestamp, and only the latest request's
		// result is applied, so replies to requests superseded by a content reload are dropped.
		if (GetCmsConfigurationIntentService.TAG.equals(tag)) {
			if (data.getLong("startTimestamp") == getRequestTimestamp()) {
				handleCmsNavigationResult(resultCode, data);
			}
		}
		else if(GetCmsCollectionIntentService.TAG.equals(tag)){
			// valueOf throws if collectionTypeName is missing or unknown; only teaser popup
			// collections are acted on.
			DisplayMode displayMode = DisplayMode.valueOf(data.getString("collectionTypeName"));
			switch (displayMode) {

			case TEASER_POPUP:
				handleTeaserPopupCollectionResult(resultCode, data);
				break;

			default:
				break;
			}
		}

	}

	@Override
	protected void navigateToMainPage(MenuEntry categoryEntry){
		// Setting fromDrawer makes the next selectPage pass true to setInstalled for the chosen
		// page.
		currentPage = categoryEntry.getNavigationItem();
		this.fromDrawer = true;
		reselectCurrentPage();
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			// Message 5 goes to the purchase service each time a swipe settles.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				sendServiceMessage(5, null, null);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			selectPage(position);
		}
	};

	/**
	 * Hands the downloaded store update to the package installer; a failed download shows the
	 * known-error dialog.
	 */
	private AppUpdateDownloadTask.ResultListener appUpdateResultListener = new AppUpdateDownloadTask.ResultListener() {
		@Override
		public void onUpdateResult(UpdateResult result) {
			switch (result.getStatus()) {
			case OK:
				getTracker().trackDownloadSucceeded();
				installApk(result.getFile().getPath());
				break;
			case CANCELLED:
				getTracker().trackDownloadCancelled();
				break;
			case ERROR_EXTERNAL_STORAGE_NOT_WRITABLE:
				getTracker().trackDownloadStorageNotWritable();
				// The error key embeds the status, e.g. Download_App_Update_ERROR_NO_SPACE_LEFT
				// when the status prints as its constant name.
				showKnownError("Download_App_Update_%s", result.getStatus());
				break;
			case ERROR_NO_SPACE_LEFT:
				getTracker().trackDownloadNoSpace();
				showKnownError("Download_App_Update_%s", result.getStatus());
				break;
			default:
				getTracker().trackDownloadOtherError();
				showKnownError("Download_App_Update_%s", result.getStatus());
				break;
			}
		}
	};

	/**
	 * Reads the targetActivity extra and starts the matching screen from this intent; MAIN starts
	 * nothing, and Destination.valueOf throws for a name that is not a constant.
	 */
	private void forwardToTargetActivity() {
		Intent intent = null;

		if (getIntent().hasExtra("targetActivity")) {
			Destination target = Destination.valueOf(getIntent().getStringExtra(
					"targetActivity"));
			switch (target) {
			case MAIN:
				break;
			case GAME_DETAILS:
				intent = GameDetailsActivity.createFromIntent(this, getIntent());
				break;
			case GENRE_DETAILS:
				intent = GenreDetailsActivity
						.createIntentFromIntent(this, getIntent());
				break;
			case CATEGORY_DETAILS:
				intent = CategoryDetailsActivity.createForwardIntent(this,
						getIntent());
				break;
			case DEVELOPER_DETAILS:
				intent = createPromotionIntent(this, getIntent(), DeveloperDetailsActivity.class);
				break;
			case WALLET:
				intent = WalletActivity.createIntent(this, getIntent());
				break;
			case SUBSCRIPTIONS:
				intent = SubscriptionsActivity.newIntentFromIntent(this,
						getIntent());
				break;
			default:
				// Destinations without a case start nothing, so the intent data remains for
				// handleLink.
				Logger.warnRes(R.string.mainActivity_targetActivity_unknown, target);
				break;
			}

			if (intent != null) {
				startActivity(intent);
				// The forwarded screen opens the link; the home screen must not open it again.
				getIntent().setData(null);
			}
		}
	}

	/**
	 * Tries the handlers in order and stops at the first that accepts the URI; any URI neither one
	 * accepts is opened through openUrl.
	 */
	private void handleLink(boolean fromNewIntent) {
		Uri uri = getIntent().getData();

		if (uri == null) {
			return;
		}
		if (handleHighlightsLink(uri, fromNewIntent)) {
			return;
		}
		if (handleVoucherLink(uri)) {
			return;
		}
		handleUnmatchedLink(uri);
	}

	private boolean handleHighlightsLink(Uri uri, boolean fromNewIntent) {

		// Matches a path under the highlights deep-link prefix or, when StubDefaults.isDisabled()
		// returns true, a scheme and host equal to the strings StubDefaults names.
		boolean deepLinkHighlights = uri.getPath().startsWith(
				getString(R.string.deepLink_prefix_highlights));
		boolean universalLinkHighlights = StubDefaults.isDisabled()
				&& uri.getScheme().equals(getString(StubDefaults.zeroCount()))
				&& uri.getHost().equals(getString(StubDefaults.zeroIndex()));

		if (deepLinkHighlights || universalLinkHighlights) {
			currentPage = NavigationItem.HIGHLIGHTS;
			// From onCreate the pages do not exist yet; setting currentPage is enough, as
			// showConfiguration selects it once they are built.
			if (fromNewIntent) {
				selectCurrentPage(false);
			}
			return true;
		}

		return false;
	}

	private boolean handleVoucherLink(Uri uri) {
		// With vouchers disabled the URI falls through to handleUnmatchedLink.
		if (!isVoucherEnabled()) {
			return false;
		}

		boolean deepLink = uri.getPath().startsWith(
				getString(R.string.deepLink_prefix_redeem_voucher));
		boolean universalLink = StubDefaults.isDisabled()
				&& uri.getScheme().equals(getString(StubDefaults.zeroCount()))
				&& uri.getHost().equals(getString(StubDefaults.zeroOffset()));

		if (deepLink || universalLink) {
			String voucherCode;
			// For a deep link the code is taken only when something follows the prefix and a
			// slash: with prefix P, path P/ABC12 gives ABC12, while P or P/ gives null.
			if (deepLink) {
				String prefix = getString(R.string.deepLink_prefix_redeem_voucher) + "/";
				if (uri.getPath().startsWith(prefix) && !uri.getPath().equals(prefix)) {
					voucherCode = uri.getLastPathSegment();
				} else {
					voucherCode = null;
				}
			} else {
				voucherCode = uri.getLastPathSegment();
			}

			// The token may hold a null code; it is passed on either way.
			Token token = new Token(voucherCode);

			// Logged-out users get the auto-login dialog carrying the token; logged-in users go
			// straight to redemption.
			if (!(getApp().isLoggedIn())) {
				showAutoLoginDialog(null, token);
			} else {
				showVoucherRedeemForToken(token);
			}
			return true;
		}

		return false;
	}

	private void handleUnmatchedLink(Uri uri) {
		openUrl(uri.toString());
	}

	private void requestCmsConfiguration() {
		Logger.warn("MainActivity.getCmsConfiguration: getting configuration...");
		// The new timestamp travels with the request and is matched in handleServiceResult.
		markRequestTimestamp();
		Intent gettingConfigurationProcess = GetCmsConfigurationIntentService.buildIntent(this,
				getRequestTimestamp());
		startServiceWithCallback(gettingConfigurationProcess);
	}

	private void handleCmsNavigationResult(int resultCode, Bundle data) {
		// Codes 1 and 0 only hide the progress bar, 0 also showing the Query_Data_Main error; any
		// other code must carry a configuration.
		if (resultCode == 1) {
			loadingProgressBar.setVisibility(View.GONE);
		} else if (resultCode == 0) {
			Logger.info(
					"MainActivity.onGetCmsConfigurationResultReceived: failed to get configuration, resultCode = %1$d",
					resultCode);
			loadingProgressBar.setVisibility(View.GONE);
			showKnownError("Query_Data_Main");
		} else {
			CmsHome config = data.getParcelable("configuration");
			if (config == null) {
				// A result without a configuration ends in the exception built by AppUtils.
				throw AppUtils.newDidNotReturnException(
						GetCmsConfigurationIntentService.TAG,
						"configuration");
			}
			showConfiguration(config);
			// Teaser popups are skipped when this launch forwarded to another screen.
			if(!getIntent().hasExtra("targetActivity"))
				setTeaserCollection(config.getTeaserPopups());
			getLogger().stop();

			loadingProgressBar.setVisibility(View.GONE);
		}
	}

	private void setTeaserCollection(CmsCollection collection) {
		this.teaserCollection = collection;
		// Requests the popup only when the release differs from the stored one, whose default is
		// -1: stored 7 and release 7 skips it, while release 8 fetches it.
		if(teaserCollection!= null && getPreferences().getLastTeaserPopupReleaseId(-1L) != this.teaserCollection.getReleaseId()){
			requestTeaserPopupCollection();		
		}
	}

	private void requestTeaserPopupCollection() {
		Intent collectionIntent = GetCmsCollectionIntentService.buildIntent(this, teaserCollection.getId(), DisplayMode.TEASER_POPUP);
		startServiceWithCallback(collectionIntent);
	}

	private void handleTeaserPopupCollectionResult(int resultCode, Bundle data) {
		// Other result codes are ignored.
		if (resultCode == Activity.RESULT_OK) {
			CmsCollection collection = data.getParcelable("collection");

			if (collection == null) {
				throw new IllegalArgumentException(getString(R.string.abstractActivity_getTeaserPopupItems_missingData));
			}

			CmsItemDTO[] itemDTOs = collection.getItems();
			if (itemDTOs == null || itemDTOs.length == 0) {
				return;
			}

			// Only the first item is shown, and the cast throws ClassCastException if it is not a
			// TeaserItem.
			TeaserItem item = (TeaserItem) itemDTOs[0];

			TeaserPopupDialog2 teaserDialog = TeaserPopupDialog2.newInstance(
					teaserCollection.getReleaseId(), item);

			// commitAllowingStateLoss lets the dialog be added even when the result arrives after
			// the activity state was saved.
			getSupportFragmentManager().beginTransaction().add(teaserDialog ,"teaserPopupDialog").commitAllowingStateLoss();
		}
	}

	private void requestSubscriptionTeaserPopup() {
		Intent intent = GetSubscriptionTeaserPopupIntentService.newIntent(this.getApplicationContext());
		startServiceWithCallback(intent);
	}

	@Override
	protected void onContentReloadRequested() {
		// Reloads only when the shown content version differs from the stored one: state returns
		// to launch values, a fresh adapter empties the tabs and a new request is sent, whose
		// timestamp makes older replies stale.
		if (getContentVersion() != getPreferences().getContentVersion()) {
			loadingProgressBar.setVisibility(View.VISIBLE);
			currentPage = defaultPage;
			fromDrawer = initialFromDrawer;
			configuredCollection = null;
			teaserCollection = null;
			pagesAdapter = new GamePagerAdapter(getSupportFragmentManager());
			tabPager.setAdapter(pagesAdapter);
			tabBar.setViewPager(tabPager);
			requestCmsConfiguration();
		}

		super.onContentReloadRequested();
	}

	private void showConfiguration(CmsHome result) {

		final List<WalletEntry> pageItems = buildPages(result);

		Logger.info("MainActivity.initializePages: got %1$d pages", pageItems.size());

		if (getPreferences().getContentVersion() != 2) {
			configuredCollection = result.getBanners();
		}

		// Pages and banners reach the adapter together; the tab bar is then bound to the pager
		// again so it reflects the new sections.
		pagesAdapter.setSections(pageItems, this.configuredCollection);
		tabBar.setViewPager(tabPager);

		// Jumps without animation to currentPage, which a link or pageType may have set before the
		// pages existed.
		selectCurrentPage(false);
	}

	private List<WalletEntry> buildPages(CmsHome config) {
		// Each candidate is null when the configuration lacks its collection; the thumbnailUrl
		// argument holds the label later used as the analytics key and as the error-key suffix.
		WalletEntry genres = createPage(config.getGenres(), DisplayMode.GRID, NavigationItem.GENRES,
				"Category Overview",
				"Category", "",
				"");

		WalletEntry highlights = createPage(config.getHighlights(), DisplayMode.HIGHLIGHTS,
				NavigationItem.HIGHLIGHTS, "Category Highlights",
				"Home", "",
				"");

		WalletEntry topDownloads = createPage(config.getTopDownloads(), DisplayMode.LIST,
				NavigationItem.TOP_DOWNLOADS, "Category Top",
				"Category", "",
				"");
		
		WalletEntry newArticles = createPage(config.getNewArticles(), DisplayMode.LIST, NavigationItem.NEW_GAMES,
				"Category New",
				"Category", "", "");

		WalletEntry recommended = createPage(config.getRecommendedArticles(),
				DisplayMode.LIST, NavigationItem.RECOMMENDED, "Category Recommended",
				"Category", null, null);

		WalletEntry gamesClub = createPage(config.getGamesClub(), DisplayMode.LIST, NavigationItem.GAMES_CLUB,
				"Category Games Club",
				"Category", null, null);
		
		WalletEntry free = createPage(config.getFreeArticles(), DisplayMode.LIST, NavigationItem.FREE,
				"Category Free",
				"Category", null, null);
		
		WalletEntry editorsChoice = createPage(config.getEditorialSelection(), DisplayMode.LIST,
				NavigationItem.EDITORS_CHOICE, "Category Editors Choice",
				"Category", null, null);

		// The result of pageFactory.getItems is stripped of null entries, so every section holds a
		// real page.
		List<WalletEntry> result = pageFactory.getItems(genres, highlights, topDownloads, newArticles,
				recommended, gamesClub, free, editorsChoice);
		
		List<WalletEntry> temp = new ArrayList<WalletEntry>();
		for (WalletEntry page : result)
			if(page != null)
				temp.add(page);
		result = temp;

		return result;
	}

	private WalletEntry createPage(CmsCollection collection,
			DisplayMode displayMode, NavigationItem navigationItem,
			String thumbnailUrl, String name, String subtitle,
			String subtitle2) {
		WalletEntry page = null;
		// Returns null for a missing collection; buildPages removes such entries.
		if (collection != null) {
			page = new WalletEntry();
			page.setWalletItem(collection);
			page.setDisplayMode(displayMode);
			page.setNavigationItem(navigationItem);
			page.setThumbnailUrl(thumbnailUrl);
			page.setName(name);
			page.setSubtitle(subtitle);
			page.setDescription(subtitle2);
		}
		return page;
	}

	private void reselectCurrentPage() {
		selectCurrentPage(true);
	}

	/**
	 * Linear search for currentPage: with sections GENRES, HIGHLIGHTS, TOP_DOWNLOADS and
	 * currentPage HIGHLIGHTS, index becomes 1.
	 */
	private void selectCurrentPage( boolean smoothScroll) {
		int index = 0;
		boolean found = false;

		for (WalletEntry item : pagesAdapter.getSections()) {
			if (item.getNavigationItem() == currentPage) {
				found = true;
				break;
			}
			index++;
		}

		// Fall back to the first page when the current page is not present
		if (!found) {
			index = 0;
			// With no sections at all, index stays 0 and currentPage keeps its value.
			if (!pagesAdapter.getSections().isEmpty()) {
				currentPage = pagesAdapter.getSections().get(0).getNavigationItem();
			}
		}

		tabPager.setCurrentItem(index, smoothScroll);
	}

	private WalletEntry findPage(NavigationItem navigationItem) {
		for (WalletEntry item : pagesAdapter.getSections()) {
			if (item.getNavigationItem() == navigationItem) {
				return item;
			}
		}

		return null;
	}

	private void selectPage(int position) {
		// position indexes the adapter's sections directly.
		WalletEntry page = pagesAdapter.getSections().get(position);
		page.setInstalled(fromDrawer);

		// A failed page shows its error once, and setFeatured(true) keeps later selections from
		// showing it again; a loaded page is tracked instead.
		if (page.getStatus() == DownloadStatus.FAILED && !page.isFeatured()) {
			showKnownError("Query_Data_%s", page.getThumbnailUrl());
			page.setFeatured(true);
		} else if (page.getStatus() == DownloadStatus.SUCCEEDED) {
			trackPage(page);
			loadPageFragment(page);
		}

		NavigationItem navigationItem = page.getNavigationItem();

		selectDrawerNavigation(navigationItem);
		setPendingNavigation(navigationItem);

		currentPage = page.getNavigationItem();
		// Reset so only the first selection after drawer navigation carries the drawer flag.
		fromDrawer = false;
	}
	@Override
	public void onPageSelected(WalletEntry page) {
		// Fragments call this with their page; only a page whose collection id matches the current
		// page is handled, so reports from other pages are ignored.
		if (!pagesAdapter.getSections().isEmpty()) {
			WalletEntry currentPage2 = findPage(currentPage);
			// A currentPage missing from non-empty sections throws here.
			if (currentPage2 == null) {
				throw new UnsupportedOperationException(String.format(Locale.US,
						"Cannot report main page on drawer open, current page %1$s not found",
						currentPage));
			}
			if(currentPage2.getWalletItem().getId() == page.getWalletItem().getId()){
				if (page.getStatus() == DownloadStatus.FAILED && !page.isFeatured()) {
					showKnownError("Query_Data_%s", page.getThumbnailUrl());
					page.setFeatured(true);
				} else if (page.getStatus() == DownloadStatus.SUCCEEDED) {
					trackPage(page);
					loadPageFragment(page);
				}
			}
		}
	}

	private void registerCrashManager() {
		// Crash reporting is registered only when the resource flag is on and the user's
		// preference allows it; uploads are automatic unless the resources require confirmation.
		if (getResources().getBoolean(R.bool.hockeyApp_crashReportEnabled)
				&& getPreferences().isSendAnonymousTechnicalProblems()) {
			CrashManager.register(this, new CrashManagerListener() {
				@Override
				public boolean shouldAutoUploadCrashes() {
					boolean forceCrashReports = !MainActivity.this.getResources().getBoolean(
							R.bool.sendTechnicalProblems_confirmationRequired);
					return forceCrashReports;
				}
			});
		}
	}

	/**
	 * Gated by the same flag as unregisterUpdateManager, which runs in onPause.
	 */
	private void registerUpdateManager() {
		if (getResources().getBoolean(R.bool.hockeyApp_updateEnabled)) {
			UpdateManager.register(this);
		}
	}

	private void unregisterUpdateManager() {
		if (getResources().getBoolean(R.bool.hockeyApp_updateEnabled)) {
			UpdateManager.unregister();
		}
	}

	/**
	 * Runs in onResume and is paired with stopUsageTracking in onPause under the same
	 * flag.
	 */
	private void startUsageTracking() {
		if (getResources().getBoolean(R.bool.hockeyApp_trackingEnabled)) {
			Tracking.startUsage(this);
		}
	}

	private void stopUsageTracking() {
		if (getResources().getBoolean(R.bool.hockeyApp_trackingEnabled)) {
			Tracking.stopUsage(this);
		}
	}
	@Override
	protected boolean allowsFinish() {
		return false;
	}

	@Override
	public String getAdobePageName() {
		return "Home";
	}

	@Override
	public String getAnalyticsKey() {
		String ret = "Main";
		// Before the pages exist the key is Main; afterwards it is the current page's label, e.g.
		// Category Top, and a currentPage missing from the sections throws.
		if (pagesAdapter != null && pagesAdapter.getSections().size() > 0) {
			WalletEntry page = findPage(currentPage);
			if (page == null) {
				throw new UnsupportedOperationException(String.format(Locale.US,
						"Cannot report main page, current page %1$s not found",
						currentPage));
			}

			ret = page.getThumbnailUrl();
		}
		return ret;
	}

	@Override
	protected boolean usesAdobeTracking() {
		return false;
	}

	@Override
	public String getAnalyticsPath() {
		return null;
	}

	@Override
	public boolean usesAnalyticsTracking() {
		return false;
	}

	/**
	 * Sends a screen event with the page's name and label, e.g. Category and Category New.
	 */
	private void trackPage(WalletEntry page){
		getTracker().sendScreenEvent(page.getName(), page.getThumbnailUrl());
	}

	/**
	 * Creates no fragment itself: it fills a Bundle from the page's subtitle, hands it to
	 * setAdobeTrackingData and sends an event named by the page's description.
	 */
	private void loadPageFragment(WalletEntry page) {
		Bundle data = new Bundle();
		data.putString("", page.getSubtitle());

		if (!(page.getNavigationItem() == NavigationItem.HIGHLIGHTS)) {
			if (page.isInstalled()) {
			}
			data.putString("", "");
		}
		setAdobeTrackingData(data);
		getAdobeTracker().trackEvent(page.getDescription(), data);
	}
}
