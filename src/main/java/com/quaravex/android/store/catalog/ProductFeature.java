/*
 * Names four product features; findByName matches exact constant names and returns null for
 * unknown or null input.
 */
package com.quaravex.android.store.catalog;

public enum ProductFeature {
	SAVE_MONEY,
	FREE_IN_APP_PURCHASE,
	NO_ADS,
	UNLIMITED_PLAYS;
	
	public static ProductFeature findByName(String name) {
		for (ProductFeature value : values()) {
			if (value.name().equals(name)) {
				return value;
			}
		}
		
		return null;
	}
}
