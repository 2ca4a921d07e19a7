package com.quaravex.android.payment;

/**
 * Supported purchase types.
 */
public enum PurchaseType {
  PURCHASE, UPGRADE, USAGE;

  /**
   * Detect purchase type from name.
   * 
   * @param name purchase type name
   * @return purchase type or <code>null</code>
   */
  public static PurchaseType fromName(String name) {
    // The match is exact and case-sensitive. An unknown or null name returns null rather than
    // throwing.
    for (PurchaseType purchaseType : values()) {
      if (purchaseType.name().equals(name)) {
        return purchaseType;
      }
    }
    return null;
  }

}
