/*
 * Immutable value whose only output is toJson, which PaymentTransaction nests under "price".
 */
package com.quaravex.android.api.lcm.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Price of an externally paid article: amount, VAT and currency.
 */
public class Price {

    private final double amount;
    private final double vat;
    private final Currency currency;

    public Price(double amount, double vat, Currency currency) {
        this.amount = amount;
        this.vat = vat;
        this.currency = currency;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("amount", amount);
        json.put("vat", vat);
        // The currency goes in by its constant name, such as "EUR"; a null currency throws here.
        json.put("currency", currency.name());
        return json;
    }
}
