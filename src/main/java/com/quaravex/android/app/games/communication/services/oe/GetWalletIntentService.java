/*
 * Loads one page of wallet items, drops null entries, then returns the page and pushes its items
 * into the app's local wallet. buildRequest reads the offset, limit and start timestamp from the
 * intent, echoes the offset and timestamp into the bundle, and sends offset and limit as GET query
 * values. On 200, handleResponse parses an ItemPage, rebuilds it from the non-null items and the
 * server's total count, and stores that copy. It then passes the same filtered list to
 * updateLocalWallet. Other statuses return 0, store no page and leave the local wallet alone.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.wallet.model.WalletItem;
import com.quaravex.android.wallet.model.ItemPage;

import dz.ooredoo.android.app.store.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWalletIntentService extends ApiRequestIntentService {

    public static final String TAG = GetWalletIntentService.class.getSimpleName();

    private static final String EXTRA_OFFSET = "offset";
    private static final String EXTRA_LIMIT = "limit";
    private static final String EXTRA_START_TIMESTAMP = "startTimestamp";

    protected static final String BUNDLE_OFFSET= "offset";
    protected static final String BUNDLE_START_TIMESTAMP = "startTimestamp";
    protected static final String BUNDLE_WALLET_ITEM_LIST = "walletItemList";

    /**
     * Only the timestamp is set here. EXTRA_OFFSET and EXTRA_LIMIT are not put, so buildRequest
     * reads them as 0 unless a caller adds them to the intent.
     */
    public static Intent createIntent(final Context context, final long startTimestamp) {
        final Intent intent = new Intent(context, GetWalletIntentService.class);
        intent.putExtra(EXTRA_START_TIMESTAMP, startTimestamp);
        return intent;
    }

    public GetWalletIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle bundle)
            throws MalformedURLException {
        final int offset = intent.getIntExtra(EXTRA_OFFSET, 0);
        final int limit = intent.getIntExtra(EXTRA_LIMIT, 0);
        final long startTimestamp = intent.getLongExtra(EXTRA_START_TIMESTAMP, 0L);

        bundle.putInt(BUNDLE_OFFSET, offset);
        bundle.putLong(BUNDLE_START_TIMESTAMP, startTimestamp);

        // %d formats both ints, so an offset of 20 and a limit of 10 produce "offset=20&limit=10".
        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/wallet/articles")
                .setQueryFormat(
                        "offset=%1$d&" +
                        "limit=%2$d", offset, limit)
                .build();
    return new RestRequest(url, HttpMethod.GET, false, false);
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle bundle)
            throws JSONException {
        final int errorStatus;
        // The flag comes from app resources, so it can differ per resource configuration. It is
        // read once per response and passed to ItemPage.fromJson.
        final boolean walletItemIsAvailable = getResources().getBoolean(R.bool.walletItem_isAvailable_available);

        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK: {
                final String responseString = response.getResponse();
                final JSONObject jsonObject = new JSONObject(responseString);
                final ItemPage walletItemList = ItemPage.fromJson(jsonObject, walletItemIsAvailable);

                // The items are copied into a new list that skips nulls, so [a, null, b] becomes
                // [a, b]. The total count in the rebuilt page is still the server's value, not the
                // size of the filtered list.
                final List<WalletItem> walletItems = new ArrayList<WalletItem>();
                for (final WalletItem item : walletItemList.getItems())
                    if (item != null)
                        walletItems.add(item);

                bundle.putParcelable(BUNDLE_WALLET_ITEM_LIST, new ItemPage(walletItemList.getTotalCount(), walletItems));
                // The local wallet receives the same filtered list that was stored in the bundle,
                // so the two never disagree on which items this page held.
                getApp().updateLocalWallet(false, walletItems);
                errorStatus = -1;
                break;
            }
            // Any non-200 status returns 0 before any parsing or local wallet update.
            default:
                errorStatus = 0;
                break;
        }

        return errorStatus;
    }

}
