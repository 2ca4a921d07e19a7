package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.cms.dto.TeaserItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Links from outside open their screen through the app's start, and the home screen's
 * teasers open the screen or page their content names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class DeepLinkJobTest {

    @Test
    public void linksOpenTheirScreensThroughTheAppsStart() throws Exception {
        AppHost host = new AppHost();
        host.launch(link("http://localhost/game/1003"));
        assertTrue(host.runUntil(() -> host.current() instanceof GameDetailsActivity
                && host.shownTexts().contains("Oasis Defender"), 30000));

        // A voucher link, while the app runs, opens the home screen's voucher dialog with its code.
        host.launch(link("http://localhost/voucher/WELCOME5"));
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.dialogTexts().contains("WELCOME5"), 20000));
        // The app opened both links itself and handed neither to another app.
        assertEquals(java.util.List.of(), host.otherApps);
    }

    @Test
    public void teasersOpenTheScreenOrPageTheyName() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.dialogTexts().contains("Show me") && banner(host.current(), "Oasis Defender") != null, 30000));
        Activity home = host.current();

        // The CMS teaser popup's web page opens in the browser.
        assertTrue(host.clickText("Show me"));
        assertEquals("http://127.0.0.1:18080/web/club", shadowOf(home).getNextStartedActivity().getDataString());

        // The highlights banner of a game opens its details with the teaser's campaign.
        banner(home, "Oasis Defender").performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof GameDetailsActivity
                && host.shownTexts().contains("Oasis Defender"), 20000));
        assertEquals("HL-OASIS", host.current().getIntent().getStringExtra("campaignId"));
    }

    /** The intent a browser sends for the link: the app's activity whose manifest filter takes it. */
    private static Intent link(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        return intent.setClassName(target.packageName, target.name);
    }

    private static View banner(Activity activity, String title) {
        return find(activity.getWindow().getDecorView(), title);
    }

    private static View find(View view, String title) {
        if (view.getTag() instanceof TeaserItem && title.equals(((TeaserItem) view.getTag()).getTitle())
                && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
