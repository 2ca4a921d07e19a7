package com.google.android.gms.c;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Stand-in for the minified measurement service that the decompiled com.google.firebase.a.a (an
 * obfuscated FirebaseAnalytics) delegates to; Firebase Analytics is not served here. a(Context)
 * gives the one instance, n() its com.google.firebase.a.a, and m() the event logger, whose
 * a(String, Bundle) hands the event to the FirebaseAnalytics stand-in.
 */
public class bd {

    private static bd instance;

    private final Context context;
    private final com.google.firebase.a.a analytics;

    private bd(Context context) {
        this.context = context;
        this.analytics = new com.google.firebase.a.a(this);
    }

    public static synchronized bd a(Context context) {
        if (instance == null) {
            instance = new bd(context.getApplicationContext());
        }
        return instance;
    }

    public com.google.firebase.a.a n() {
        return analytics;
    }

    public bd m() {
        return this;
    }

    public void a(String event, Bundle params) {
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }
}
