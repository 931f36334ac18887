/*
 * Sets up one entry point, built from a host activity, that combines store billing, Facebook and
 * Google sign-out, Facebook sharing, and AppsFlyer and Firebase tracking. The constructor saves
 * the screen size into SdkConfig, loads game info, connects billing, creates the Facebook callback
 * manager and share dialog, starts AppsFlyer, requests the Firebase token for uninstall tracking,
 * and runs an app-open log request on the UI thread. The host must forward onResume, onDestroy and
 * onActivityResult so that unconsumed purchases get consumed, billing is released, and Facebook
 * and login results reach their handlers. A purchase goes through showIAP, which checks its input,
 * sets a static in-progress flag, shows a loading dialog and passes the work to billing. The
 * billing callback then clears the flag and reports the result.
 */
package com.meldevo.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;

import com.meldevo.sdk.login.LoginDialog3;
import com.meldevo.sdk.models.BillingManager;
import com.meldevo.sdk.models.LocalizedStrings;
import com.meldevo.sdk.models.LogReporter;
import com.meldevo.sdk.models.PreferenceStore;
import com.meldevo.sdk.models.PurchaseRequest;
import com.meldevo.sdk.models.SDKUtil;
import com.meldevo.sdk.models.SdkConfig;
import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AivoSDK {

    /**
     * Reassigned each time the constructor runs, so it points to the most recently built instance.
     */
    public static AivoSDK mAivoSDK;
    /**
     * Static, so all instances share it. showIAP sets it when it passes a purchase to billing, and
     * either purchase callback or the catch in showIAP clears it. While it is set, any further
     * showIAP call returns without a dialog or callback.
     */
    private static Boolean paymentInProgress = false;

    /**
     * Kept so that onActivityResult can forward results to the login dialog, and so that
     * showLoginView does not open a second dialog while one is showing.
     */
    private LoginDialog3 loginView;
    private Activity activity;
    /**
     * Created once in the constructor. Share callbacks registered against it only get results
     * through the forwarding in onActivityResult.
     */
    private CallbackManager callbackManager = null;
    private ShareDialog shareDialog;
    /**
     * Created and connected in the constructor. The resume, destroy, product-detail and purchase
     * methods each check it for null before using it.
     */
    private BillingManager billingManager = null;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * In this class, only sdkTrackingAppOpen uses it, to request a log id.
     */
    private LogReporter appTracker;

    public AivoSDK(Activity _activity) {
        activity = _activity;
        mAivoSDK = this;

        // The size is stored in static SdkConfig fields, so it reflects the activity given to the
        // most recently built instance.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        SdkConfig.width = metrics.widthPixels;
        SdkConfig.height = metrics.heightPixels;

        SDKUtil.loadGameInfos(activity);

        billingManager = new BillingManager();
        billingManager.connect(activity);

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(activity);

        // Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // The token arrives asynchronously, and registerUninstallToken passes it to AppsFlyer when
        // the task completes.
        registerUninstallToken();

        startAFTracking(activity.getApplication());

        // This must be assigned before the post below, because runOnUiThread runs the runnable at
        // once when the constructor is already on the UI thread, and that runnable reads
        // appTracker.
        appTracker = new LogReporter(_activity);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The constructor's app-open request always sends empty channel, adsource and ref
                // values.
                sdkTrackingAppOpen("", "", "");
            }
        });
    }

    /**
     * Requests the Firebase instance id asynchronously. On failure it only logs a warning. On
     * success it gives the token to trackUninstallAF.
     */
    private void registerUninstallToken() {

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FIR_TAG", "getFirebaseToken failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        trackUninstallAF(activity, token);

                        // Log
                        Log.d("FIR_TAG", token);
                    }
                });
    }

    /**
     * Meant to be called from the host activity's onDestroy, where it releases the billing
     * connection.
     */
    public void AivoSDKOnDestroy() {
        if (billingManager != null) {
            // Dispose billing service
            billingManager.disconnect();
        }
    }

    /**
     * Does nothing; hosts may still call it from onPause.
     */
    public void AivoSDKOnPause() {
    }

    /**
     * Meant to be called from the host's onResume, so that purchases left unconsumed are consumed
     * through the billing manager.
     */
    public void AivoSDKOnResume() {
        if (billingManager != null) {
            billingManager.consumeUnconsumedPurchases();
        }
    }

    /**
     * Answers synchronously from the SKU list the billing manager already holds and starts no
     * fetch. Code -1 means there is no billing manager, and -2 means the list is still null.
     */
    public void getProductsDetail(OnLoadProductIAPListener listener) {

        if (billingManager == null) {
            listener.onLoadFail(-1, "Billing service not available");
            return;
        }

        List<SkuDetails> products = billingManager.getSkuDetailsList();
        if (products != null) {
            listener.onLoadSuccessful(products);
        } else {
            listener.onLoadFail(-2, "Can't load products detail, please run on device");
        }
    }

    /**
     * Clears the stored access token and the Facebook session. It then calls onLogoutSuccessful
     * before trying the Google sign-out, so the callback fires even if the Google step throws.
     * onLogoutFailed is never called here.
     */
    public void logout(OnLogoutListener listener) {
        PreferenceStore.setAccessToken(activity, "");

        // Facebook
        LoginManager.getInstance().logOut();

        // Callback
        if (listener != null) listener.onLogoutSuccessful();

        // Google
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
            GoogleSignInClient googleSignIn = GoogleSignIn.getClient(activity, gso);
            googleSignIn.signOut();
        } catch (Exception e) {
        }
    }

    /**
     * Hosts must forward their onActivityResult here. The Facebook callback manager gets the
     * result first. The same result then goes to the login dialog if one was ever created, even if
     * it is no longer showing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);

        if (loginView != null) loginView.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * The constructor calls this with empty strings. Hosts can call it again with their own
     * channel, ad source and referrer.
     */
    public void sdkTrackingAppOpen(String channel, String adsource, String ref) {
        appTracker.requestLogId(channel, adsource, ref);
    }

    /**
     * Later Firebase Analytics events are tied to this user id.
     */
    public void setUserIdOnFirebase(String user) {
        firebaseAnalytics.setUserId(user);
    }

    /**
     * Does nothing when the share dialog cannot show link content, and the callback is then never
     * called. Each call registers the callback again on the shared dialog before showing it.
     */
    public void shareLinkToFacebook(Uri uri, FacebookCallback<Sharer.Result> callback) {
        try {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(uri)
                        .build();

                if (shareDialog != null) {
                    shareDialog.registerCallback(callbackManager, callback);
                    shareDialog.show(linkContent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Follows the same pattern as shareLinkToFacebook but wraps the bitmap as a single-photo post.
     */
    public void sharePhotoToFacebook(Bitmap bitmap, FacebookCallback<Sharer.Result> callback) {
        try {
            if (ShareDialog.canShow(SharePhotoContent.class)) {
                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(bitmap)
                        .build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();

                if (shareDialog != null) {
                    shareDialog.registerCallback(callbackManager, callback);
                    shareDialog.show(content);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * localUrl goes to setLocalUrl, so it must be a Uri for a video stored on the device.
     */
    public void shareVideoToFacebook(Uri localUrl, FacebookCallback<Sharer.Result> callback) {
        try {
            if (ShareDialog.canShow(ShareVideoContent.class)) {
                ShareVideo video = new ShareVideo.Builder()
                        .setLocalUrl(localUrl)
                        .build();
                ShareVideoContent content = new ShareVideoContent.Builder()
                        .setVideo(video)
                        .build();

                if (shareDialog != null) {
                    shareDialog.registerCallback(callbackManager, callback);
                    shareDialog.show(content);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a light-themed alert that cannot be cancelled and has one Ok button with no handler,
     * so tapping Ok only closes it. It has to run on the UI thread, which is why the purchase
     * callbacks post it with runOnUiThread.
     */
    public void showConfirmDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setIcon(0);
        builder.setCancelable(false);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", null);
        builder.show();
    }

    /**
     * userId must match SDKUtil.getUserID(), ignoring case. On success, orderId and subject are
     * also sent as the AppsFlyer content id and content type, and price is sent as the revenue.
     */
    public void showIAP(final Activity activity, String userId, final String productId, final String orderId, final String subject, final String price, final String serverId, String roleId, String extra, final OnPaymentIAPListener listener) {
        try {

            String msg = "";
            Boolean pass = true;
            // Every check runs, and each failure overwrites msg, so only the last failing check's
            // message is shown. For example, with both productId and userId empty, the dialog shows
            // iapInvalidMsg3.
            if (productId == null || productId.length() == 0) {
                msg = LocalizedStrings.iapInvalidMsg0;
                pass = false;
            }
            if (orderId == null || orderId.length() == 0) {
                msg = LocalizedStrings.iapInvalidMsg1;
                pass = false;
            }
            if (price == null || price.length() == 0) {
                msg = LocalizedStrings.iapInvalidMsg5;
                pass = false;
            }
            if (serverId == null || serverId.length() == 0) {
                msg = LocalizedStrings.iapInvalidMsg2;
                pass = false;
            }
            if (userId == null || userId.length() == 0 || !userId.equalsIgnoreCase(SDKUtil.getUserID())) {
                msg = LocalizedStrings.iapInvalidMsg3;
                pass = false;
            }
            if (listener == null) {
                msg = LocalizedStrings.iapInvalidMsg4;
                pass = false;
            }

            // Only roleId is normalized from null to empty. extra is passed on as given.
            if (roleId == null) roleId = "";

            if (!pass) {
                showConfirmDialog(LocalizedStrings.popupTitleError, msg);
                return;
            }

            // No call this function again before get payment result
            if (paymentInProgress || billingManager == null) return;
            // Set just before the purchase starts. After this, only the two callbacks below or the
            // catch block clear it.
            paymentInProgress = true;

            PurchaseRequest.PurchaseCallback callback = new PurchaseRequest.PurchaseCallback() {
                @Override
                public void onPurchaseSuccess(String receiptData) {
                    // The listener is called before the flag is cleared. A showIAP call made from
                    // inside onPaymentSuccessful therefore still returns early.
                    listener.onPaymentSuccessful(receiptData);
                    paymentInProgress = false;

                    showLoadingDialog(activity, false);

                    // price reaches AppsFlyer unchanged, as the string the caller passed in.
                    trackAFEventIAP(activity, orderId, subject, price);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The success dialog shows the raw receipt data as its message.
                            showConfirmDialog(LocalizedStrings.iapTitleSuccess, receiptData);
                        }
                    });
                }

                @Override
                public void onPurchaseFailed(int webCode, String msg, String extra) {
                    // The arguments are reordered for the listener: message first, then web code,
                    // then extra.
                    listener.onPaymentFailed(msg, webCode, extra);
                    paymentInProgress = false;

                    showLoadingDialog(activity, false);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For example, a webCode of 402 replaces the @code placeholder in
                            // iapTitleFail with 402.
                            String title = LocalizedStrings.iapTitleFail.replace("@code", String.valueOf(webCode));
                            showConfirmDialog(title, msg);
                        }
                    });
                }
            };

            final PurchaseRequest request = new PurchaseRequest();
            request.setDetails(productId, orderId, subject, price, serverId, roleId, extra);

            // The loading dialog is shown before startPurchase, and each callback hides it again.
            showLoadingDialog(activity, true);
            billingManager.startPurchase(activity, request, callback);
        } catch (Exception ex) {
            // Any exception while setting up the purchase ends up here, with the fixed code -1001
            // put into the error title. The purchase is over, so a new one may start.
            paymentInProgress = false;
            showLoadingDialog(activity, false);
            showConfirmDialog(LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(-1001)), LocalizedStrings.iapFailMsg2);
        }
    }

    /**
     * Creates one ProgressDialog with the given context the first time it is shown, and later
     * calls ignore mContext. Back-key release events are consumed, so Back does not cancel the
     * dialog, and touching outside it does nothing. Hiding when nothing is showing has no effect.
     */
    public void showLoadingDialog(Context mContext, boolean b) {

        if (b) {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(mContext);
                loadingDialog.setIcon(0);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getAction() == KeyEvent.ACTION_UP) {
                            return true;
                        }
                        return false;
                    }
                });
            }
            if (!loadingDialog.isShowing()) loadingDialog.show();
        } else {
            if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        }
    }

    /**
     * Null until the first showLoadingDialog(true) call, and reused after that.
     */
    private ProgressDialog loadingDialog;

    public void showLoginView(Context mContext, OnLoginListener listener) {
        // A new dialog is made only when there is none or the last one is hidden. A call made
        // while one is showing is ignored, together with its listener.
        if (loginView == null || !loginView.isShowing()) {
            loginView = new LoginDialog3(mContext, listener);
            loginView.showOrAutoLogin();
        }
    }

    // Appsflyer tracking
    public void startAFTracking(Application context) {
        // Starts AppsFlyer with the Application rather than the activity, using
        // SDKUtil.af_dev_key. Exceptions are printed, not rethrown.
        try {
            AppsFlyerLib.getInstance().startTracking(context, SDKUtil.af_dev_key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a caller-named AppsFlyer event with the data map passed through as given.
     */
    public void trackAFEvent(Context mContext, String event, Map<String, Object> data) {
        try {
            AppsFlyerLib.getInstance().trackEvent(mContext, event, data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * showIAP calls this after a successful purchase with the order id, subject and price. It
     * sends af_purchase with price as a string under af_revenue.
     */
    public void trackAFEventIAP(Context mContext, String contentID, String contentType, String price) {
        try {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("af_revenue", price);
            data.put("af_content_id", contentID);
            data.put("af_content_type", contentType);
            AppsFlyerLib.getInstance().trackEvent(mContext, "af_purchase", data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends af_login with the account and game name the caller passes, plus SDKUtil.app_id as the
     * description.
     */
    public void trackAFEventLogin(Context mContext, String account, String gameName) {
        try {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("af_customer_user_id", account);
            data.put("af_content", gameName);
            data.put("af_description", SDKUtil.app_id);
            AppsFlyerLib.getInstance().trackEvent(mContext, "af_login", data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * registerUninstallToken calls this once the Firebase token is ready.
     */
    public void trackUninstallAF(Context context, String token) {
        try {
            AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method and the other tracking methods below, except trackingAFEventRegis, read the user
     * id and name from SDKUtil at call time. All of them ignore exceptions without printing
     * anything.
     */
    public void trackingAFEventAchievementUnlocked(Context mContext, String level) {
        try {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("af_customer_user_id", SDKUtil.getUserID());
            data.put("af_content", SDKUtil.getUserName());
            data.put("af_description", SDKUtil.app_id);
            data.put("af_level", level);
            AppsFlyerLib.getInstance().trackEvent(mContext, "af_achievement_unlocked", data);
        } catch (Exception ex) {
        }
    }

    /**
     * Uses the same payload as the achievement event, sent as af_level_achieved.
     */
    public void trackingAFEventLevelAchieved(Context mContext, String level) {
        try {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("af_customer_user_id", SDKUtil.getUserID());
            data.put("af_content", SDKUtil.getUserName());
            data.put("af_description", SDKUtil.app_id);
            data.put("af_level", level);
            AppsFlyerLib.getInstance().trackEvent(mContext, "af_level_achieved", data);
        } catch (Exception ex) {
        }
    }

    /**
     * Like trackAFEventLogin, this takes the account and game name from the caller, but it sends
     * af_complete_registration.
     */
    public void trackingAFEventRegis(Context mContext, String account, String gameName) {
        try {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("af_customer_user_id", account);
            data.put("af_content", gameName);
            data.put("af_description", SDKUtil.app_id);
            AppsFlyerLib.getInstance().trackEvent(mContext, "af_complete_registration", data);
        } catch (Exception ex) {
        }
    }

    /**
     * The level argument goes into af_level, even though the event is af_spent_credits.
     */
    public void trackingAFEventSpentCredit(Context mContext, String level) {
        try {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("af_customer_user_id", SDKUtil.getUserID());
            data.put("af_content", SDKUtil.getUserName());
            data.put("af_description", SDKUtil.app_id);
            data.put("af_level", level);
            AppsFlyerLib.getInstance().trackEvent(mContext, "af_spent_credits", data);
        } catch (Exception ex) {
        }
    }

    /**
     * Sends only the user id, user name and app id, with no event-specific field.
     */
    public void trackingAFEventStartTrial(Context mContext) {
        try {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("af_customer_user_id", SDKUtil.getUserID());
            data.put("af_content", SDKUtil.getUserName());
            data.put("af_description", SDKUtil.app_id);
            AppsFlyerLib.getInstance().trackEvent(mContext, "af_start_trial", data);
        } catch (Exception ex) {
        }
    }

    /**
     * Sends the same three fields as the start-trial event, under af_tutorial_completion.
     */
    public void trackingAFEventTutorialCompleted(Context mContext) {
        try {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("af_customer_user_id", SDKUtil.getUserID());
            data.put("af_content", SDKUtil.getUserName());
            data.put("af_description", SDKUtil.app_id);
            AppsFlyerLib.getInstance().trackEvent(mContext, "af_tutorial_completion", data);
        } catch (Exception ex) {
        }
    }

    /**
     * showLoginView gives this listener to LoginDialog3.
     */
    public interface OnLoginListener {
        public void onLoginSuccessful(String userId, String token);

        public void onLoginFailed();
    }

    /**
     * logout in this class only ever calls onLogoutSuccessful.
     */
    public interface OnLogoutListener {
        public void onLogoutSuccessful();

        public void onLogoutFailed();
    }

    /**
     * Callback for showIAP. onPurchaseSuccess passes the receipt data, and onPurchaseFailed passes
     * its message, web code and extra to onPaymentFailed in that order.
     */
    public interface OnPaymentIAPListener {
        public void onPaymentSuccessful(String message);

        public void onPaymentFailed(String errorMsg, int errorCode, String extra);
    }

    /**
     * getProductsDetail passes error code -1 when there is no billing manager and -2 when the SKU
     * list is null.
     */
    public interface OnLoadProductIAPListener {
        public void onLoadSuccessful(List<SkuDetails> productsDetail);

        public void onLoadFail(int errorCode, String errorMsg);
    }

    /**
     * Sends Firebase's standard login event with the item id and item name as parameters.
     */
    public void trackingFirebaseEventLogin(String itemId, String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        trackingFirebaseEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    /**
     * Passes any event name and bundle straight to Firebase Analytics.
     */
    public void trackingFirebaseEvent(String eventName, Bundle bundle) {
        firebaseAnalytics.logEvent(eventName, bundle);
    }
}
