/*
 * Checks PaymentInfo.fromJson on the server's payment-options shape: which options survive, how
 * their typed fields read, and that the result survives a Parcel. It also checks
 * PaymentOption.fromJson's flag, which decides whether purchaseFlowType is read and required, and
 * the keys whose absence throws JSONException.
 */
package com.quaravex.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.quaravex.android.store.catalog.PricingModel;
import com.quaravex.android.store.client.api.common.DurationUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Payment options (/api/purchase/paymentOptionsV2/{id}) as the server sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PaymentInfoTest {

    /**
     * Four options: o1 is a full trial subscription, o2 an upgrade without typeCategory or price,
     * o3 uses the SMS flow and o4 the GIFT purchase type.
     */
    static final String OPTIONS = "{\"isUnlimitedRepurchase\":true,\"legalText\":\"Terms\",\"paymentOptions\":["
            + "{\"purchaseFlowType\":\"LCM_DIALOG\",\"purchaseType\":\"PURCHASE\",\"id\":\"o1\",\"purchaseId\":\"p1\",\"packageId\":\"pk1\","
            + "\"name\":\"Club\",\"description\":\"All games\",\"amount\":1,\"typeCategory\":\"UNLIMITED\",\"durationUnit\":\"MONTH\",\"durationValue\":1,"
            + "\"isTrialSubscription\":true,\"price\":{\"amount\":\"300\",\"currency\":\"DZD\",\"paymentMethod\":\"CASH\",\"pricingModel\":\"ALL_YOU_CAN_EAT\"}},"
            + "{\"purchaseFlowType\":\"OE_NATIVE\",\"purchaseType\":\"UPGRADE\",\"id\":\"o2\",\"purchaseId\":\"p2\",\"name\":\"Up\",\"description\":\"\","
            + "\"amount\":1,\"isTrialSubscription\":false},"
            + "{\"purchaseFlowType\":\"SMS\",\"purchaseType\":\"PURCHASE\",\"id\":\"o3\"},"
            + "{\"purchaseFlowType\":\"OE_NATIVE\",\"purchaseType\":\"GIFT\",\"id\":\"o4\"}]}";

    @Test
    public void parsesOptionsDroppingUnknownFlowsAndPurchaseTypes() throws Exception {
        // With the flag true, o3 and o4 are left out without an exception although they lack keys
        // that o1 carries, leaving o1 and o2 in order.
        PaymentInfo info = PaymentInfo.fromJson(new JSONObject(OPTIONS), true);
        assertTrue(info.isUnlimitedRepurchase());
        PaymentOption[] options = info.getPaymentOptions();
        assertEquals(2, options.length);
        PaymentOption club = options[0];
        // LCM_DIALOG maps to DialogType.LCM_DIALOG.
        assertEquals(DialogType.LCM_DIALOG, club.getPurchaseFlowType());
        assertEquals(DurationUnit.MONTH, club.getDurationUnit());
        assertTrue(club.isTrialSubscription());
        assertTrue(club.isPurchase());
        // An ALL_YOU_CAN_EAT price counts as a subscription.
        assertTrue(club.getPrice().isSubscription());
        // Without a typeCategory an upgrade is not offered as one.
        assertFalse(options[1].isUpgrade());
        // o2 has no price object, which hasPrice reports as false instead of the parse failing.
        assertFalse(options[1].hasPrice());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(info, 0);
        parcel.setDataPosition(0);
        PaymentInfo copy = parcel.readParcelable(PaymentInfo.class.getClassLoader());
        parcel.recycle();
        assertEquals("Terms", copy.getLegalText());
        // After the round trip the PURCHASE option still counts as purchase-or-upgrade, and the
        // pricing model and payment method keep their enum values.
        assertTrue(copy.getPaymentOptions()[0].isPurchaseOrUpgrade());
        assertEquals(PricingModel.ALL_YOU_CAN_EAT, copy.getPaymentOptions()[0].getPrice().getPricingModel());
        assertEquals(PaymentMethod.CASH, copy.getPaymentOptions()[0].getPrice().getPaymentMethod());
    }

    @Test
    public void withoutItsFlagTheFlowTypeIsNotReadAndRequiredKeysThrow() throws Exception {
        // With the flag false the SMS value is not read and the flow type defaults to OE_NATIVE.
        PaymentOption option = PaymentOption.fromJson(new JSONObject("{\"purchaseFlowType\":\"SMS\",\"purchaseType\":\"USAGE\","
                + "\"id\":\"o5\",\"purchaseId\":\"p5\",\"name\":\"Use\",\"description\":\"\",\"amount\":1,\"isTrialSubscription\":false}"), false);
        assertEquals(DialogType.OE_NATIVE, option.getPurchaseFlowType());
        try {
            // With the flag true, a missing purchaseFlowType throws.
            PaymentOption.fromJson(new JSONObject("{\"purchaseType\":\"USAGE\",\"id\":\"o5\"}"), true);
            fail("purchaseFlowType is required with its flag");
        } catch (JSONException expected) {
        }
        try {
            // Even with paymentOptions present, leaving out isUnlimitedRepurchase throws.
            PaymentInfo.fromJson(new JSONObject("{\"paymentOptions\":[]}"), false);
            fail("isUnlimitedRepurchase is required");
        } catch (JSONException expected) {
        }
    }
}
