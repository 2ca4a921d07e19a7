/*
 * Answers whether the user is eligible; AnalyticsTracker reports it as the logged-in status.
 */
package com.quaravex.android.app.games.application;

public interface Eligibility {

    boolean isEligible();

}
