package com.quaravex.android.payment;

/**
 * Supported payment methods.
 */
public enum PaymentMethod {
  CASH, CREDIT, SELECT;

  /**
   * Detect payment method from name.
   * 
   * @param name payment method name
   * @return payment method or <code>null</code>
   */
  public static PaymentMethod fromName(String name) {
    // The match is exact and case-sensitive. An unknown or null name returns null rather than
    // throwing.
    for (PaymentMethod method : values()) {
      if (method.name().equals(name)) {
        return method;
      }
    }
    return null;
  }

}
