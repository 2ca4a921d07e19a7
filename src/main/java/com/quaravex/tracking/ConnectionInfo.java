/*
 * Describes the active network by its type and subtype names. It yields null when there is no
 * connectivity service, the caller lacks ACCESS_NETWORK_STATE, or no network is connected or
 * connecting. TrackingInfo accepts that null and then leaves the connection out of its JSON.
 */
package com.quaravex.tracking;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionInfo {
	private String type;
	private String subType;

	public static ConnectionInfo fromContext(Context context) {
		if (context == null) {
			throw new NullPointerException("The context parameter can't be null.");
		}
		final ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			return null;
		}

		// The permission is checked before getActiveNetworkInfo is called, so a missing permission
		// gives null instead of a SecurityException.
		if (!ReportingUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
			return null;
		}

		final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// A network that exists but is neither connected nor connecting is treated the same as no
		// network.
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			return null;
		}

		final ConnectionInfo connectionInfo = new ConnectionInfo();
		connectionInfo.type = networkInfo.getTypeName();
		connectionInfo.subType = networkInfo.getSubtypeName();
		return connectionInfo;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()+"{" +
				"mType = " + type +
				", mSubType = " + subType +
				'}';
	}

	public JSONObject toJson() throws JSONException {
		final JSONObject result = new JSONObject();
		result.put("type", this.type);
		// A null subtype name drops the subType key from the JSON.
		result.put("subType", this.subType);
		return result;
	}
}
