// Stand-in for Facebook's LoginButton (the Facebook SDK is not part of this build). A click starts
// the login activity for result (action ACTION_LOGIN, with the permissions and auth type asked
// for); the result makes its token the current one and reaches the registered callback.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";

    private ArrayList<String> permissions = new ArrayList<>();
    private String authType = "";

    public LoginButton(Context context) {
        super(context);
        setText("Facebook");
        setOnClickListener(v -> ((Activity) getContext()).startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra("permissions", permissions)
                .putExtra("auth_type", authType), CallbackManager.LOGIN_REQUEST_CODE));
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = new ArrayList<>(permissions);
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(CallbackManager.LOGIN_REQUEST_CODE, callback, data -> {
            AccessToken token = AccessToken.fromIntent(data);
            AccessToken.setCurrentAccessToken(token);
            return new LoginResult(token);
        });
    }
}
