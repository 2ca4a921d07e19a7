package com.quaravex.android.app.games.communication.services;

import com.quaravex.android.http.RestRequest;

/**
 * Base Service class which has default values for timeouts configured.
 */
public abstract class TimeoutIntentService extends ResultIntentService {

    /**
     * ResultIntentService used as base class, with a result receiver
     * for an application specific callback.
     *
     * @param name the name of the intent service, typically the class name of the implementing
     *             class.
     */
    public TimeoutIntentService(String name) {
        super(name);
    }

    /**
     * Set default timeout values on the request.
     * @param req Rest request for timeout to be applied to.
     */
    protected void configureTimeouts(RestRequest req ) {
        // Both timeouts get 30000 and max stale gets 30, in whatever units RestRequest uses.
        // Nothing in this class applies these itself; a subclass calls this on each request it
        // builds.
        req.setConnectTimeout(30000)
           .setReadTimeout(30000)
           .setMaxStale(30);
    }

}
