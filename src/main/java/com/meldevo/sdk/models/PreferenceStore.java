/*
 * Reads and writes a few session values in the app's default SharedPreferences under fixed keys,
 * through static helpers that each fetch the preferences from the given Context. Getters return an
 * empty string or false when a key has never been written.
 */
package com.meldevo.sdk.models;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceStore {

    public static String getAccessToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(
                context).getString("AccessToken", "");
    }

    public static String getUserName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(
                context).getString("UserName", "");
    }

    /**
     * The key strings are the storage format: renaming one leaves values already saved under the
     * old key unread.
     */
    public static String getUdid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(
                context).getString("UDID", "");
    }

    public static boolean isGuest(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(
                context).getBoolean("Flag_Guest", false);
    }

    public static boolean isInstalled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(
                context).getBoolean("Flag_Installed", false);
    }

    /**
     * apply() writes to disk asynchronously, but the new value is visible to the getters at once.
     */
    public static void setAccessToken(Context context, String accessToken) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("AccessToken", accessToken).apply();
    }

    public static void setGuestFlag(Context context, boolean flag) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Flag_Guest", flag).apply();
    }

    public static void setUserName(Context context, String userName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("UserName", userName).apply();
    }

    public static void setUdid(Context context, String udid) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("UDID", udid).apply();
    }

    /**
     * LogReporter sets this to true after the server accepts the install log.
     */
    public static void setInstalledFlag(Context context, boolean flag) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Flag_Installed", flag).apply();
    }
}
