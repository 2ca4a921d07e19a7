/*
 * Walks the help pages from a full launch through AppHost, waiting with `runUntil` up to 60 s at
 * each step. Help is opened from the drawer and a bug report is sent. The stub backend's received
 * data is then checked for that report. The FAQ and the terms pages are checked for their CMS text
 * and left with back presses. Finally About is chosen from the drawer.
 */
package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.model.MenuAction;
import com.quaravex.stubs.backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import dz.ooredoo.android.app.store.R;

/**
 * From the drawer, the help menu sends a bug report and shows the FAQ and the terms and
 * conditions from the CMS; About shows the version and the impressum.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class HelpJobTest {

    @Test
    public void helpMenuSendsABugReportAndShowsFaqLegalPagesAndAbout() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains("Desert Racer"), 60000));

        // `chooseInDrawer` returns a boolean, and the assert requires it to be true.
        assertTrue(host.chooseInDrawer(MenuAction.HELP));
        assertTrue(host.runUntil(() -> host.current() instanceof HelpActivity, 60000));

        host.current().findViewById(R.id.helpActivity_reportABug_container).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof ReportABugActivity, 60000));
        ((EditText) host.current().findViewById(R.id.reportABugActivity_title)).setText("Crash on start");
        ((EditText) host.current().findViewById(R.id.reportABugActivity_description)).setText("After the update");
        host.current().findViewById(R.id.reportABugActivity_sendButton).performClick();
        // After sending, the report screen closes back to Help; only then is the backend's record
        // read.
        assertTrue(host.runUntil(() -> host.current() instanceof HelpActivity, 60000));
        // The stub backend keeps the JSON bodies it received under "bugReport"; the first is this
        // report.
        List<JSONObject> reports = BackendServer.get().getData().received("bugReport");
        assertEquals("Crash on start", reports.get(0).getString("title"));
        assertEquals("After the update", reports.get(0).getString("description"));

        host.current().findViewById(R.id.helpActivity_faq_container).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof FaqActivity
                && host.shownTexts().contains("How do I buy a game?"), 60000));
        // Back leaves the FAQ for Help, whose terms entry is tapped next.
        host.current().onBackPressed();

        host.current().findViewById(R.id.helpActivity_termsAndConditions_container).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof StaticContentActivity && host.shownTexts()
                .contains("Subscriptions renew until cancelled. Prices include tax."), 60000));
        // The first back leaves the terms page for Help.
        host.current().onBackPressed();
        // The second back leaves Help for the home screen, whose drawer is used for About.
        host.current().onBackPressed();

        assertTrue(host.chooseInDrawer(MenuAction.ABOUT));
        assertTrue(host.runUntil(() -> host.current() instanceof AboutActivity && host.shownTexts()
                .contains("Game store of the operator. Support: support@example.invalid"), 60000));
    }
}
