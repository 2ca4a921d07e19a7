package com.quaravex.android.config.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTokenTest {

    @Test
    public void parsesTheSessionAndEnforcesItsRequiredKeys() throws Exception {
        SessionToken token = SessionToken.fromJson(new JSONObject(
                "{\"token\":\"t1\",\"msisdn\":null,\"trackingId\":7,\"uuid\":\"u-1\"}"), false, true);
        assertEquals(7, token.getTrackingId());
        assertNull(token.getMsisdn());
        assertEquals("u-1", token.getUuid());
        assertEquals("", token.getUserIdentityInfo());
        try {
            SessionToken.fromJson(new JSONObject("{\"token\":\"t1\",\"trackingId\":7}"), false, true);
            fail("uuid is mandatory");
        } catch (JSONException expected) {
        }
    }
}
