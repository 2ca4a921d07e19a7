/*
 * Shows the wallet items stored on the device in a list or grid, backed by a CursorLoader on the
 * wallet content URI with the newest purchase first. onCreate wires the views, registers a content
 * observer and, on a first start, runs a cleanup fragment. The cleanup callback onWalletCleanedUp,
 * onResume and every observer change all lead to the same loader restart. That restart records the
 * first visible position so onLoadFinished can scroll back to it. A click rebuilds a WalletItem
 * from the cursor row and maps its delivery mode, state and installation to an action code; only
 * the code for an installed finished game launches it, and the others show a not-available alert.
 */
package com.quaravex.android.app.games.activities;

import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaravex.android.app.games.adapters2.WalletCursorAdapter;
import com.quaravex.android.app.games.database.contentprovider.ContentQueryHandler;
import com.quaravex.android.app.games.database.contentprovider.MyContentProvider;
import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.database.wallet.WalletItem;
import com.quaravex.android.app.games.model.MenuAction;
import com.quaravex.android.app.games.utils.dialog.AlertDialogs;
import com.quaravex.android.app.games.views.EmptyRecyclerView;
import com.quaravex.android.app.games.wallet.WalletCleanupFragment;
import com.quaravex.android.store.catalog.PricingModel;
import com.quaravex.android.wallet.model.WalletItemType;
import com.quaravex.android.logging.Logger;

import java.util.Locale;

import dz.ooredoo.android.app.store.R;

/**
 * Offline version of the wallet: lists the wallet items stored on this device together with their
 * installation state.
 */
