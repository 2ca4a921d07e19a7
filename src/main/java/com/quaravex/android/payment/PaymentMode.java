/*
 * Lists the payment modes; parse throws IllegalArgumentException for an unknown name, while
 * findByName returns null for an unknown or null name.
 */
package com.quaravex.android.payment;

public enum PaymentMode {
    CONTINGENT,
    UNLIMITED,
    EXTERNAL;

    public static PaymentMode parse(String paymentModeString) {
		return paymentModeString == null ? null : valueOf(paymentModeString);
	}
	
	public static PaymentMode findByName(String name) {
		for (PaymentMode value : values()) {
			if (value.name().equals(name)) {
				return value;
			}
		}
		
		return null;
	}
}
