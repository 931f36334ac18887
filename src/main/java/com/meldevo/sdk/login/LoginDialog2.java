/*
 * Builds, entirely in code, a fixed-size dialog that links the current account to a new ID account
 * using a username, password and email. The constructor calls computeSize first, because
 * createViews sizes every view from dialogWidth, dialogHeight and textSize, and the finished tree
 * in rootLayout becomes the content view. Clicks are routed through onClick by numeric view ids.
 * Back returns to WelcomeDialog, and the eye icon toggles password masking. Submit runs three
 * checks and then submitLink, whose ApiClient callback drives the loading dialog. On Code 1 the
 * callback saves a non-guest flag and the username, then swaps this dialog for WelcomeDialog.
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
import android.widget.Toast;

import com.meldevo.sdk.AivoSDK;
import com.meldevo.sdk.R;
import com.meldevo.sdk.api.ApiClient;
import com.meldevo.sdk.network.ResponseCallback;
import com.meldevo.sdk.models.LocalizedStrings;
import com.meldevo.sdk.models.PreferenceStore;
import com.meldevo.sdk.models.SDKUtil;
import com.meldevo.sdk.models.SdkConfig;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Html.fromHtml(String), used for the intro text, is the one-argument form that newer Android
 * deprecates; this annotation hides warnings of that kind for the whole class.
 */
@SuppressWarnings("deprecation")
public class LoginDialog2 extends Dialog implements View.OnClickListener {
    /**
     * Never invoked here; it is only handed on to each WelcomeDialog this dialog opens.
     */
    private AivoSDK.OnLoginListener loginListener;
    /**
     * Created in createViews and read in onClick, so they are null until createViews has run.
     */
    private EditText usernameInput,passwordInput ,emailInput;
    /**
     * Its selected state decides whether the password is shown as plain text or masked.
     */
    private ImageView eyeToggle;
    private LinearLayout rootLayout;
    /**
     * Pixel sizes set by computeSize; every other size in createViews is derived from these two.
     */
    private int dialogWidth;
    private int dialogHeight;
    /**
     * Used with COMPLEX_UNIT_DIP, so it is in dp: 21 on tablets and 17 otherwise. The intro text
     * uses textSize - 4.
     */
    float textSize;
    /**
     * Kept for toasts, the loading and confirm dialogs, and the WelcomeDialog that replaces this
     * one.
     */
    private Context context;

