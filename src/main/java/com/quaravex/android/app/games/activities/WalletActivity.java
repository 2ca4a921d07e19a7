/*
 * Adds the list fragment on first creation. For the update-all intent it binds to DownloadService
 * and sends the request from onServiceConnected, since the service cannot be messaged before the
 * connection exists.
 */
package com.quaravex.android.app.games.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.quaravex.android.app.games.fragments.WalletListFragment;
import com.quaravex.android.app.games.model.MenuAction;
import com.quaravex.android.app.games.services.DownloadService;
import com.quaravex.android.app.games.utils.network.NetworkUtils;

import dz.ooredoo.android.app.store.R;

/**
 * The user's games ("My games"): hosts WalletListFragment, whose items act through this
 * activity. Opened with "isUpdateAll" (the game-updates notification), it asks DownloadService
 * (message 6) to queue every game waiting for an update.
 */
public class WalletActivity extends AbstractActivity implements WalletListFragment.WalletListListener {

    /**
     * isUpdateAll is read in onCreate and again in onServiceConnected, which clears it.
     */
    public static Intent createIntent(Context context, boolean isUpdateAll) {
        Intent intent = new Intent(context, WalletActivity.class);
        intent.putExtra("isUpdateAll", isUpdateAll);
        return intent;
    }

    public static Intent createIntent(Context context, Intent intent) {
        return createPromotionIntent(context, intent, WalletActivity.class);
    }

    public static Intent createUpdateAllIntent(Context context) {
        return createIntent(context, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        // Offline, the screen stops after setting its layout: no title, toolbar, drawer, list or
        // service binding.
        if (!NetworkUtils.checkConnectivity(this)) {
            return;
        }

        setTitle(R.string.drawer_wallet);
        setupToolbar(false);
        setupDrawer();

        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // adding it again would show two lists.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.wallet_contentFragment, WalletListFragment.newInstance())
                    .commit();
        }

        if (getIntent().getBooleanExtra("isUpdateAll", false)) {
            // The update request cannot be sent yet; it waits for onServiceConnected.
            bindToService(DownloadService.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done in onResume so the drawer marks this screen again when the user comes back to it.
        selectDrawerType(MenuAction.WALLET);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Any bound service reports here, hence the class-name check before message 6 is sent.
        super.onServiceConnected(name, service);

        // Once per intent: the flag is cleared so a recreated screen does not queue again. Only
        // DownloadService takes message 6 as "update all".
        if (DownloadService.class.getName().equals(name.getClassName())
                && getIntent().getBooleanExtra("isUpdateAll", false)) {
            getIntent().putExtra("isUpdateAll", false);
            sendServiceMessage(6, null, null);
        }
    }

    @Override
    public void onLoadingStateChanged(boolean loaded) {
        // A failed load shows the known error for the My games query; a successful one needs
        // nothing here.
        if (!loaded) {
            showKnownError("Query_Data_MyGames");
        }
    }

    @Override
    protected boolean canNavigateUp() {
        return false;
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
}
