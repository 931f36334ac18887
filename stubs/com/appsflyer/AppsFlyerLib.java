// Stand-in for AppsFlyer's AppsFlyerLib (AppsFlyer is not part of this build): logs what it is
// given under the tag "AppsFlyer".
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void startTracking(Application application, String devKey) {
        Log.i(TAG, "start tracking " + devKey);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "event " + eventName + " " + eventValues);
    }

    public void setCustomerUserId(String userId) {
        Log.i(TAG, "customer user id " + userId);
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.i(TAG, "uninstall token " + token);
    }
}
