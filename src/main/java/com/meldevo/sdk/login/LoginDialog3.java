/*
 * Shows a modal sign-in chooser with Facebook, Google, account and guest options, all built in
 * code. Each provider path sends its credentials to ApiClient, keeps the returned server token in
 * SDKUtil and PreferenceStore, then calls loginWithAccessToken. That method fetches the profile,
 * stores service token, customer id, user name and guest flag, and replaces this dialog with a
 * WelcomeDialog. The context must be an Activity, and the host must forward onActivityResult to
 * handleActivityResult, because Google and Facebook return their results there. showOrAutoLogin
 * skips the chooser when a token is already stored.
 */
package com.meldevo.sdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldevo.sdk.AivoSDK;
import com.meldevo.sdk.R;
import com.meldevo.sdk.api.ApiClient;
import com.meldevo.sdk.network.ResponseCallback;
import com.meldevo.sdk.models.LocalizedStrings;
import com.meldevo.sdk.models.PreferenceStore;
import com.meldevo.sdk.models.SDKUtil;
import com.meldevo.sdk.models.SdkConfig;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that lays out its own views and acts as the click listener for all four buttons, which it
 * tells apart by the view ids 1 to 4 set in buildLayout.
 */
public class LoginDialog3 extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private Button guestButton, accountButton;
    /**
     * Pixel sizes set by updateSize and read once by buildLayout; changing them later has no
     * effect until the layout is rebuilt and set again.
     */
    private int dialogWidth;
    private int dialogHeight;
    /**
     * Text size in dp units, applied with COMPLEX_UNIT_DIP: 21 on tablets, 17 on phones.
     */
    float textSize;
    private Context context;
    /**
     * Not told of success here; it goes to WelcomeDialog or AuthDialog. It gets onLoginFailed from
     * loginWithAccessToken only when no logout-and-retry path runs.
     */
    private AivoSDK.OnLoginListener loginListener;

    private GoogleSignInClient googleSignInClient;
    /**
     * Created in the constructor and fed by handleActivityResult, so the Facebook callbacks
     * registered on it only fire if the host forwards activity results.
     */
    CallbackManager callbackManager = null;
    /**
     * Created on the first Facebook login and reused afterwards. It is never added to the view
     * tree; performClick only uses it to start the Facebook login flow.
     */
    LoginButton facebookLoginButton = null;

    private LinearLayout mainLayout;

    /**
     * Steps must stay in this order: updateSize fills dialogWidth, dialogHeight and textSize, and
     * buildLayout reads them to size every view. The window feature has to be requested before
     * setContentView.
     */
    public LoginDialog3(Context context, AivoSDK.OnLoginListener loginListener) {
        super(context);
        this.context = context;
        this.loginListener = loginListener;

        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // make dialog transparent
        Drawable drawable = new ColorDrawable(Color.WHITE);
        // A white drawable at alpha 0 makes the window background fully transparent, so only the
        // rounded root shape from buildLayout is visible.
        drawable.setAlpha(0);
        getWindow().setBackgroundDrawable(drawable);

        // init callback manager for Facebook login
        callbackManager = CallbackManager.Factory.create();

        // update dialog size
        updateSize(SdkConfig.width, SdkConfig.height);

        // build main view
        buildLayout();
        // setContentView must come after buildLayout, because mainLayout is null until buildLayout
        // runs.
        setContentView(mainLayout);

        // consume the release of the back button
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for the back key's ACTION_UP consumes it before the dialog's own
                // back handling, so back cannot cancel the chooser. The ACTION_DOWN event still
                // returns false.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
            }
        });
        // With back consumed and outside touches ignored, the dialog closes only through a
        // successful login or the account button.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Guest sign-in keyed on the device id. On code 1 the returned token is stored and checked by
     * loginWithAccessToken(false), so a failed check reports an error and leaves the user on this
     * dialog.
     */
    private void guestLogin() {
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onStart(int requestId) {
                // Shown here and left up on success; the chained loginWithAccessToken shows it
                // again and hides it once the profile answers.
                AivoSDK.mAivoSDK.showLoadingDialog(context, true);
            }

            @Override
            public void onSuccess(int requestId, final String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Response must be JSON with an integer Code, where 1 means success. A body
                    // that cannot be parsed, or lacks Code, Data or Token, falls to the -99 branch
                    // below.
                    int code = json.getInt("Code");

                    if (code == 1) {
                        // get token
                        JSONObject jsonData = json.getJSONObject("Data");
                        String token = jsonData.getString("Token");

                        // update global var and preference store
                        SDKUtil.setAccessToken(token);
                        PreferenceStore.setAccessToken(context, token);

                        // call loginWithAccessToken
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginWithAccessToken(false);
                            }
                        });
                    }
                    else {
                        // Non-success codes show the server's Msg under a title where @code is
                        // replaced by the code, so a Code of 3 puts 3 into the title.
                        AivoSDK.mAivoSDK.showLoadingDialog(context, false);
                        String msg = json.getString("Msg");
                        String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(code));
                        AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
                    }
                }
                catch (JSONException e) {
                    AivoSDK.mAivoSDK.showLoadingDialog(context, false);
                    // -99 marks a response that could not be parsed, as opposed to a server error
                    // code.
                    String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(-99));
                    String msg = LocalizedStrings.connectFailMsg0;
                    AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
                }
            }

            @Override
            public void onError(int requestId, final String error) {
                AivoSDK.mAivoSDK.showLoadingDialog(context, false);
                // A transport failure is shown as code 404 with the generic connection message;
                // the error string itself is not displayed.
                String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(404));
                String msg = LocalizedStrings.connectFailMsg0;
                AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
            }
        };

        // get device_id
        String device_id = SDKUtil.getDeviceId(context);

        // call API
        ApiClient apiClient = new ApiClient();
        apiClient.guestLogin(device_id, callback);
    }

    /**
     * Asks the Graph API for the signed-in user's id, name, email and business ids, then passes
     * the profile and the same access token on to loginWithFacebookProfile.
     */
    private void requestFacebookProfile(final AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // A null object means the request failed; the message then appends the
                            // Graph error text to fbFailMsg1.
                            if (object != null) {
                                // call API
                                loginWithFacebookProfile(object, accessToken);
                            }
                            else {
                                String title = LocalizedStrings.popupTitleError;
                                String msg = LocalizedStrings.fbFailMsg1 + response.getError().getErrorMessage();
                                AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
                            }
                        }
                        catch (Exception e) {
                            String title = LocalizedStrings.popupTitleError;
                            String msg = LocalizedStrings.fbFailMsg1;
                            AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // These field names must match the keys loginWithFacebookProfile reads: email, id and
        // token_for_business.
        parameters.putString("fields", "id,name,email,token_for_business,ids_for_business");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Sends the Google account id, email and device id to the server. The result is handled like
     * the other providers, except that the loading dialog is hidden before parsing.
     */
    private void loginWithGoogleAccount(GoogleSignInAccount account) {
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onStart(int requestId) {
                AivoSDK.mAivoSDK.showLoadingDialog(context, true);
            }

            @Override
            public void onSuccess(int requestId, String response) {
                // The loading dialog is hidden even on success; loginWithAccessToken shows it
                // again when its own request starts.
                AivoSDK.mAivoSDK.showLoadingDialog(context, false);

                try {
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("Code");
                    // Msg is read before Code is checked, so a response without Msg takes the -99
                    // branch even when Code is 1.
                    String msg = json.getString("Msg");

                    if (code == 1) {
                        // get token
                        JSONObject jsonData = json.getJSONObject("Data");
                        String token = jsonData.getString("Token");

                        // update global var and preference store
                        SDKUtil.setAccessToken(token);
                        PreferenceStore.setAccessToken(context, token);

                        // call loginWithAccessToken
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginWithAccessToken(false);
                            }
                        });
                    } else {
                        String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(code));
                        AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(-99));
                    String msg = LocalizedStrings.connectFailMsg0;
                    AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
                }
            }

            @Override
            public void onError(int requestId, String error) {
                AivoSDK.mAivoSDK.showLoadingDialog(context, false);
                String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(404));
                String msg = LocalizedStrings.connectFailMsg0;
                AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
            }
        };

        // get device_id
        String device_id = SDKUtil.getDeviceId(context);
        // get email
        String email = account.getEmail();
        // get ID
        String googleID = account.getId();

        // call API
        ApiClient apiClient = new ApiClient();
        apiClient.googleLogin(googleID, email, device_id, callback);
    }

    /**
     * Unpacks the finished sign-in task. getResult throws ApiException for any failure, which is
     * sorted below into a silent cancel or an error popup.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            loginWithGoogleAccount(account);
        }
        catch (ApiException e) {
            e.printStackTrace();
            // A user cancel ends the flow quietly and the chooser stays open for another choice.
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                // the user cancelled the sign-in, nothing to show
            }
            else {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                String title = LocalizedStrings.popupTitleError;
                // Other failures show ggFailMsg0 followed by the exception's localized message.
                String msg = LocalizedStrings.ggFailMsg0 + ", " + e.getLocalizedMessage();
                AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
            }
        }
    }

    /**
     * Builds the Facebook login request from the Graph profile, sending the Facebook access token
     * string with the id, email and device id.
     */
    private void loginWithFacebookProfile(JSONObject profile, AccessToken accessToken) {
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onStart(int requestId) {
                AivoSDK.mAivoSDK.showLoadingDialog(context, true);
            }

            @Override
            public void onSuccess(int requestId, final String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("Code");

                    // Same success rule as the guest path: code 1 with Data.Token stores the token
                    // and chains into the profile check.
                    if (code == 1) {
                        // get token
                        JSONObject jsonData = json.getJSONObject("Data");
                        String token = jsonData.getString("Token");

                        // update global var and preference store
                        SDKUtil.setAccessToken(token);
                        PreferenceStore.setAccessToken(context, token);

                        // call loginWithAccessToken
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginWithAccessToken(false);
                            }
                        });
                    }
                    else {
                        AivoSDK.mAivoSDK.showLoadingDialog(context, false);
                        String msg = json.getString("Msg");
                        String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(code));
                        AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
                    }
                }
                catch (JSONException e) {
                    AivoSDK.mAivoSDK.showLoadingDialog(context, false);
                    String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(-99));
                    String msg = LocalizedStrings.connectFailMsg0;
                    AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
                }
            }

            @Override
            public void onError(int requestId, final String error) {
                AivoSDK.mAivoSDK.showLoadingDialog(context, false);
                String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(404));
                String msg = LocalizedStrings.connectFailMsg0;
                AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
            }
        };

        // get access-token
        String token = accessToken.getToken();

        // Both start empty and are sent as they are if parsing stops early. getString throws at
        // the first missing key, so a profile without email leaves both email and fbID empty,
        // because id is never read.
        String email = "", fbID = "";
        try {
            // get email
            email = profile.getString("email");
            // get Facebook ID
            fbID = profile.getString("id");

            // get Facebook Business ID
            String fbBusinessID = profile.getString("token_for_business");
            // A non-empty token_for_business replaces the plain id. For example, id 123 and
            // token_for_business "abc" send "abc".
            if (fbBusinessID.length() > 0) fbID = fbBusinessID;
        }
        catch (JSONException ignored) {
        }

        // get device_id
        String device_id = SDKUtil.getDeviceId(context);

        // call API
        ApiClient apiClient = new ApiClient();
        // Sent even when parsing stopped part way, so the server can receive empty id or email
        // fields.
        apiClient.facebookLogin(fbID, token, email, device_id, callback);
    }

    /**
     * Checks the stored access token by fetching the profile. When mustLogoutIfError is true, as
     * in auto login, any failure logs out and reopens the login view without calling
     * onLoginFailed. When false, as after a fresh provider login, failures call onLoginFailed and
     * show a popup.
     */
    private void loginWithAccessToken(final boolean mustLogoutIfError) {
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onStart(int requestId) {
                AivoSDK.mAivoSDK.showLoadingDialog(context, true);
            }

            @Override
            public void onSuccess(int requestId, String response) {
                // Context is cast to Activity; a non-Activity context would throw
                // ClassCastException here.
                AivoSDK.mAivoSDK.showLoadingDialog(context, false);
                Activity activity = (Activity) context;

                // call back result
                try {
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("Code");

                    // On code 1, Data must hold ServiceToken, CustomerId, UserName and IsGuest. A
                    // missing key throws and is handled like a parse failure, after some values
                    // may already be stored.
                    if (code == 1) {
                        // get token and update global var and preference store
                        JSONObject jsonData = json.getJSONObject("Data");
                        String serviceToken = jsonData.getString("ServiceToken");
                        SDKUtil.setServiceToken(serviceToken);
                        String customerId = jsonData.getString("CustomerId");
                        SDKUtil.setUserID(customerId);
                        String userName = jsonData.getString("UserName");
                        SDKUtil.setUserName(userName);
                        PreferenceStore.setUserName(context, userName);

                        // get the guest flag
                        SdkConfig.isGuest = jsonData.getBoolean("IsGuest");
                        PreferenceStore.setGuestFlag(context, SdkConfig.isGuest);

                        // Dismissing and showing the next dialog are posted to the UI thread, and
                        // loginListener is handed over so WelcomeDialog can report the result.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // on success, close this dialog and show the "WelcomeDialog"
                                dismiss();
                                (new WelcomeDialog(context, loginListener)).show();
                            }
                        });
                    }
                    else {
                        // A rejected stored token logs out first, and only a successful logout
                        // opens a fresh login view. A failed logout leaves no dialog on screen.
                        if (mustLogoutIfError) {
                            AivoSDK.mAivoSDK.logout(new AivoSDK.OnLogoutListener() {
                                @Override
                                public void onLogoutSuccessful() {
                                    AivoSDK.mAivoSDK.showLoginView(context, loginListener);
                                }

                                @Override
                                public void onLogoutFailed() {
                                    // nothing to do if failed to logout
                                }
                            });
                        }
                        else {
                            // Msg is read before onLoginFailed, so if Msg is missing the
                            // JSONException branch runs and onLoginFailed is still called there.
                            String msg = json.getString("Msg");
                            loginListener.onLoginFailed();
                            String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(code));
                            AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
                        }
                    }
                }
                catch (JSONException e) {
                    // Parse failures follow the same split as server errors: forced logout when
                    // auto logging in, otherwise onLoginFailed with code -99.
                    if (mustLogoutIfError) {
                        AivoSDK.mAivoSDK.logout(new AivoSDK.OnLogoutListener() {
                            @Override
                            public void onLogoutSuccessful() {
                                AivoSDK.mAivoSDK.showLoginView(context, loginListener);
                            }

                            @Override
                            public void onLogoutFailed() {
                                // nothing to do if failed to logout
                            }
                        });
                    }
                    else {
                        loginListener.onLoginFailed();
                        String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(-99));
                        String msg = LocalizedStrings.connectFailMsg0;
                        AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
                    }
                }
            }

            @Override
            public void onError(int requestId, final String error) {
                AivoSDK.mAivoSDK.showLoadingDialog(context, false);

                // Transport errors follow the same split, with code 404 in the non-logout case.
                if (mustLogoutIfError) {
                    AivoSDK.mAivoSDK.logout(new AivoSDK.OnLogoutListener() {
                        @Override
                        public void onLogoutSuccessful() {
                            AivoSDK.mAivoSDK.showLoginView(context, loginListener);
                        }

                        @Override
                        public void onLogoutFailed() {
                            // nothing to do if failed to logout
                        }
                    });
                }
                else {
                    loginListener.onLoginFailed();
                    String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(404));
                    String msg = LocalizedStrings.connectFailMsg0;
                    AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
                }
            }
        };

        ApiClient apiClient = new ApiClient();
        // Uses the in-memory token from SDKUtil, not PreferenceStore, so callers must set
        // SDKUtil's token before calling this.
        apiClient.fetchProfile(SDKUtil.getAccessToken(), callback);
    }

    /**
     * Starts the Facebook login through an off-screen LoginButton. The result comes back through
     * handleActivityResult to callbackManager, which calls the callback registered below.
     */
    private void startFacebookLogin() {
        if (facebookLoginButton == null) {
            facebookLoginButton = new LoginButton(context);
            facebookLoginButton.setPermissions(Arrays.asList("public_profile", "email"));
            // "rerequest" asks again for permissions the user declined earlier, such as email.
            facebookLoginButton.setAuthType("rerequest");
        }
        // The callback is registered after performClick. This still works because the outcome
        // arrives later through the activity result, not during the click itself.
        facebookLoginButton.performClick();
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The profile request uses the SDK's current token rather than the one in
                // loginResult; if no current token is set, fbFailMsg0 is shown.
                if (AccessToken.getCurrentAccessToken() != null) {
                    requestFacebookProfile(AccessToken.getCurrentAccessToken());
                }
                else {
                    String title = LocalizedStrings.popupTitleError;
                    String msg = LocalizedStrings.fbFailMsg0;
                    AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
                }
            }

            @Override
            public void onCancel() {
            }

            // Cancelling leaves the chooser open and shows nothing.
            @Override
            public void onError(FacebookException error) {
                String title = LocalizedStrings.popupTitleError;
                String msg = LocalizedStrings.fbFailMsg0 + error.getMessage();
                AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
            }
        });
    }

    /**
     * Reuses a Google account that is already signed in without showing any Google UI. Otherwise
     * it launches the sign-in activity, whose result must come back through handleActivityResult
     * with SdkConfig.googleSignInRequestCode.
     */
    private void startGoogleLogin() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) {
            // already sign-in
            loginWithGoogleAccount(account);
        }
        else {
            // haven't sign-in yet
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            // Kept in a field only so the sign-in intent can be taken from it; the email scope
            // makes account.getEmail() available later.
            googleSignInClient = GoogleSignIn.getClient(context, options);

            Activity activity = (Activity) context;
            activity.startActivityForResult(googleSignInClient.getSignInIntent(), SdkConfig.googleSignInRequestCode);
        }
    }

    /**
     * Works out the dialog size in pixels from the screen size w by h, along with the text size.
     * Example, where 30 dp comes to 90 px: a phone at 1080x1920 gives 990x990, and a tablet at
     * 1920x1200 gives height 600+90=690 and width 1035.
     */
    public void updateSize(final int w, final int h) {
        final int tabletExtraPixels = (int) SDKUtil.convertDpToPixel(30, context);
        final int phonePaddingPixels = (int) SDKUtil.convertDpToPixel(30, context);

        // Tablets use half the shorter side plus 30 dp for height, with width set to 1.5 times the
        // height.
        if (SDKUtil.isTablet(context)) {
            dialogHeight = (Math.min(w, h) / 2) + tabletExtraPixels;
            dialogWidth = 3 * dialogHeight / 2;
            textSize = 21;
        }
        else {
            textSize = 17;
            // Portrait phones get a square dialog, 30 dp narrower than the screen.
            if (w < h) {
                dialogWidth = w - phonePaddingPixels;
                dialogHeight = dialogWidth;
            }
            else {
                // Landscape phones use the screen height minus 80 dp, with width 50 dp more than
                // that. If 1 dp is 3 px, 1920x1080 gives height 840 and width 990.
                dialogHeight = h - (int) SDKUtil.convertDpToPixel(80, context);
                dialogWidth = dialogHeight + (int) SDKUtil.convertDpToPixel(50, context);
            }
        }
    }

    /**
     * Must be called from the host Activity's onActivityResult. Google results are matched by
     * request code, and every other code goes to the Facebook callback manager.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SdkConfig.googleSignInRequestCode) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
        else {
            // callbackManager is set in the constructor, so this check only matters if the field
            // is cleared elsewhere.
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Builds the whole view tree from dialogWidth, dialogHeight and textSize. Any exception while
     * building the content is caught, which leaves the root layout in place with whatever children
     * were added before the failure.
     */
    public void buildLayout() {
        int sdkVersion = android.os.Build.VERSION.SDK_INT;

        // the root view
        mainLayout = new LinearLayout(context);
        {
            // The rounded, colored root shape supplies the visible dialog background, since the
            // window itself is transparent.
            GradientDrawable rootShape = new GradientDrawable();
            rootShape.setShape(GradientDrawable.RECTANGLE);
            rootShape.setCornerRadius(SDKUtil.convertDpToPixel(6, context));
            rootShape.setColor(Color.parseColor(SdkConfig.backgroundColor));

            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
            mainLayout.setLayoutParams(rootParams);
            mainLayout.setBackground(rootShape);

            // make "elevation" effect for Android 5.0 (which supports elevation)
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                // setElevation exists only from Lollipop on, so the call is guarded by the SDK
                // version.
                mainLayout.setElevation(2.0f);
            }
        }

        try {
            // the content view
            LinearLayout contentLayout = new LinearLayout(context);
            {
                // The content column matches the root's size, and its three bands split the height
                // in sixths: 1 for the title, 3.75 for the buttons and 1.25 for the guest area.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
                params.setMargins(0, 0, 0, 0);
                contentLayout.setLayoutParams(params);
                contentLayout.setOrientation(LinearLayout.VERTICAL);
                mainLayout.addView(contentLayout);
            }

            // build settings
            int buttonMaxHeight = dialogHeight / 6;
            // Buttons are inset 15 dp on each side, so a 990 px dialog with 15 dp equal to 45 px
            // gives buttons 900 px wide.
            int buttonEdgePixels = (int) SDKUtil.convertDpToPixel(15, context);
            int buttonMaxWidth = dialogWidth - buttonEdgePixels * 2;
            int buttonCornerPixels = (int) SDKUtil.convertDpToPixel(4, context);
            float xDpRadius = SDKUtil.convertDpToPixel(6, context);

            // make TOP view for title
            {
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                // Radii go in x,y pairs starting at top-left, so only the two top corners are
                // rounded, matching the 6 dp root corners.
                shape.setCornerRadii(new float[]{xDpRadius, xDpRadius, xDpRadius, xDpRadius, 0, 0, 0, 0});
                shape.setColor(Color.parseColor(SdkConfig.whiteColor));

                RelativeLayout topLayout = new RelativeLayout(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialogWidth, buttonMaxHeight);
                params.setMargins(0, 0, 0, 0);
                topLayout.setLayoutParams(params);
                topLayout.setBackground(shape);
                // make "elevation" effect for Android 5.0 (which supports elevation)
                if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    topLayout.setElevation(2.0f);
                }
                contentLayout.addView(topLayout);

                // the title view
                {
                    titleView = new TextView(context);
                    // Centered inside the title band, whose height is one sixth of the dialog.
                    RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    titleView.setLayoutParams(textParams);
                    titleView.setText(LocalizedStrings.loginTitle);
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                    titleView.setTypeface(null, Typeface.NORMAL);
                    titleView.setTextColor(Color.parseColor(SdkConfig.textColor));

                    topLayout.addView(titleView);
                }

                // One-pixel divider pinned to the bottom of the title band.
                View streakLine = new View(context);
                RelativeLayout.LayoutParams streakLineParams = new RelativeLayout.LayoutParams(dialogWidth, 1);
                streakLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                streakLine.setLayoutParams(streakLineParams);
                streakLine.setBackgroundColor(Color.parseColor(SdkConfig.dividerColor));
                topLayout.addView(streakLine);
            }

            // Each button is one eighth shorter than the band unit, with that amount as margin
            // above and below. For dialogHeight 990: unit 165, margin 20 and button 145, so each
            // button takes 185 and three take 555 of the 618 px center band.
            int buttonMargin = (int) (0.125 * buttonMaxHeight);
            int buttonHeight = buttonMaxHeight - buttonMargin;
            float xCornerRadius = buttonCornerPixels;

            // make CENTER views for 3 buttons (Facebook, Google and account)
            {
                LinearLayout centerLayout = new LinearLayout(context);
                // 3.75 units leaves some room around the three stacked buttons, each of which uses
                // 1.125 units with its margins.
                LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(dialogWidth, (int) (buttonMaxHeight * 3.75));
                centerParams.setMargins(0, 0, 0, 0);
                centerLayout.setLayoutParams(centerParams);
                centerLayout.setOrientation(LinearLayout.VERTICAL);
                centerLayout.setGravity(Gravity.CENTER);
                contentLayout.addView(centerLayout);

                // the Facebook button
                {
                    GradientDrawable mainShape = new GradientDrawable();
                    mainShape.setShape(GradientDrawable.RECTANGLE);
                    mainShape.setCornerRadius(xCornerRadius);
                    mainShape.setColor(Color.parseColor(SdkConfig.facebookColor));

                    RelativeLayout buttonLayout = new RelativeLayout(context);
                    // Provider buttons are a RelativeLayout row: the colored shape sits behind, a
                    // white icon square is pinned left, and a transparent Button spans the whole
                    // row on top.
                    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(buttonMaxWidth, buttonHeight);
                    buttonLayoutParams.setMargins(0, buttonMargin, 0, buttonMargin);
                    buttonLayout.setLayoutParams(buttonLayoutParams);
                    buttonLayout.setBackground(SDKUtil.makeDrawableSelector(mainShape, mainShape));
                    centerLayout.addView(buttonLayout);

                    // decode drawable
                    Bitmap bitmapFace = null;
                    // The icon is tried in turn from a classpath resource relative to this class's
                    // package, then from assets, then from the packaged drawable; each step runs
                    // only if the one before yielded nothing.
                    InputStream imgStream = getClass().getResourceAsStream("icons/sdk_ic_face.png");
                    if (imgStream != null) {
                        bitmapFace = SDKUtil.decodeStream(imgStream);
                    }
                    if (bitmapFace == null) {
                        try {
                            bitmapFace = SDKUtil.decodeAsset(getContext(), "sdk_ic_face.png");
                        }
                        catch (IOException e) {
                            // fall back to the drawable resource
                        }
                    }
                    // The drawable resource is the last fallback and is used whenever both earlier
                    // sources gave no bitmap.
                    if (bitmapFace == null) {
                        bitmapFace = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_face);
                    }
                    int borderPixels = (int) SDKUtil.convertDpToPixel(2, context);

                    // icon face
                    ImageView buttonIcon = new ImageView(context);
                    // The icon is a square as tall as the button, with a 2 dp border inside the
                    // row and half the edge inset as padding around the image.
                    RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(buttonHeight, buttonHeight);
                    iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    iconParams.setMargins(borderPixels, borderPixels, borderPixels, borderPixels);
                    buttonIcon.setPadding(buttonEdgePixels / 2, buttonEdgePixels / 2, buttonEdgePixels / 2, buttonEdgePixels / 2);
                    buttonIcon.setLayoutParams(iconParams);
                    buttonIcon.setBackgroundColor(Color.WHITE);
                    buttonIcon.setImageBitmap(bitmapFace);
                    buttonLayout.addView(buttonIcon);

                    // the button
                    ColorStateList colorSelector = SDKUtil.makeColorSelector(Color.WHITE, Color.DKGRAY);
                    Button button = new Button(context);
                    // Id 1 is what onClick uses to start the Facebook flow; ids 2, 3 and 4 below
                    // must keep the same mapping.
                    button.setId(1);
                    RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonMaxWidth, buttonHeight);
                    buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    button.setLayoutParams(buttonParams);
                    // Transparent so the colored row shape and the white icon square stay visible
                    // under the button.
                    button.setBackgroundColor(Color.TRANSPARENT);
                    button.setText(LocalizedStrings.mainSiginFb);
                    // With no transformation method the label keeps its localized case.
                    button.setTransformationMethod(null);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                    button.setTypeface(null, Typeface.NORMAL);
                    button.setTextColor(colorSelector);
                    button.setOnClickListener(this);
                    buttonLayout.addView(button);
                }

                // the Google button
                {
                    GradientDrawable mainShape = new GradientDrawable();
                    mainShape.setShape(GradientDrawable.RECTANGLE);
                    mainShape.setCornerRadius(xCornerRadius);
                    mainShape.setColor(Color.parseColor(SdkConfig.googleColor));

                    RelativeLayout buttonLayout = new RelativeLayout(context);
                    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(buttonMaxWidth, buttonHeight);
                    buttonLayoutParams.setMargins(0, buttonMargin, 0, buttonMargin);
                    buttonLayout.setLayoutParams(buttonLayoutParams);
                    buttonLayout.setBackground(SDKUtil.makeDrawableSelector(mainShape, mainShape));
                    centerLayout.addView(buttonLayout);

                    // decode drawable
                    Bitmap bitmapGPlus = null;
                    InputStream imgStream = getClass().getResourceAsStream("icons/sdk_ic_gg.png");
                    if (imgStream != null) {
                        bitmapGPlus = SDKUtil.decodeStream(imgStream);
                    }
                    if (bitmapGPlus == null) {
                        try {
                            bitmapGPlus = SDKUtil.decodeAsset(getContext(), "sdk_ic_gg.png");
                        }
                        catch (IOException e) {
                            // fall back to the drawable resource
                        }
                    }
                    if (bitmapGPlus == null) {
                        bitmapGPlus = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_gg);
                    }
                    int borderPixels = (int) SDKUtil.convertDpToPixel(2, context);

                    // icon G+
                    ImageView buttonIcon = new ImageView(context);
                    RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(buttonHeight, buttonHeight);
                    iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    iconParams.setMargins(borderPixels, borderPixels, borderPixels, borderPixels);
                    buttonIcon.setPadding(buttonEdgePixels / 2, buttonEdgePixels / 2, buttonEdgePixels / 2, buttonEdgePixels / 2);
                    buttonIcon.setLayoutParams(iconParams);
                    buttonIcon.setBackgroundColor(Color.WHITE);
                    buttonIcon.setImageBitmap(bitmapGPlus);
                    buttonLayout.addView(buttonIcon);

                    // the button
                    ColorStateList colorSelector = SDKUtil.makeColorSelector(Color.WHITE, Color.DKGRAY);
                    Button button = new Button(context);
                    // Id 2 routes to startGoogleLogin in onClick.
                    button.setId(2);
                    RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonMaxWidth, buttonHeight);
                    buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    button.setLayoutParams(buttonParams);
                    button.setBackgroundColor(Color.TRANSPARENT);
                    button.setText(LocalizedStrings.mainSiginGg);
                    button.setTransformationMethod(null);   // disable UpperCase
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                    button.setTypeface(null, Typeface.NORMAL);
                    button.setTextColor(colorSelector);
                    button.setOnClickListener(this);
                    buttonLayout.addView(button);
                }

                // the account button
                {
                    GradientDrawable shape = new GradientDrawable();
                    shape.setShape(GradientDrawable.RECTANGLE);
                    shape.setCornerRadius(xCornerRadius);
                    shape.setColor(Color.parseColor(SdkConfig.primaryColor));

                    accountButton = new Button(context);
                    // Id 3 makes onClick close this dialog and open AuthDialog with the same
                    // listener.
                    accountButton.setId(3);
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonMaxWidth, buttonHeight);
                    buttonParams.setMargins(0, buttonMargin, 0, buttonMargin);
                    accountButton.setLayoutParams(buttonParams);
                    accountButton.setBackground(SDKUtil.makeDrawableSelector(shape, shape));
                    accountButton.setText(LocalizedStrings.mainSiginId);
                    accountButton.setTransformationMethod(null);    // disable UpperCase
                    accountButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                    accountButton.setTypeface(null, Typeface.NORMAL);

                    // set text color
                    ColorStateList colorSelector = SDKUtil.makeColorSelector(Color.WHITE, Color.DKGRAY);
                    accountButton.setTextColor(colorSelector);

                    accountButton.setOnClickListener(this);

                    centerLayout.addView(accountButton);
                }
            }

            // make BOTTOM view for the Guest button
            RelativeLayout bottomLayout = new RelativeLayout(context);
            {
                // 1.25 units, which makes the three bands together add up to the whole dialog
                // height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialogWidth, (int) (buttonMaxHeight * 1.25));
                bottomLayout.setLayoutParams(params);
                contentLayout.addView(bottomLayout);
            }
            {
                View streakLine = new View(context);
                RelativeLayout.LayoutParams streakLineParams = new RelativeLayout.LayoutParams(dialogWidth, 1);
                streakLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                streakLine.setLayoutParams(streakLineParams);
                streakLine.setBackgroundColor(Color.parseColor(SdkConfig.dividerColor));
                bottomLayout.addView(streakLine);
            }
            {
                GradientDrawable normalShape = new GradientDrawable();
                normalShape.setShape(GradientDrawable.RECTANGLE);
                normalShape.setCornerRadius(xCornerRadius);
                normalShape.setColor(Color.parseColor(SdkConfig.secondaryTextColor));

                guestButton = new Button(context);
                // Id 4 routes to guestLogin in onClick.
                guestButton.setId(4);
                RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonMaxWidth, buttonHeight);
                buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                guestButton.setLayoutParams(buttonParams);
                guestButton.setPadding(buttonEdgePixels, 0, buttonEdgePixels, 0); // make equal left and right padding
                guestButton.setBackground(SDKUtil.makeDrawableSelector(normalShape, normalShape));
                guestButton.setText(LocalizedStrings.mainSiginGuest);
                guestButton.setTransformationMethod(null);
                guestButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                guestButton.setTypeface(null, Typeface.NORMAL);
                guestButton.setTextColor(SDKUtil.makeColorSelector(Color.WHITE, Color.RED));
                guestButton.setSelected(true);
                guestButton.setOnClickListener(this);
                // Centered in the bottom band, under the one-pixel divider pinned to the band's
                // top.
                bottomLayout.addView(guestButton);
            }
        }
        catch (Exception e) {
            // Only the stack trace is recorded; no popup is shown for a layout failure.
            e.printStackTrace();
        }
    }

    /**
     * If a token is stored, the chooser is never shown; the token is checked with forced logout on
     * failure, which leads to showLoginView. An empty stored token shows this dialog instead.
     */
    public void showOrAutoLogin() {
        String accessToken = PreferenceStore.getAccessToken(context);
        // Expects a non-null string from PreferenceStore, where empty means no saved session.
        if (accessToken.length() > 0) {
            // if auto, then call loginWithAccessToken to validate
            loginWithAccessToken(true);
        }
        else {
            // else show this dialog
            show();
        }
    }

    /**
     * Dispatches on the ids set in buildLayout; any other id does nothing.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == 1) { // Facebook Login button
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When a Facebook session already exists, the login UI is skipped and the
                    // profile is requested straight away.
                    if (AccessToken.getCurrentAccessToken() == null) {
                        startFacebookLogin();
                    }
                    else {
                        requestFacebookProfile(AccessToken.getCurrentAccessToken());
                    }
                }
            });
        }
        else if (id == 2) { // Google Login button
            startGoogleLogin();
        }
        else if (id == 3) { // Show AuthDialog
            // Dismissed before AuthDialog is shown, so only one of the two dialogs is on screen;
            // AuthDialog gets the same listener.
            dismiss();
            final AuthDialog dlg = new AuthDialog(context, loginListener);
            dlg.show();
        }
        else if (id == 4) { // select Guest login option
            // Guest login needs no extra input and reports progress and errors through the shared
            // loading and confirm dialogs.
            guestLogin();
        }
    }
}
