/*
 * Static bridge that Unity script code calls to drive the AivoSDK held in mSdk: login, logout,
 * in-app payment, event tracking and Facebook sharing. Each call that reaches mSdk runs inside a
 * Runnable posted with runOnUiThread on UnityPlayer.currentActivity and returns before the SDK
 * finishes. Results come back through SDK listeners, and each listener builds a small JSON object
 * with "funcname" naming the request and a numeric "status" (1 success, -1 failure or error, -2
 * user cancel, -3 photo load failure). callBackToUnityFunc then sends it to the GameObject and
 * method stored by initSdkService or the two setters, which is static state shared by every reply.
 */
package com.zalmetec.mobile.b70la;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.meldevo.sdk.AivoSDK;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AivoSdkBridge {

    /**
     * These strings fill the "funcname" field of the callback JSON, so the Unity side can tell
     * which request a reply belongs to.
     */
    private static final String FUNC_LOGIN = "login";
    private static final String FUNC_LOGOUT = "logout";
    private static final String FUNC_PAYMENT_IAP = "paymentIAP";
    private static final String FUNC_SHARE_LINK_FACEBOOK = "shareLinkToFacebook";
    private static final String FUNC_SHARE_PHOTO_FACEBOOK = "sharePhotoToFacebook";
    private static final String FUNC_SHARE_VIDEO_FACEBOOK = "shareVideoToFacebook";

    /**
     * Target object and method for UnitySendMessage; both stay null until initSdkService or the
     * setters run, and replies are dropped while the object name is null or empty.
     */
    private static String mGameObjectName;
    private static String mCallbackFunctionName;
    /**
     * Every bridge method uses this directly on the UI thread, so setSdk must run first.
     * ZalmetecMainActivity does that in onCreate.
     */
    protected static AivoSDK mSdk;

    //AppsFlyer
    private static final int AF_START_TRIAL = 0;
    private static final int AF_TUTORIAL_COMPLETION = 1;
    private static final int AF_LEVEL_ACHIEVED = 2;
    private static final int AF_ACHIEVEMENT_UNLOCKED = 3;
    private static final int AF_SPENT_CREDIT = 4;

    /**
     * Sets both routing targets at once, the same as calling setGameObjectName then
     * setCallbackFunctionName; until a non-empty object name is set, replies are only logged.
     */
    public static void initSdkService(String gameObjectName, String callbackFunc) {
        mGameObjectName = gameObjectName;
        mCallbackFunctionName = callbackFunc;
    }

    public static void setGameObjectName(String gameObjectName) {
        mGameObjectName = gameObjectName;
    }

    public static void setCallbackFunctionName(String callbackFuncName) {
        mCallbackFunctionName = callbackFuncName;
    }

    /**
     * Only the object name is checked; the method name is passed on as stored. With no object name
     * the reply is written to the error log together with its payload and lost, because nothing
     * queues it for a later send.
     */
    public static void callBackToUnityFunc(String str) {
        if (mGameObjectName == null || mGameObjectName.isEmpty()) {
            Log.e("CallBackToUnityFunc", "gameObject is null, please set gameObject first:" + str);
        } else {
            UnityPlayer.UnitySendMessage(mGameObjectName, mCallbackFunctionName, str);
        }
    }

    /**
     * Replaces the shared instance for all later requests; listeners already handed to an earlier
     * instance still reply through the static callBackToUnityFunc.
     */
    public static void setSdk(AivoSDK sdk) {
        mSdk = sdk;
    }

    /**
     * Opens the SDK login screen over the current Unity activity. A success reply carries funcname
     * "login", status 1, userid and accesstoken; a failure reply carries only funcname and status
     * -1.
     */
    public static void login() {

        // runOnUiThread runs the Runnable at once when already on the UI thread and queues it
        // otherwise, so login returns before the user has finished.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSdk.showLoginView(UnityPlayer.currentActivity, new AivoSDK.OnLoginListener() {

                    @Override
                    public void onLoginSuccessful(String id, String accesstoken) {
                        JSONObject obj = new JSONObject();
                        // If a put throws, the stack trace is printed and the object built so far
                        // is still sent, so Unity always gets some reply for this outcome.
                        try {
                            obj.put("funcname", FUNC_LOGIN);
                            obj.put("status", 1);
                            obj.put("userid", id);
                            obj.put("accesstoken", accesstoken);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        callBackToUnityFunc(obj.toString());
                    }

                    @Override
                    public void onLoginFailed() {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("funcname", FUNC_LOGIN);
                            obj.put("status", -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        callBackToUnityFunc(obj.toString());
                    }
                });
            }
        });

    }

    /**
     * Reports status 1 or -1 under funcname "logout"; no user data is included either way.
     */
    public static void logout() {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSdk.logout(new AivoSDK.OnLogoutListener() {

                    @Override
                    public void onLogoutSuccessful()
                    {
                        JSONObject responseObj = new JSONObject();
                        try {
                            responseObj.put("funcname", FUNC_LOGOUT);
                            responseObj.put("status", 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callBackToUnityFunc(responseObj.toString());
                    }

                    @Override
                    public void onLogoutFailed()
                    {
                        JSONObject responseObj = new JSONObject();
                        try {
                            responseObj.put("funcname", FUNC_LOGOUT);
                            responseObj.put("status", -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callBackToUnityFunc(responseObj.toString());
                    }
                });
            }
        });

    }

    /**
     * All arguments reach showIAP unchanged as strings, and totalPrice is not parsed here. Success
     * puts the success text in "message"; failure adds errorcode, message and iaptoken.
     */
    public static void paymentIAP(String userId,
                                  String productId,
                                  String serialNo,
                                  String subject,
                                  String totalPrice,
                                  String serverId,
                                  String roleId,
                                  String extra) {

        // The parameters are captured by the Runnable and forwarded to showIAP in the same order,
        // followed by the listener.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSdk.showIAP(UnityPlayer.currentActivity, userId, productId, serialNo, subject, totalPrice, serverId, roleId, extra,new AivoSDK.OnPaymentIAPListener() {

                    @Override
                    public void onPaymentSuccessful(String message)
                    {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("funcname", FUNC_PAYMENT_IAP);
                            obj.put("status", 1);
                            obj.put("message", message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        callBackToUnityFunc(obj.toString());
                    }

                    @Override
                    public void onPaymentFailed(String errorMsg, int errorCode, String iapToken)
                    {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("funcname", FUNC_PAYMENT_IAP);
                            obj.put("status", -1);
                            // errorcode stays a JSON number, while message and iaptoken are
                            // strings.
                            obj.put("errorcode", errorCode);
                            obj.put("message", errorMsg);
                            obj.put("iaptoken", iapToken);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        callBackToUnityFunc(obj.toString());
                    }
                });
            }
        });
    }

    /**
     * Forwards server, role and nickname to the SDK on the UI thread and sends no reply to Unity.
     */
    public static void sdkTrackingAppOpen(String serverId, String roleId, String nickname) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSdk.sdkTrackingAppOpen(serverId, roleId, nickname);
            }
        });
    }

    /**
     * Maps an int id from Unity onto one of five SDK tracking calls, ids 0 to 4 as the AF_
     * constants define. level is used only by ids 2, 3 and 4; ids 0 and 1 ignore it, and any other
     * id matches no case, so nothing is tracked. Example: (2, "15") calls
     * trackingAFEventLevelAchieved(activity, "15").
     */
    public static void trackingAFLevelEvent(int eventid, String level) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read when the Runnable runs, so the activity current at that moment is passed to
                // the SDK.
                Activity activity = UnityPlayer.currentActivity;
                switch(eventid) {
                    case AF_START_TRIAL:
                        mSdk.trackingAFEventStartTrial(activity);
                        break;
                    case AF_TUTORIAL_COMPLETION:
                        mSdk.trackingAFEventTutorialCompleted(activity);
                        break;
                    case AF_LEVEL_ACHIEVED:
                        mSdk.trackingAFEventLevelAchieved(activity, level);
                        break;
                    case AF_ACHIEVEMENT_UNLOCKED:
                        mSdk.trackingAFEventAchievementUnlocked(activity, level);
                        break;
                    case AF_SPENT_CREDIT:
                        mSdk.trackingAFEventSpentCredit(activity, level);
                        break;
                }
            }
        });
    }

    /**
     * Flattens a one-level JSON object string into a map of strings and sends it as one named
     * event. getString coerces non-string values, so {"score":5,"mode":"pvp"} becomes score to "5"
     * and mode to "pvp", and a nested object becomes its JSON text. Malformed JSON throws before
     * the send, so the event is dropped with only a stack trace; "{}" sends the event with an
     * empty map.
     */
    public static void trackAFEvent(String eventname, String eventValue) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map;
                try {
                    map = new HashMap<String, Object>();
                    JSONObject json = new JSONObject(eventValue);
                    Iterator<String> keyIter = json.keys();
                    while (keyIter.hasNext()) {
                        String key = keyIter.next();
                        String value = json.getString(key);
                        map.put(key, value);
                    }
                    mSdk.trackAFEvent(UnityPlayer.currentActivity, eventname, map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //Firebase
    public static void trackingFirebaseEvent(String eventName, String parameterJson) {
        // Same flattening as trackAFEvent but into a Bundle of strings, so numeric parameters
        // reach the SDK as text. Only JSONException is caught here, so an exception from
        // mSdk.trackingFirebaseEvent propagates out of the Runnable on the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    JSONObject json = new JSONObject(parameterJson);
                    Iterator<String> keyIter = json.keys();
                    while (keyIter.hasNext()) {
                        String key = keyIter.next();
                        String value = json.getString(key);
                        bundle.putString(key, value);
                    }
                    mSdk.trackingFirebaseEvent(eventName, bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Forwards the id unchanged on the UI thread; no reply is sent.
     */
    public static void setUserIdOnFirebase(String userId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSdk.setUserIdOnFirebase(userId);
            }
        });
    }

    //Social
    public static void shareLinkToFacebook(String linkUrl) {
                // Parsed on the calling thread before posting, so only the Uri is captured by the
                // Runnable.
                Uri linkUri = Uri.parse(linkUrl);

                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replies use status 1 on success, -2 with a fixed message when the user
                        // cancels, and -1 with the exception message on error; the photo and video
                        // shares use the same three outcomes.
                        mSdk.shareLinkToFacebook(linkUri, new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("funcname", FUNC_SHARE_LINK_FACEBOOK);
                                    obj.put("status", 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                callBackToUnityFunc(obj.toString());
                            }

                            @Override
                            public void onCancel() {
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("funcname", FUNC_SHARE_LINK_FACEBOOK);
                                    obj.put("status", -2);
                                    obj.put("message", "You cancel share link to Facebook!");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                callBackToUnityFunc(obj.toString());
                            }

                            @Override
                            public void onError(FacebookException error) {
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("funcname", FUNC_SHARE_LINK_FACEBOOK);
                                    obj.put("status", -1);
                                    // getMessage can return null, and JSONObject.put with a null
                                    // value removes the key, so such a reply then has only
                                    // funcname and status; any null value put into these replies
                                    // behaves the same way.
                                    obj.put("message", error.getMessage());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                callBackToUnityFunc(obj.toString());
                            }
                        });
                    }
                });
    }

    /**
     * Decodes the image through the activity's ContentResolver on the calling thread, before
     * anything is posted, so filepath must be a Uri string that resolver can open. Only the
     * decoded Bitmap is passed to the SDK.
     */
    public static void sharePhotoToFacebook(String filepath) {
            Uri imageUri = Uri.parse(filepath);
            Bitmap srcBitmap = null;
            try {
                srcBitmap = MediaStore.Images.Media.getBitmap(UnityPlayer.currentActivity.getContentResolver(), imageUri);
            } catch (IOException e) {
                e.printStackTrace();

                JSONObject obj = new JSONObject();
                try {
                    obj.put("funcname", FUNC_SHARE_PHOTO_FACEBOOK);
                    obj.put("status", -3);
                    obj.put("message", e.getMessage());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                callBackToUnityFunc(obj.toString());
                return;
            }

            // If getBitmap returns null without throwing, no share starts and no reply is sent.
            if (null != srcBitmap) {
                // Copied into a final local because srcBitmap is assigned twice above, which stops
                // the anonymous Runnable from capturing it.
                final Bitmap bitmap = srcBitmap;
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSdk.sharePhotoToFacebook(bitmap, new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("funcname", FUNC_SHARE_PHOTO_FACEBOOK);
                                    obj.put("status", 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                callBackToUnityFunc(obj.toString());
                            }

                            @Override
                            public void onCancel() {
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("funcname", FUNC_SHARE_PHOTO_FACEBOOK);
                                    obj.put("status", -2);
                                    obj.put("message", "You cancel share photo to Facebook!");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                callBackToUnityFunc(obj.toString());
                            }

                            @Override
                            public void onError(FacebookException error) {
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("funcname", FUNC_SHARE_PHOTO_FACEBOOK);
                                    obj.put("status", -1);
                                    obj.put("message", error.getMessage());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                callBackToUnityFunc(obj.toString());
                            }
                        });
                    }
                });
            }
    }

    /**
     * Unlike the link share, the Uri is parsed inside the Runnable on the UI thread; the file is
     * not read here but handed to the SDK as a Uri.
     */
    public static void shareVideoToFacebook(String videoPath) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri localVideoUri = Uri.parse(videoPath);
                mSdk.shareVideoToFacebook(localVideoUri, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("funcname", FUNC_SHARE_VIDEO_FACEBOOK);
                            obj.put("status", 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        callBackToUnityFunc(obj.toString());
                    }

                    @Override
                    public void onCancel() {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("funcname", FUNC_SHARE_VIDEO_FACEBOOK);
                            obj.put("status", -2);
                            obj.put("message", "You cancel share video to Facebook!");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        callBackToUnityFunc(obj.toString());
                    }

                    @Override
                    public void onError(FacebookException error) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("funcname", FUNC_SHARE_VIDEO_FACEBOOK);
                            obj.put("status", -1);
                            obj.put("message", error.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        callBackToUnityFunc(obj.toString());
                    }
                });
            }
        });
    }
}
