package com.meldevo.sdk.network;

import com.meldevo.sdk.listener.HttpListener;

/**
 * The callback the login dialogs hand to ApiClient. It is HttpListener under the name they use.
 */
public interface ResponseCallback extends HttpListener {
}
