// Stand-in for Firebase Analytics (Firebase is not part of this build): logs the user id and
// each event with its values under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
    }

    public static class Event {
        public static final String LOGIN = "login";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setUserId(String userId) {
        Log.i(TAG, "user id " + userId);
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder values = new StringBuilder();
        for (String key : params.keySet()) {
            values.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, "event " + name + values);
    }
}
