/*
 * Application subclass whose onCreate adds nothing to the default startup.
 */
package com.zalmetec.mobile.b70la;

import android.app.Application;

public class ZalmetecApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
