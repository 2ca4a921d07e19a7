/*
 * Logs wall-clock timings of a named page load. start records the base time, each step logs the
 * time since the previous step, and stop logs the total since start, so calls must run in that
 * order.
 */
package com.quaravex.android.app.games.utils;

import com.quaravex.android.logging.Logger;

import java.util.Date;

public class PageLoadTimer {

    private long startTime;
    private long lastStepTime;
    private String pageName;

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public void start() {
		startTime = (new Date()).getTime();
		lastStepTime = startTime;

		Logger.debug(
				"[PERF|PAGE-LOAD] %1$s, start = %2$d...",
				this.pageName, this.startTime);
	}

	public void step(String stepName) {

		long result = (new Date()).getTime();
		long stepTime = result - lastStepTime;

		Logger.debug(
                "[PERF|PAGE-LOAD] %1$s, start = %2$d, step = %3$s %4$d %5$d ms...",
                this.pageName,
                this.startTime,
				stepName,
                result,
				stepTime);

		lastStepTime = result;
	}

	public void stop() {
        long result = (new Date()).getTime();
        long finalTime = result - startTime;
		Logger.debug(
                "[PERF|PAGE-LOAD] %1$s, start = %2$d, stop = %3$d, duration = %4$d ms",
                this.pageName, this.startTime, result, finalTime);

		// Zeroing both marks means start must run again before further step or stop calls give
		// meaningful times.
		startTime = 0;
		lastStepTime = 0;
	}
}
