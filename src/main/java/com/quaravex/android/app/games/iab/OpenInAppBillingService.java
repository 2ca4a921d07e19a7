/*
 * Answers the in-app billing v3 calls of OpenIAB's IOpenInAppBillingService with canned results,
 * through a single stub that onBind returns to every client. Each method first rejects any API
 * version other than 3 with response code 3. Past that check, SKU details are made up from the
 * requested IDs as free items, buy requests return a PendingIntent to IabPurchaseActivity, the
 * purchase list is always empty and consumption succeeds without changing any state. Results
 * travel in Bundles under the v3 keys RESPONSE_CODE, DETAILS_LIST, BUY_INTENT and the INAPP_*
 * lists.
 */
package com.quaravex.android.app.games.iab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.quaravex.android.app.games.activities.IabPurchaseActivity;
import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

import java.util.ArrayList;

import org.json.JSONException;

public class OpenInAppBillingService extends Service {
    // Only billing API version 3 is served; any other version gets response code 3 (billing unavailable)
    private org.onepf.oms.IOpenInAppBillingService.Stub billingStub = new org.onepf.oms.IOpenInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Both version and item type must match: (3, "subs") gives 0, while (3, "other") or
            // (2, "inapp") gives 3; the info log is written in either case.
            boolean isValid = apiVersion == 3 && (type.equals("inapp") || type.equals("subs"));
            Logger.infoRes(R.string.openInAppBillingService_isBillingSupported_success, new Object[]{packageName, apiVersion, type});
            return isValid ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle resultBundle;

            if (apiVersion != 3) {
                resultBundle = new Bundle();
                resultBundle.putInt("RESPONSE_CODE", 3);
            }
            else {
                ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
                // A missing ITEM_ID_LIST is answered with response code 5 rather than an empty
                // details list.
                if (skus == null) {
                    resultBundle = new Bundle();
                    resultBundle.putInt("RESPONSE_CODE", 5);
                }
                else {
                    try {
                        resultBundle = new Bundle();
                        ArrayList<String> products = new ArrayList<>(skus.size());
                        // Each ID becomes a free item titled after itself: "coins" of type inapp
                        // yields {"productId":"coins","type":"inapp","price":"Free","title":"coins
                        // name","description":"coins description"}, added as a JSON string in
                        // request order.
                        for (String sku : skus)
                            products.add(new ProductDetails(sku, type, sku + " name", "Free", sku + " description").toJson().toString());
                        resultBundle.putStringArrayList("DETAILS_LIST", products);
                        resultBundle.putInt("RESPONSE_CODE", 0);
                        Logger.infoRes(R.string.openInAppBillingService_getSkuDetails_success, new Object[]{packageName, type, skusBundle.toString()});
                    }
                    catch (JSONException exception) {
                        Logger.errorRes(exception, R.string.openInAppBillingService_getSkuDetails_error, new Object[]{packageName, type, skusBundle.toString()});
                        // A fresh bundle drops any DETAILS_LIST built before the failure, so only
                        // response code 6 goes back.
                        resultBundle = new Bundle();
                        resultBundle.putInt("RESPONSE_CODE", 6);
                    }
                }
            }
            return resultBundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle resultBundle;

            if (apiVersion != 3) {
                resultBundle = new Bundle();
                resultBundle.putInt("RESPONSE_CODE", 3);
            }
            else {
                resultBundle = new Bundle();
                // The caller's package, SKU, type and developer payload go to
                // IabPurchaseActivity.createIntent, whose returned Intent becomes the buy intent.
                Intent intent = IabPurchaseActivity.createIntent(OpenInAppBillingService.this, packageName, sku, type, developerPayload);
                // Every call uses request code 0, so when two created intents match under
                // Intent.filterEquals the system hands back the same PendingIntent and
                // FLAG_UPDATE_CURRENT overwrites its extras with this call's.
                resultBundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(OpenInAppBillingService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                resultBundle.putInt("RESPONSE_CODE", 0);
                Logger.infoRes(R.string.openInAppBillingService_getBuyIntent_success, new Object[]{packageName, sku, type, developerPayload});
            }
            return resultBundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle resultBundle;

            if (apiVersion != 3) {
                resultBundle = new Bundle();
                resultBundle.putInt("RESPONSE_CODE", 3);
            }
            else {
                resultBundle = new Bundle();
                // Empty item, data and signature lists tell the client it owns nothing, and a null
                // continuation token means no further page; the incoming continuationToken is only
                // logged.
                resultBundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                resultBundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                resultBundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                resultBundle.putString("INAPP_CONTINUATION_TOKEN", null);
                resultBundle.putInt("RESPONSE_CODE", 0);
                Logger.infoRes(R.string.openInAppBillingService_getPurchases_success, new Object[]{packageName, type, continuationToken});
            }
            return resultBundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            if (apiVersion != 3) {
                return 3;
            }
            else {
                // No purchase records are kept, so any token is reported consumed with code 0.
                Logger.infoRes(R.string.openInAppBillingService_consumePurchase_success, new Object[]{packageName, purchaseToken});
                return 0;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return billingStub;
    }
}
