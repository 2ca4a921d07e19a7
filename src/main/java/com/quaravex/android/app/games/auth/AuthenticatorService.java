/*
 * Android service that creates one Authenticator in onCreate, passing the service as its context,
 * and returns that authenticator's binder from every onBind call.
 */
package com.quaravex.android.app.games.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
