/*
 * Shows a welcome-back dialog built entirely in code and finishes the login when its countdown
 * ends or the user presses the continue button. The constructor sizes the dialog from
 * SdkConfig.width and SdkConfig.height in calculateSize, then buildLayout creates the view tree
 * and starts the timer, so the countdown begins on construction rather than on show().
 * completeLogin runs on the activity's UI thread, reports the login to LogReporter, Firebase and
 * AppsFlyer, and then hands the user id and access token to the listener. The timer field is
 * shared by the countdown, the click handler and the window-detach hook, and each of them cancels
 * it before leaving the dialog.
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
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldevo.sdk.AivoSDK;
import com.meldevo.sdk.R;
import com.meldevo.sdk.models.LocalizedStrings;
import com.meldevo.sdk.models.SDKUtil;
import com.meldevo.sdk.models.LogReporter;
import com.meldevo.sdk.models.SdkConfig;
import com.appsflyer.AppsFlyerLib;

import java.io.IOException;

/**
 * Welcome-back dialog that finishes the login by itself after a 5 second countdown. The user can
 * instead continue at once, log out, or (guests only) open LoginDialog2.
 */
public class WelcomeDialog extends Dialog implements View.OnClickListener {
    /**
     * Held as given; completeLogin casts it to Activity, so a context that is not an Activity
     * throws ClassCastException when the login completes.
     */
    private Context context;
    /**
     * Pixel sizes written by calculateSize and read by buildLayout for every view; they stay 0
     * until calculateSize has run.
     */
    private int dialogWidth, dialogHeight;
    /**
     * Base text size in dip; the countdown label uses textSize - 5, which gives 12 on phones and
     * 16 on tablets.
     */
    float textSize;
    /**
     * Stays null until buildLayout reaches the timer step, which is why every cancel is guarded by
     * a null check.
     */
    private CountDownTimer timer = null;
    private AivoSDK.OnLoginListener loginListener;
    private LinearLayout container;
    /**
     * Assigned in buildLayout and rewritten on each timer tick.
     */
    private TextView countdownText = null;

