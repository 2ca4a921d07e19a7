/*
 * Checks SessionToken and AppUpdateInfo parsing from JSON and their Parcelable round trips.
 * SessionToken.fromJson takes two boolean flags; the first test passes false, true and the second
 * true, true. Each round trip writes, rewinds the Parcel to position 0, reads with the class's own
 * loader, then recycles the Parcel.
 */
package com.quaravex.android.config.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionTokenTest {

    @Test
    public void parsesTheSessionAndEnforcesItsRequiredKeys() throws Exception {
        SessionToken token = SessionToken.fromJson(new JSONObject(
                "{\"token\":\"t1\",\"msisdn\":null,\"trackingId\":7,\"uuid\":\"u-1\"}"), false, true);
        // trackingId 7 is compared as an int.
        assertEquals(7, token.getTrackingId());
        // A JSON null msisdn comes back as Java null, and a missing userIdentityInfo becomes the
        // empty string rather than null.
        assertNull(token.getMsisdn());
        assertEquals("u-1", token.getUuid());
        assertEquals("", token.getUserIdentityInfo());
        try {
            // Dropping uuid alone turns the same input into a JSONException, while the missing
            // msisdn is tolerated.
            SessionToken.fromJson(new JSONObject("{\"token\":\"t1\",\"trackingId\":7}"), false, true);
            fail("uuid is mandatory");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void theLoginResultKeepsItsUserIdentityAcrossAMarshalledBundle() throws Exception {
        // MyApplication tells a user change by uuid and userIdentityInfo read from the "loginInfo" Bundle.
        SessionToken token = SessionToken.fromJson(new JSONObject(
                "{\"token\":\"t1\",\"msisdn\":\"213550000001\",\"trackingId\":7,\"uuid\":\"u-1\",\"userIdentityInfo\":\"id-9\"}"), true, true);
        Bundle bundle = new Bundle();
        bundle.putParcelable("loginInfo", token);
        Parcel parcel = Parcel.obtain();
        // Marshalling the Bundle sends the token through writeToParcel and its creator, so each
        // asserted field checks both directions of its Parcelable code.
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // SessionToken's class loader lets the Bundle find the creator while unmarshalling.
        Bundle read = parcel.readBundle(SessionToken.class.getClassLoader());
        parcel.recycle();
        SessionToken copy = read.getParcelable("loginInfo");
        assertEquals("u-1", copy.getUuid());
        assertEquals("id-9", copy.getUserIdentityInfo());
        assertEquals("213550000001", copy.getMsisdn());
        assertEquals(7, copy.getTrackingId());
    }

    @Test
    public void anUpdateInfoKeepsItsUrlTypeAcrossAParcel() throws Exception {
        // The urlType string binaryDownload maps to ActionType.BINARY_DOWNLOAD.
        AppUpdateInfo info = AppUpdateInfo.fromJson(new JSONObject("{\"identifier\":\"store\",\"name\":\"Store\","
                + "\"versionCode\":22,\"versionName\":\"1.0.1\",\"autoUpdate\":false,\"forceUpdate\":false,"
                + "\"urlType\":\"binaryDownload\",\"url\":\"/store.apk\"}"));
        assertEquals(ActionType.BINARY_DOWNLOAD, info.getUrlType());
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(info, 0);
        parcel.setDataPosition(0);
        AppUpdateInfo copy = parcel.readParcelable(AppUpdateInfo.class.getClassLoader());
        parcel.recycle();
        // The enum has to survive the parcel as well as the parse.
        assertEquals(ActionType.BINARY_DOWNLOAD, copy.getUrlType());
        assertEquals(22, copy.getVersionCode());
    }
}
