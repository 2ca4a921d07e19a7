package com.quaravex.android.payment;

/**
 * Supported payment dialog types.
 */
public enum DialogType {
  OE_NATIVE, LCM_DIALOG;

  public static DialogType parse(String tagName) {
    // Only null maps to null here. A non-null name that is not a constant makes valueOf throw
    // IllegalArgumentException.
    return tagName != null ? DialogType.valueOf(tagName) : null;
  }

  /**
   * Detect dialog type from name.
   * 
   * @param name dialog name
   * @return dialog type or <code>null</code>
   */
  public static DialogType findByName(String name) {
    // Unlike parse, an unknown or null name returns null instead of throwing. The match is
    // case-sensitive.
    for (DialogType type : values()) {
      if (type.name().equals(name)) {
        return type;
      }
    }
    return null;
  }

}
