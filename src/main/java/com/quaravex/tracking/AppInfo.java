/*
 * Captures a snapshot of one installed package from PackageManager: version, install and update
 * times, source path, and a class chosen from its system flags. It renders the snapshot as text or
 * as a JSONObject. An unknown package still yields an object with only the name set, while the
 * other fields stay 0 or null. getAppType runs the privileged test first, so a privileged system
 * app is reported as SYSTEM_PRIVILEGED rather than SYSTEM.
 */
package com.quaravex.tracking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
	private String packageName;
	private int versionCode;
	private String versionName;
	private Date firstInstallDate;
	private Date lastUpdateDate;
	private AppType appType;
	private String sourceDir;

	public static AppInfo fromContext(Context context) {
		return fromPackage(context, context.getPackageName());
	}

	public static AppInfo fromPackage(Context context, String packageName) {
		if (context == null) {
			throw new NullPointerException("The context parameter can't be null.");
		}
		// TextUtils.isEmpty rejects both null and "", and both cases throw NullPointerException,
		// not IllegalArgumentException.
		if (TextUtils.isEmpty(packageName)) {
			throw new NullPointerException("The packageName parameter can't be null or empty.");
		}
		final AppInfo info = new AppInfo();

		info.packageName = packageName;
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			info.versionCode = packageInfo.versionCode;
			info.versionName = packageInfo.versionName;
			info.firstInstallDate = new Date(packageInfo.firstInstallTime);
			info.lastUpdateDate = new Date(packageInfo.lastUpdateTime);
			final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			// Without applicationInfo, appType and sourceDir stay null while the version and date
			// fields are still filled.
			if (applicationInfo != null) {
				info.appType = getAppType(applicationInfo);
				info.sourceDir = applicationInfo.sourceDir;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Ignored.
		}

		return info;
	}

	private static AppType getAppType(ApplicationInfo appInfo) {
		if (isPrivileged(appInfo)) {
			return AppType.SYSTEM_PRIVILEGED;
		} else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			return AppType.SYSTEM;
		} else if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
			return AppType.SYSTEM_UPDATED;
		} else {
			return AppType.NORMAL;
		}
	}

	private static boolean isPrivileged(ApplicationInfo appInfo) {
		// Below API 19 no app counts as privileged; from 19 to 22 a bit of the public flags field
		// is tested, and from 23 the privateFlags field is read by reflection.
		if (Build.VERSION.SDK_INT >= 19) {
			if (Build.VERSION.SDK_INT < 23) {
				return (appInfo.flags & 1073741824) != 0;
			} else {
				try {
					final Field f = ApplicationInfo.class.getField("privateFlags");
					return (f.getInt(appInfo) & 8) != 0;
				} catch (NoSuchFieldException e) {
					return false;
				} catch (IllegalAccessException e) {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("{");
		sb.append("mPackageName = ");
		sb.append(this.packageName);
		sb.append(", mVersionCode = ");
		sb.append(this.versionCode);
		sb.append(", mVersionName = ");
		sb.append(this.versionName);
		sb.append(", mFirstInstallDate = ");
		// Dates are written as epoch milliseconds, or as the text null when unset.
		sb.append(this.firstInstallDate == null ? "null" : this.firstInstallDate.getTime());
		sb.append(", mLastUpdateDate = ");
		sb.append(this.lastUpdateDate == null ? "null" : this.lastUpdateDate.getTime());
		sb.append(", mAppType = ");
		sb.append(this.appType == null ? "null" : this.appType.name());
		sb.append(", mSourceDir = ");
		sb.append(this.sourceDir == null ? "null" : this.sourceDir);
		sb.append("}");
		return sb.toString();
	}

	public JSONObject toJson() throws JSONException {
		final JSONObject result = new JSONObject();
		// JSONObject drops a key whose value is null, so a missing versionName or sourceDir is
		// omitted rather than sent as null. Dates go as epoch milliseconds, as in toString.
		result.put("packageName", this.packageName);
		result.put("versionCode", this.versionCode);
		result.put("versionName", this.versionName);
		if (this.firstInstallDate != null) {
			result.put("firstInstallDate", this.firstInstallDate.getTime());
		}
		if (this.lastUpdateDate != null) {
			result.put("lastUpdateDate", this.lastUpdateDate.getTime());
		}
		if (this.appType != null) {
			// Unlike toString, which writes name(), the enum value itself is stored here.
			result.put("appType", this.appType);
		}
		result.put("sourceDir", this.sourceDir);
		return result;
	}
}
