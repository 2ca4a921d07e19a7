/*
 * Catalog type that adds no members to the ApiException it extends.
 */
package com.quaravex.android.store.catalog;

import com.quaravex.android.api.ApiException;

public class BaseItem extends ApiException {

}
