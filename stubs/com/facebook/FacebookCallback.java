// Stand-in for Facebook's FacebookCallback (the Facebook SDK is not part of this build).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
