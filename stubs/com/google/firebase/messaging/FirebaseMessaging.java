// Stand-in for FirebaseMessaging (Firebase is not part of this build): logs the auto-init setting.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
        Log.i("FirebaseMessaging", "auto init " + enabled);
    }
}
