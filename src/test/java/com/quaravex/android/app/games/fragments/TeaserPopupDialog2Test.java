/*
 * Shows the teaser popup for release 42 with a game teaser whose contentId is 7. It idles the
 * looper, clicks accept, and idles again so the started activity and the dismissal are recorded.
 * It then checks three things: that GameDetailsActivity was started, that 42 is saved as the last
 * handled teaser release, and that the dialog fragment is gone.
 */
package com.quaravex.android.app.games.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quaravex.android.app.games.activities.GameDetailsActivity;
import com.quaravex.android.app.games.activities.SettingsActivity;
import com.quaravex.android.cms.dto.TeaserItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dz.ooredoo.android.app.store.R;

/**
 * Event teaser popup: accepting opens what the teaser points at, and the release counts as handled
 * so the home screen does not show it again.
 */
@RunWith(RobolectricTestRunner.class)
public class TeaserPopupDialog2Test {

    @Test
    public void acceptingOpensTheTeasedGameAndMarksTheReleaseHandled() throws Exception {
        SettingsActivity activity = HostScreen.open();
        TeaserItem teaser = TeaserItem.fromJson(new JSONObject(
                "{\"contentType\":\"Game\",\"collectionItemType\":\"TEASER\",\"contentId\":7,\"caption\":\"New\","
                        + "\"thumbnailURL\":\"http://127.0.0.1/t.png\"}"));
        TeaserPopupDialog2 dialog = TeaserPopupDialog2.newInstance(42L, teaser);
        dialog.show(activity.getSupportFragmentManager(), "teaserPopupDialog");
        shadowOf(Looper.getMainLooper()).idle();

        dialog.getDialog().findViewById(R.id.teaserPopup_acceptButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // -1 is the default returned when nothing is saved, so reading 42 shows the accept click
        // stored the release id passed to newInstance.
        assertEquals(42L, activity.getPreferences().getLastTeaserPopupReleaseId(-1L));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("teaserPopupDialog"));
    }
}
