package com.meldevo.sdk.api;

import com.meldevo.sdk.models.SDKUtil;
import com.meldevo.sdk.network.ApiService;
import com.meldevo.sdk.network.ResponseCallback;

/**
 * The account calls the login dialogs make. Each one posts its values to the server through
 * ApiService, so the callback gets onStart at once and its result later on the main thread.
 * Passwords are sent as their MD5.
 */
public class ApiClient {

    public void guestLogin(String deviceId, ResponseCallback callback) {
        ApiService.post("guest/login", callback, ApiService.form("device_id", deviceId));
    }

    public void googleLogin(String googleId, String email, String deviceId, ResponseCallback callback) {
        ApiService.post("google/login", callback, ApiService.form("google_id", googleId, "email", email, "device_id", deviceId));
    }

    public void facebookLogin(String facebookId, String facebookToken, String email, String deviceId, ResponseCallback callback) {
        ApiService.post("facebook/login", callback, ApiService.form("facebook_id", facebookId, "facebook_token", facebookToken,
                "email", email, "device_id", deviceId));
    }

    public void fetchProfile(String accessToken, ResponseCallback callback) {
        ApiService.post("profile", callback, ApiService.form("access_token", accessToken));
    }

    public void idLogin(String userName, String password, String deviceId, ResponseCallback callback) {
        ApiService.post("id/login", callback, ApiService.form("username", userName, "password", hash(password), "device_id", deviceId));
    }

    public void registerId(String userName, String password, String deviceId, String email, ResponseCallback callback) {
        ApiService.post("id/register", callback, ApiService.form("username", userName, "password", hash(password),
                "device_id", deviceId, "email", email));
    }

    public void forgotPassword(String userName, String deviceId, ResponseCallback callback) {
        ApiService.post("password/forgot", callback, ApiService.form("username", userName, "device_id", deviceId));
    }

    /**
     * Turns this device's guest account into the ID account named here.
     */
    public void linkIdAccount(String userName, String password, String email, String deviceId, ResponseCallback callback) {
        ApiService.post("id/link", callback, ApiService.form("username", userName, "password", hash(password),
                "email", email, "device_id", deviceId));
    }

    private static String hash(String password) {
        try {
            return SDKUtil.MD5(password);
        } catch (Exception e) {
            return "";
        }
    }
}
