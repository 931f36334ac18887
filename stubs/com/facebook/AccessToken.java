// Stand-in for Facebook's AccessToken (the Facebook SDK is not part of this build). It keeps the
// current token with the profile it came with, read from the login result's extras:
// "access_token", and "id", "name", "email", "token_for_business" for the profile.
package com.facebook;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessToken {
    private static final String[] PROFILE_FIELDS = {"id", "name", "email", "token_for_business"};
    private static AccessToken current;

    private final String token;
    private final JSONObject profile;

    public AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    /** The token a login result Intent carries, or null when it carries none. */
    public static AccessToken fromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra("access_token");
        if (token == null) {
            return null;
        }
        JSONObject profile = new JSONObject();
        try {
            for (String field : PROFILE_FIELDS) {
                profile.put(field, data.getStringExtra(field) == null ? "" : data.getStringExtra(field));
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return new AccessToken(token, profile);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public JSONObject getProfile() {
        return profile;
    }
}
