/*
 * Builds URL-encoded form bodies and posts them to SDKUtil.api_url with a path appended, on a
 * shared cached thread pool. post takes an id from a shared atomic counter and calls onStart on
 * the caller's thread. It then runs send on the pool and hands the reply, or the IOException, back
 * through a Handler on the main looper. send turns any status but 200 into an IOException, so HTTP
 * errors and transport errors both reach the listener through onError. The instance methods only
 * choose the path and the fields, and form builds their bodies.
 */
package com.meldevo.sdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldevo.sdk.listener.HttpListener;
import com.meldevo.sdk.models.PurchaseRequest;
import com.meldevo.sdk.models.SDKUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Posts form fields to the server at SDKUtil.api_url (set from game_info.properties) off the main
 * thread. The listener gets onStart at once, then onSuccess with the reply's body, or onError for
 * a transport failure or an HTTP status other than 200, both on the main thread.
 */
public class ApiService {
    /**
     * Used for both the connect and the read timeout, so a stalled call can wait up to 15 s to
     * connect and up to 15 s between reads before it ends in onError.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Shared by every post; incrementAndGet makes ids start at 1 and stay distinct even when calls
     * start on different threads.
     */
    private static final AtomicInteger lastRequestId = new AtomicInteger();
    /**
     * A cached pool starts a new thread for a call when no thread is idle, so calls run side by
     * side and their replies can come back in any order; the request id is what tells them apart.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public void sendInstallLog(Context context, String channel, String adSource, String ref, HttpListener listener) {
        post("install/log", listener, form("app_id", SDKUtil.app_id, "device_id", SDKUtil.getDeviceId(context),
                "channel", channel, "ad_source", adSource, "ref", ref));
    }

    /**
     * orderId and couponCode arrive URL-encoded from BillingManager, so they are sent as they are.
     */
    public void createPurchase(Context context, String productId, String token, String orderId, String roleId,
                               String cpDefined, String remarks, String couponCode, HttpListener listener) {
        // Only the first five pairs pass through form; the two appended pairs add their own '&',
        // so the body stays one run of name=value pairs.
        post("purchase/create", listener, form("product_id", productId, "access_token", token, "role_id", roleId,
                "cp_defined", cpDefined, "remarks", remarks) + "&order_id=" + orderId + "&coupon_code=" + couponCode);
    }

    public void verifyPurchase(Context context, PurchaseRequest request, HttpListener listener) {
        post("purchase/verify", listener, form("purchase_id", request.getPurchaseId(), "product_id", request.getProductId(),
                "order_id", request.getOrderId(), "purchase_token", request.getPurchaseToken(),
                "access_token", request.getToken()));
    }

    /**
     * Names and values in turn, URL-encoded and joined with '&'. A null value is sent empty.
     */
    public static String form(String... namesAndValues) {
        StringBuilder body = new StringBuilder();
        try {
            // Steps two at a time: each even index is a name, appended without encoding, and the
            // next index is its value; form("a", "x y", "b", null) gives a=x+y&b=.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                // The '&' goes before every pair but the first, so the body has no leading or
                // trailing separator.
                if (i > 0) body.append('&');
                String value = namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1];
                body.append(namesAndValues[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is always supported
        }
        return body.toString();
    }

    public static void post(final String path, final HttpListener listener, final String body) {
        // The id is taken before onStart, so onStart and the later onSuccess or onError get the
        // same id.
        final int requestId = lastRequestId.incrementAndGet();
        // Bound to the main looper whatever thread calls post, so the results run on the main
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Runs synchronously, before any work is queued, so a listener can show its loading state
        // before a result can arrive.
        listener.onStart(requestId);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String reply;
                try {
                    // A non-200 status also ends up in this catch, because send throws an
                    // IOException for it.
                    reply = send(path, body);
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // String.valueOf turns a null message into the text "null" rather than
                            // passing null; for a status failure the text is, for example, "HTTP
                            // 404".
                            listener.onError(requestId, String.valueOf(e.getMessage()));
                        }
                    });
                    return;
                }
                // A final copy is needed because the inner Runnable can only capture final locals.
                final String content = reply;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(requestId, content);
                    }
                });
            }
        });
    }

    private static String send(String path, String body) throws IOException {
        // api_url is read on each call, so changing SDKUtil.api_url redirects every later call;
        // the path is appended directly, so api_url needs its trailing '/'.
        HttpURLConnection connection = (HttpURLConnection) new URL(SDKUtil.api_url + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            // getResponseCode sends the request and waits for the status line; any status but 200,
            // even another 2xx, becomes an IOException.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream; until then each chunk of up to 4096 bytes
            // is copied into the reply.
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server names.
            return reply.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }
}
