/*
 * Drives the web login dialog on a screen from HostScreen.open and checks the side effects
 * Robolectric records. Redirect parameters reach the dialog in one of two ways: as a ready map
 * through onQueryParameters, or as a raw URL through handleRedirect. setUp shows the dialog, idles
 * the main looper so it is attached, and then drains every service intent started so far. A
 * success is checked through the intent sent to LoginIntentService. An error is checked through a
 * dialog left showing and the login fragment being removed.
 */
package com.quaravex.android.app.games.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quaravex.android.app.games.activities.SettingsActivity;
import com.quaravex.android.app.games.communication.services.oe.LoginIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Web login dialog: the status the login page redirects with decides how the login ends.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    private SettingsActivity activity;
    private LoginDialog dialog;

    @Before
    public void setUp() {
        activity = HostScreen.open();
        dialog = LoginDialog.newInstance(null, null);
        dialog.show(activity.getSupportFragmentManager(), "login");
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, so this empty loop consumes the
        // queue until it answers null. Without it, the tests would read the login URL request
        // instead of the intent their redirect caused.
        while (shadowOf(activity).getNextStartedService() != null) {
            // drops the login URL request and what the screen itself started
        }
    }

    /**
     * Pairs up alternating keys and values: redirect("status", "ERROR", "errorCode", "E1") gives
     * {status=ERROR, errorCode=E1}. An odd count throws ArrayIndexOutOfBoundsException when it
     * reads past the last key, and a repeated key keeps its last value.
     */
    private static Map<String, String> redirect(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void successExchangesTheRefreshTokenWithTheServer() {
        dialog.onQueryParameters(redirect("status", "SUCCESS", "userToken", "u1", "refreshToken", "r1"));

        Intent sent = shadowOf(activity).getNextStartedService();
        assertEquals(LoginIntentService.class.getName(), sent.getComponent().getClassName());
        // The refresh token r1, not the user token u1, is what travels under the "code" extra.
        assertEquals("r1", sent.getStringExtra("code"));
    }

    @Test
    public void theRedirectsTokensKeepTheirEncodedCharacters() {
        // The refresh token arrives percent-encoded as r1%2B%2F%3D and must reach the service
        // decoded as r1+/=, with %2B becoming a plus rather than a space.
        dialog.handleRedirect("http://store.test/lcm/done?status=SUCCESS&userToken=u1&refreshToken=r1%2B%2F%3D",
                "http://store.test/lcm/done", "status");

        assertEquals("r1+/=", shadowOf(activity).getNextStartedService().getStringExtra("code"));
    }

    @Test
    public void anErrorEndsTheLoginAsFailed() {
        dialog.onQueryParameters(redirect("status", "ERROR", "errorCode", "E1"));
        // Idles the looper so posted UI work, such as showing the failure dialog and removing the
        // fragment, runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("login"));
    }
}
