/*
 * Request kinds that RestClient switches on; POST splits into form fields and a JSON body.
 */
package com.quaravex.android.http;

public enum HttpMethod {
    GET, DELETE, POST_FORM, POST_BODY, PUT
}
