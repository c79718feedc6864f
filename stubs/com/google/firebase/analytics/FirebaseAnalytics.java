// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry
// serves here. There is no analytics service: events and user properties are written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String CONTENT_TYPE = "content_type";

        private Param() {
        }
    }

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";

        private Event() {
        }
    }

    private static final String TAG = "Analytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Any name is logged here; Firebase Analytics checks event names and drops the ones it
     * rejects.
     */
    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "event " + name + (params != null ? " " + params : ""));
    }

    public void setUserProperty(String name, String value) {
        Log.d(TAG, "user property " + name + " = " + value);
    }
}
