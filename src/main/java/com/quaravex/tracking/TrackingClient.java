/*
 * Posts one event as a UTF-8 JSON body to the base URL plus /api/tracking/add and reports success
 * as a boolean. Every failure, from building the JSON through connecting to reading the status, is
 * caught and returns false, and the connection is disconnected in all cases.
 */
package com.quaravex.tracking;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class TrackingClient {
	private final String baseUrl;
	private final String trackingName;

	public TrackingClient(String baseUrl, String trackingName) {
		if (baseUrl == null) {
			throw new NullPointerException("The baseUrl parameter can't be null.");
		}

		this.baseUrl = baseUrl;
		this.trackingName = trackingName == null ? "appReporting" : trackingName;
	}

	public boolean sendEvent(EventWrapper eventReportingWrapper) {
		if (eventReportingWrapper == null) {
			throw new NullPointerException("The eventReportingWrapper parameter can't be null.");
		}

		HttpURLConnection conn = null;
		try {
			final byte[] data = eventReportingWrapper.toJson().toString().getBytes("UTF-8");

            // The path is appended as-is, so a base ending in "/" produces "//api/tracking/add".
            final String url = String.format(Locale.US, "%1$s%2$s", this.baseUrl, "/api/tracking/add");
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty( "Content-Type", "application/json; charset=utf-8");
			conn.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(data);
			wr.flush();
			wr.close();

			// Only status 200 counts as success; any other code, including other 2xx codes,
			// returns false.
			return conn.getResponseCode() == 200;
		} catch (Throwable e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
