/*
 * Wraps a TrackingInfo snapshot in an event envelope whose type is always APP_LAUNCH;
 * TrackingClient serialises this envelope and posts it.
 */
package com.quaravex.tracking;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class EventWrapper {
	private String eventType = "APP_LAUNCH";
	private TrackingInfo data;

	public static EventWrapper fromContext(Context context) {
		if (context == null) {
			throw new NullPointerException("The context parameter can't be null.");
		}
		// The device and app data are gathered here, so the snapshot reflects the moment
		// fromContext is called, not the moment it is sent.
		final TrackingInfo trackingInfo = TrackingInfo.create(context);
		return new EventWrapper(trackingInfo);
	}

	public EventWrapper(TrackingInfo data) {
		this.data = data;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("{");
		sb.append("mEventType=");
		sb.append(this.eventType);
		sb.append(", mData=");
		sb.append(this.data == null ? "null" : this.data.toString());
		sb.append("}");
		return sb.toString();
	}

	public JSONObject toJson() throws JSONException {
		final JSONObject result = new JSONObject();
		result.put("eventType", this.eventType);
		// With null data, only eventType is written.
		if (this.data != null) {
			result.put("data", this.data.toJson());
		}
		return result;
	}
}