    public WelcomeDialog(final Context context, final AivoSDK.OnLoginListener loginListener) {
        super(context);
        this.context = context;
        this.loginListener = loginListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Must come before buildLayout, because the layout reads dialogWidth, dialogHeight and
        // textSize; in the reverse order every view would get a size of 0.
        calculateSize(SdkConfig.width, SdkConfig.height);
        buildLayout();
        setContentView(container);
        // swallow the back key so the dialog cannot be dismissed with it
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up of back is consumed, and the dialog's cancel on back is driven
                // by key-up, so that is enough; every other key returns false and is handled
                // normally.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                return false;
            }
        });
        // With the back key blocked as well, the dialog can only be left through one of its
        // buttons or the end of the timer.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Called from the timer's onFinish and from the continue button. User id, name and token are
     * read from SDKUtil when the runnable runs, not when it is posted.
     */
    private void completeLogin() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogReporter logReporter = new LogReporter(context);
                // All three arguments are empty strings; the call is made once per completed
                // login.
                logReporter.requestLogId("", "", "");
                AivoSDK.mAivoSDK.setUserIdOnFirebase(SDKUtil.getUserID());
                AivoSDK.mAivoSDK.trackingFirebaseEventLogin(SDKUtil.getUserID(), SDKUtil.getUserName());
                AppsFlyerLib.getInstance().setCustomerUserId(SDKUtil.getUserID());
                AivoSDK.mAivoSDK.trackAFEventLogin(context, SDKUtil.getUserID(), SDKUtil.getUserName());
                // The listener is told about the login before dismiss(), so the dialog is still
                // showing while onLoginSuccessful runs.
                loginListener.onLoginSuccessful(SDKUtil.getUserID(), SDKUtil.getAccessToken());
                dismiss();
            }
        });
    }

    /**
     * Tablet: height = min(w, h) / 2.7 and width = 2 × height, e.g. 1200×1920 gives 444×888. Phone
     * portrait: a square of width minus 60dp, e.g. 1080 wide where 60dp is 180px gives 900×900.
     * Phone landscape: height × 0.6 and width = 2 × height − 50dp, e.g. 2340×1080 where 50dp is
     * 150px gives 648×1146. Calling it again later only changes the fields; views that are already
     * built keep their sizes.
     */
    public void calculateSize(int width, int height) {
        if (SDKUtil.isTablet(context)) {
            textSize = 21f;
            dialogHeight = (int) (Math.min(width, height) / 2.7);
            dialogWidth = dialogHeight * 2;
        } else {
            textSize = 17f;
            if (width < height) {
                dialogWidth = width - (int) SDKUtil.convertDpToPixel(60f, context);
                dialogHeight = dialogWidth;
            } else {
                dialogHeight = (int) (height * 0.6);
                dialogWidth = dialogHeight * 2 - (int) SDKUtil.convertDpToPixel(50f, context);
            }
        }
    }

    /**
     * Builds container → contentLayout → containerMain (header area, then continue-button area)
     * followed by the bottom button bar, and finally starts the timer. All heights are multiples
     * of dialogHeight / 5.
     */
    public void buildLayout() {
        // If an IOException is thrown, the rest of the build is skipped, including the timer
        // start, and only the stack trace is printed.
        try {
            container = new LinearLayout(context);
            float roundness = SDKUtil.convertDpToPixel(6f, context);
            GradientDrawable bgContainer = new GradientDrawable();
            bgContainer.setShape(GradientDrawable.RECTANGLE);
            bgContainer.setCornerRadius(roundness);
            // Each SdkConfig colour string must be accepted by Color.parseColor; a bad one throws
            // IllegalArgumentException, which the IOException handler does not catch.
            bgContainer.setColor(Color.parseColor(SdkConfig.whiteColor));
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
            container.setLayoutParams(containerLayout);
            container.setBackground(bgContainer);

            LinearLayout contentLayout = new LinearLayout(context);
            LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
            contentLayoutParams.setMargins(0, 0, 0, 0);
            contentLayout.setLayoutParams(contentLayoutParams);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            container.addView(contentLayout);

            // For a 900px-high dialog one part is 180px: containerMain takes 3.75 parts (675),
            // split into the header area's 2 parts (360) and the button area's 1.75 parts (315),
            // and the bottom bar takes 1.25 parts (225), which adds up to the full 5 parts.
            int containerHeightPart = dialogHeight / 5;
            int containerWidthPart = (int) SDKUtil.convertDpToPixel(15f, context);
            int buttonHeight = containerHeightPart / 5;
            roundness = (int) SDKUtil.convertDpToPixel(5f, context);

            RelativeLayout containerMain = new RelativeLayout(context);
            containerMain.setLayoutParams(new RelativeLayout.LayoutParams(dialogWidth, (int) (containerHeightPart * 3.75)));
            contentLayout.addView(containerMain);

            // header area
            RelativeLayout headerArea = new RelativeLayout(context);
            // nextButtonArea is placed BELOW this id, so the id must stay unique within
            // containerMain.
            headerArea.setId(1);
            RelativeLayout.LayoutParams headerAreaLayout = new RelativeLayout.LayoutParams(dialogWidth, containerHeightPart * 2);
            headerAreaLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            headerAreaLayout.setMargins(0, 0, 0, 0);
            headerArea.setPadding(containerWidthPart, 0, containerWidthPart, 0);
            headerArea.setLayoutParams(headerAreaLayout);
            containerMain.addView(headerArea);

            GradientDrawable bgHeader = new GradientDrawable();
            bgHeader.setShape(GradientDrawable.RECTANGLE);
            bgHeader.setStroke(1, Color.parseColor(SdkConfig.dividerColor));
            bgHeader.setCornerRadius(roundness);
            bgHeader.setColor(Color.parseColor(SdkConfig.buttonTextColor));
            // 1.5 parts, e.g. 360 − 90 = 270px; the box is aligned to the bottom of its 2-part
            // area, leaving half a part of space above it.
            int headerHeight = containerHeightPart * 2 - (int) (containerHeightPart * 0.5);
            LinearLayout headerBox = new LinearLayout(context);
            // The ids 1 to 9 are assigned by hand; onClick switches on 6, 8 and 9, so they must
            // stay distinct from each other and from the layout ids.
            headerBox.setId(2);
            RelativeLayout.LayoutParams headerBoxLayout = new RelativeLayout.LayoutParams(dialogWidth - containerWidthPart * 2, headerHeight);
            headerBoxLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            headerBoxLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            headerBoxLayout.setMargins(0, 0, 0, 0);
            headerBox.setPadding(containerWidthPart / 2, 0, containerWidthPart / 2, 0);
            headerBox.setLayoutParams(headerBoxLayout);
            headerBox.setBackground(bgHeader);
            headerBox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            headerBox.setOrientation(LinearLayout.VERTICAL);
            headerArea.addView(headerBox);

            // welcome text
            TextView welcomeText = new TextView(context);
            welcomeText.setId(3);
            LinearLayout.LayoutParams welcomeTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            welcomeTextLayout.setMargins(0, 0, 0, 0);
            welcomeText.setPadding(containerWidthPart / 2, 0, containerWidthPart / 2, 0);
            welcomeText.setLayoutParams(welcomeTextLayout);
            welcomeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            welcomeText.setTypeface(null, Typeface.NORMAL);
            welcomeText.setTextColor(Color.parseColor(SdkConfig.textColor));
            // Replaces the @username placeholder with the current user name; the single line with
            // an end ellipsis keeps a long name from wrapping and pushing the clock row down.
            welcomeText.setText(LocalizedStrings.welcomeId.replace("@username", SDKUtil.getUserName()));
            welcomeText.setMaxLines(1);
            welcomeText.setEllipsize(TextUtils.TruncateAt.END);
            headerBox.addView(welcomeText);

            // Timeout text
            RelativeLayout timeClock = new RelativeLayout(context);
            LinearLayout.LayoutParams timeClockLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            timeClock.setPadding(containerWidthPart / 2, 0, containerWidthPart / 2, 0);
            timeClock.setLayoutParams(timeClockLayout);
            headerBox.addView(timeClock);

            // The clock image is tried from three sources in turn: a classpath resource, then an
            // asset, then the drawable packaged in the SDK.
            Bitmap clockBM = SDKUtil.decodeStream(getClass().getResourceAsStream("/icons/sdk_ic_clock.png"));
            if (clockBM == null) {
                // An absent asset gives null, so the packaged drawable below is used.
                clockBM = SDKUtil.decodeAsset(getContext(), "sdk_ic_clock.png");
            }
            if (clockBM == null) {
                clockBM = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sdk_ic_clock);
            }
            ImageView clockIcon = new ImageView(context);
            clockIcon.setId(4);
            // The icon is a square a quarter of the header box height, e.g. 270 / 4 = 67px.
            RelativeLayout.LayoutParams clockIconLayout = new RelativeLayout.LayoutParams(headerHeight / 4, headerHeight / 4);
            clockIconLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            clockIconLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            clockIconLayout.setMargins(0, 0, containerWidthPart / 4, 0);
            clockIcon.setPadding(0, 0, 0, 0);
            clockIcon.setLayoutParams(clockIconLayout);
            clockIcon.setImageBitmap(clockBM);
            timeClock.addView(clockIcon);

            countdownText = new TextView(context);
            countdownText.setId(5);
            RelativeLayout.LayoutParams countdownTextLayout = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            countdownTextLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            // Placed to the right of the clock icon by its id 4, inside the same RelativeLayout.
            countdownTextLayout.addRule(RelativeLayout.RIGHT_OF, clockIcon.getId());
            countdownTextLayout.setMargins(0, 0, 0, 0);
            countdownText.setPadding(0, 0, 0, 0);
            countdownText.setLayoutParams(countdownTextLayout);
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize - 5);
            countdownText.setTypeface(null, Typeface.NORMAL);
            countdownText.setTextColor(Color.parseColor(SdkConfig.hintColor));
            timeClock.addView(countdownText);

            RelativeLayout nextButtonArea = new RelativeLayout(context);
            RelativeLayout.LayoutParams nextButtonAreaLayout = new RelativeLayout.LayoutParams(dialogWidth, (int) (containerHeightPart * 1.75));
            // Hangs below the header area through id 1; without this rule both areas would stack
            // at the top of containerMain.
            nextButtonAreaLayout.addRule(RelativeLayout.BELOW, headerArea.getId());
            nextButtonAreaLayout.setMargins(0, 0, 0, 0);
            headerArea.setPadding(0, 0, 0, 0);
            nextButtonArea.setLayoutParams(nextButtonAreaLayout);
            containerMain.addView(nextButtonArea);

            GradientDrawable bgButtonNext = new GradientDrawable();
            bgButtonNext.setShape(GradientDrawable.RECTANGLE);
            bgButtonNext.setCornerRadius(roundness);
            bgButtonNext.setColor(Color.parseColor(SdkConfig.errorColor));
            Button buttonNext = new Button(context);
            buttonNext.setId(6);
            // The button is one part high and spans the dialog width minus 15dp on each side, e.g.
            // 900 − 2 × 45 = 810px.
            RelativeLayout.LayoutParams buttonNextLayout = new RelativeLayout.LayoutParams(dialogWidth - containerWidthPart * 2, containerHeightPart);
            buttonNextLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            buttonNextLayout.setMargins(0, 0, 0, 0);
            buttonNext.setPadding(0, 0, 0, 0);
            buttonNext.setLayoutParams(buttonNextLayout);
            buttonNext.setBackground(SDKUtil.makeDrawableSelector(bgButtonNext, bgButtonNext));
            buttonNext.setText(LocalizedStrings.welcomeBtnNext);
            buttonNext.setTransformationMethod(null);
            buttonNext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            buttonNext.setTypeface(null, Typeface.NORMAL);
            buttonNext.setTextColor(SDKUtil.makeColorSelector(Color.WHITE, Color.DKGRAY));
            buttonNext.setSelected(true);
            // This dialog is the click listener for all three buttons, and onClick tells them
            // apart by id.
            buttonNext.setOnClickListener(this);
            nextButtonArea.addView(buttonNext);

            // button group
            RelativeLayout bottomButtons = new RelativeLayout(context);
            // contentLayout is a vertical LinearLayout, so this bar simply follows containerMain
            // in the stack and keeps only its width and height.
            RelativeLayout.LayoutParams bottomButtonsLayout = new RelativeLayout.LayoutParams(dialogWidth, (int) (containerHeightPart * 1.25));
            bottomButtonsLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomButtons.setLayoutParams(bottomButtonsLayout);
            contentLayout.addView(bottomButtons);

            // divider
            View itemSeparator = new View(context);
            // A 1px line across the top of the button bar separates it from the content above.
            RelativeLayout.LayoutParams separatorLayout = new RelativeLayout.LayoutParams(dialogWidth, 1);
            separatorLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            itemSeparator.setLayoutParams(separatorLayout);
            itemSeparator.setBackgroundColor(Color.parseColor(SdkConfig.dividerColor));
            bottomButtons.addView(itemSeparator);

            //link button
            if (SdkConfig.isGuest) {
                Button buttonLink = new Button(context);
                buttonLink.setId(9);
                RelativeLayout.LayoutParams buttonLinkLayout = new RelativeLayout.LayoutParams((dialogWidth - containerWidthPart * 2) / 2, containerHeightPart);
                buttonLinkLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                buttonLinkLayout.addRule(RelativeLayout.CENTER_VERTICAL);
                buttonLinkLayout.setMargins(0, 0, 0, 0);
                buttonLink.setPadding(0, 0, 0, 0);
                buttonLink.setLayoutParams(buttonLinkLayout);
                buttonLink.setText(LocalizedStrings.welcomeBtnLink);
                buttonLink.setTransformationMethod(null);
                buttonLink.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                buttonLink.setTypeface(null, Typeface.NORMAL);
                buttonLink.setTextColor(SDKUtil.makeColorSelector(Color.parseColor(SdkConfig.textColor), Color.RED));
                buttonLink.setBackgroundColor(Color.TRANSPARENT);
                buttonLink.setSelected(true);
                buttonLink.setOnClickListener(this);
                bottomButtons.addView(buttonLink);
            }

            // logout button
            Button buttonLogout = new Button(context);
            buttonLogout.setId(8);
            RelativeLayout.LayoutParams buttonLogoutLayout;
            // With a guest the logout button takes the left half beside the link button; otherwise
            // it spans the full inner width, centred.
            if (SdkConfig.isGuest)
                buttonLogoutLayout = new RelativeLayout.LayoutParams((dialogWidth - containerWidthPart * 2) / 2, containerHeightPart);
            else
                buttonLogoutLayout = new RelativeLayout.LayoutParams(dialogWidth - containerWidthPart * 2, containerHeightPart);
            if (SdkConfig.isGuest) {
                buttonLogoutLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                buttonLogoutLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            } else
                buttonLogoutLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            buttonLogoutLayout.setMargins(0, 0, 0, 0);
            buttonLogout.setPadding(0, 0, 0, 0);
            buttonLogout.setLayoutParams(buttonLogoutLayout);
            buttonLogout.setText(LocalizedStrings.welcomeBtnLogout);
            buttonLogout.setTransformationMethod(null);
            buttonLogout.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            buttonLogout.setTypeface(null, Typeface.NORMAL);
            buttonLogout.setTextColor(SDKUtil.makeColorSelector(Color.parseColor(SdkConfig.textColor), Color.RED));
            buttonLogout.setBackgroundColor(Color.TRANSPARENT);
            buttonLogout.setSelected(true);
            buttonLogout.setOnClickListener(this);
            bottomButtons.addView(buttonLogout);

            // continue the login automatically after the countdown
            timer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division truncates, so a tick with 4,980 ms left shows 4s.
                    int seconds = (int) (millisUntilFinished / 1000);
                    countdownText.setText(LocalizedStrings.welcomeTimeDown + seconds + "s");
                }

                @Override
                public void onFinish() {
                    // Reached only if no button cancelled the timer and the window was not
                    // detached first.
                    completeLogin();
                }
            };
            timer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The window is gone, dismissed or closed with its activity, so the countdown must not go on
     * to finish the login.
     */
    @Override
    public void onDetachedFromWindow() {
        // The timer is null if buildLayout failed before creating it.
        if (timer != null) {
            timer.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        // 6 is continue, 8 is logout and 9 is the guest-only link button.
        switch (v.getId()) {
            case 6:
                // Cancelling first stops onFinish from calling completeLogin a second time after
                // this call.
                if (timer != null) {
                    timer.cancel();
                }
                completeLogin();
                break;
            case 8:
                if (timer != null) {
                    timer.cancel();
                }
                // The user is logged out first, then the login view opens with the same listener,
                // so the caller still receives the eventual login result.
                AivoSDK.mAivoSDK.logout(null);
                AivoSDK.mAivoSDK.showLoginView(context, loginListener);
                dismiss();
                break;
            case 9:
                if (timer != null) {
                    timer.cancel();
                }
                // The next dialog gets the same listener and is shown before this one is
                // dismissed.
                new LoginDialog2(context, loginListener).show();
                dismiss();
                break;
            // Clicks from any other view id are ignored.
            default:
                break;
        }
    }
}
