/*
 * Opens `NetworkErrorActivity` directly with the intent `buildErrorIntent` makes. Whether the user
 * counts as logged in is set by the application's refresh token, and that decides if the wallet
 * button appears and what it starts.
 */
package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.quaravex.android.app.games.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dz.ooredoo.android.app.store.R;

/**
 * The no-network screen offers the offline wallet only to a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorActivityTest {

    /**
     * Each test builds the screen with the same error code and runs its full setup lifecycle.
     */
    private NetworkErrorActivity open() {
        Intent intent = NetworkErrorActivity.buildErrorIntent(RuntimeEnvironment.getApplication(), "No_Connection");
        return Robolectric.buildActivity(NetworkErrorActivity.class, intent).setup().get();
    }

    @Test
    public void anonymousUserGetsNoOfflineWallet() {
        NetworkErrorActivity activity = open();

        // With no refresh token set, the button is `GONE`, not merely `INVISIBLE`.
        assertEquals(View.GONE, activity.findViewById(R.id.networkErrorActivity_goToWalletButton).getVisibility());
    }

    @Test
    public void loggedInUserOpensOfflineWallet() {
        ((MyApplication) RuntimeEnvironment.getApplication()).setRefreshToken("refresh-token");
        // The refresh token stored just above is what makes the user count as logged in.
        NetworkErrorActivity activity = open();
        View walletButton = activity.findViewById(R.id.networkErrorActivity_goToWalletButton);

        assertEquals(View.VISIBLE, walletButton.getVisibility());
        walletButton.performClick();

        // The click starts `OfflineWalletActivity` in offline mode and finishes the error screen.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineWalletActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("isOfflineMode", false));
        assertTrue(activity.isFinishing());
    }
}