    public LoginDialog2(Context ctx, AivoSDK.OnLoginListener listener) {
        super(ctx);
        context = ctx;
        loginListener = listener;
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A fully transparent window background, so only the rounded GradientDrawable of
        // rootLayout is visible.
        ColorDrawable d = new ColorDrawable(Color.WHITE);
        d.setAlpha(0);
        getWindow().setBackgroundDrawable(d);

        // Must precede createViews, which reads dialogWidth, dialogHeight and textSize.
        computeSize(SdkConfig.width, SdkConfig.height);

        createViews();

        setContentView(rootLayout);
        // Dialog cancels on the back key's key-up. This listener consumes exactly that event and
        // lets key-down through, so the system back key never closes the dialog. Leaving is
        // possible only through the on-screen back button or a successful link.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                return false;
            }
        });
        // Together with the back-key listener, this keeps the dialog open when the user taps
        // outside it.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Sends the link request and handles the reply asynchronously. Only username is final, because
     * the callback stores it after a successful response.
     */
    private void submitLink(final String username,String password,String email,String deviceId){
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onStart(int reqCode) { AivoSDK.mAivoSDK.showLoadingDialog(context, true); }
            @Override
            public void onSuccess(int reqCode, String responseStr) {
                // Every response path hides the loading dialog before showing a toast or an alert.
                AivoSDK.mAivoSDK.showLoadingDialog(context, false);
                try {
                    JSONObject responseJson = new JSONObject(responseStr);
                    // A missing "Code" or "Msg", or a body that is not JSON, throws JSONException,
                    // which is handled in the catch below.
                    int responseCode = responseJson.getInt("Code");
                    // Only 1 counts as success. Any other code is put into the alert title; for
                    // example, Code 3 replaces "@code" with "3".
                    if (responseCode ==1) {
                        String msg = responseJson.getString("Msg");
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

                        // The username and non-guest flag are stored both in memory (SdkConfig,
                        // SDKUtil) and in PreferenceStore, so the values survive a restart.
                        SdkConfig.isGuest = false;
                        PreferenceStore.setGuestFlag(context, SdkConfig.isGuest);
                        SDKUtil.setUserName(username);
                        PreferenceStore.setUserName(context, username);

                        // The welcome dialog is shown before this one is dismissed, so the user
                        // always has a dialog on screen.
                        new WelcomeDialog(context, loginListener).show();
                        LoginDialog2.this.dismiss();

                    }else{
                        String msg = responseJson.getString("Msg");
                        String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(responseCode));
                        AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
                    }
                } catch (JSONException e) {
                    // An unparseable reply is reported under the fixed code -99.
                    String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(-99));
                    String msg = LocalizedStrings.connectFailMsg0;
                    AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
                }

            }

            @Override
            public void onError(int reqCode, String errorStr) {
                AivoSDK.mAivoSDK.showLoadingDialog(context, false);
                // Any transport error is shown with the fixed code 404, whatever errorStr
                // contains.
                String title = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(404));
                String msg = LocalizedStrings.connectFailMsg0;
                AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
            }
        };
        // A new ApiClient is made for each submission; nothing is kept between requests.
        ApiClient apiClient = new ApiClient();
        apiClient.linkIdAccount(username, password,email, deviceId, callback);
    }
    /**
     * Checks only that the text is non-empty, not its format. "a" passes and "" shows the alert
     * and returns false.
     */
    private boolean checkEmailNotEmpty(String email){
        if(email.length() == 0){
            String title = LocalizedStrings.popupTitleAlert;
            String msg = LocalizedStrings.emailInvalidMsg1;
            AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
            return false;
        }
        return true;
    }

    /**
     * Fewer than 8 characters fails. "1234567" shows the alert, while "12345678" passes.
     */
    private boolean checkPasswordLength(String password){
        if(password.length() < 8){
            String title = LocalizedStrings.popupTitleAlert;
            String msg = LocalizedStrings.passwordInvalidMsg1;
            AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
            return false;
        }
        return true;
    }



    /**
     * Fewer than 6 characters fails, so "abcde" is rejected and "abcdef" is accepted.
     */
    private boolean checkUsernameLength(String username){
        if(username.length() < 6){
            String title = LocalizedStrings.popupTitleAlert;
            String msg = LocalizedStrings.idInvalidMsg1;
            AivoSDK.mAivoSDK.showConfirmDialog(title, msg);
            return false;
        }
        return true;
    }

    /**
     * Assembles rootLayout → ContentLayout → (title bar, body with intro and three input rows,
     * submit button container). It also assigns the fields that onClick later reads.
     */
    public void createViews() {
        rootLayout = new LinearLayout(context);
        // The 6dp corner radius is shared by the root background and the top corners of the title
        // bar.
        float corner =  SDKUtil.convertDpToPixel(6, context);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(corner);
        background.setColor(Color.parseColor(SdkConfig.backgroundColor));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setBackground(background);

        // Any icon that every fallback fails to load stays null, and its ImageView then shows no
        // image.
        Bitmap bmpbackbtn = null;
        Bitmap bmpUserIcon = null;
        Bitmap bmpPassIcon = null;
        Bitmap bmpEyeBtn = null;
        Bitmap bmpLogo = null;
        Bitmap bmpEmailIcon = null;
        Bitmap bmpEyeFBtn=null;
        // each icon: class resource, then asset, then drawable resource
        try {
            bmpbackbtn = SDKUtil.decodeStream(getClass().getResourceAsStream("/icons/sdk_ic_back.png"));
            if (bmpbackbtn == null) { bmpbackbtn = SDKUtil.decodeAsset(getContext(), "sdk_ic_back.png"); }
            if (bmpbackbtn == null) { bmpbackbtn = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_back); }

            bmpUserIcon = SDKUtil.decodeStream(getClass().getResourceAsStream("/icons/sdk_ic_user.png"));
            if (bmpUserIcon == null) { bmpUserIcon = SDKUtil.decodeAsset(getContext(), "sdk_ic_user.png"); }
            if (bmpUserIcon == null) { bmpUserIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_user); }

            bmpPassIcon = SDKUtil.decodeStream(getClass().getResourceAsStream("/icons/sdk_ic_pass.png"));
            if (bmpPassIcon == null) { bmpPassIcon = SDKUtil.decodeAsset(getContext(), "sdk_ic_pass.png"); }
            if (bmpPassIcon == null) { bmpPassIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_pass); }

            bmpEmailIcon = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_email.png"));
            if (bmpEmailIcon == null) { bmpEmailIcon = SDKUtil.decodeAsset(getContext(), "sdk_ic_email.png"); }
            if (bmpEmailIcon == null) { bmpEmailIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_email); }

            bmpEyeBtn = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_eye.png"));
            if (bmpEyeBtn == null) { bmpEyeBtn = SDKUtil.decodeAsset(getContext(), "sdk_ic_eye.png"); }
            if (bmpEyeBtn == null) { bmpEyeBtn = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_eye); }

            bmpEyeFBtn = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_eye_focus.png"));
            if (bmpEyeFBtn == null) { bmpEyeFBtn = SDKUtil.decodeAsset(getContext(), "sdk_ic_eye_focus.png"); }
            if (bmpEyeFBtn == null) { bmpEyeFBtn = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_eye_focus); }


            bmpLogo = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_logo.png"));
            if (bmpLogo == null) { bmpLogo = SDKUtil.decodeAsset(getContext(), "sdk_logo.png"); }
            if (bmpLogo == null) { bmpLogo = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_logo); }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Same size as rootLayout; its three children are sized to add up to dialogHeight.
        LinearLayout ContentLayout = new LinearLayout(context);
        LinearLayout.LayoutParams contentLayout_param = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
        contentLayout_param.setMargins(0, 0, 0, 0);
        ContentLayout.setLayoutParams(contentLayout_param);
        ContentLayout.setOrientation(LinearLayout.VERTICAL);
        ContentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.addView(ContentLayout);

        // The height is split into sixths: title 1, body 3.85, button area 1.15, which total 6.
        // For example, dialogHeight 900 gives titleHeight 150, spaceMargin 25, body 577 and button
        // area 172.
        int titleHeight = dialogHeight / 6;
        int spacePadding = (int) SDKUtil.convertDpToPixel(15, context);
        int spaceMargin = titleHeight/6;
        int spaceSmall = (int) SDKUtil.convertDpToPixel(5, context);

        //Title
        GradientDrawable titleBackground = new GradientDrawable();
        titleBackground.setShape(GradientDrawable.RECTANGLE);
        // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the top corners
        // are rounded to match the root background.
        titleBackground.setCornerRadii(new float[] { corner, corner, corner, corner, 0, 0, 0, 0 });
        titleBackground.setColor(Color.parseColor(SdkConfig.whiteColor));

        RelativeLayout RLtitle = new RelativeLayout(context);
        RelativeLayout.LayoutParams RLTextTitle = new RelativeLayout.LayoutParams(dialogWidth, titleHeight);
        RLTextTitle.setMargins(0, 0, 0, 0);
        RLtitle.setLayoutParams(RLTextTitle);

        RLtitle.setBackground(titleBackground);
        ContentLayout.addView(RLtitle);

        TextView title = new TextView(context);
        RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        title.setLayoutParams(titleLayout);
        title.setText(LocalizedStrings.linkAccTitle);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        title.setTypeface(null, Typeface.NORMAL);
        title.setTextColor(Color.parseColor(SdkConfig.textColor));
        RLtitle.addView(title);


        ImageView backBtn = new ImageView(context);
        // Id 1 is what onClick matches as the back action.
        backBtn.setId(1);
        RelativeLayout.LayoutParams backBtnLayoutParams = new RelativeLayout.LayoutParams(titleHeight, titleHeight);
        backBtnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backBtn.setLayoutParams(backBtnLayoutParams);
        // Large padding on the top, right and bottom shrinks the tappable square's image area.
        // ScaleType.CENTER then draws the bitmap unscaled in the middle.
        backBtn.setPadding(spaceMargin,titleHeight/3, titleHeight/3, titleHeight/3);
        backBtn.setScaleType(ImageView.ScaleType.CENTER);
        backBtn.setAdjustViewBounds(true);
        backBtn.setImageBitmap(bmpbackbtn);
        backBtn.setBackgroundColor(Color.TRANSPARENT);
        backBtn.setOnClickListener(this);
        RLtitle.addView(backBtn);



        ImageView Logo = new ImageView(context);
        // A square of titleHeight minus top and bottom margins; with titleHeight 150 and
        // spaceMargin 25, that is 100 px.
        RelativeLayout.LayoutParams LogoParam = new RelativeLayout.LayoutParams(titleHeight - 2 * spaceMargin, titleHeight - 2 * spaceMargin);
        LogoParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        LogoParam.addRule(RelativeLayout.CENTER_VERTICAL);
        LogoParam.setMargins(0,0,spaceMargin,0);
        Logo.setLayoutParams(LogoParam);
        Logo.setImageBitmap(bmpLogo);
        RLtitle.addView(Logo);

        //title bottom border
        View titleBorder = new View(context);
        // A 1 px divider pinned to the bottom edge of the title bar.
        RelativeLayout.LayoutParams titleBorderParams = new RelativeLayout.LayoutParams(dialogWidth, 1);
        titleBorderParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        titleBorder.setLayoutParams(titleBorderParams);
        titleBorder.setBackgroundColor(Color.parseColor(SdkConfig.dividerColor));
        RLtitle.addView(titleBorder);


        // With titleHeight 150, this is (int) 577.5 = 577 px.
        int paddingBodyHeight =  (int)(3.85 * titleHeight);
        int paddingBodyWidth = dialogWidth;

        LinearLayout  GrandBodyLayout = new LinearLayout (context);
        LinearLayout.LayoutParams GrBodyLP = new LinearLayout.LayoutParams(paddingBodyWidth,paddingBodyHeight);
        GrandBodyLayout.setLayoutParams(GrBodyLP);

        GrandBodyLayout.setOrientation(LinearLayout.VERTICAL);
        GrandBodyLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        ContentLayout.addView(GrandBodyLayout);


        // The body is split into four rows: the intro and three inputs. With a body of 577,
        // rowHeight is 144. Each row is 119 high, and each input adds a 25 top margin, for 551 in
        // all.
        int rowHeight = paddingBodyHeight/4;
        TextView TextIntro = new TextView(context);
        TextIntro.setLayoutParams(new LinearLayout.LayoutParams(paddingBodyWidth- 2 * spacePadding , rowHeight - spaceMargin));
        TextIntro.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize - 4);

        // Replaces the "@username" placeholder with the stored username. The result is parsed as
        // HTML, so the localized string may contain markup.
        TextIntro.setText(Html.fromHtml(LocalizedStrings.linkAccTempMsg6.replace("@username", SDKUtil.getUserName())

        ));
        TextIntro.setGravity(Gravity.CENTER);
        GrandBodyLayout.addView(TextIntro);

        // This one drawable object is set as the background of all three input rows.
        GradientDrawable upBackground = new GradientDrawable();
        upBackground.setShape(GradientDrawable.RECTANGLE);
        upBackground.setStroke(1, Color.parseColor(SdkConfig.dividerColor));
        upBackground.setCornerRadius(spaceSmall);

        upBackground.setColor(Color.parseColor(SdkConfig.whiteColor));

        RelativeLayout RLInput = new RelativeLayout(context);

        // Define the layout params;
        LinearLayout.LayoutParams paramsInput = new LinearLayout.LayoutParams(paddingBodyWidth- 2 * spacePadding, rowHeight - spaceMargin);
        // The top margin separates this row from the intro text above it.
        paramsInput.setMargins(0, spaceMargin, 0, 0);
        RLInput.setPadding(spacePadding/2, 0, spacePadding/2, 0);
        RLInput.setLayoutParams(paramsInput);
        RLInput.setBackground(upBackground);
        GrandBodyLayout.addView(RLInput);

        ImageView BtnImgUserIcon = new ImageView(context);
        // Icons are a third of rowHeight square, so 48 px when rowHeight is 144.
        RelativeLayout.LayoutParams LPIcon = new RelativeLayout.LayoutParams(rowHeight/3, rowHeight/3);
        // Ids 2, 3 and 5 exist only as anchors for the RIGHT_OF rules; onClick ignores them.
        BtnImgUserIcon.setId(2);
        LPIcon.addRule(RelativeLayout.CENTER_VERTICAL);
        LPIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        LPIcon.setMargins(spaceMargin/2,0, 0, 0);
        BtnImgUserIcon.setPadding(0, 0, 0, 0);
        BtnImgUserIcon.setLayoutParams(LPIcon);
        BtnImgUserIcon.setImageBitmap(bmpUserIcon);
        RLInput.addView(BtnImgUserIcon);

        usernameInput = new EditText(context);
        RelativeLayout.LayoutParams LPUEdit = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        LPUEdit.addRule(RelativeLayout.CENTER_VERTICAL);
        // MATCH_PARENT plus RIGHT_OF makes the field fill the space to the right of the icon.
        LPUEdit.addRule(RelativeLayout.RIGHT_OF, BtnImgUserIcon.getId());
        LPUEdit.setMargins(0, 0, 0, 0);
        usernameInput.setLayoutParams(LPUEdit) ;
        usernameInput.setPadding(spacePadding/3,0,0,0);
        usernameInput.setHint(LocalizedStrings.linkAccNewAcc);
        usernameInput.setHintTextColor(Color.parseColor(SdkConfig.dividerColor));
        usernameInput.setSingleLine(true);
        usernameInput.setBackgroundColor(Color.TRANSPARENT);
        usernameInput.setTextColor(Color.parseColor(SdkConfig.textColor));
        usernameInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        // NO_EXTRACT_UI stops the full-screen landscape editor from covering the dialog, and DONE
        // sets the keyboard action key.
        usernameInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        RLInput.addView(usernameInput);

