// Stand-in for Play Billing's BillingClient (Play Billing is not part of this build). It connects
// and reports OK, answers a product query with details for each id asked, and keeps the owned
// purchases until they are consumed. A billing flow answers unpaid (USER_CANCELED) unless a
// test's own call to setNextFlowPurchaseState made the next flow pay. Answers come on the main
// thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** What the store account owns, shared by every client as one device's account would be. */
    private static final List<Purchase> owned = new ArrayList<>();
    private static Integer nextFlowPurchaseState;
    private static int lastOrderNumber;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For a test's own call only: the next billing flow is paid and ends in this purchase state. */
    public static void setNextFlowPurchaseState(int purchaseState) {
        nextFlowPurchaseState = purchaseState;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList() == null ? Collections.<String>emptyList() : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Integer state = nextFlowPurchaseState;
        nextFlowPurchaseState = null;
        if (state == null) {
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was not paid."), null));
        } else {
            Purchase purchase = new Purchase(params.getSkuDetails().getSku(), "GPA.0000-" + (++lastOrderNumber),
                    UUID.randomUUID().toString(), state);
            if (state == Purchase.PurchaseState.PURCHASED) {
                owned.add(purchase);
            }
            mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean removed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.getPurchaseToken()));
        int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> consumeListener.onConsumeResponse(new BillingResult(code, ""), params.getPurchaseToken()));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, ""),
                    new ArrayList<>());
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(owned));
    }
}
