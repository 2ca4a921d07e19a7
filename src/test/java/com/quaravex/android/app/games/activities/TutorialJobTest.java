/*
 * Drives the app through a test host from a fresh install. It waits for the tutorial activity,
 * moves its pager to the last page, clicks the "terms of use" link inside that page's spanned
 * description and checks the static content screen, then backs out to the main screen. A second
 * launch must not reach the tutorial, and a launch after the settings flag is cleared must reach
 * it again. Each wait uses runUntil with a condition and a timeout in milliseconds, and asserts on
 * whether the condition came true in time.
 */
package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dz.ooredoo.android.app.store.R;

/**
 * A fresh install shows the tutorial's pages before the home screen; a legal link of its
 * last page opens that page; the next start goes straight home; after "Reset tutorial" (as the
 * debug screen does it) the tutorial shows again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class TutorialJobTest {

    @Test
    public void freshInstallShowsTheTutorialOnceUntilItIsReset() throws Exception {
        AppHost host = new AppHost(true);
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof TutorialActivity, 60000));
        ViewPager pager = host.current().findViewById(R.id.tutorialActivity_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the last of the three pages counted above, the one whose description holds
        // the legal sentence.
        pager.setCurrentItem(2);
        // The description is read only after its sentence is on screen, so its clickable spans
        // exist when they are scanned.
        assertTrue(host.runUntil(() -> host.shownTexts().contains(
                "By continuing you accept the terms and conditions, the terms of use and the privacy policy."), 5000));
        TextView description = host.current().findViewById(R.id.tutorial_page_last_description);
        Spanned text = (Spanned) description.getText();
        // Every clickable span is checked, but only the one covering exactly "terms of use" is
        // clicked; the other links in the sentence stay untouched.
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if ("terms of use".equals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())) {
                link.onClick(description);
            }
        }
        assertTrue(host.runUntil(() -> host.current() instanceof StaticContentActivity
                && host.shownTexts().contains("Games are for personal use on your own devices."), 60000));
        // Two back presses are needed before the main screen is current, as the wait below
        // requires.
        host.current().onBackPressed();
        host.current().onBackPressed();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains("Desert Racer"), 60000));

        host.launch();
        // The tutorial must not show up within five seconds; the next line then requires the main
        // screen to be the current activity.
        assertFalse(host.runUntil(() -> host.current() instanceof TutorialActivity, 5000));
        assertTrue(host.current() instanceof MainActivity);

        // Clearing the flag set by the first run makes the next launch behave like a fresh install
        // again.
        MyApplication.getInstance().getSettings().clearTutorialAlreadyDisplayed();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof TutorialActivity, 60000));
    }
}
