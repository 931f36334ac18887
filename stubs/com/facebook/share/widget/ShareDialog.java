// Stand-in for Facebook's ShareDialog (the Facebook SDK is not part of this build). show starts
// the share activity for result (action ACTION_SHARE, with the content's type); the result reaches
// the registered callback, a success with the "post_id" extra.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.stub.SHARE";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(CallbackManager.SHARE_REQUEST_CODE, callback,
                data -> new Sharer.Result(data == null ? null : data.getStringExtra("post_id")));
    }

    public void show(Object content) {
        activity.startActivityForResult(new Intent(ACTION_SHARE)
                .putExtra("content_type", content.getClass().getSimpleName()), CallbackManager.SHARE_REQUEST_CODE);
    }
}
