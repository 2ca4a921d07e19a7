/*
 * Passes results from a ResultReceiver on to a listener and adds the "sender" name, which
 * ResultIntentService.sendResult puts into the bundle before sending.
 */
package com.quaravex.android.app.games.communication.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Callback for result handlers, wraps handler calls to the result listener.
 */
public class CallbackResultReceiver extends ResultReceiver {

    private final ResultListener listener;

    public interface ResultListener {
        void onResult(int resultCode, Bundle extras, String sender);
    }

    public CallbackResultReceiver(Handler handler, ResultListener resultListener) {
        super(handler);
        // The listener may be null, and then every result is dropped.
        listener = resultListener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle extras) {
        super.onReceiveResult(resultCode, extras);
        if (listener != null) {
            // Assumes extras is non-null. The results sent by ResultIntentService always carry a
            // Bundle.
            listener.onResult(resultCode, extras, extras.getString("sender"));
        }
    }
}
