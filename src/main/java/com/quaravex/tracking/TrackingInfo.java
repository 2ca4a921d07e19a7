/*
 * Bundles the app, device and connection snapshots for a Context into one object, and nests their
 * JSON under packageInfo, deviceInfo and connectionInfo. create gathers the three in that order.
 * The app and device parts are required, while the connection part may be null; toString and
 * toJson skip only that part when it is absent.
 */
package com.quaravex.tracking;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingInfo {
	private AppInfo appInfo;
	private DeviceInfo deviceInfo;
	private ConnectionInfo connectionInfo;

	public static TrackingInfo create(Context context) {
		if (context == null) {
			throw new NullPointerException("The context parameter can't be null.");
		}
		final AppInfo packageInfo = AppInfo.fromContext(context);
		final DeviceInfo deviceInfo = DeviceInfo.fromContext(context);
		final ConnectionInfo connectionInfo = ConnectionInfo.fromContext(context);
		return new TrackingInfo(packageInfo, deviceInfo, connectionInfo);
	}

	/**
	 * Private, so instances come only from create; the null checks guarantee the app and device
	 * parts that toString and toJson dereference without checks.
	 */
	private TrackingInfo(AppInfo packageInfo, DeviceInfo deviceInfo, ConnectionInfo connectionInfo) {
	    if (packageInfo == null) {
	        throw new NullPointerException("The packageInfo parameter can't be null.");
        }
	    if (deviceInfo == null) {
            throw new NullPointerException("The deviceInfo parameter can't be null.");
        }

		this.appInfo = packageInfo;
		this.deviceInfo = deviceInfo;
		this.connectionInfo = connectionInfo;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("{");
		sb.append("mPackageInfo = ");
		sb.append(this.appInfo.toString());
		sb.append(", mDeviceInfo = ");
		sb.append(this.deviceInfo.toString());
		sb.append(", mConnectionInfo = ");
		sb.append(this.connectionInfo == null ? "null" : this.connectionInfo.toString());
		sb.append("}");
		return sb.toString();
	}

	public JSONObject toJson() throws JSONException {
		final JSONObject result = new JSONObject();
		// The AppInfo is written under the key packageInfo, matching the mPackageInfo label in the
		// text form.
		result.put("packageInfo", this.appInfo.toJson());
		result.put("deviceInfo", this.deviceInfo.toJson());
		// A null connection leaves the key out instead of writing null.
		if (this.connectionInfo != null) {
			result.put("connectionInfo", this.connectionInfo.toJson());
		}
		return result;
	}
}
