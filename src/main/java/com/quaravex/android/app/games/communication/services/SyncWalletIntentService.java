/*
 * Fetches the user's wallet articles one page at a time through the app's service and passes each
 * page's non-null items to updateLocalWallet. The loop ends when updateLocalWallet returns false
 * or when the next start index is no longer below the server's total count. processIntent returns
 * -1 when the loop ends and 1 or 0 after an ApiException. ResultIntentService sends that code to
 * the caller's receiver. The request-building hooks throw, because processIntent does all the work
 * itself.
 */
package com.quaravex.android.app.games.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.communication.services.oe.ApiRequestIntentService;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.logging.Logger;
import com.quaravex.android.api.ApiException;
import com.quaravex.android.wallet.model.ItemPage;
import com.quaravex.android.wallet.model.WalletItem;

import dz.ooredoo.android.app.store.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Service for syncing the user's wallet to the local store.
 */
public class SyncWalletIntentService extends ApiRequestIntentService {
    public static final String TAG = SyncWalletIntentService.class.getSimpleName();

    /**
     * isComplementary is carried unchanged to updateLocalWallet for every page.
     */
    public static Intent createIntent(Context context, boolean isComplementary) {
        Intent intent = new Intent(context, SyncWalletIntentService.class);
        intent.putExtra("isComplementary", isComplementary);
        return intent;
    }

    public SyncWalletIntentService() {
        super(TAG);
    }

    @Override
    protected int processIntent(Intent intent, Bundle extras) {

        boolean isComplementary = intent.getBooleanExtra("isComplementary", false);
        Logger.info("Complementary loading state of wallet item intent service is %1$s.", isComplementary);

        // Example: if totalCount is 25, the pages start at index 0, 10 and 20. After the third
        // page index becomes 30, the test 25 > 30 fails, and the loop ends after three requests.
        int index = 0;
        int perPage = 10;
        int totalCount = 0;
        int processed = 0;

        // A do-while is needed because totalCount is only known after the first response, so at
        // least one page is always requested.
        do {
            final ItemPage walletPage;
            try {
                walletPage = getApp().getOeService().getWalletArticles(index, perPage, getResources().getBoolean(R.bool.walletItem_isAvailable_available));
            } catch (ApiException e) {
                // Stops the whole sync on the first failed page. The returned code depends on
                // whether handleAuthError handled the exception.
                return getApp().handleAuthError(e) ? 1 : 0;
            }

            totalCount = walletPage.getTotalCount();
            final List<WalletItem> pageItems = walletPage.getItems();

            // This counts every item the server returned, nulls included, so the logged total can
            // be higher than the number of items stored.
            processed += pageItems.size();

            List<WalletItem> walletItems = new ArrayList<WalletItem>(pageItems.size());
            for (WalletItem walletItem : pageItems) {
                if (walletItem != null) {
                    walletItems.add(walletItem);
                }
            }

            // A false result stops paging early, and the method still returns -1.
            if (!getApp().updateLocalWallet(isComplementary, walletItems)) {
                break;
            }

            index += perPage;
        } while (totalCount > index);

        Logger.info("Got %1$d overall wallet items.", processed);
        return -1;
    }

    @Override
    protected RestRequest buildRequest(String url, Intent intent, Bundle extras) {
        // The page requests go through getWalletArticles rather than through buildRequest and
        // handleResponse.
        throw new UnsupportedOperationException(String.format(Locale.US, "Should not be called, %1$s overrides onHandleIntent.", TAG));
    }

    @Override
    protected int handleResponse(HttpResponse response, Intent cookie, Bundle extras) {
        throw new UnsupportedOperationException(String.format(Locale.US, "Should not be called, %1$s overrides onHandleIntent.", TAG));
    }

}
