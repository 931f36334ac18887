// Stand-in for Facebook's GraphRequest (the Facebook SDK is not part of this build). The "me"
// request answers on the main thread from the profile of the token it was made with, giving the
// fields asked for; a token that is no longer the current one gets an error instead.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
                callback.onCompleted(null, new GraphResponse(new FacebookRequestError("The access token is not valid.")));
                return;
            }
            JSONObject me = new JSONObject();
            try {
                for (String field : parameters.getString("fields", "id,name").split(",")) {
                    if (accessToken.getProfile().has(field)) {
                        me.put(field, accessToken.getProfile().get(field));
                    }
                }
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
            callback.onCompleted(me, new GraphResponse(null));
        });
    }
}
