package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.quaravex.android.app.games.communication.services.oe.DeliveryIntentService;
import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.database.wallet.WalletItem;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.cms.dto.DownloadInfo;
import com.quaravex.android.store.catalog.PricingModel;
import com.quaravex.android.wallet.model.WalletItemType;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rules of the base screen: an online game with data charges opens only after consent, and an
 * anonymous user is logged in before a purchase starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractActivityTest {

    @Test
    public void onlineGameWithDataChargesOpensOnlyAfterConsent() {
        SettingsActivity activity = openScreen();
        WalletItem item = new WalletItem(3L, WalletItemType.HTML5_GAME, 5L, "Puzzle", "Studio", null, null,
                PricingModel.FREE, ItemState.NEW, null, 1, 0L, true, Boolean.TRUE);
        activity.getWalletCache().putAllItems(Collections.singletonList(item), true);
        DownloadInfo info = new DownloadInfo();
        info.setDownloadUrl("http://127.0.0.1/play/5");
        info.setShowDataChargesWarning(true);
        info.setDataChargesWarningMessage("Data charges apply");
        Bundle result = new Bundle();
        result.putLong("walletId", 3L);
        result.putLong("articleId", 5L);
        result.putParcelable("deliveryInfo", info);

        activity.handleServiceResult(-1, result, DeliveryIntentService.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/play/5"), opened.getData());
    }

    @Test
    public void anonymousPurchaseStartsWithLogin() {
        SettingsActivity activity = openScreen();
        Game game = new Game();
        game.setId(5L);

        activity.startGamePurchase(game);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("autoLoginDialog"));
    }

    @Test
    public void mailtoLinksGoToAnEmailApp() {
        SettingsActivity activity = openScreen();

        activity.openUrl("mailto:help@127.0.0.1?cc=team@127.0.0.1&subject=Hi");

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"help@127.0.0.1"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"team@127.0.0.1"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void downloadedApkGoesToTheInstallerThroughTheFileProvider() {
        SettingsActivity activity = openScreen();
        File apk = new File(activity.getExternalFilesDir(null), "42.apk");

        activity.installApk(apk.getPath());

        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, install.requestCode);
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.intent.getAction());
        assertEquals("content://dz.ooredoo.android.app.store.provider/downloads/42.apk",
                install.intent.getData().toString());
    }

    /** A started screen as it is once the shop configuration has been loaded at app start. */
    public static SettingsActivity openScreen() {
        StoredShopConfig.store();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }
}
