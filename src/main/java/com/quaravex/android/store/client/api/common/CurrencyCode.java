package com.quaravex.android.store.client.api.common;

/**
 * ISO 4217 currency codes; name() is the code that java.util.Currency.getInstance takes.
 */
public enum CurrencyCode {
    DZD("DA"), EUR("\u20ac"), USD("$");

    /** The symbol prices show in place of the locale's own symbol for this currency. */
    private final String symbol;

    CurrencyCode(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Null gives null. Any other unknown name throws IllegalArgumentException.
     */
    public static CurrencyCode parse(String name) {
        if (name == null) {
            return null;
        }
        return CurrencyCode.valueOf(name);
    }

    /**
     * Lenient lookup: exact, case-sensitive match, otherwise null.
     */
    public static CurrencyCode findByName(String name) {
        for (CurrencyCode code : values()) {
            if (code.name().equals(name)) {
                return code;
            }
        }
        return null;
    }
}
