// Stand-in for Facebook's CallbackManager (the Facebook SDK is not part of this build). Login and
// share start an activity for result; this turns the returned Intent into onSuccess, onCancel or
// onError of the callback registered for that request code: an "error" extra gives onError,
// RESULT_OK gives onSuccess, anything else onCancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64100;
    public static final int SHARE_REQUEST_CODE = 64101;
    public static final String EXTRA_ERROR = "error";

    private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public <T> void register(int requestCode, FacebookCallback<T> callback, Function<Intent, T> toResult) {
        handlers.put(requestCode, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(toResult.apply(data));
            } else {
                callback.onCancel();
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.accept(resultCode, data);
        return true;
    }
}
