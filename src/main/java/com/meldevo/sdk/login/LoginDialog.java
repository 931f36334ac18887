/*
 * Shows a forgot-password dialog whose whole view tree is built in code: a header with back button
 * and logo, an account-name field, and a send button. The constructor sizes everything from
 * SdkConfig.width and SdkConfig.height, builds the views and blocks the system back key and
 * outside touches. onClick routes by view id: the back button reopens AuthDialog, and the send
 * button posts the name with the device id through ApiClient. A successful reply shows an alert
 * whose Ok button also opens AuthDialog and dismisses this dialog, so both exits pass the same
 * loginListener on.
 */
package com.meldevo.sdk.login;

import android.app.AlertDialog;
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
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
import com.meldevo.sdk.api.ApiClient;
import com.meldevo.sdk.network.ResponseCallback;
import com.meldevo.sdk.models.LocalizedStrings;
import com.meldevo.sdk.models.SDKUtil;
import com.meldevo.sdk.models.SdkConfig;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends Dialog implements View.OnClickListener {

    /**
     * Text size in dp, set by computeSizes to 21 on tablets or 17 otherwise, and applied to the
     * title and send button with COMPLEX_UNIT_DIP.
     */
    float textSize;
    /**
     * Pixel sizes set by computeSizes and read throughout buildLayout to size every section.
     */
    private int dialogWidth;
    private int dialogHeight;
    private LinearLayout contentLayout;
    /**
     * Never called here; it is only handed to each AuthDialog this dialog opens.
     */
    private AivoSDK.OnLoginListener loginListener;
    private Context context;
    /**
     * Built in buildLayout and read in onClick when the send button (id 5) is pressed.
     */
    public EditText userNameInput;

    public LoginDialog(Context context, AivoSDK.OnLoginListener loginListener) {
        super(context);
        this.context = context;
        this.loginListener = loginListener;

        // Android requires window features to be requested before any content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent window background lets only the rounded contentLayout shape show,
        // instead of the default dialog frame around it.
        ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
        colorDrawable.setAlpha(0);
        getWindow().setBackgroundDrawable(colorDrawable);
        // Must run before buildLayout, which reads dialogWidth, dialogHeight and textSize; in
        // reverse order every section would be built with zero sizes.
        computeSizes(SdkConfig.width, SdkConfig.height);
        buildLayout();
        setContentView(contentLayout);
        // Consume the back key so the dialog is only left through its own back button
        setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Only the key release is consumed; the press returns false and passes on, and any
                // other key also falls through to the default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                return false;
            }
        });

        // Together with the key listener, this leaves the dialog only through the back icon or
        // through the alert after a successful request.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Sends the user name to the password-reset endpoint and reports the outcome: on success the
     * alert chain leads back to AuthDialog, and every failure path instead shows a confirm dialog
     * and leaves this dialog open for another try.
     */
    private void sendForgotPasswordRequest(String userName) {
        ResponseCallback callback = new ResponseCallback() {

            @Override
            public void onStart(int requestCode) {
                // The loading indicator shown here is hidden at the start of both onSuccess and
                // onError, so each finished request clears it.
                AivoSDK.mAivoSDK.showLoadingDialog(context, true);
            }

            @Override
            public void onSuccess(int requestCode, String response) {
                String alertTitle;
                String alertMsg;
                AivoSDK.mAivoSDK.showLoadingDialog(context, false);

                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing Code, Data, Email or Msg key throws JSONException, as does a
                    // non-JSON body, and each ends in the -99 branch below.
                    int code = jObj.getInt("Code");
                    if (code == 1) {

                        String email = jObj.getJSONObject("Data").getString("Email");

                        alertTitle = LocalizedStrings.popupTitleAlert;
                        // The "@email" placeholder is replaced by the address the server returned,
                        // so the user sees where the temporary password was sent.
                        alertMsg = LocalizedStrings.changePassTempMsg41.replace("@email", email);
                        showAlert(alertTitle, alertMsg);

                    } else {
                        String msg = jObj.getString("Msg");
                        // For example, a reply with Code 3 gives a title with "@code" replaced by
                        // "3" and the server's Msg text as the body.
                        alertTitle = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(code));
                        AivoSDK.mAivoSDK.showConfirmDialog(alertTitle, msg);
                    }
                } catch (JSONException e) {
                    alertTitle = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(-99));
                    alertMsg = LocalizedStrings.connectFailMsg0;
                    AivoSDK.mAivoSDK.showConfirmDialog(alertTitle, alertMsg);
                }
            }

            @Override
            public void onError(int requestCode, String response) {
                // Any transport error is shown as code 404 with the generic connection message;
                // the response text passed in is not shown.
                AivoSDK.mAivoSDK.showLoadingDialog(context, false);

                String alertTitle = LocalizedStrings.popupTitleErrorCode.replace("@code", String.valueOf(404));
                String alertMsg = LocalizedStrings.connectFailMsg0;
                AivoSDK.mAivoSDK.showConfirmDialog(alertTitle, alertMsg);
            }
        };

        // The device id is sent alongside the name; the request starts here and the callback above
        // handles the result.
        String deviceId = SDKUtil.getDeviceId(context);
        ApiClient client = new ApiClient();
        client.forgotPassword(userName, deviceId, callback);
    }

    /**
     * Suppression covers setBackgroundDrawable, used for API levels below Jelly Bean where
     * setBackground is unavailable.
     */
    @SuppressWarnings("deprecation")
    public void buildLayout() {

        contentLayout = new LinearLayout(context);

        int currentVersion = Build.VERSION.SDK_INT;
        float padding = SDKUtil.convertDpToPixel(15, context);

        // Splits the dialog into a header of one quarter and two sections of 1.5 quarters each, so
        // 1 + 1.5 + 1.5 fills dialogHeight; for example, with dialogHeight 400, the parts are 100,
        // 150 and 150, and margins is 100 / 8 = 12 by integer division.
        int innerDialogHeight = dialogHeight / 4;
        int margins = innerDialogHeight / 8;
        float corner = SDKUtil.convertDpToPixel(6, context);
        GradientDrawable dialogShape = new GradientDrawable();
        dialogShape.setShape(GradientDrawable.RECTANGLE);
        dialogShape.setCornerRadius(corner);
        dialogShape.setColor(Color.parseColor(SdkConfig.backgroundColor));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);

        contentLayout.setLayoutParams(contentLayoutParams);
        if (currentVersion < Build.VERSION_CODES.JELLY_BEAN) {
            contentLayout.setBackgroundDrawable(dialogShape);
        } else {
            contentLayout.setBackground(dialogShape);
        }

        try {
            LinearLayout mainLayout = new LinearLayout(context);
            LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);

            mainLayoutParams.setMargins(0, 0, 0, 0);
            mainLayout.setLayoutParams(mainLayoutParams);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            contentLayout.addView(mainLayout);

            RelativeLayout titleLayout;
            GradientDrawable headerShape = new GradientDrawable();
            headerShape.setShape(GradientDrawable.RECTANGLE);
            // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the header's top corners are rounded to match the dialog shape.
            float[] radi = {corner, corner, corner, corner, 0, 0, 0, 0};
            headerShape.setCornerRadii(radi);
            headerShape.setColor(Color.parseColor(SdkConfig.whiteColor));
            titleLayout = new RelativeLayout(context);

            RelativeLayout.LayoutParams tParam = new RelativeLayout.LayoutParams(dialogWidth, innerDialogHeight);

            tParam.setMargins(0, 0, 0, 0);
            titleLayout.setLayoutParams(tParam);
            titleLayout.setBackground(headerShape);
            mainLayout.addView(titleLayout);

            TextView titleTextView = new TextView(context);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleTextView.setLayoutParams(titleParams);
            titleTextView.setText(LocalizedStrings.forgotPassTitle);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            titleTextView.setTypeface(null, Typeface.NORMAL);
            titleTextView.setTextColor(Color.parseColor(SdkConfig.textColor));
            titleLayout.addView(titleTextView);

            // Each icon is looked up in three places in turn: a classpath resource, then an asset
            // of the same file name, then the bundled drawable. The next source is tried only
            // while the bitmap is still null.
            Bitmap bitmapBack = SDKUtil.decodeStream(this.getClass()
                    .getResourceAsStream("/icons/sdk_ic_back.png"));

            if (bitmapBack == null) {
                bitmapBack = SDKUtil.decodeAsset(getContext(), "sdk_ic_back.png");
            }
            if (bitmapBack == null) {
                bitmapBack = BitmapFactory.decodeResource(getContext().getResources(),
                        R.drawable.sdk_ic_back);
            }

            ImageView back = new ImageView(context);
            // Id 1 is the value onClick matches to return to AuthDialog.
            back.setId(1);
            RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
                    innerDialogHeight, innerDialogHeight);

            backParams.addRule(RelativeLayout.CENTER_VERTICAL);
            backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            back.setLayoutParams(backParams);
            // The left padding is a sixth of the header height and the others are a third, so with
            // a header of 100 px, the padding is 16, 33, 33 and 33 and the icon sits nearer the
            // left edge.
            back.setPadding(innerDialogHeight / 6, innerDialogHeight / 3, innerDialogHeight / 3, innerDialogHeight / 3);
            back.setScaleType(ImageView.ScaleType.CENTER);
            back.setAdjustViewBounds(true);
            back.setImageBitmap(bitmapBack);
            back.setBackgroundColor(Color.TRANSPARENT);
            back.setOnClickListener(this);
            titleLayout.addView(back);

            Bitmap bitmapLogo = SDKUtil.decodeStream(this.getClass()
                    .getResourceAsStream("icons/sdk_logo.png"));
            if (bitmapLogo == null) {
                bitmapLogo = SDKUtil.decodeAsset(getContext(), "sdk_logo.png");
            }
            if (bitmapLogo == null) {
                bitmapLogo = BitmapFactory.decodeResource(getContext().getResources(),
                        R.drawable.sdk_logo);
            }

            ImageView logo = new ImageView(context);
            // The logo is square and inset by margins on both sides; for a header of 100 px, it is
            // 100 - 2 * 12 = 76 px wide.
            RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
                    innerDialogHeight - margins * 2, innerDialogHeight - margins * 2);

            logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            logoParams.addRule(RelativeLayout.CENTER_VERTICAL);
            logoParams.setMargins(0, 0, margins, 0);
            logo.setLayoutParams(logoParams);
            logo.setImageBitmap(bitmapLogo);
            titleLayout.addView(logo);

            View line = new View(context);
            // A 1-pixel divider pinned to the header's bottom edge.
            RelativeLayout.LayoutParams lineParam = new RelativeLayout.LayoutParams(
                    dialogWidth, 1);

            lineParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            line.setLayoutParams(lineParam);
            line.setBackgroundColor(Color.parseColor(SdkConfig.dividerColor));
            titleLayout.addView(line);

            RelativeLayout upperLayout;
            upperLayout = new RelativeLayout(context);
            upperLayout.setLayoutParams(new RelativeLayout.LayoutParams(dialogWidth,
                    (int) (innerDialogHeight * 1.5)));
            mainLayout.addView(upperLayout);

            // The cast truncates the pixel radius to a whole number before it is stored as a
            // float.
            float insideCorner = (int) SDKUtil.convertDpToPixel(5, context);
            GradientDrawable insideShape = new GradientDrawable();

            insideShape.setShape(GradientDrawable.RECTANGLE);
            insideShape.setStroke(1, Color.parseColor(SdkConfig.dividerColor));
            insideShape.setCornerRadius(insideCorner);
            insideShape.setColor(Color.parseColor(SdkConfig.whiteColor));

            RelativeLayout inputFrame = new RelativeLayout(context);
            inputFrame.setId(2);
            // (int) padding is cast before doubling, so with 15 dp at density 2.0 (30 px), the
            // frame is dialogWidth - 60 wide, keeping a 30 px gap on each side.
            RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(dialogWidth - (int) padding * 2,
                    innerDialogHeight - margins);

            frameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            frameParams.setMargins(0, 0, 0, 0);
            inputFrame.setPadding((int) padding / 2, 0, (int) padding / 2, 0);
            inputFrame.setLayoutParams(frameParams);
            inputFrame.setBackground(insideShape);
            upperLayout.addView(inputFrame);

            Bitmap bitmapUser = SDKUtil.decodeStream(this.getClass()
                    .getResourceAsStream("icons/sdk_ic_user.png"));
            if (bitmapUser == null) {
                bitmapUser = SDKUtil.decodeAsset(getContext(), "sdk_ic_user.png");
            }
            if (bitmapUser == null) {
                bitmapUser = BitmapFactory.decodeResource(getContext().getResources(),
                        R.drawable.sdk_ic_user);
            }
            ImageView userImageView = new ImageView(context);
            // RelativeLayout rules refer to views by id; userNameInput's RIGHT_OF rule below needs
            // this one.
            userImageView.setId(3);
            RelativeLayout.LayoutParams userImageParams = new RelativeLayout.LayoutParams(
                    innerDialogHeight / 3, innerDialogHeight / 3);

            userImageParams
                    .addRule(RelativeLayout.CENTER_VERTICAL);
            userImageParams
                    .addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            // Half the margin keeps the icon off the rounded border; the icon is a third of the
            // header height square.
            userImageParams.setMargins(margins / 2, 0, 0, 0);
            userImageView.setPadding(0, 0, 0, 0);
            userImageView.setLayoutParams(userImageParams);
            userImageView.setImageBitmap(bitmapUser);
            inputFrame.addView(userImageView);

            userNameInput = new EditText(context);

            RelativeLayout.LayoutParams userNameInputParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, innerDialogHeight);

            userNameInputParams.addRule(RelativeLayout.CENTER_VERTICAL);
            userNameInputParams.addRule(RelativeLayout.RIGHT_OF,
                    userImageView.getId());
            userNameInputParams.setMargins(0, 0, 0, 0);
            userNameInput.setLayoutParams(userNameInputParams);
            userNameInput.setPadding(margins, 0, 0, 0);
            userNameInput.setHint(LocalizedStrings.forgotPassAccount);
            userNameInput.setHintTextColor(Color.parseColor(SdkConfig.dividerColor));
            userNameInput.setSingleLine(true);
            userNameInput.setBackgroundColor(Color.TRANSPARENT);
            userNameInput.setTextColor(Color.parseColor("#000000"));
            // NO_EXTRACT_UI keeps the keyboard from switching to full-screen editing in landscape,
            // and ACTION_DONE labels the enter key Done.
            userNameInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            inputFrame.addView(userNameInput);

            View lowLine = new View(context);
            RelativeLayout.LayoutParams lowLineParam = new RelativeLayout.LayoutParams(
                    dialogWidth, 1);

            lowLineParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lowLine.setLayoutParams(lowLineParam);
            lowLine.setBackgroundColor(Color.parseColor(SdkConfig.dividerColor));
            upperLayout.addView(lowLine);

            RelativeLayout buttonLayout;
            buttonLayout = new RelativeLayout(context);
            buttonLayout.setLayoutParams(new RelativeLayout.LayoutParams(dialogWidth,
                    (int) (innerDialogHeight * 1.5)));
            mainLayout.addView(buttonLayout);

            // The button uses the same side inset as the input frame, so both have the same width
            // and line up.
            int buttonWidth = dialogWidth - (int) padding * 2;
            GradientDrawable buttonShape = new GradientDrawable();

            buttonShape.setShape(GradientDrawable.RECTANGLE);
            buttonShape.setCornerRadius(insideCorner);
            buttonShape.setColor(Color.parseColor(SdkConfig.primaryColor));

            Button sendButton = new Button(context);
            // Id 5 is the value onClick matches to validate and send the name.
            sendButton.setId(5);
            final RelativeLayout.LayoutParams sendButtonParams = new RelativeLayout.LayoutParams(buttonWidth, innerDialogHeight - margins);

            sendButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            sendButtonParams.setMargins(0, 0, 0, 0);
            sendButton.setPadding(0, 0, 0, 0);
            sendButton.setLayoutParams(sendButtonParams);
            // The same shape serves both selector states, so the background does not change; only
            // the text color selector differs between states.
            sendButton.setBackground(SDKUtil.makeDrawableSelector(buttonShape, buttonShape));
            sendButton.setText(LocalizedStrings.forgotPassBtnSend);
            sendButton.setTransformationMethod(null);
            sendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            sendButton.setTypeface(null, Typeface.NORMAL);
            sendButton.setTextColor(SDKUtil.makeColorSelector(Color.WHITE, Color.DKGRAY));
            sendButton.setSelected(true);
            sendButton.setOnClickListener(this);
            buttonLayout.addView(sendButton);

        } catch (IOException e) {
            // An icon could not be read from the assets; the layout stays incomplete
            return;
        }
    }

    /**
     * Phones scale from the screen width in portrait: 1080x1920 at density 3.0 gives width 1080 -
     * 90 = 990 and height 660. In landscape, 1920x1080 gives height 594 and width 1188 - 90 =
     * 1098. On tablets, 2560x1600 gives height 533 and width 1066.
     */
    public void computeSizes(int width, int height) {

        if (SDKUtil.isTablet(context)) {
            textSize = 21;
            dialogHeight = Math.min(width, height) / 3;
            dialogWidth = dialogHeight * 2;
        } else {
            textSize = 17;
            if (width < height) {
                dialogWidth = width - (int) SDKUtil.convertDpToPixel(30, context);
                dialogHeight = dialogWidth * 2 / 3;
            } else {
                dialogHeight = (int) (height * 0.55);
                dialogWidth = dialogHeight * 2 - (int) SDKUtil.convertDpToPixel(30, context);
            }
        }
    }

    /**
     * The alert cannot be dismissed by cancelling, so Ok is its only exit. Ok opens a fresh
     * AuthDialog with the same listener before dismissing this dialog, which mirrors the back
     * button in onClick.
     */
    public void showAlert(String title, String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alert.setIcon(0);
        alert.setCancelable(false);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                AuthDialog authDialog = new AuthDialog(context, loginListener);
                authDialog.show();
                dismiss();
            }
        });

        alert.show();
    }

    // Hides the soft keyboard when a touch ends outside the focused text field
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is captured before dispatch, so the check below runs only when a text field was
        // focused as the touch arrived.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        if (v instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the field's parent coordinates so it can be
            // compared with getLeft, getRight, getTop and getBottom. For example, a field with
            // left 40 shown at screen x 100, touched at raw x 90, gives 90 + 40 - 100 = 30, which
            // is left of 40 and so counts as outside.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // Only the release is checked, so a drag that starts in the field but ends outside it
            // also hides the keyboard.
            if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                        .getWindowToken(), 0);
            }
        }
        // The super result is returned unchanged, so hiding the keyboard never consumes or blocks
        // the touch.
        return ret;
    }

    @Override
    public void onClick(View view) {
        String alertTitle, alertMsg;

        switch (view.getId()) {
            case 1:
                new AuthDialog(context, loginListener).show();
                dismiss();
                break;
            case 5:
                String userName = userNameInput.getText().toString();
                // Only an empty string is rejected; the text is not trimmed, so a name made only
                // of spaces has a nonzero length and is sent.
                if (userName.length() == 0) {
                    alertTitle = LocalizedStrings.popupTitleAlert;
                    alertMsg = LocalizedStrings.idInvalidMsg0;
                    AivoSDK.mAivoSDK.showConfirmDialog(alertTitle, alertMsg);
                } else {
                    sendForgotPasswordRequest(userName);
                }
                break;
        }
    }
}
