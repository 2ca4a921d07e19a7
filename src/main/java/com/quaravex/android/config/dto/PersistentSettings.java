/*
 * Declares an empty subclass of ApiException that adds no members.
 */
package com.quaravex.android.config.dto;

import com.quaravex.android.api.ApiException;

public class PersistentSettings extends ApiException {
}
