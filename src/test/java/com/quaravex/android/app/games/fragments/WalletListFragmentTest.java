/*
 * Builds the wallet screen with the shop configuration loaded, finds its list fragment, and
 * answers the fragment's wallet request by calling onResult directly. The startTimestamp of the
 * request the screen started is copied into each answer. The first answer is a page holding 2
 * games. The second is a failed result for offset 10, after which the list must still hold the
 * same 2 games.
 */
package com.quaravex.android.app.games.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.quaravex.android.app.games.activities.WalletActivity;
import com.quaravex.android.app.games.communication.services.oe.GetWalletIntentService;
import com.quaravex.android.wallet.model.WalletItem;
import com.quaravex.android.wallet.model.ItemPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import dz.ooredoo.android.app.store.R;

/**
 * My games: the owned games the server lists are shown, and a later page that fails keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletListFragmentTest {

    /**
     * Builds a game wallet item whose articleId is its id plus 100; game(1, "Kart") gives id 1 and
     * articleId 101. The title is inserted into the JSON unescaped, so it must not contain a
     * double quote.
     */
    private static WalletItem game(long id, String title) throws Exception {
        return WalletItem.fromJson(new JSONObject("{\"walletItemType\":\"GAME\",\"id\":" + id + ",\"articleId\":" + (id + 100)
                + ",\"articleTitle\":\"" + title + "\",\"purchaseDate\":0,\"remainingLicenses\":1,\"isAvailableForDevice\":true,"
                + "\"isOnlineDelivery\":false}"), false);
    }

    @Test
    public void ownedGamesAreListedAndAFailedLaterPageKeepsThem() throws Exception {
        HostScreen.loadShopConfig();
        WalletActivity activity = Robolectric.buildActivity(WalletActivity.class,
                WalletActivity.createIntent(RuntimeEnvironment.getApplication(), false)).setup().get();
        WalletListFragment fragment = (WalletListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.wallet_contentFragment);
        Intent request;
        // Skips services the screen started before the wallet request. If the queue runs out
        // first, request is null and the loop condition throws, so the screen must start
        // GetWalletIntentService during setup.
        do {
            request = shadowOf(activity).getNextStartedService();
        } while (!GetWalletIntentService.class.getName().equals(request.getComponent().getClassName()));
        // Each answer repeats this value, so the fragment receives the same startTimestamp it put
        // in its request.
        long startTimestamp = request.getLongExtra("startTimestamp", 0);

        Bundle first = new Bundle();
        first.putLong("startTimestamp", startTimestamp);
        first.putParcelable("walletItemList", new ItemPage(12, Arrays.asList(game(1, "Kart"), game(2, "Chess"))));
        fragment.onResult(Activity.RESULT_OK, first, GetWalletIntentService.TAG);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());

        Bundle failed = new Bundle();
        failed.putLong("startTimestamp", startTimestamp);
        failed.putInt("offset", 10);
        // Result code 0 is Activity.RESULT_CANCELED; with offset 10 it stands for a later page
        // failing.
        fragment.onResult(0, failed, GetWalletIntentService.TAG);

        assertEquals(2, list.getAdapter().getItemCount());
    }
}
