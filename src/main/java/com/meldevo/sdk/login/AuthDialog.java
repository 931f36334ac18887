/*
 * Builds and runs a sign-in dialog made entirely in code, with two stacked panels: a login form
 * and a registration form, sized from SdkConfig.width and SdkConfig.height. The constructor sizes
 * the dialog, builds both panels into rootLayout and shows only the login panel. onClick switches
 * on the numeric view ids assigned during building to swap panels, toggle password visibility or
 * submit a form. A submit validates the trimmed text, stores it in the account/password/email
 * fields and calls login() or register(). On a success code, either one saves the returned token
 * and chains into fetchUserInfo(), which stores the profile and replaces this dialog with
 * WelcomeDialog; the network callbacks cast the context to Activity, so the dialog must be built
 * with one.
 */
package com.meldevo.sdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldevo.sdk.AivoSDK;
import com.meldevo.sdk.R;
import com.meldevo.sdk.network.ResponseCallback;
import com.meldevo.sdk.api.ApiClient;
import com.meldevo.sdk.models.LinkMovement;
import com.meldevo.sdk.models.LocalizedStrings;
import com.meldevo.sdk.models.PreferenceStore;
import com.meldevo.sdk.models.SDKUtil;
import com.meldevo.sdk.models.SdkConfig;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own views: each clickable child gets a small integer id, so
 * ids must stay distinct within the dialog. Ids 2, 3, 9, 10, 12, 14 and 102 have no case in
 * onClick; some of them serve only as anchors for RelativeLayout rules.
 */
public class AuthDialog extends Dialog implements View.OnClickListener {
    /**
     * Used to build every view and by the network callbacks, which cast it to Activity to reach
     * runOnUiThread.
     */
    private Context context;
    /**
     * Handed on unchanged to WelcomeDialog, LoginDialog3 and LoginDialog, and told of failure
     * through onLoginFailed when the profile fetch returns a non-success code or unparsable JSON.
     */
    private AivoSDK.OnLoginListener listener;

    /**
     * Pixel size of each panel, set by updateDimensions before initViews runs; every bar, field
     * and button size in the build methods is derived from dialogHeight.
     */
    private int dialogWidth, dialogHeight;
    /**
     * rootLayout holds both panels; loginLayout starts visible and registerLayout starts GONE, and
     * onClick ids 6 and 8 swap which one shows.
     */
    private LinearLayout rootLayout, loginLayout, registerLayout;

    /**
     * Eye icons whose selected state doubles as the show-password flag for the matching password
     * field.
     */
    private ImageView loginPasswordToggle, registerPasswordToggle;
    private EditText loginAccountField, loginPasswordField;
    private EditText registerAccountField, registerPasswordField, registerEmailField;

    /**
     * Last submitted, trimmed form values; login() and register() read these fields rather than
     * the EditTexts, so onClick must assign them before calling either.
     */
    private String account, password, email;
    /**
     * Text size in dip: 21 on tablets and 17 otherwise, as chosen by updateDimensions; the small
     * link and terms text use four less.
     */
    float textSize;

