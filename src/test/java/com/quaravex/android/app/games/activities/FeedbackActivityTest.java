/*
 * Checks `FeedbackActivity` under Robolectric with a stored shop config: text is typed into the
 * form and the send button is pressed. A send is detected as a started `SendFeedbackIntentService`
 * intent. The server's answer is delivered by calling the request's own `ResultReceiver`.
 */
package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.quaravex.android.app.games.communication.services.oe.SendFeedbackIntentService;
import com.quaravex.android.config.dto.Feedback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dz.ooredoo.android.app.store.R;

/**
 * The feedback form is sent only with a non-blank title and closes once the server took it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /**
     * Drains the application's queue of started services and skips any that are not the feedback
     * service. It returns null when none is queued, which is how the blank-title case shows
     * nothing was sent.
     */
    private static Intent nextFeedbackRequest() {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (SendFeedbackIntentService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void blankTitleIsRejectedAndSentFeedbackClosesTheForm() {
        StoredShopConfig.store();
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText title = (EditText) activity.findViewById(R.id.feedbackActivity_title);

        // A title of spaces only counts as blank, so no request is started.
        title.setText("   ");
        activity.findViewById(R.id.feedbackActivity_sendButton).performClick();
        assertNull(nextFeedbackRequest());

        title.setText("Great store");
        ((EditText) activity.findViewById(R.id.feedbackActivity_description)).setText(" More puzzles ");
        activity.findViewById(R.id.feedbackActivity_sendButton).performClick();
        Intent request = nextFeedbackRequest();
        Feedback feedback = request.getParcelableExtra("feedback");
        assertEquals("Great store", feedback.getTitle());
        assertEquals("More puzzles", feedback.getDescription());
        // The button stays disabled while the request is pending.
        assertFalse(activity.findViewById(R.id.feedbackActivity_sendButton).isEnabled());

        Bundle result = new Bundle();
        // The "sender" entry carries the service's tag so the activity can tell which service
        // answered.
        result.putString("sender", SendFeedbackIntentService.TAG);
        ((android.os.ResultReceiver) request.getParcelableExtra("RESULT_RECEIVER")).send(Activity.RESULT_OK, result);
        // Idling the main looper runs any work the result delivery posted, so the activity has
        // handled it before `isFinishing` is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
