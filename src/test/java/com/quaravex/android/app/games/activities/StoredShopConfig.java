/*
 * Builds a minimal PaywallConfig whose share, popup and subscriptions-page parts are new default
 * objects. create returns a new one on each call, and store sets it as MyApplication's session.
 */
package com.quaravex.android.app.games.activities;

import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.config.dto.PaywallConfig;
import com.quaravex.android.config.dto.PopupConfig;
import com.quaravex.android.config.dto.ShareConfig;
import com.quaravex.android.config.dto.SubscriptionsPageConfig;

/** The shop configuration as stored after an earlier start; every screen's menu reads it. */
final class StoredShopConfig {

    /**
     * Only static helpers; never instantiated.
     */
    private StoredShopConfig() {
    }

    static PaywallConfig create() {
        PaywallConfig session = new PaywallConfig();
        session.setShareConfig(new ShareConfig());
        session.setPopupConfig(new PopupConfig());
        session.setSubscriptionsPageConfig(new SubscriptionsPageConfig());
        return session;
    }

    static void store() {
        MyApplication.getInstance().setSession(create());
    }
}
