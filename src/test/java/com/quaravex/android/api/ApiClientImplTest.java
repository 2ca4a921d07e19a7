/*
 * Runs ApiClientImpl over a real RestClient against the BackendServer stub under Robolectric.
 * Before each test, setUp installs a fresh cookie store, resets the backend and builds a client
 * whose session listener records each refresh token handed to it. The tests check that a
 * refresh-token login yields a session whose wallet can be read. They also check that calls
 * without a session, or with a refused token, raise their own exception types.
 */
package com.quaravex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.quaravex.android.config.dto.SessionToken;
import com.quaravex.android.http.RestClient;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.wallet.model.ItemPage;
import com.quaravex.stubs.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * ApiClientImpl against the backend replacement, through an OE client set up as MyApplication does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiClientImplTest {

    /** A refresh token of the backend replacement's form for the line 213555000111. */
    private static final String REFRESH_TOKEN = "RT.213555000111.test";

    /**
     * Filled by onRefreshTokenReceived, one entry per call, and checked after login.
     */
    private final List<String> refreshTokens = new ArrayList<>();
    private ApiClient api;

    @Before
    public void setUp() throws Exception {
        // A new, empty cookie store for every test, so cookies stored during an earlier test are
        // not sent with this test's requests.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        BackendServer.reset();
        // The listener reports no logged-in user, ignores relogin requests and gives a zero
        // content fingerprint.
        RestClient oeClient = new RestClient(RuntimeEnvironment.getApplication(), "agent", "app/1.0", true, 403, 463,
                new RestClient.SessionListener() {
                    @Override
                    public boolean isUserLoggedIn() {
                        return false;
                    }

                    @Override
                    public void onReloginRequired(RestRequest failedRequest) {
                    }

                    @Override
                    public void onRefreshTokenReceived(String updatedRefreshToken) {
                        refreshTokens.add(updatedRefreshToken);
                    }

                    @Override
                    public long getContentFingerprint() {
                        return 0;
                    }
                });
        api = new ApiClientImpl(BackendServer.get().getBaseUrl(), oeClient);
        api.setConnectTimeout(30000);
        api.setReadTimeout(30000);
        api.setMaxStale(30);
    }

    @Test
    public void loginWithRefreshTokenOpensTheSessionTheWalletIsReadIn() throws Exception {
        SessionToken session = api.login("unknown", ApiClient.GrantType.REFRESH_TOKEN, REFRESH_TOKEN,
                ApiClient.ClientType.APP, true, true, true);

        // The number asserted is the one inside REFRESH_TOKEN, and exactly one refresh token must
        // reach the listener during this login.
        assertEquals("213555000111", session.getMsisdn());
        assertEquals(1, refreshTokens.size());

        ItemPage wallet = api.getWalletArticles(0, 10, true);
        assertNotNull(wallet.getItems());
        assertEquals(wallet.getItems().size(), wallet.getTotalCount());
    }

    @Test
    public void failuresBecomeTheirApiExceptions() throws Exception {
        try {
            // Called before any login in this test, so the read must fail with
            // UserRequiredException.
            api.getWalletArticles(0, 10, true);
            fail("no session");
        } catch (UserRequiredException expected) {
        }
        try {
            // The token "revoked" must be refused, and the client must surface that as
            // TokenRefreshException.
            api.login("unknown", ApiClient.GrantType.REFRESH_TOKEN, "revoked", ApiClient.ClientType.APP, true, true, true);
            fail("refresh token not valid");
        } catch (TokenRefreshException expected) {
        }
    }
}