//        Input pass
        RelativeLayout RLPInput = new RelativeLayout(context);

        // Define the layout params;
        LinearLayout.LayoutParams PparamsInput = new LinearLayout.LayoutParams(paddingBodyWidth - 2 * spacePadding, rowHeight - spaceMargin);
        PparamsInput.setMargins(0, spaceMargin, 0, 0);
        RLPInput.setPadding(spacePadding/2, 0, spacePadding/2, 0);
        RLPInput.setLayoutParams(PparamsInput);

        RLPInput.setBackground(upBackground);
        GrandBodyLayout.addView(RLPInput);

        ImageView BtnImgPassIcon = new ImageView(context);
        RelativeLayout.LayoutParams LpPwd = new RelativeLayout.LayoutParams(rowHeight /3, rowHeight/3);
        BtnImgPassIcon.setId(3);
        LpPwd.addRule(RelativeLayout.CENTER_VERTICAL);
        LpPwd.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        LpPwd.setMargins(spaceMargin/2,0, 0, 0);
        BtnImgPassIcon.setPadding(0, 0, 0, 0);
        BtnImgPassIcon.setLayoutParams(LpPwd);
        BtnImgPassIcon.setImageBitmap(bmpPassIcon);
        RLPInput.addView(BtnImgPassIcon);

        //Eye Button Password
        eyeToggle = new ImageView(context);
        // Id 4 is matched in onClick and also anchors the password field's LEFT_OF rule.
        eyeToggle.setId(4);
        RelativeLayout.LayoutParams LPEyeBtn = new RelativeLayout.LayoutParams(rowHeight /3, rowHeight/3);
        LPEyeBtn.addRule(RelativeLayout.CENTER_VERTICAL);
        LPEyeBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        LPEyeBtn.setMargins(0,0, 0, 0);
        eyeToggle.setPadding(0, 0, 0, 0);
        eyeToggle.setLayoutParams(LPEyeBtn);
        // SDKUtil.makeDrawableSelector combines the normal and focus eye bitmaps; onClick flips
        // the view's selected state on each tap.
        eyeToggle.setImageDrawable(SDKUtil.makeDrawableSelector(
                SDKUtil.toDrawable(context, bmpEyeBtn),
                SDKUtil.toDrawable(context, bmpEyeFBtn)));

        eyeToggle.setOnClickListener(this);
        RLPInput.addView(eyeToggle);


        passwordInput = new EditText(context);
        RelativeLayout.LayoutParams LPPEdit = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        LPPEdit.addRule(RelativeLayout.CENTER_VERTICAL);
        LPPEdit.addRule(RelativeLayout.RIGHT_OF, BtnImgPassIcon.getId());
        // Keeps the typed text from running under the eye icon at the right.
        LPPEdit.addRule(RelativeLayout.LEFT_OF, eyeToggle.getId());
        LPPEdit.setMargins(0, 0, 0, 0);
        passwordInput.setLayoutParams(LPPEdit);
        passwordInput.setPadding(spacePadding/3,0,0,0);
        passwordInput.setHint(LocalizedStrings.linkAccPassword);
        passwordInput.setHintTextColor(Color.parseColor(SdkConfig.dividerColor));
        passwordInput.setSingleLine(true);
        passwordInput.setBackgroundColor(Color.TRANSPARENT);
        passwordInput.setTextColor(Color.parseColor(SdkConfig.textColor));
        passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        // Starts masked; onClick switches between this and the visible-password variation.
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        passwordInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

        RLPInput.addView(passwordInput);

         //Input email
        RelativeLayout RLPInputMail = new RelativeLayout(context);

        // Define the layout params;
        LinearLayout.LayoutParams pInputMail = new LinearLayout.LayoutParams(paddingBodyWidth - 2 * spacePadding, rowHeight - spaceMargin);
        pInputMail.setMargins(0, spaceMargin, 0, 0);
        RLPInputMail.setPadding(spacePadding/2, 0, spacePadding/2, 0);
        RLPInputMail.setLayoutParams(pInputMail);

        RLPInputMail.setBackground(upBackground);
        GrandBodyLayout.addView(RLPInputMail);

        ImageView BtnImgMailIcon = new ImageView(context);
        RelativeLayout.LayoutParams LPMailIcon = new RelativeLayout.LayoutParams(rowHeight /3, rowHeight/3);
        BtnImgMailIcon.setId(5);
        LPMailIcon.addRule(RelativeLayout.CENTER_VERTICAL);
        LPMailIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The email icon sits 3 px further right than the other two icons.
        LPMailIcon.setMargins(spaceMargin/2 +3,0, 0, 0);
        BtnImgMailIcon.setPadding(0, 0, 0, 0);
        BtnImgMailIcon.setLayoutParams(LPMailIcon);
        BtnImgMailIcon.setImageBitmap(bmpEmailIcon);
        RLPInputMail.addView(BtnImgMailIcon);

        emailInput = new EditText(context);
        RelativeLayout.LayoutParams LPMailEdit = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        LPMailEdit.addRule(RelativeLayout.CENTER_VERTICAL);
        LPMailEdit.addRule(RelativeLayout.RIGHT_OF, BtnImgMailIcon.getId());
        LPMailEdit.setMargins(0, 0, 0, 0);
        emailInput.setLayoutParams(LPMailEdit);
        emailInput.setPadding(spacePadding/3,0,0,0);
        emailInput.setHint(LocalizedStrings.linkAccEmail);
        emailInput.setHintTextColor(Color.parseColor(SdkConfig.dividerColor));
        emailInput.setSingleLine(true);
        emailInput.setBackgroundColor(Color.TRANSPARENT);
        emailInput.setTextColor(Color.parseColor(SdkConfig.textColor));
        emailInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        emailInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

        RLPInputMail.addView(emailInput);


        // With titleHeight 150, the container is 172 and the button 122, with 25 above and 25
        // below, which adds back up to 172.
        int submitContainerHeight = (int) (1.15 * titleHeight);
        int submitHeight = submitContainerHeight - 2 * spaceMargin;

        LinearLayout btnContainer = new LinearLayout(context);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(dialogWidth, submitContainerHeight);
        params1.setMargins(0, 0, 0, 0);
        btnContainer.setPadding(0, 0, 0, 0);
        btnContainer.setOrientation(LinearLayout.VERTICAL);
        btnContainer.setGravity(Gravity.CENTER);
        btnContainer.setLayoutParams(params1);
        ContentLayout.addView(btnContainer);

        GradientDrawable submitBackground = new GradientDrawable();
        submitBackground.setShape(GradientDrawable.RECTANGLE);
        submitBackground.setStroke(0, Color.parseColor(SdkConfig.dividerColor));
        submitBackground.setCornerRadius(spaceSmall);
        submitBackground.setColor(Color.parseColor(SdkConfig.primaryColor));
        Button btnSubmit = new Button(context);
        // Id 12 is what onClick matches as the submit action.
        btnSubmit.setId(12);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialogWidth - 2 * spacePadding, submitHeight);
        params.setMargins(0, spaceMargin, 0, spaceMargin);
        btnSubmit.setPadding(0, 0, 0, 0);
        btnSubmit.setLayoutParams(params);

        // Both selector states use the same drawable, so the only press feedback comes from the
        // text color selector below.
        btnSubmit.setBackground(SDKUtil.makeDrawableSelector(submitBackground, submitBackground));
        btnSubmit.setText(LocalizedStrings.linkAccBtnLink);
        // Clearing the transformation method turns off the button's default all-caps text.
        btnSubmit.setTransformationMethod(null);
        btnSubmit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        btnSubmit.setTypeface(null, Typeface.NORMAL);
        btnSubmit.setTextColor(SDKUtil.makeColorSelector(Color.WHITE, Color.DKGRAY));
        btnSubmit.setOnClickListener(this);
        btnContainer.addView(btnSubmit);
    }

    /**
     * Expects pixel sizes. On a tablet the height is two thirds of the shorter side and the width
     * adds 50dp. A portrait phone gets a square 30dp narrower than the screen. Otherwise the
     * height is the screen height minus 60dp and the width is 6/5 of that. For example, 1920x1080
     * at 3x density gives height 900 and width 1080.
     */
    public void computeSize(int width, int height) {
        if (SDKUtil.isTablet(context)) {
            dialogHeight = Math.min(width, height) * 2 / 3;
            dialogWidth = dialogHeight + (int)SDKUtil.convertDpToPixel(50, context);
            textSize = 21;
        } else {
            // Equal width and height take the landscape branch.
            if (width < height) {
                dialogWidth = width - (int)SDKUtil.convertDpToPixel(30, context);
                dialogHeight = dialogWidth;
            } else {
                dialogHeight = height - (int)SDKUtil.convertDpToPixel(60, context);
                dialogWidth = dialogHeight * 6 / 5;
            }
            textSize = 17;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);
        if (v instanceof EditText) {
            // Tests the view focused after dispatch, which may differ from v.
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Turns raw screen coordinates into the focused view's parent coordinates, so they can
            // be compared with getLeft, getRight, getTop and getBottom.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];
            // The keyboard is hidden only when a finger lifts outside the focused field.
            if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        // Returns the result of the normal dispatch, so hiding the keyboard does not change how
        // touches are consumed.
        return ret;
    }

    @Override
    public void onClick(View view) {
        // The ids are the numbers assigned in createViews: 1 back, 4 eye toggle, 12 submit.
        switch (view.getId()) {
            case 1: //BackPress
                // Returns to the welcome dialog, passing the same listener on.
                WelcomeDialog welcomeDialog = new WelcomeDialog(context, loginListener);
                welcomeDialog.show();
                dismiss();
                break;
            case 4: //Show/Hide Password
                // The selected state stores whether the password is visible and also drives the
                // eye selector.
                eyeToggle.setSelected(!eyeToggle.isSelected());
                passwordInput.setInputType(eyeToggle.isSelected() ? (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT) : (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT));
                // Changing the input type can move the cursor, so the selection is put back at the
                // end of the text.
                passwordInput.setSelection(passwordInput.getText().length());
                break;
            case 12: //Click Link By Submit Button
                String username,email,deviceId,password;
                // All three inputs are trimmed before the length checks, so surrounding spaces do
                // not count.
                username = usernameInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();
                email = emailInput.getText().toString().trim();
                deviceId = SDKUtil.getDeviceId(context);
                // && stops at the first failing check, so only one alert appears. For example, a
                // 5-character username and an empty email show just the username alert.
                if(checkUsernameLength(username) && checkPasswordLength(password) && checkEmailNotEmpty(email)){
                    submitLink(username,password,email,deviceId);
                }
                break;
        }
    }
}
