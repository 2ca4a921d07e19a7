/*
 * Collects build identifiers, SDK level and names, default display size and HTTP user agents for
 * the running device into a plain object, and renders it as text or as a JSONObject. Most values
 * come from Build and system properties. The display size needs the WindowManager, and the WebView
 * user agent needs a Context and API 17. The fields are protected, so subclasses can read or set
 * them directly.
 */
package com.quaravex.tracking;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
	protected String manufacturer;
	protected String brand;
	protected String product;
	protected String model;
	protected String hardware;
	protected String device;
	protected String display;
	protected int displayHeight;
	protected int displayWidth;
	protected int sdkInt;
	protected String sdk;
	protected String sdkCodeName;
	protected String releaseName;
	/**
	 * A LinkedHashSet keeps insertion order, so the system agent comes before the WebView agent in
	 * the output.
	 */
	protected Set<String> userAgents;

	public static DeviceInfo fromContext(Context context) {
		if (context == null) {
			throw new NullPointerException("The context parameter can't be null.");
		}
		final DeviceInfo result = new DeviceInfo();
		result.manufacturer = Build.MANUFACTURER;
		result.brand = Build.BRAND;
		result.product = Build.PRODUCT;
		result.model = Build.MODEL;
		result.hardware = Build.HARDWARE;
		result.device = Build.DEVICE;
		result.display = Build.DISPLAY;
		final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Without a WindowManager, displayHeight and displayWidth stay 0.
		if (wm != null) {
			final Display display = wm.getDefaultDisplay();
			final DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			result.displayHeight = metrics.heightPixels;
			result.displayWidth = metrics.widthPixels;
		}
		result.sdkInt = Build.VERSION.SDK_INT;
		// SDK gives the API level as a string, next to the int in sdkInt.
		result.sdk = Build.VERSION.SDK;
		result.sdkCodeName = Build.VERSION.CODENAME;
		result.releaseName = Build.VERSION.RELEASE;

		result.userAgents = new LinkedHashSet<>();
		// The http.agent property is the runtime's default HTTP user agent; a missing or empty
		// value is skipped.
		final String sysUserAgent = System.getProperty("http.agent");
		if (!TextUtils.isEmpty(sysUserAgent)){
			result.userAgents.add(sysUserAgent);
		}
		// WebSettings.getDefaultUserAgent exists only from API 17, so older devices report at most
		// the system agent.
		if (Build.VERSION.SDK_INT >= 17) {
			final String webUserAgent = WebSettings.getDefaultUserAgent(context);
			// The WebView agent is added only when it differs from the system agent, ignoring
			// case; with a null system agent equalsNullSafe is false for any non-empty web agent,
			// so it is added.
			if (!TextUtils.isEmpty(webUserAgent) && !ReportingUtils.equalsNullSafe(sysUserAgent, webUserAgent)) {
				result.userAgents.add(webUserAgent);
			}
		}

		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("{");
		sb.append("mManufacturer = ");
		sb.append(this.manufacturer);
		sb.append(", mBrand = ");
		sb.append(this.brand);
		sb.append(", mProduct = ");
		sb.append(this.product);
		sb.append(", mModel = ");
		sb.append(this.model);
		sb.append(", mHardware = ");
		sb.append(this.hardware);
		sb.append(", mDevice = ");
		sb.append(this.device);
		sb.append(", mDisplay = ");
		sb.append(this.display);
		sb.append(", mDisplayHeight = ");
		sb.append(this.displayHeight);
		sb.append(", mDisplayWidth = ");
		sb.append(this.displayWidth);
		sb.append(", mSdkInt = ");
		sb.append(this.sdkInt);
		sb.append(", mSdk = ");
		sb.append(this.sdk);
		sb.append(", mSdkCodeName = ");
		sb.append(this.sdkCodeName);
		sb.append(", mReleaseName = ");
		sb.append(this.releaseName);
		sb.append(", mUserAgents = ");
		sb.append(this.userAgents == null ? "null" : this.userAgents.toString());
		sb.append("}");
		return sb.toString();
	}

	public JSONObject toJson() throws JSONException {
		final JSONObject result = new JSONObject();
		result.put("manufacturer", this.manufacturer);
		result.put("brand", this.brand);
		result.put("product", this.product);
		result.put("model", this.model);
		result.put("hardware", this.hardware);
		result.put("device", this.device);
		result.put("display", this.display);
		result.put("displayHeight", this.displayHeight);
		result.put("displayWidth", this.displayWidth);
		result.put("sdkInt", this.sdkInt);
		result.put("sdk", this.sdk);
		result.put("sdkCodeName", this.sdkCodeName);
		result.put("releaseName", this.releaseName);
		// An empty or null set leaves the userAgents key out instead of writing an empty array.
		if (this.userAgents != null && !this.userAgents.isEmpty()) {
			final JSONArray arr = new JSONArray();
			for (String userAgent :  this.userAgents) {
				arr.put(userAgent);
			}
			result.put("userAgents", arr);
		}
		return result;
	}
}
