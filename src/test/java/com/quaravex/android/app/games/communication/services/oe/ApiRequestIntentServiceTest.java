/*
 * Runs OE intent services through Robolectric's service controller against the backend
 * replacement, which is started once per class, with process state reset before each test. run
 * attaches a result receiver that posts to the main looper and copies code, extras and sender name
 * into fields, starts the service, and polls until the extras arrive. One test reads the About
 * page's text block. The other stores a refresh token the backend rejects and checks the failure
 * code, the logout and a single local login-request broadcast.
 */
package com.quaravex.android.app.games.communication.services.oe;

import com.quaravex.android.app.games.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.communication.services.CallbackResultReceiver;
import com.quaravex.android.store.catalog.ContentBlock;
import com.quaravex.stubs.backend.BackendServer;

import dz.ooredoo.android.app.store.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * OE services end to end: started as the app starts them, answered by the backend replacement,
 * result delivered through the ResultReceiver on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestIntentServiceTest {

    /**
     * Filled by the receiver callback; result stays null until a reply arrives, which is what run
     * polls on.
     */
    private int resultCode;
    private Bundle result;
    private String sender;

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    @Before
    public void startAsANewProcess() {
        // Each test starts as a new process would, so nothing from an earlier test carries over.
        AppHost.resetProcessState();
    }

    /**
     * JUnit makes a new instance per test, so result starts null; a second call within one test
     * would find the earlier result and return at once.
     */
    private void run(Class<? extends Service> serviceClass, Intent intent) throws InterruptedException {
        intent.putExtra("RESULT_RECEIVER", new CallbackResultReceiver(new Handler(Looper.getMainLooper()),
                (code, extras, name) -> {
                    resultCode = code;
                    result = extras;
                    sender = name;
                }));
        // startCommand delivers the intent with flags 0 and start id 1, as the system would after
        // create.
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        // The service works on its own thread pool and posts the result to the main looper.
        for (int i = 0; i < 400 && result == null; i++) {
            // 400 rounds of 25 ms give the service about ten seconds; idling the main looper runs
            // the posted callback that fills result.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no result from " + serviceClass.getSimpleName(), result);
    }

    @Test
    public void textualContentArrivesThroughTheResultReceiver() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the About page's text
        run(GetTextualContentIntentService.class, GetTextualContentIntentService.createIntent(app,
                app.getString(R.string.about_impressum_staticContentLabel), "en"));

        assertEquals(Activity.RESULT_OK, resultCode);
        assertEquals(GetTextualContentIntentService.TAG, sender);
        // The content block comes back in the extras under the "textualContext" key.
        ContentBlock content = result.getParcelable("textualContext");
        assertEquals("About us", content.getHeadline());
    }

    @Test
    public void failedReloginOfAUserRequestLogsOutAndAsksForLogin() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The re-login will send this stored token, which the backend turns down.
        app.setRefreshToken("no-longer-valid");
        List<Intent> loginRequests = new ArrayList<>();
        // A LocalBroadcastManager receiver gets only local broadcasts, delivered on the main
        // looper that run keeps idling.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loginRequests.add(intent);
            }
        }, new IntentFilter("loginRequest"));

        // No session: the backend answers 403, the re-login with the refresh token gets 463.
        run(GetSubscriptionsIntentService.class, GetSubscriptionsIntentService.newIntent(app));

        // 1 is not RESULT_OK (-1), so the request is reported as failed.
        assertEquals(1, resultCode);
        assertFalse(app.isLoggedIn());
        // Exactly one login request: the failure asks for a login once.
        assertEquals(1, loginRequests.size());
    }
}
