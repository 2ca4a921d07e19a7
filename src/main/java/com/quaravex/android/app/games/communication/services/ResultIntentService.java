package com.quaravex.android.app.games.communication.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.http.NetworkException;
import com.quaravex.android.http.RequestException;
import com.quaravex.android.http.UnauthorizedException;
import com.quaravex.android.http.TokenRefreshException;
import com.quaravex.android.logging.Logger;

import java.net.MalformedURLException;

import org.json.JSONException;

/**
 * Base intent service with support for returning results to the sender of the intent, via a
 * ResultReceiver in the intent extras.
 *
 * The request should contain the following extras:
 * "RESULT_RECEIVER": provide a result receiver interface to listen for the callback of the request
 *
 * The ResultReceiver will be given an exit code as well as a bundle with extra data.
 * If the original sender of the intent provided a cookie, it will be available from this bundle.
 * Additional service specific data may also be added by implementing classes.
 */
public abstract class ResultIntentService extends ParallelIntentService {
    /**
     * Keep references to the service name.
     */
    private final String serviceName;

    /**
     * Read only access to the name of the service (class name).
     * @return Service name (class name).
     */
    public String getServiceName() {
        return serviceName;
    }

    public ResultIntentService(String name) {
        super(name);
        serviceName = name;
    }

    /**
     * Results are only delivered when the intent has a RESULT_RECEIVER extra; otherwise the
     * outcome is dropped. The sender key is put last, so it replaces any sender entry a subclass
     * added.
     */
    protected void sendResult(final int exitCode, Bundle extras, Intent intent) {
        ResultReceiver mResultReceiver = intent.getParcelableExtra("RESULT_RECEIVER");
        if (mResultReceiver != null) {
            extras.putString("sender", serviceName);
            mResultReceiver.send(exitCode, extras);
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        // Stays 0 if processIntent throws, so any failure, including runtime errors, reaches the
        // receiver as exit code 0.
        int exitCode = 0;
        final Bundle extras = new Bundle();
        try {
            // The cookie is copied before processIntent runs, so it is returned even when
            // processing fails.
            if (intent.hasExtra("cookie")) {
                extras.putParcelable("cookie", intent.getParcelableExtra("cookie"));
            }
            exitCode = processIntent(intent, extras);
        } catch (Throwable e) {
            Logger.error(e, "Request failed in %1$s.", new Object[]{getServiceName()});
        }

        // Outside the try block, so the receiver hears back for every intent, whether it succeeded
        // or failed.
        sendResult(exitCode, extras, intent);
    }

    protected abstract int processIntent(Intent intent, Bundle extras) throws RequestException, NetworkException, UnauthorizedException, TokenRefreshException, InterruptedException, MalformedURLException, JSONException;

    protected MyApplication getApp() {
        return (MyApplication) getApplication();
    }

}