    /**
     * Order matters here: the dimensions must be computed before initViews reads them, and
     * requestWindowFeature must run before setContentView, or the platform throws.
     */
    public AuthDialog(Context context, AivoSDK.OnLoginListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A fully transparent window background lets the rounded corners of rootLayout's own
        // background show instead of a rectangular window frame.
        ColorDrawable backgroundDrawable = new ColorDrawable(Color.WHITE);
        backgroundDrawable.setAlpha(0);
        getWindow().setBackgroundDrawable(backgroundDrawable);

        updateDimensions(SdkConfig.width, SdkConfig.height);

        initViews();

        setContentView(rootLayout);
        // Only the release of the back key is consumed; the press still returns false. That is
        // enough, because a dialog acts on back when the key is released.
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // swallow the back key so the dialog cannot be dismissed with it
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                return false;
            }
        });

        // With the back key swallowed as well, the dialog closes only through its own actions: the
        // back icon, the forgot link or a completed profile fetch, each of which calls dismiss().
        setCanceledOnTouchOutside(false);
    }

    /**
     * Sends the stored account and password, with the device id, to the login endpoint. The
     * callback expects JSON with an integer Code: Code 1 carries Data.Token, and anything else
     * carries Msg for the error popup. On success the loading dialog is left showing, because
     * fetchUserInfo takes over and hides it when its own request ends.
     */
    private void login() {
        ResponseCallback responseCallback = new ResponseCallback() {

            @Override
            public void onStart(int requestCode) {
                // Shown when the request starts; every non-success branch below hides it again.
                AivoSDK.mAivoSDK.showLoadingDialog(context, true);
            }

            @Override
            public void onSuccess(int requestCode, String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // getInt throws JSONException when Code is missing or not numeric, which
                    // routes to the -99 popup below.
                    int code = jsonResponse.getInt("Code");

                    if (code == 1) {
                        // A missing Data object or Token string also throws and ends in the -99
                        // popup, before anything is saved.
                        JSONObject jsonObject = jsonResponse.getJSONObject("Data");
                        String token = jsonObject.getString("Token");
                        // save the received token
                        SDKUtil.setAccessToken(token);
                        // save access_token to local data
                        PreferenceStore.setAccessToken(context, token);

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Chained profile fetch, posted to the UI thread. It reads the
                                // token just stored in SDKUtil, so the two saves above must come
                                // first.
                                fetchUserInfo();
                            }
                        });
                    } else {
                        // Hide the spinner here, since no follow-up request will hide it on this
                        // path.
                        AivoSDK.mAivoSDK.showLoadingDialog(context, false);

                        String message = jsonResponse.getString("Msg");
                        // The popup title replaces the @code placeholder with the server's code;
                        // for example, a Code of 3 makes the title show 3 where @code stood.
                        String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(code));
                        AivoSDK.mAivoSDK.showConfirmDialog(title, message);
                    }
                } catch (JSONException e) {
                    // -99 marks a response that was not the expected JSON shape; the body is the
                    // generic connection-failure text, not anything from the server.
                    AivoSDK.mAivoSDK.showLoadingDialog(context, false);

                    String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(-99));
                    String message = LocalizedStrings.connectFailMsg0;
                    AivoSDK.mAivoSDK.showConfirmDialog(title, message);
                }
            }

            @Override
            public void onError(int requestCode, String error) {
                // Transport failures always show code 404, whatever the error string says, and the
                // error string itself is not displayed.
                AivoSDK.mAivoSDK.showLoadingDialog(context, false);

                String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(404));
                String message = LocalizedStrings.connectFailMsg0;
                AivoSDK.mAivoSDK.showConfirmDialog(title, message);
            }
        };

        // The device id goes with the credentials on every login request.
        String deviceId = SDKUtil.getDeviceId(context);
        ApiClient client = new ApiClient();
        // ApiClient drives the callback above: onStart, then onSuccess or onError, which control
        // the spinner and the popups.
        client.idLogin(account, password, deviceId, responseCallback);
    }

    /**
     * Checks the registration account: at least 6 characters, then letters and digits only. The
     * first failing rule shows its popup and returns false. For example, "abc12" fails on length,
     * "abc_123" passes the length check but fails the pattern, and "abc123" passes both. Because
     * matches() must cover the whole string, a single other character anywhere rejects it.
     */
    private boolean validateAccount(String accountValue) {
        if (accountValue.length() < 6) {
            AivoSDK.mAivoSDK.showConfirmDialog(LocalizedStrings.popupTitleAlert, LocalizedStrings.idInvalidMsg1);
            return false;
        } else if (!accountValue.matches("[a-zA-Z0-9]*")) {
            AivoSDK.mAivoSDK.showConfirmDialog(LocalizedStrings.popupTitleAlert, LocalizedStrings.idInvalidMsg2);
            return false;
        }
        return true;
    }

    /**
     * Registration password rule: only the length is checked, with 8 characters as the minimum
     * after the caller's trim, so "pass 1234" with an inner space passes.
     */
    private boolean validatePassword(String passwordValue) {
        if (passwordValue.length() < 8) {
            AivoSDK.mAivoSDK.showConfirmDialog(LocalizedStrings.popupTitleAlert, LocalizedStrings.passwordInvalidMsg1);
            return false;
        }
        return true;
    }

    /**
     * Rejects only a zero-length string and shows the e-mail message. register uses it for the
     * e-mail field, so any non-empty text passes, even one with no @.
     */
    private boolean validateNotEmpty(String field) {
        if (field.length() == 0) {
            AivoSDK.mAivoSDK.showConfirmDialog(LocalizedStrings.popupTitleAlert, LocalizedStrings.emailInvalidMsg1);
            return false;
        }
        return true;
    }

    /**
     * Login-side check with the same length minimums as registration, 6 for the account and 8 for
     * the password, but no character pattern, so an account like "user_01" is accepted here. Only
     * the first failure is reported.
     */
    private boolean validateLogin(String accountValue, String passwordValue) {
        if (accountValue.length() < 6) {
            AivoSDK.mAivoSDK.showConfirmDialog(LocalizedStrings.popupTitleAlert, LocalizedStrings.idInvalidMsg1);
            return false;
        } else if (passwordValue.length() < 8) {
            AivoSDK.mAivoSDK.showConfirmDialog(LocalizedStrings.popupTitleAlert, LocalizedStrings.passwordInvalidMsg1);
            return false;
        }
        return true;
    }

    /**
     * Builds the login panel top to bottom: a title bar with a back icon and logo, a form with
     * account and password boxes, a button block with the login and sign-up buttons, and a forgot
     * link. All sizes come from barHeight, one sixth of dialogHeight. With dialogHeight 990,
     * barHeight is 165, margin is 20, each input box is 125 tall below a 40 px top margin, and
     * both buttons are 125 tall.
     */
    private void buildLoginView(int sdkVersion) {
        try {
            // init linearLayout
            loginLayout = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
            layoutParams.setMargins(0, 0, 0, 0);
            loginLayout.setLayoutParams(layoutParams);
            loginLayout.setOrientation(LinearLayout.VERTICAL);
            loginLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // Added to rootLayout before the register panel, so it comes first in the vertical
            // stack.
            rootLayout.addView(loginLayout);

            // calculate components' width and height
            int barHeight = dialogHeight / 6;
            // 15 dp side inset; the input boxes and buttons are dialogWidth minus twice this
            // value, so they sit centred with equal gaps on each side.
            int padding = (int)SDKUtil.convertDpToPixel(15, context);
            // One eighth of barHeight, e.g. 165 / 8 = 20 with integer division; it sets the gaps
            // between rows and the logo's inset.
            int margin = barHeight / 8;
            int cornerRadius = (int)SDKUtil.convertDpToPixel(5, context);
            // Matches the 6 dp corner of the dialog background in initViews, so the bar's top
            // corners line up with it.
            float cornerRadius1 = SDKUtil.convertDpToPixel(6, context);

            // create backgroundDraw for topBar
            GradientDrawable barBackgroundDrawable = new GradientDrawable();
            barBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
            // Corner radii come as x/y pairs for the top-left, top-right, bottom-right and
            // bottom-left corners, so only the top two corners are rounded and the bar meets the
            // form with a square edge.
            float[] floats = new float[]{cornerRadius1, cornerRadius1, cornerRadius1,cornerRadius1,0,0,0,0};
            barBackgroundDrawable.setCornerRadii(floats);
            barBackgroundDrawable.setColor(Color.parseColor(SdkConfig.whiteColor));

            // add top loginBar
            RelativeLayout topLoginBar = new RelativeLayout(context);
            RelativeLayout.LayoutParams topLoginBarParams = new RelativeLayout.LayoutParams(dialogWidth, barHeight);
            topLoginBarParams.setMargins(0, 0, 0, 0);
            topLoginBar.setBackground(barBackgroundDrawable);
            topLoginBar.setLayoutParams(topLoginBarParams);
            loginLayout.addView(topLoginBar);

            // add topBarText
            TextView topLoginBarText = new TextView(context);
            RelativeLayout.LayoutParams textLoginParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // CENTER_IN_PARENT centres the title in the bar, whatever the back icon and logo at
            // either side are doing.
            textLoginParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            topLoginBarText.setLayoutParams(textLoginParams);
            topLoginBarText.setText(LocalizedStrings.loginTitle);
            topLoginBarText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            topLoginBarText.setTypeface(null, Typeface.NORMAL);
            topLoginBarText.setTextColor(Color.parseColor(SdkConfig.textColor));
            topLoginBar.addView(topLoginBarText);

            // back button
            Bitmap backBmp = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_back.png"));
            // Each icon is looked up three ways in turn: a classpath resource beside this class,
            // then an app asset, then the packaged drawable. Each later step runs only if the
            // earlier one gave null, and the same chain repeats for every icon below.
            if (backBmp == null) {
                backBmp = SDKUtil.decodeAsset(getContext(), "sdk_ic_back.png");
            }
            if (backBmp == null) {
                backBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_back);
            }
            ImageView backImage = new ImageView(context);
            // Id 1 routes clicks to the case that opens LoginDialog3 and dismisses this dialog.
            backImage.setId(1);
            RelativeLayout.LayoutParams backImageParams = new RelativeLayout.LayoutParams(barHeight, barHeight);
            backImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
            backImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            backImage.setLayoutParams(backImageParams);
            // Padding shrinks the image inside its square barHeight cell. With barHeight 165 that
            // leaves 27 px on the left and 55 px on the other sides, and CENTER scaling draws the
            // bitmap unscaled within what is left.
            backImage.setPadding(barHeight / 6, barHeight / 3, barHeight / 3, barHeight / 3);
            backImage.setScaleType(ImageView.ScaleType.CENTER);
            backImage.setAdjustViewBounds(true);
            backImage.setImageBitmap(backBmp);
            backImage.setBackgroundColor(Color.TRANSPARENT);
            backImage.setOnClickListener(this);
            topLoginBar.addView(backImage);

            // add topBarLogo
            Bitmap logoBmp = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_logo.png"));
            if (logoBmp == null) {
                logoBmp = SDKUtil.decodeAsset(getContext(), "sdk_logo.png");
            }
            if (logoBmp == null) {
                logoBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_logo);
            }
            ImageView logo = new ImageView(context);
            // The logo is a square of barHeight minus two margins, e.g. 165 − 40 = 125; logoHeight
            // is reused later as the height of both buttons.
            int logoWidth = barHeight - 2 * margin;
            int  logoHeight= barHeight - 2 * margin;
            RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(logoWidth, logoHeight);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            logoParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // The right margin keeps the logo one margin in from the bar's edge.
            logoParams.setMargins(0, 0, margin, 0);
            logo.setLayoutParams(logoParams);
            logo.setImageBitmap(logoBmp);
            topLoginBar.addView(logo);

            // add divider
            View separator = new View(context);
            // A 1 px line pinned to the bar's bottom edge, spanning the full width.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dialogWidth, 1);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            separator.setLayoutParams(lp);
            separator.setBackgroundColor(Color.parseColor(SdkConfig.hintColor));
            topLoginBar.addView(separator);

            // divide login content into form, button and link linearlayouts
            int formHeight = barHeight * 2;

            // set form params
            LinearLayout formLayout = new LinearLayout(context);
            // The form takes two bars, 330 px when barHeight is 165, split evenly between the two
            // input rows.
            LinearLayout.LayoutParams formParams = new LinearLayout.LayoutParams(dialogWidth, formHeight);
            formLayout.setLayoutParams(formParams);
            formLayout.setOrientation(LinearLayout.VERTICAL);
            formLayout.setGravity(Gravity.CENTER);
            loginLayout.addView(formLayout);

            // Each row gets fieldHeight: its box is fieldHeight minus 2*margin tall, with a
            // 2*margin top margin, so the two rows together fill formHeight exactly.
            int fieldHeight = formHeight / 2;
            int fieldWidth = dialogWidth;

            // background idField
            GradientDrawable accPass = new GradientDrawable();
            // One rounded, outlined drawable is shared as the background of both input boxes.
            accPass.setShape(GradientDrawable.RECTANGLE);
            accPass.setStroke(1, Color.parseColor(SdkConfig.hintColor));
            accPass.setCornerRadius(cornerRadius);
            accPass.setColor(Color.parseColor(SdkConfig.whiteColor));


            RelativeLayout accountLayout = new RelativeLayout(context);
            LinearLayout.LayoutParams accountLayoutParams = new LinearLayout.LayoutParams(
                    fieldWidth - 2*padding, fieldHeight - 2*margin);
            accountLayoutParams.setMargins(0, 2*margin, 0, 0);
            // Half-padding inside the box keeps the icon and the eye toggle away from the rounded
            // border.
            accountLayout.setPadding(padding / 2, 0, padding / 2, 0);
            accountLayout.setLayoutParams(accountLayoutParams);
            accountLayout.setBackground(accPass);
            formLayout.addView(accountLayout);

            // add user icon
            Bitmap userBmp = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_user.png"));
            if (userBmp == null) {
                userBmp = SDKUtil.decodeAsset(getContext(), "sdk_ic_user.png");
            }
            if (userBmp == null) {
                userBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_user);
            }
            ImageView userImg = new ImageView(context);
            // Id 2 serves only as the anchor for the account field's RIGHT_OF rule.
            userImg.setId(2);
            // Icons are a third of the row height, e.g. 165 / 3 = 55 px square, centred vertically
            // against the left edge.
            RelativeLayout.LayoutParams userImgParams = new RelativeLayout.LayoutParams(fieldHeight / 3, fieldHeight / 3);
            userImgParams.addRule(RelativeLayout.CENTER_VERTICAL);
            userImgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            userImgParams.setMargins(margin / 2, 0, 0, 0);
            userImg.setPadding(0, 0, 0, 0);
            userImg.setLayoutParams(userImgParams);
            userImg.setImageBitmap(userBmp);
            accountLayout.addView(userImg);

            // input for ID
            loginAccountField = new EditText(context);
            // RIGHT_OF id 2 starts the field after the user icon.
            RelativeLayout.LayoutParams accountFieldParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            accountFieldParams.addRule(RelativeLayout.CENTER_VERTICAL);
            accountFieldParams.addRule(RelativeLayout.RIGHT_OF, userImg.getId());
            accountFieldParams.setMargins(0, 0, 0, 0);
            loginAccountField.setLayoutParams(accountFieldParams);
            loginAccountField.setPadding(padding / 2, 0, 0, 0);
            loginAccountField.setHint(LocalizedStrings.loginAccount);
            loginAccountField.setHintTextColor(Color.parseColor(SdkConfig.hintColor));
            loginAccountField.setSingleLine(true);
            loginAccountField.setBackgroundColor(Color.TRANSPARENT);
            loginAccountField.setTextColor(Color.parseColor(SdkConfig.textColor));
            loginAccountField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            // NO_EXTRACT_UI stops the keyboard from switching to its full-screen editor in
            // landscape, and DONE sets the label of the action key.
            loginAccountField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            accountLayout.addView(loginAccountField);

            // background password field
            RelativeLayout passLayout = new RelativeLayout(context);
            LinearLayout.LayoutParams passLayoutParams = new LinearLayout.LayoutParams(
                    dialogWidth - 2*padding, fieldHeight - 2*margin);
            passLayoutParams.setMargins(0, 2*margin, 0, 0);
            passLayout.setPadding(padding / 2, 0, padding / 2, 0);
            passLayout.setBackground(accPass);
            passLayout.setLayoutParams(passLayoutParams);
            formLayout.addView(passLayout);

            // set icon for password
            Bitmap passBmp = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_pass.png"));
            if (passBmp == null) {
                passBmp = SDKUtil.decodeAsset(getContext(), "sdk_ic_pass.png");
            }
            if (passBmp == null) {
                passBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_pass);
            }
            ImageView passImg = new ImageView(context);
            // Id 3 anchors the password field's RIGHT_OF rule.
            passImg.setId(3);
            RelativeLayout.LayoutParams passImgParams = new RelativeLayout.LayoutParams(fieldHeight / 3, fieldHeight / 3);
            passImgParams.addRule(RelativeLayout.CENTER_VERTICAL);
            passImgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            passImgParams.setMargins(margin / 2, 0, 0, 0);
            passImg.setPadding(0, 0, 0, 0);
            passImg.setLayoutParams(passImgParams);
            passImg.setImageBitmap(passBmp);
            passLayout.addView(passImg);

            // password eye selector
            Bitmap eyeBmp = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_eye.png"));
            if (eyeBmp == null) {
                eyeBmp = SDKUtil.decodeAsset(getContext(), "sdk_ic_eye.png");
            }
            if (eyeBmp == null) {
                eyeBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_eye);
            }
            // A second eye bitmap; both go into one selector, so the toggle's selected state alone
            // changes the picture.
            Bitmap eyeSelectedBmp = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_eye_focus.png"));
            if (eyeSelectedBmp == null) {
                eyeSelectedBmp = SDKUtil.decodeAsset(getContext(), "sdk_ic_eye_focus.png");
            }
            if (eyeSelectedBmp == null) {
                eyeSelectedBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_eye_focus);
            }
            loginPasswordToggle = new ImageView(context);
            // Id 4 is both the anchor for the password field's LEFT_OF rule and the onClick case
            // that flips password visibility.
            loginPasswordToggle.setId(4);
            RelativeLayout.LayoutParams loginPasswordToggleParams = new RelativeLayout.LayoutParams(
                    fieldHeight / 3, fieldHeight / 3);
            loginPasswordToggleParams.addRule(RelativeLayout.CENTER_VERTICAL);
            loginPasswordToggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            loginPasswordToggleParams.setMargins(0, 0, 0, 0);
            loginPasswordToggle.setPadding(0, 0, 0, 0);
            loginPasswordToggle.setLayoutParams(loginPasswordToggleParams);
            loginPasswordToggle.setImageDrawable(
                    SDKUtil.makeDrawableSelector(SDKUtil.toDrawable(context, eyeBmp), SDKUtil.toDrawable(context, eyeSelectedBmp)));
            loginPasswordToggle.setOnClickListener(this);
            passLayout.addView(loginPasswordToggle);

            // input password field
            loginPasswordField = new EditText(context);
            loginPasswordField.setId(102);
            RelativeLayout.LayoutParams loginPasswordFieldParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            loginPasswordFieldParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // RIGHT_OF the lock icon and LEFT_OF the eye toggle squeeze the MATCH_PARENT field
            // between them, so typed text never runs under the toggle.
            loginPasswordFieldParams.addRule(RelativeLayout.RIGHT_OF, passImg.getId());
            loginPasswordFieldParams.addRule(RelativeLayout.LEFT_OF, loginPasswordToggle.getId());
            loginPasswordFieldParams.setMargins(0, 0, 0, 0);
            loginPasswordField.setLayoutParams(loginPasswordFieldParams);
            loginPasswordField.setPadding(padding / 2, 0, 0, 0);
            loginPasswordField.setHint(LocalizedStrings.loginPassword);
            loginPasswordField.setHintTextColor(Color.parseColor(SdkConfig.hintColor));
            loginPasswordField.setSingleLine(true);
            loginPasswordField.setBackgroundColor(Color.TRANSPARENT);
            loginPasswordField.setTextColor(Color.parseColor(SdkConfig.textColor));
            loginPasswordField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            // The field starts masked; the eye toggle swaps this between the password and
            // visible-password variations.
            loginPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            loginPasswordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            passLayout.addView(loginPasswordField);

            // button element height
            int buttonHeight = (int) (barHeight*2.5);

            // default login button
            LinearLayout buttonLayout = new LinearLayout(context);
            // The button block is two and a half bars tall, (int)(165 * 2.5) = 412, and centres
            // its two buttons and the separator vertically.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dialogWidth, buttonHeight);
            buttonParams.setMargins(0, 0, 0, 0);
            buttonLayout.setLayoutParams(buttonParams);
            buttonLayout.setPadding(0, 0, 0, 0);
            buttonLayout.setGravity(Gravity.CENTER);
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
            loginLayout.addView(buttonLayout);

            //set background drawable for default titled button
            GradientDrawable defaultButtonDrawable = new GradientDrawable();
            defaultButtonDrawable.setShape(GradientDrawable.RECTANGLE);
            defaultButtonDrawable.setCornerRadius(cornerRadius);
            defaultButtonDrawable.setColor(Color.parseColor(SdkConfig.primaryColor));

            Button defaultAuthButton = new Button(context);
            // Id 5 is the login submit case in onClick.
            defaultAuthButton.setId(5);
            LinearLayout.LayoutParams defaultAuthBtnParams = new LinearLayout.LayoutParams(fieldWidth - 2*padding, logoHeight);
            // A bottom margin on the login button, a top margin on the sign-up button and half
            // margins around the separator space out the three items.
            defaultAuthBtnParams.setMargins(0, 0, 0, margin);
            defaultAuthButton.setPadding(0, 0, 0, 0);
            defaultAuthButton.setLayoutParams(defaultAuthBtnParams);
            // Both selector arguments are the same drawable, so whichever state the selector maps
            // them to looks the same.
            defaultAuthButton.setBackground(SDKUtil.makeDrawableSelector(defaultButtonDrawable, defaultButtonDrawable));
            defaultAuthButton.setText(LocalizedStrings.loginBtnLogin);
            // A null transformation method turns off the platform button's default all-caps
            // styling, so the localized text appears as written.
            defaultAuthButton.setTransformationMethod(null);
            defaultAuthButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            defaultAuthButton.setTypeface(null, Typeface.NORMAL);
            defaultAuthButton.setTextColor(SDKUtil.makeColorSelector(Color.WHITE, Color.DKGRAY));
            defaultAuthButton.setSelected(true);
            defaultAuthButton.setOnClickListener(this);
            buttonLayout.addView(defaultAuthButton);

            // separator
            View separator1 = new View(context);
            LinearLayout.LayoutParams separatorParams1 = new LinearLayout.LayoutParams(dialogWidth, 1);
            separatorParams1.setMargins(0, margin/2, 0, margin/2);
            separator1.setLayoutParams(separatorParams1);
            separator1.setBackgroundColor(Color.parseColor(SdkConfig.hintColor));
            buttonLayout.addView(separator1);

            //set background drawable for sign-up button
            GradientDrawable signupButtonDrawable = new GradientDrawable();
            signupButtonDrawable.setShape(GradientDrawable.RECTANGLE);
            signupButtonDrawable.setCornerRadius(cornerRadius);
            signupButtonDrawable.setColor(Color.parseColor(SdkConfig.secondaryTextColor));

            // signup button
            Button signupButton = new Button(context);
            // Id 6 hides the login panel and shows the registration panel in onClick; no request
            // is sent.
            signupButton.setId(6);
            LinearLayout.LayoutParams signupBtnParams = new LinearLayout.LayoutParams(fieldWidth - 2*padding, logoHeight);
            signupBtnParams.setMargins(0, margin, 0, 0);
            signupButton.setPadding(0, 0, 0, 0);
            signupButton.setLayoutParams(signupBtnParams);
            signupButton.setBackground(SDKUtil.makeDrawableSelector(signupButtonDrawable, signupButtonDrawable));
            signupButton.setText(LocalizedStrings.loginBtnRegis);
            signupButton.setTransformationMethod(null);
            signupButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            signupButton.setTypeface(null, Typeface.NORMAL);
            signupButton.setTextColor(SDKUtil.makeColorSelector(Color.WHITE, Color.RED));
            signupButton.setOnClickListener(this);
            buttonLayout.addView(signupButton);

            // (int)(165 * 0.75) = 123 px for the link row.
            int linkHeight = (int) (barHeight*0.75);

            // link RelativeLayout
            RelativeLayout linkLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams linkParams = new RelativeLayout.LayoutParams(dialogWidth, linkHeight);
            linkParams.setMargins(0, 0, 0, 0);
            linkParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            linkLayout.setLayoutParams(linkParams);
            loginLayout.addView(linkLayout);

            // link TextView
            TextView forgotTextView =  new TextView(context);
            // Id 7 opens LoginDialog and dismisses this dialog.
            forgotTextView.setId(7);
            // The link is as tall as its row and centred horizontally.
            RelativeLayout.LayoutParams forgotParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, linkHeight);
            forgotParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            forgotParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            forgotParams.setMargins(0, 0, 0, 0);
            forgotTextView.setPadding(0, 0, 0, 0);
            forgotTextView.setLayoutParams(forgotParams);
            forgotTextView.setText(LocalizedStrings.loginBtnForgot);
            forgotTextView.setTextColor(SDKUtil.makeColorSelector(Color.parseColor(SdkConfig.secondaryTextColor), Color.RED));
            // Four dip smaller than the rest of the text: 13 on phones and 17 on tablets.
            forgotTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize - 4);
            forgotTextView.setTypeface(null, Typeface.NORMAL);
            forgotTextView.setOnClickListener(this);
            linkLayout.addView(forgotTextView);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Second step after a successful login or registration: sends the access token held by SDKUtil
     * to the profile endpoint. On Code 1 it stores the service token, customer id, user name and
     * guest flag, then dismisses this dialog and opens WelcomeDialog with the same listener.
     * Non-success codes and bad JSON call the listener's onLoginFailed and show a popup; a
     * transport error shows a popup only.
     */
    private void fetchUserInfo() {
        ResponseCallback responseCallback = new ResponseCallback() {

            @Override
            public void onStart(int requestCode) {
                // Shown again even though login() or register() left it up; onSuccess and onError
                // both hide it.
                AivoSDK.mAivoSDK.showLoadingDialog(context, true);
            }

            @Override
            public void onSuccess(int requestCode, String response) {
                // Hidden before parsing, so every outcome below, including the error popups,
                // appears without the spinner.
                AivoSDK.mAivoSDK.showLoadingDialog(context, false);

                // Requires an Activity context; any other Context type throws ClassCastException
                // here.
                Activity activity = (Activity) context;

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    int code = jsonResponse.getInt("Code");

                    if (code == 1) {
                        // success
                        JSONObject jsonObject = jsonResponse.getJSONObject("Data");

                        // Each getString or getBoolean throws JSONException if its key is absent,
                        // so values stored before a missing key stay stored when the -99 path
                        // runs.
                        SDKUtil.setServiceToken(jsonObject.getString("ServiceToken"));
                        SDKUtil.setUserID(jsonObject.getString("CustomerId"));
                        String userName = jsonObject.getString("UserName");
                        SDKUtil.setUserName(userName);
                        PreferenceStore.setUserName(context, userName);
                        // The guest flag is written both to the shared static SdkConfig.isGuest
                        // and to preferences.
                        SdkConfig.isGuest = jsonObject.getBoolean("IsGuest");
                        PreferenceStore.setGuestFlag(context, SdkConfig.isGuest);

                        // open welcome dialog
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Dismiss first, then show WelcomeDialog, handing it the same
                                // listener.
                                AuthDialog.this.dismiss();
                                WelcomeDialog dialog = new WelcomeDialog(context, listener);
                                dialog.show();
                            }
                        });
                    } else {
                        String message = jsonResponse.getString("Msg");
                        // The listener hears about the failure before the popup is shown; this
                        // dialog stays open, so the user can submit again.
                        listener.onLoginFailed();
                        // show alert
                        String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(code));
                        AivoSDK.mAivoSDK.showConfirmDialog(title, message);
                    }
                } catch (JSONException e) {
                    listener.onLoginFailed();

                    String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(-99));
                    String message = LocalizedStrings.connectFailMsg0;
                    AivoSDK.mAivoSDK.showConfirmDialog(title, message);
                }
            }

            @Override
            public void onError(int requestCode, String error) {
                // A transport failure here hides the spinner and shows the 404 popup; the listener
                // is not called and this dialog stays open.
                AivoSDK.mAivoSDK.showLoadingDialog(context, false);

                String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(404));
                String message = LocalizedStrings.connectFailMsg0;
                AivoSDK.mAivoSDK.showConfirmDialog(title, message);
            }
        };

        // Set by login() or register() just before this call on their success path.
        String accessToken = SDKUtil.getAccessToken();
        ApiClient client = new ApiClient();
        client.fetchProfile(accessToken, responseCallback);
    }

    /**
     * Sends the account, password, device id and e-mail to the registration endpoint. On Code 1 it
     * reports a registration tracking event with the returned CustomerId and the account name,
     * then stores Data.Token exactly as login() does and chains into fetchUserInfo. Other codes,
     * bad JSON and transport errors hide the spinner and show a popup.
     */
    private void register() {
        ResponseCallback responseCallback = new ResponseCallback() {

            @Override
            public void onStart(int requestCode) {
                AivoSDK.mAivoSDK.showLoadingDialog(context, true);
            }

            @Override
            public void onSuccess(int requestCode, String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    int code = jsonResponse.getInt("Code");

                    if (code == 1) {
                        JSONObject jsonObject = jsonResponse.getJSONObject("Data");
                        String customerId = jsonObject.getString("CustomerId");
                        // The tracking call runs before Token is read, so a response that lacks
                        // Token still records the event before it falls through to the -99 popup.
                        AivoSDK.mAivoSDK.trackingAFEventRegis(context, customerId, account);

                        String accessToken = jsonObject.getString("Token");

                        // save access_token received
                        SDKUtil.setAccessToken(accessToken);
                        // save access_token to local data
                        PreferenceStore.setAccessToken(context, accessToken);

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fetchUserInfo();
                            }
                        });
                    } else {
                        // The server's own Msg text becomes the popup body, under a title built
                        // from its Code.
                        AivoSDK.mAivoSDK.showLoadingDialog(context, false);

                        String message = jsonResponse.getString("Msg");

                        String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(code));
                        AivoSDK.mAivoSDK.showConfirmDialog(title, message);
                    }
                } catch (JSONException e) {
                    AivoSDK.mAivoSDK.showLoadingDialog(context, false);

                    String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(-99));
                    String message = LocalizedStrings.connectFailMsg0;
                    AivoSDK.mAivoSDK.showConfirmDialog(title, message);
                }
            }

            @Override
            public void onError(int requestCode, String error) {
                AivoSDK.mAivoSDK.showLoadingDialog(context, false);

                String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(404));
                String message = LocalizedStrings.connectFailMsg0;
                AivoSDK.mAivoSDK.showConfirmDialog(title, message);
            }
        };

        String deviceId = SDKUtil.getDeviceId(context);
        ApiClient client = new ApiClient();
        client.registerId(account, password, deviceId, email, responseCallback);
    }

    /**
     * Builds the registration panel with the same title bar as the login panel, then three input
     * rows for account, password and e-mail, a register button and a terms line with links.
     * Heights again come from barHeight: with barHeight 165 the form is (int)(165 * 2.75) = 453
     * px, each row 151 px, each box 131 px below a 20 px top margin, and the bottom block
     * (int)(165 * 2.25) = 371 px.
     */
    private void buildRegisterView(int sdkVersion) {
        try {
            // init linearLayout
            registerLayout = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
            layoutParams.setMargins(0, 0, 0, 0);
            registerLayout.setLayoutParams(layoutParams);
            registerLayout.setOrientation(LinearLayout.VERTICAL);
            registerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // Hidden at build time, so the dialog opens on the login panel; only id 6 reveals it.
            registerLayout.setVisibility(View.GONE);
            rootLayout.addView(registerLayout);

            // calculate components' width and height
            int barHeight = dialogHeight / 6;
            int padding = (int)SDKUtil.convertDpToPixel(15, context);
            int margin = barHeight / 8;
            int cornerRadius = (int)SDKUtil.convertDpToPixel(5, context);
            // Computed up front because the register button reuses logoHeight for its own height.
            int logoWidth = barHeight - 2 * margin;
            int  logoHeight= barHeight - 2 * margin;
            float cornerRadius1 = SDKUtil.convertDpToPixel(6, context);

            // create backgroundDraw for topBar
            GradientDrawable barBackgroundDrawable = new GradientDrawable();
            barBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
            float[] floats = new float[]{cornerRadius1, cornerRadius1, cornerRadius1,cornerRadius1,0,0,0,0};
            barBackgroundDrawable.setCornerRadii(floats);
            barBackgroundDrawable.setColor(Color.parseColor(SdkConfig.whiteColor));

            // add top loginBar
            RelativeLayout topLoginBar = new RelativeLayout(context);
            RelativeLayout.LayoutParams topLoginBarParams = new RelativeLayout.LayoutParams(dialogWidth, barHeight);
            topLoginBarParams.setMargins(0, 0, 0, 0);
            topLoginBar.setBackground(barBackgroundDrawable);
            topLoginBar.setLayoutParams(topLoginBarParams);
            registerLayout.addView(topLoginBar);

            // add topBarText
            TextView topLoginBarText = new TextView(context);
            RelativeLayout.LayoutParams textLoginParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLoginParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            topLoginBarText.setLayoutParams(textLoginParams);
            // Only the title text differs from the login bar: regisTitle instead of loginTitle.
            topLoginBarText.setText(LocalizedStrings.regisTitle);
            topLoginBarText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            topLoginBarText.setTypeface(null, Typeface.NORMAL);
            topLoginBarText.setTextColor(Color.parseColor(SdkConfig.textColor));
            topLoginBar.addView(topLoginBarText);

            // back button
            Bitmap backBmp = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_back.png"));
            if (backBmp == null) {
                backBmp = SDKUtil.decodeAsset(getContext(), "sdk_ic_back.png");
            }
            if (backBmp == null) {
                backBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_back);
            }
            ImageView backImage = new ImageView(context);
            // Id 8 returns to the login panel; it only changes visibility, so text typed here is
            // kept.
            backImage.setId(8);
            RelativeLayout.LayoutParams backImageParams = new RelativeLayout.LayoutParams(barHeight, barHeight);
            backImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
            backImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            backImage.setLayoutParams(backImageParams);
            backImage.setPadding(barHeight / 6, barHeight / 3, barHeight / 3, barHeight / 3);
            backImage.setScaleType(ImageView.ScaleType.CENTER);
            backImage.setAdjustViewBounds(true);
            backImage.setImageBitmap(backBmp);
            backImage.setBackgroundColor(Color.TRANSPARENT);
            backImage.setOnClickListener(this);
            topLoginBar.addView(backImage);

            // add topBarLogo
            Bitmap logoBmp = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_logo.png"));
            if (logoBmp == null) {
                logoBmp = SDKUtil.decodeAsset(getContext(), "sdk_logo.png");
            }
            if (logoBmp == null) {
                logoBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_logo);
            }
            ImageView logo = new ImageView(context);
            RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(logoWidth, logoHeight);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            logoParams.addRule(RelativeLayout.CENTER_VERTICAL);
            logoParams.setMargins(0, 0, margin, 0);
            logo.setLayoutParams(logoParams);
            logo.setImageBitmap(logoBmp);
            topLoginBar.addView(logo);

            // add divider
            View separator = new View(context);
            RelativeLayout.LayoutParams separatorLoginParams = new RelativeLayout.LayoutParams(dialogWidth, 1);
            separatorLoginParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            separator.setLayoutParams(separatorLoginParams);
            separator.setBackgroundColor(Color.parseColor(SdkConfig.hintColor));
            topLoginBar.addView(separator);

            // Three input rows share 2.75 bars, where the login form's two rows share two.
            int loginContentHeight = (int) (barHeight * 2.75);

            // form layout
            LinearLayout formLayout = new LinearLayout(context);
            LinearLayout.LayoutParams formParams = new LinearLayout.LayoutParams(dialogWidth, loginContentHeight);
            formLayout.setLayoutParams(formParams);
            formLayout.setOrientation(LinearLayout.VERTICAL);
            formLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            registerLayout.addView(formLayout);

            // account input params
            int accountHeight = loginContentHeight/3;

            // background idField
            GradientDrawable accPass = new GradientDrawable();
            accPass.setShape(GradientDrawable.RECTANGLE);
            accPass.setStroke(1, Color.parseColor(SdkConfig.hintColor));
            accPass.setCornerRadius(cornerRadius);
            accPass.setColor(Color.parseColor(SdkConfig.whiteColor));

            RelativeLayout accountLayout = new RelativeLayout(context);
            // Each box is a third of the form minus one margin, with that margin above it, so the
            // three rows sum to the form height: 3 × (131 + 20) = 453.
            LinearLayout.LayoutParams accountParams = new LinearLayout.LayoutParams(
                    dialogWidth - 2*padding, accountHeight-margin);
            accountParams.setMargins(0, margin, 0, 0);
            accountLayout.setPadding(padding / 2, 0, padding / 2, 0);
            accountLayout.setLayoutParams(accountParams);
            accountLayout.setBackground(accPass);
            formLayout.addView(accountLayout);

            // add user icon
            Bitmap userBmp = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_user.png"));
            if (userBmp == null) {
                userBmp = SDKUtil.decodeAsset(getContext(), "sdk_ic_user.png");
            }
            if (userBmp == null) {
                userBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_user);
            }
            ImageView accountImg = new ImageView(context);
            // Ids 9, 10 and 12 anchor the RIGHT_OF rules of the three fields.
            accountImg.setId(9);
            RelativeLayout.LayoutParams accountImgParams = new
                    RelativeLayout.LayoutParams(accountHeight/3, accountHeight/3);
            accountImgParams.addRule(RelativeLayout.CENTER_VERTICAL);
            accountImgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            accountImgParams.setMargins(margin / 2, 0, 0, 0);
            accountImg.setPadding(0, 0, 0, 0);
            accountImg.setLayoutParams(accountImgParams);
            accountImg.setImageBitmap(userBmp);
            accountLayout.addView(accountImg);

            // input for ID
            registerAccountField = new EditText(context);
            RelativeLayout.LayoutParams accountFieldParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            accountFieldParams.addRule(RelativeLayout.CENTER_VERTICAL);
            accountFieldParams.addRule(RelativeLayout.RIGHT_OF, accountImg.getId());
            accountFieldParams.setMargins(0, 0, 0, 0);
            registerAccountField.setLayoutParams(accountFieldParams);
            // The fields here use a third of the padding as text inset, slightly tighter than the
            // login panel's half.
            registerAccountField.setPadding(padding / 3, 0, 0, 0);
            registerAccountField.setHint(LocalizedStrings.regisAccount);
            registerAccountField.setHintTextColor(Color.parseColor(SdkConfig.hintColor));
            registerAccountField.setSingleLine(true);
            registerAccountField.setBackgroundColor(Color.TRANSPARENT);
            registerAccountField.setTextColor(Color.parseColor(SdkConfig.textColor));
            registerAccountField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            registerAccountField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            accountLayout.addView(registerAccountField);

            // background password field
            RelativeLayout passLayout = new RelativeLayout(context);
            LinearLayout.LayoutParams passParams = new LinearLayout.LayoutParams(
                    dialogWidth - 2*padding, accountHeight-margin);
            passParams.setMargins(0, margin, 0, 0);
            passLayout.setPadding(padding / 2, 0, padding / 2, 0);
            passLayout.setLayoutParams(passParams);
            passLayout.setBackground(accPass);
            formLayout.addView(passLayout);

            // add password icon
            Bitmap passBmp = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_pass.png"));
            if (passBmp == null) {
                passBmp = SDKUtil.decodeAsset(getContext(), "sdk_ic_pass.png");
            }
            if (passBmp == null) {
                passBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_pass);
            }
            ImageView passImg = new ImageView(context);
            passImg.setId(10);
            RelativeLayout.LayoutParams passImgParams = new RelativeLayout.LayoutParams(accountHeight/3, accountHeight/3);
            passImgParams.addRule(RelativeLayout.CENTER_VERTICAL);
            passImgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            passImgParams.setMargins(margin / 2, 0, 0, 0);
            passImg.setPadding(0, 0, 0, 0);
            passImg.setLayoutParams(passImgParams);
            passImg.setImageBitmap(passBmp);
            passLayout.addView(passImg);

            // add password hidden selector
            Bitmap eyeBmp = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_eye.png"));
            if (eyeBmp == null) {
                eyeBmp = SDKUtil.decodeAsset(getContext(), "sdk_ic_eye.png");
            }
            if (eyeBmp == null) {
                eyeBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_eye);
            }
            Bitmap eyeSelectedBmp = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_eye_focus.png"));
            if (eyeSelectedBmp == null) {
                eyeSelectedBmp = SDKUtil.decodeAsset(getContext(), "sdk_ic_eye_focus.png");
            }
            if (eyeSelectedBmp == null) {
                eyeSelectedBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_eye_focus);
            }
            registerPasswordToggle = new ImageView(context);
            // Id 11 is both the LEFT_OF anchor for the password field and the onClick case that
            // flips its visibility.
            registerPasswordToggle.setId(11);
            RelativeLayout.LayoutParams registerPasswordToggleParams = new RelativeLayout.LayoutParams(
                    accountHeight/3, accountHeight/3);
            registerPasswordToggleParams.addRule(RelativeLayout.CENTER_VERTICAL);
            registerPasswordToggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            registerPasswordToggleParams.setMargins(0, 0, 0, 0);
            registerPasswordToggle.setPadding(0, 0, 0, 0);
            registerPasswordToggle.setLayoutParams(registerPasswordToggleParams);
            registerPasswordToggle.setImageDrawable(
                    SDKUtil.makeDrawableSelector(SDKUtil.toDrawable(context, eyeBmp), SDKUtil.toDrawable(context, eyeSelectedBmp)));
            registerPasswordToggle.setOnClickListener(this);
            passLayout.addView(registerPasswordToggle);

            // input for Password
            registerPasswordField = new EditText(context);
            RelativeLayout.LayoutParams passwordFieldParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            passwordFieldParams.addRule(RelativeLayout.CENTER_VERTICAL);
            passwordFieldParams.addRule(RelativeLayout.RIGHT_OF, passImg.getId());
            passwordFieldParams.addRule(RelativeLayout.LEFT_OF, registerPasswordToggle.getId());
            passwordFieldParams.setMargins(0, 0, 0, 0);
            registerPasswordField.setLayoutParams(passwordFieldParams);
            registerPasswordField.setPadding(padding / 3, 0, 0, 0);
            registerPasswordField.setHint(LocalizedStrings.regisPassword);
            registerPasswordField.setHintTextColor(Color.parseColor(SdkConfig.hintColor));
            registerPasswordField.setSingleLine(true);
            registerPasswordField.setBackgroundColor(Color.TRANSPARENT);
            registerPasswordField.setTextColor(Color.parseColor(SdkConfig.textColor));
            registerPasswordField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            registerPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            registerPasswordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            passLayout.addView(registerPasswordField);

            // background e-mail field
            RelativeLayout emailLayout = new RelativeLayout(context);
            LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(
                    dialogWidth - 2*padding, accountHeight-margin);
            emailParams.setMargins(0, margin, 0, 0);
            emailLayout.setPadding(padding / 2, 0, padding / 2, 0);
            emailLayout.setLayoutParams(emailParams);
            emailLayout.setBackground(accPass);
            formLayout.addView(emailLayout);

            // add e-mail icon
            Bitmap emailBmp = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_email.png"));
            if (emailBmp == null) {
                emailBmp = SDKUtil.decodeAsset(getContext(), "sdk_ic_email.png");
            }
            if (emailBmp == null) {
                emailBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_email);
            }
            ImageView emailImg = new ImageView(context);
            emailImg.setId(12);
            RelativeLayout.LayoutParams emailImgParams = new RelativeLayout.LayoutParams(accountHeight/3, accountHeight/3);
            emailImgParams.addRule(RelativeLayout.CENTER_VERTICAL);
            emailImgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            emailImgParams.setMargins(margin / 2 + 3, 0, 0, 0);
            emailImg.setPadding(0, 0, 0, 0);
            emailImg.setLayoutParams(emailImgParams);
            emailImg.setImageBitmap(emailBmp);
            emailLayout.addView(emailImg);

            // input for e-mail
            registerEmailField = new EditText(context);
            RelativeLayout.LayoutParams emailFieldParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            emailFieldParams.addRule(RelativeLayout.CENTER_VERTICAL);
            emailFieldParams.addRule(RelativeLayout.RIGHT_OF, emailImg.getId());
            emailFieldParams.setMargins(0, 0, 0, 0);
            registerEmailField.setLayoutParams(emailFieldParams);
            registerEmailField.setPadding(padding / 3, 0, 0, 0);
            registerEmailField.setHint(LocalizedStrings.regisEmail);
            registerEmailField.setHintTextColor(Color.parseColor(SdkConfig.hintColor));
            registerEmailField.setSingleLine(true);
            registerEmailField.setBackgroundColor(Color.TRANSPARENT);
            registerEmailField.setTextColor(Color.parseColor(SdkConfig.textColor));
            registerEmailField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            registerEmailField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            emailLayout.addView(registerEmailField);

            int bottomHeight = (int) (barHeight * 2.25);

            // bottom layout
            LinearLayout bottomLayout = new LinearLayout(context);
            // Gravity CENTER stacks the register button and the terms text in the middle of the
            // bottom block.
            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(dialogWidth, bottomHeight);
            bottomParams.setMargins(0, 0, 0, 0);
            bottomLayout.setPadding(0, 0, 0, 0);
            bottomLayout.setOrientation(LinearLayout.VERTICAL);
            bottomLayout.setGravity(Gravity.CENTER);
            bottomLayout.setLayoutParams(bottomParams);
            registerLayout.addView(bottomLayout);

            // signup btn
            GradientDrawable signupBtnDrawable = new GradientDrawable();
            signupBtnDrawable.setShape(GradientDrawable.RECTANGLE);
            // A zero-width stroke draws no outline, so only the primary fill shows.
            signupBtnDrawable.setStroke(0, Color.parseColor(SdkConfig.hintColor));
            signupBtnDrawable.setCornerRadius(cornerRadius);
            signupBtnDrawable.setColor(Color.parseColor(SdkConfig.primaryColor));

            // Register button
            Button signupButton = new Button(context);
            // Id 13 submits the registration after the account, password and e-mail are validated.
            signupButton.setId(13);
            LinearLayout.LayoutParams signupParams = new LinearLayout.LayoutParams(dialogWidth - 2*padding, logoHeight);
            signupParams.setMargins(0, margin, 0, margin);
            signupButton.setPadding(0, 0, 0, 0);
            signupButton.setLayoutParams(signupParams);
            signupButton.setBackground(SDKUtil.makeDrawableSelector(signupBtnDrawable, signupBtnDrawable));
            signupButton.setText(LocalizedStrings.regisBtnRegis);
            signupButton.setTransformationMethod(null);
            signupButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            signupButton.setTypeface(null, Typeface.NORMAL);
            signupButton.setTextColor(SDKUtil.makeColorSelector(Color.WHITE, Color.DKGRAY));
            signupButton.setOnClickListener(this);
            bottomLayout.addView(signupButton);

            // terms message with links
            TextView bottomMsg =  new TextView(context);
            bottomMsg.setId(14);
            RelativeLayout.LayoutParams bottomMsgParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bottomMsgParams.setMargins(0, margin/2, 0, margin/2);
            bottomMsg.setPadding(padding, 0, padding, 0);
            bottomMsg.setLayoutParams(bottomMsgParams);
            // The terms text is HTML. Its links go through LinkMovement, and a transparent
            // highlight colour hides the tap highlight.
            bottomMsg.setText(Html.fromHtml(LocalizedStrings.regisTempMsg2));
            bottomMsg.setLinksClickable(true);
            bottomMsg.setHighlightColor(Color.TRANSPARENT);
            bottomMsg.setMovementMethod(new LinkMovement(new LinkMovement.Listener() {
                // The one-argument callback is left empty; only the overload that also receives
                // the clicked link acts.
                @Override
                public void onUrlClick(String url) {
                }

                @Override
                public void onUrlClick(String url, LinkMovement.Link clicked) {
                    Dialog dialog;
                    // The clicked URL string is compared, ignoring case, with the localized terms
                    // title: a match opens TermsDialog with 1, and any other link opens it with 0.
                    if (url.equalsIgnoreCase(LocalizedStrings.regisTempTitle)) {
                        dialog = new TermsDialog (context, 1);
                    } else {
                        dialog = new TermsDialog (context, 0);
                    }
                    dialog.show();
                }
            }, context));
            bottomMsg.setGravity(Gravity.CENTER);
            bottomMsg.setTextColor(Color.parseColor(SdkConfig.hintColor));
            // Four dip smaller and in italics, which sets it apart from the form text.
            bottomMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize - 4);
            bottomMsg.setTypeface(null, Typeface.ITALIC);
            bottomLayout.addView(bottomMsg);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a panel size from the screen size and the device class. Tablets get a panel two thirds
     * of the shorter screen side tall and 50 dp wider than that. Phones in portrait get a square
     * 30 dp narrower than the screen, and phones in landscape get a panel 60 dp shorter than the
     * screen and 6/5 as wide. Views already built by initViews keep the sizes they were built
     * with.
     */
    public void updateDimensions(int screenWidth, int screenHeight) {
        // detect if the current device is Tablet or not
        boolean isTablet = SDKUtil.isTablet(context);

        if (isTablet) {
            // Tablet example: a 1600 × 2560 screen gives 1600 * 2 / 3 = 1066 px tall; if 50 dp is
            // 100 px, the width is 1166.
            dialogHeight = Math.min(screenWidth, screenHeight) * 2 / 3;
            int smallerPadding = (int) SDKUtil.convertDpToPixel(50, context);
            dialogWidth = dialogHeight + smallerPadding;
            textSize = 21f;
        } else {
            // Portrait phone example: at 1080 × 1920, if 30 dp is 90 px, the panel is 990 × 990.
            if (screenWidth < screenHeight) {
                int smallerPadding = (int) SDKUtil.convertDpToPixel(30, context);
                dialogWidth = screenWidth - smallerPadding;
                dialogHeight = dialogWidth;
            } else {
                // Landscape phone example: at 1920 × 1080, if 60 dp is 180 px, the panel is 900
                // tall and 900 * 6 / 5 = 1080 wide.
                int smallerPadding = (int) SDKUtil.convertDpToPixel(60, context);
                dialogHeight = screenHeight - smallerPadding;
                dialogWidth = dialogHeight * 6 / 5;
            }
            textSize = 17f;
        }

    }

    /**
     * Creates rootLayout with the rounded dialog background, then builds both panels into it,
     * login first. It must run after updateDimensions and before setContentView, the order the
     * constructor follows.
     */
    public void initViews() {
        int sdkVersion = Build.VERSION.SDK_INT;

        rootLayout = new LinearLayout(context);
        GradientDrawable dialogBackgroundDrawable = new GradientDrawable();
        dialogBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        dialogBackgroundDrawable.setCornerRadius(SDKUtil.convertDpToPixel(6, context));
        // The dialog's fill comes from SdkConfig.backgroundColor; each panel's title bar paints
        // SdkConfig.whiteColor over the top of it.
        dialogBackgroundDrawable.setColor(Color.parseColor(SdkConfig.backgroundColor));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(
                dialogWidth, dialogHeight);
        rootLayout.setLayoutParams(dialogParams);
        rootLayout.setBackground(dialogBackgroundDrawable);

        // create login and register view
        buildLoginView(sdkVersion);
        buildRegisterView(sdkVersion);
    }

    /**
     * Dispatches the touch normally first, then hides the soft keyboard when a finger lifts
     * outside the focused EditText. Focus is sampled before dispatch to tell whether a field was
     * being edited, and read again afterwards, because the touch itself may move focus to another
     * field.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if (view instanceof EditText) {
            // hide the keyboard when a touch ends outside the focused field
            View innerView = getCurrentFocus();
            int location[] = { 0, 0 };
            innerView.getLocationOnScreen(location);
            // Converts the raw screen point into the field's parent coordinates: subtract the
            // field's screen position, then add its left or top. Example: a field at screen x 100
            // with left 20 and right 220 turns rawX 50 into 50 + 20 − 100 = −30, which is left of
            // 20, so the keyboard hides.
            float x = ev.getRawX() + innerView.getLeft() - location[0];
            float y = ev.getRawY() + innerView.getTop() - location[1];
            // Only ACTION_UP is checked, so a touch that ends inside the field keeps the keyboard
            // open.
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < innerView.getLeft() || x >= innerView.getRight()
                    || y < innerView.getTop() || y > innerView.getBottom())) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the window token of whichever view now holds focus; 0 passes no hide flags.
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }

    /**
     * Reads the clicked view's id. Each case matches an id assigned in buildLoginView or
     * buildRegisterView, so a new clickable view needs both a fresh id and a case here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 1: {
                // Hands the same listener to LoginDialog3 before this dialog is dismissed.
                Dialog dialog = new LoginDialog3(context, listener);
                dialog.show();
                AuthDialog.this.dismiss();
                break;
            }
            case 4:
                // Flip the state first, then map the new state: selected means the password shows
                // as plain text.
                loginPasswordToggle.setSelected(!loginPasswordToggle.isSelected());
                if (!loginPasswordToggle.isSelected()) {
                    loginPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    loginPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // Changing the input type can move the caret, so it is put back after the last
                // character.
                loginPasswordField.setSelection(loginPasswordField.getText().length());
                break;

            case 5:
                // auth button handler
                account = loginAccountField.getText().toString().trim();
                // Both values are trimmed before validation and stored in the fields login()
                // reads, so leading or trailing spaces never reach the server.
                password = loginPasswordField.getText().toString().trim();

                // login() runs only when both length checks pass; a failure shows its popup and
                // sends nothing.
                if (validateLogin(account, password)) {
                    login();
                }
                break;
            case 6:
                // Switching panels keeps the text typed in both panels, since only visibility
                // changes.
                loginLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.VISIBLE);
                break;
            // The forgot link replaces this dialog with LoginDialog, passing on the same listener.
            case 7: {
                Dialog dialog = new LoginDialog(context, listener);
                dialog.show();
                AuthDialog.this.dismiss();
                break;
            }
            case 8:
                loginLayout.setVisibility(View.VISIBLE);
                registerLayout.setVisibility(View.GONE);
                break;
            case 11:
                registerPasswordToggle.setSelected(!registerPasswordToggle.isSelected());
                if (!registerPasswordToggle.isSelected()) {
                    registerPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    registerPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                registerPasswordField.setSelection(registerPasswordField.getText().length());
                break;
            // Registration submit: read and trim all three fields into the shared state before
            // validating them.
            case 13:
                account = registerAccountField.getText().toString().trim();
                password = registerPasswordField.getText().toString().trim();
                email = registerEmailField.getText().toString().trim();

                // && stops at the first failing check, so only one popup appears at a time, in the
                // order account, password, e-mail.
                if (validateAccount(account) && validatePassword(password)
                        && validateNotEmpty(email)) {
                    register();
                }
                break;
        }
    }
}
