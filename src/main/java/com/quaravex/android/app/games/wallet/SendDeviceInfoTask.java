/*
 * Sends one tracking event, built from the context's device and application data, to the Merchant
 * API URL on a background thread. Only when the send reports success does it mark app reporting as
 * completed in the application settings.
 */
package com.quaravex.android.app.games.wallet;

import android.content.Context;
import android.os.AsyncTask;

import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.logging.Logger;
import com.quaravex.tracking.EventWrapper;
import com.quaravex.tracking.TrackingClient;

import dz.ooredoo.android.app.store.R;

public class SendDeviceInfoTask extends AsyncTask<Void, Void, Void> {

    /**
     * This context is kept for the task's lifetime and used from the background thread.
     */
    private Context context;

    public SendDeviceInfoTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            TrackingClient trackingClient = new TrackingClient(context.getString(R.string.merchant_api_url), context.getString(R.string.log_tag));
            EventWrapper eventWrapper = EventWrapper.fromContext(context);
            Logger.debug("Sending device and application information to the Merchant API: %1$s", eventWrapper.toJson());
            // The completed flag is only set on a true result, so a failed send leaves it unset.
            if (trackingClient.sendEvent(eventWrapper)) {
                Logger.debug("Sending application information towards Merchant API was successful");
                // flag the device info as sent
                MyApplication.getInstance().getSettings().setAppReportingCompleted();
            } else {
                Logger.debug("Sending application information towards Merchant API has failed");
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed, so the task returns null either way and the
            // flag stays unset.
            Logger.error(e, "Failed to send application information towards Merchant API.");
        }
        return null;
    }
}
