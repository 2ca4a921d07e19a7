/*
 * Reads the shopConfig object from the backend/catalogue.json test resource, turns it into a
 * PaywallConfig and sets it as the application session. It then builds a settings activity through
 * its full lifecycle. Tests that need a plain screen call open; tests with their own activity
 * subclass call loadShopConfig first and build the activity themselves.
 */
package com.quaravex.android.app.games.fragments;

import com.quaravex.android.app.games.activities.SettingsActivity;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.config.dto.PaywallConfig;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * A started screen to host the fragments under test, as it is once the backend's shop
 * configuration has been loaded at app start.
 */
final class HostScreen {

    private HostScreen() {
    }

    static SettingsActivity open() {
        // The session must be set before the activity is built so the screen starts with a loaded
        // configuration.
        loadShopConfig();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static void loadShopConfig() {
        // The \A delimiter makes one next() return the whole stream; a missing resource leaves in
        // null, the Scanner constructor throws, and the exception surfaces as the
        // IllegalStateException below.
        try (InputStream in = HostScreen.class.getClassLoader().getResourceAsStream("backend/catalogue.json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            JSONObject shopConfig = new JSONObject(scanner.next()).getJSONObject("shopConfig");
            MyApplication.getInstance().setSession(PaywallConfig.fromJson(shopConfig,
                    true, true, true, true, true, true, true, true, true, true, true, true, true, true, true));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
