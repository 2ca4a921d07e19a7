package com.quaravex.android.app.games.communication.services;

import com.quaravex.android.http.RestRequest;

/**
 * Base of the OE API services: every request gets the default timeouts before it is sent.
 */
public abstract class BaseIntentService extends TimeoutIntentService {

    public BaseIntentService(String name) {
        super(name);
    }

    protected void prepareRequest(RestRequest request) {
        configureTimeouts(request);
    }
}
