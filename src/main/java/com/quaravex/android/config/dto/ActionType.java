package com.quaravex.android.config.dto;

import java.text.Collator;
import java.util.Locale;

/**
 * Types of actions for linked content items.
 */
public enum ActionType {

  /**
   * A linked content item referenced by this content item.
   */
  LINK("link"),

  /**
   * A downloadable linked content item.
   */
  BINARY_DOWNLOAD("binaryDownload"),

  /**
   * An App Store link to the App Store of the content item.
   */
  APP_STORE("appStore");

  /**
   * The label of the action type.
   */
  private final String label;

  /**
   * Constructs a new ActionTypeDO object, using the given action type label.
   * @param label The action type label
   */
  private ActionType(String label) {
    // The label is the external string form and is distinct from the constant name. For example,
    // BINARY_DOWNLOAD has the label "binaryDownload".
    this.label = label;
  }

  /**
   * Returns the <tt>ActionTypeDO</tt> matching the given action type label.
   * @param label The action type label
   * @return The <tt>ActionTypeDO</tt> matching the given action type label
   */
  public static ActionType fromLabel(String label) {
    // The result stays null for a null or unmatched label, so callers must handle null.
    ActionType ret = null;

    if (label != null) {
      for (ActionType actionType : ActionType.values()) {
        // A Collator at its default tertiary strength still counts differences in case, so "Link"
        // does not match "link".
        if (Collator.getInstance(Locale.US).compare(actionType.label, label) == 0) {
          ret = actionType;
          break;
        }
      }
    }
    return ret;
  }

}
