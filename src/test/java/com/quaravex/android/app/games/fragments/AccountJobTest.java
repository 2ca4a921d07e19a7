package com.quaravex.android.app.games.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.activities.MainActivity;
import com.quaravex.android.app.games.activities.WalletActivity;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.model.MenuAction;
import com.quaravex.android.app.games.model.MenuEntry;
import com.quaravex.stubs.backend.BackendServer;

import dz.ooredoo.android.app.store.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLEncoder;

/**
 * The account: auto-login at the start, re-login on an expired session, forced logout
 * with its re-login dialog, logout and web login from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class AccountJobTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private AppHost host;

    @Test
    public void autoLoginReloginForcedLogoutLogoutAndWebLogin() throws Exception {
        host = new AppHost();
        host.launch();
        // On mobile data the app logs in in the background at its start.
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity && app.isLoggedIn(), 30000));
        assertTrue(host.runUntil(() -> "213550000001".equals(drawerItem(0).getTitle()), 10000));

        // An ended session is renewed with the stored refresh token, unseen by the user.
        String refreshToken = app.getRefreshToken();
        BackendServer.expireSessions();
        assertTrue(host.chooseInDrawer(MenuAction.WALLET));
        assertTrue(host.runUntil(() -> host.current() instanceof WalletActivity
                && !refreshToken.equals(app.getRefreshToken()), 30000));
        assertTrue(app.isLoggedIn());

        // A connectivity change logs the user out; the re-login dialog logs in again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.runUntil(() -> !app.isLoggedIn() && latestDialogShows(R.string.abstractActivity_reLogin_message), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> app.isLoggedIn() && drawerItem(0).getAction() == MenuAction.LOGOUT, 30000));

        // Logout from the drawer.
        assertTrue(host.chooseInDrawer(MenuAction.LOGOUT));
        assertTrue(host.runUntil(() -> !app.isLoggedIn() && drawerItem(0).getAction() == MenuAction.LOGIN, 10000));

        // On Wi-Fi the drawer's login opens the operator's web login page.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(host.chooseInDrawer(MenuAction.LOGIN));
        assertTrue(host.runUntil(() -> signIn((FragmentActivity) host.current(), "loginDialog", "213555000222"), 20000));
        assertTrue(host.runUntil(() -> app.isLoggedIn() && "213555000222".equals(drawerItem(0).getTitle()), 20000));
    }

    private ListView drawer() {
        return host.current().findViewById(R.id.drawer);
    }

    private MenuEntry drawerItem(int position) {
        return (MenuEntry) drawer().getAdapter().getItem(position);
    }

    private boolean latestDialogShows(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text != null && host.current().getString(message).equals(text.getText().toString());
    }

    /**
     * What a person does on the web login page of the login dialog with this tag, once the page
     * is loaded: submits a mobile number; the page redirects. Answers false while no page is loaded.
     */
    public static boolean signIn(FragmentActivity activity, String tag, String msisdn) {
        LoginDialog dialog = (LoginDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
        WebView page = dialog == null ? null : dialog.getWebView();
        if (page == null || shadowOf(page).getLastLoadedUrl() == null) {
            return false;
        }
        try {
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, submit(shadowOf(page).getLastLoadedUrl(), msisdn));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return true;
    }

    private static String submit(String page, String msisdn) throws Exception {
        String redirect = Uri.parse(page).getQueryParameter("redirect");
        return AppHost.redirectOf(BackendServer.get().getBaseUrl() + "/lcm/login/submit?msisdn=" + msisdn
                + "&redirect=" + URLEncoder.encode(redirect, "UTF-8"));
    }
}
