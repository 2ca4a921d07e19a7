/*
 * Thin wrapper that holds a non-null delegate and forwards each logged event and its Bundle
 * parameters to an object reached through the delegate's m().
 */
package com.google.firebase.a;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.c.bd;

public final class a {

    public a(bd delegate) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(delegate);
        this.a = delegate;
    }

    private final bd a;

    /**
     * The instance comes from the delegate obtained for the Context rather than from this
     * constructor.
     */
    public static a a(Context context) {
        return bd.a(context).n();
    }

    public void a(String event, Bundle params) {
        this.a.m().a(event, params);
    }

    public static class c {
    }

    public static class b {
    }

    public static class a_2 {
    }
}