public class OfflineWalletActivity extends AbstractActivity implements LoaderManager.LoaderCallbacks<Cursor>, ContentQueryHandler.ContentObserverListener,
        WalletCleanupFragment.WalletCleanupCallback {

    /**
     * Receives change notifications for the wallet URI and, because it is registered with
     * notifyForDescendants true, for its child URIs as well. They are delivered on the main
     * handler, so the loader restart runs on the UI thread.
     */
    private final ContentObserver walletObserver = new ContentObserver(getMainHandler()) {

        @Override
        @TargetApi(16)
        public void onChange(boolean selfChange) {
            // The single-argument form forwards to the two-argument one with a null URI, so both
            // callback paths take the same reload route.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.debug("OfflineWalletActivity.mWalletContentObserver.onChange: selfChange = %1$s, uri = %2$s", selfChange, uri);

            // Every change reloads the list at once, through the same path as the cleanup
            // callback.
            onWalletCleanedUp();
            if (!restartPending) {
                Logger.debug("OfflineWalletActivity.mWalletContentObserver.onChange: wallet query in progress, recording loader restarted");
                restartPending = true;
            }
        }
    };

    /**
     * Its background is recolored only in grid mode.
     */
    RelativeLayout walletContainer;
    private EmptyRecyclerView walletList;
    private ProgressBar progressBar;

    private WalletCursorAdapter walletAdapter;
    /**
     * Set once in onCreate from a resource flag; it decides which layout manager and padding the
     * list gets.
     */
    private boolean gridEnabled;
    /**
     * Either a grid or a linear manager; findFirstVisiblePosition and onLoadFinished read scroll
     * state through it.
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Read from a resource in onCreate; bindTopPanel shows the purchaser panel only when it is
     * true.
     */
    private boolean msisdnEnabled;
    private LinearLayout topPanel;
    private View topPanelSeparator;
    private TextView purchaseByView;
    private TextView emptyView;
    /**
     * First visible adapter position, captured before each reload and restored in onLoadFinished
     * when the new result is not empty; it stays 0 until the first capture.
     */
    private int scrollPosition;
    private boolean restartPending;

    /**
     * Throws IllegalArgumentException when the offline wallet resource flag is off, so callers
     * must check that flag before asking for the intent. The returned intent carries isOfflineMode
     * set to true.
     */
    public static Intent createIntent(Context context) {
        if (context.getResources().getBoolean(R.bool.wallet_offline_enabled)) {
            Intent intent = new Intent(context, OfflineWalletActivity.class);
            intent.putExtra("isOfflineMode", true);
            return intent;
        } else {
            throw new IllegalArgumentException("Offline wallet is not enabled.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before bindTopPanel() runs below, which decides from it whether to show
        // the top panel.
        msisdnEnabled = getResources().getBoolean(R.bool.wallet_msisdn_enabled);
        setContentView(R.layout.activity_offline_wallet);
        setupToolbar(false);
        setupActionBar();
        setTitle(R.string.offlineWalletActivity_title);
        walletContainer = (RelativeLayout) findViewById(R.id.flatWallet);
        topPanelSeparator = findViewById(R.id.offlineWalletActivity_topPanelAndWalletItemsSeparator);
        topPanel = (LinearLayout) findViewById(R.id.offlineWalletActivity_topPanel);
        purchaseByView = (TextView) findViewById(R.id.offlineWalletActivity_purchaseByTextView);
        bindTopPanel();

        walletList = (EmptyRecyclerView) findViewById(R.id.list);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        emptyView = (TextView) findViewById(android.R.id.empty);

        // The list's own bounds do not depend on its contents, so RecyclerView can skip relayout
        // of the view itself when items change.
        walletList.setHasFixedSize(true);
        gridEnabled = getResources().getBoolean(R.bool.wallet_grid_enabled);
        if (gridEnabled) {
            walletContainer.setBackgroundColor(getResources().getColor(R.color.wallet_grid_container_background));
            // The column count comes from a resource integer. The four padding dimensions below
            // are applied only in grid mode.
            layoutManager = new GridLayoutManager(getApplicationContext(), getResources().getInteger(R.integer.grid_columns));
            walletList.setPadding((int) getResources().getDimension(R.dimen.gameList_startSpacing_height),
                    (int) getResources().getDimension(R.dimen.gameList_topSpacing_height),
                    (int) getResources().getDimension(R.dimen.gameList_endSpacing_height),
                    (int) getResources().getDimension(R.dimen.gameList_bottomSpacing_height));
        } else {
            layoutManager = new LinearLayoutManager(getApplicationContext());
        }
        walletList.setLayoutManager(layoutManager);
        // The adapter starts with no cursor; rows appear only once loader 0 delivers in
        // onLoadFinished.
        walletAdapter = new WalletCursorAdapter(this, null, getApp(), getWalletCache());
        walletAdapter.setOnItemClickListener(itemClickListener);
        walletList.setAdapter(walletAdapter);

        //Register a content observer to note any wallet actions and restart the loader
        getContentResolver().registerContentObserver(MyContentProvider.WALLET_CONTENT_URI, true, walletObserver);

        // Matches the stored states to the installed apps, as a game may have been removed while
        // the store was not running; onWalletCleanedUp then reloads the list.
        if (savedInstanceState == null) {
            // The fragment is added by tag with no container. executePendingTransactions attaches
            // it synchronously, so startCleanup runs on an attached fragment. On recreation
            // savedInstanceState is not null and no new cleanup is started.
            WalletCleanupFragment cleanupFragment = WalletCleanupFragment.newInstance();
            getFragmentManager().beginTransaction().add(cleanupFragment, "walletCleanup").commit();
            getFragmentManager().executePendingTransactions();
            cleanupFragment.startCleanup();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        selectDrawerType(MenuAction.WALLET);
        // Each resume reloads the wallet, so changes made while the activity was in the background
        // show up. The empty view stays hidden until onLoadFinished decides whether the result is
        // empty.
        onWalletCleanedUp();
        if (emptyView != null) {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the superclass teardown, so no later change callback restarts the
        // loader of a destroyed activity.
        getContentResolver().unregisterContentObserver(walletObserver);
        super.onDestroy();
    }

    @Override
    protected boolean canNavigateUp() {
        return false;
    }

    protected void setupActionBar() {
        // Passes true, where the recommendation and search screens pass false.
        setupDrawerWithLock(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Logger.debug("OfflineWalletActivity.onCreateLoader: id = %1$d", id);

        // Only id 0 is used, matching the restart in onWalletCleanedUp; any other id throws.
        switch (id) {
            case 0:
                // Queries all columns with no selection, newest purchase first. The click listener
                // reads columns from this cursor by name.
                return new CursorLoader(this, MyContentProvider.WALLET_CONTENT_URI, null, null, null, "purchaseDate DESC");
            default:
                throw new IllegalArgumentException(String.format(Locale.US, "Creating a loader with id %1$d is not implemented.", id));
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Logger.debug("OfflineWalletActivity.onLoadFinished");

        // The cursor that swapCursor hands back is closed here unless it is already closed.
        Cursor oldData = walletAdapter.swapCursor(data);
        if (oldData != null && !oldData.isClosed()) {
            oldData.close();
        }

        // A non-empty result scrolls back to the position captured before the reload, for example
        // 12 if item 12 was first on screen. An empty result shows the empty view instead.
        if (walletAdapter.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            layoutManager.scrollToPosition(scrollPosition);
        }

        // The progress bar is hidden after any result, empty or not.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.debug("OfflineWalletActivity.onLoaderReset");

        // On a loader reset the adapter is emptied, and its previous cursor is closed unless
        // already closed.
        Cursor oldData = walletAdapter.swapCursor(null);
        if (oldData != null && !oldData.isClosed()) {
            oldData.close();
        }
    }

    @Override
    public void onWalletCleanedUp() {
        // record the scroll position of the wallet items
        scrollPosition = findFirstVisiblePosition();

        Logger.debug("OfflineWalletActivity.restartLoader: id = %1$d", 0);
        // An existing loader 0 is destroyed first, which resets it before restartLoader builds a
        // new one through onCreateLoader. On the first call no loader exists and restartLoader
        // simply creates it.
        if (getLoaderManager().getLoader(0) != null) {
            getLoaderManager().destroyLoader(0);
        }
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * GridLayoutManager is a subclass of LinearLayoutManager, so both list and grid answer through
     * findFirstVisibleItemPosition. Any other layout manager yields 0.
     */
    private int findFirstVisiblePosition() {
        int scrollPosition = 0;
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            scrollPosition = llm.findFirstVisibleItemPosition();
        } else if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager glm = (GridLayoutManager) layoutManager;
            scrollPosition = glm.findFirstVisibleItemPosition();
        }
        return scrollPosition;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Rows carry their adapter position as an Integer tag; a view without one is ignored.
            if (view.getTag() instanceof Integer) {
                int position = (int) view.getTag();

                // The adapter item is used as a cursor and read at its current row. A null or
                // closed cursor ends the click with no action.
                Cursor cursor = (Cursor) walletAdapter.getItem(position);
                if (cursor != null && !cursor.isClosed()) {
                    long articleId = cursor.getLong(cursor.getColumnIndex("articleId"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    PricingModel pricingModel = PricingModel.parse(cursor.getString(cursor.getColumnIndex("purchaseBusinessModelCategory")));
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    // Enum valueOf throws IllegalArgumentException if the stored text names no
                    // constant; the same holds for the state column below.
                    WalletItemType walletItemType = WalletItemType.valueOf(cursor.getString(cursor.getColumnIndex("walletItemType")));
                    String publisher = cursor.getString(cursor.getColumnIndex("publisher"));
                    String thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnailUrl"));
                    String purchaseBusinessModel = cursor.getString(cursor.getColumnIndex("purchaseBusinessModel"));
                    ItemState state = ItemState.valueOf(cursor.getString(cursor.getColumnIndex("state")));
                    String packageName = cursor.getString(cursor.getColumnIndex("packageName"));
                    int remainingLicenses = cursor.getInt(cursor.getColumnIndex("remainingLicenses"));
                    // Integer columns encode booleans, with 1 meaning true. isOnlineDelivery stays
                    // null when its column is SQL NULL, and onWalletItemClicked then takes no
                    // action.
                    boolean isAvailableForDevice = cursor.getInt(cursor.getColumnIndex("isAvailableForDevice")) == 1;
                    Boolean isOnlineDelivery = cursor.isNull(cursor.getColumnIndex("isOnlineDelivery")) ? null : (cursor.getInt(cursor.getColumnIndex("isOnlineDelivery")) == 1);

                    WalletItem walletItem = new WalletItem(id, walletItemType, articleId, name, publisher, thumbnailUrl, purchaseBusinessModel, pricingModel,
                            state, packageName, remainingLicenses, 0L, isAvailableForDevice, isOnlineDelivery);

                    onWalletItemClicked(walletItem);
                }
            }
        }
    };

    private void onWalletItemClicked(WalletItem walletItem) {
        // Deliverability comes from the app object, separate from the isGameInstalled check used
        // for DONE items.
        boolean installed = getApp().isItemDeliverable(walletItem);
        // action codes: only 16 opens the game, all others are not available offline
        int neededAction = 0;
        // A null online-delivery flag leaves the code at 0, so the click does nothing.
        if (walletItem.getOnlineDelivery() != null) {
            // Online items give 1 when not deliverable and 32 otherwise; both end in the
            // not-available alert.
            if (walletItem.getOnlineDelivery()) {
                if (!installed) {
                    neededAction = 1;
                } else {
                    neededAction = 32;
                }
            } else {
                // Offline items map by state. For example, FAILED gives 1 when not deliverable and
                // 4 when deliverable, while PAUSED always gives 4 and IN_PROGRESS always gives 8.
                switch (walletItem.getState()) {
                    case NEW:
                        if (!installed) {
                            neededAction = 1;
                        } else {
                            neededAction = 2;
                        }
                        break;
                    case DONE:
                        // Only a DONE item whose package is installed reaches code 16, the
                        // one path that opens a game here.
                        if (!isGameInstalled(walletItem)) {
                            if (!installed) {
                                neededAction = 1;
                            } else {
                                neededAction = 2;
                            }
                        } else {
                            neededAction = 16;
                        }
                        break;
                    case FAILED:
                        if (!installed) {
                            neededAction = 1;
                        } else {
                            neededAction = 4;
                        }
                        break;
                    case PAUSED:
                        neededAction = 4;
                        break;
                    case IN_PROGRESS:
                        neededAction = 8;
                        break;
                    case UPDATE:
                        if (!installed) {
                            neededAction = 1;
                        } else {
                            neededAction = 64;
                        }
                        break;
                    // INVALID and any unhandled state throw, so such a row ends the click with an
                    // exception instead of an alert.
                    case INVALID:
                        throw new IllegalArgumentException("The WalletItemState.INVALID state is not valid for non online games.");
                    default:
                        throw new UnsupportedOperationException(String.format("WalletItemState.%1$s is not supported!", walletItem.getState()));
                }
            }
        }

        // Code 16 records a tracking event and then calls canLaunchGame. Codes 1, 2, 4, 8, 32 and
        // 64 all show the same alert, and any other code, including 0, does nothing.
        if (neededAction != 0) {
            switch (neededAction) {
                case 1:
                case 2:
                case 4:
                case 8:
                    showFunctionNotAvailable();
                    break;
                case 16:
                    getTracker().trackPlayMobileGame(walletItem);
                    canLaunchGame(walletItem);
                    break;
                case 32:
                case 64:
                    showFunctionNotAvailable();
                    break;
                default:
                    break;
            }
        }
    }

    private void bindTopPanel() {
        // With the flag off, the panel and separator keep the visibility set by the layout.
        // Otherwise the stored number is shown as the purchaser, or a generic unknown label when
        // it is null or empty.
        if (msisdnEnabled) {
            topPanel.setVisibility(View.VISIBLE);
            String userMsisdn = getPreferences().getMsisdn();
            if (TextUtils.isEmpty(userMsisdn)) {
                userMsisdn = getString(R.string.general_unknown);
            }

            purchaseByView.setText(userMsisdn);
            topPanelSeparator.setVisibility(View.VISIBLE);
        }
    }

    private void showFunctionNotAvailable() {
        // Builds the alert with the not-available message and shows it at once.
        AlertDialogs.showAlert(this, R.string.offlineWalletActivity_functionNotAvailable).show();
    }

    @Override
    public String getAdobePageName() {
        return "Service";
    }

    @Override
    public String getAnalyticsKey() {
        return "MyGames";
    }

    @Override
    public String getAnalyticsPath() {
        return "";
    }

    @Override
    public Bundle getAdobeTrackingData() {
        // Starts from the superclass bundle and adds one entry to it.
        Bundle extras = super.getAdobeTrackingData();

        extras.putString("", "");

        return extras;
    }
}
