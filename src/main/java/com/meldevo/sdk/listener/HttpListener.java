package com.meldevo.sdk.listener;

/**
 * Result of one server call. onStart comes first, on the caller's thread; then exactly one of
 * onSuccess, with the reply's body, or onError, with the failure's text, on the main thread. id
 * tells the calls apart.
 */
public interface HttpListener {
    public void onStart(int id);

    public void onSuccess(int id, String content);

    public void onError(int id, String content);
}
