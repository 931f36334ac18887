/*
 * Shows the privacy policy or the terms of use in a full-screen, title-less dialog. The
 * constructor styles the window and calls buildLayout, which builds every view in code: a header
 * with a close button, a centred title and a logo, then a WebView below it that loads the address
 * SdkConfig holds for the chosen type. Sizes come from SdkConfig.width and SdkConfig.height, so
 * those must be set before the dialog is built. Tapping the close button dismisses the dialog
 * through onClick.
 */
package com.meldevo.sdk.login;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldevo.sdk.R;
import com.meldevo.sdk.models.LocalizedStrings;
import com.meldevo.sdk.models.SDKUtil;
import com.meldevo.sdk.models.SdkConfig;

import java.io.IOException;

public class TermsDialog extends Dialog implements View.OnClickListener{
    /**
     * Kept so buildLayout can create views before setContentView.
     */
    private Context context;
    private WebView webView;
    /**
     * Root view that buildLayout creates; the constructor passes it to setContentView.
     */
    private RelativeLayout contentLayout;
    private ProgressBar progressBar;
    /**
     * type 0 loads the policy page and type 1 the terms page; any other value loads nothing and
     * leaves the title empty.
     */
    public TermsDialog(Context context, int type) {
        super(context);
        this.context = context;
        // configure dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the rounded corners of contentLayout show.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Must run before setContentView, because contentLayout is still null until buildLayout
        // creates it.
        buildLayout(type);
        setContentView(contentLayout);
        // Called after setContentView so the window fills the screen whatever size the content
        // asked for.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // A dim amount of zero keeps whatever is behind the dialog at full brightness.
        params.dimAmount = 0.0f;
        getWindow().setAttributes(params);
    }
    /**
     * All sizes derive from SdkConfig.height; for example, a height of 1800 gives a header of 200,
     * a padding of 25, a logo of 150 and close-button padding of 33 and 66.
     */
    public void buildLayout(final int type){
        int headerHeight = SdkConfig.height / 9;
        GradientDrawable contentBackground = new GradientDrawable();
        contentBackground.setShape(GradientDrawable.RECTANGLE);
        // 5dp is 15px on a 480dpi screen, because convertDpToPixel scales by densityDpi / 160.
        contentBackground.setCornerRadius(SDKUtil.convertDpToPixel(5,context));
        contentBackground.setColor(Color.WHITE);

        contentLayout = new RelativeLayout(context);

        // If SdkConfig.width and height are still 0, the root is sized 0 by 0.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SdkConfig.width,SdkConfig.height);

        contentLayout.setLayoutParams(params);
        contentLayout.setBackground(contentBackground);

        int padding = headerHeight/8;
        RelativeLayout headerLayout = new RelativeLayout(context);
        // The WebView's BELOW rule refers to this id, so changing it means changing that rule too.
        headerLayout.setId(2);
        params = new RelativeLayout.LayoutParams(SdkConfig.width,headerHeight);
        params.setMargins(0,0,0,0);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Color.parseColor throws IllegalArgumentException on a malformed colour string, which
        // would fail the constructor.
        headerLayout.setBackgroundColor(Color.parseColor(SdkConfig.backgroundColor));
        headerLayout.setLayoutParams(params);
        contentLayout.addView(headerLayout);

        TextView txtTitle = new TextView(context);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        txtTitle.setLayoutParams(params);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
        txtTitle.setTypeface(null,Typeface.NORMAL);
        txtTitle.setTextColor(Color.parseColor(SdkConfig.textColor));
        headerLayout.addView(txtTitle);

        // Tries three sources in turn: a classpath resource next to this class, then the
        // sdk_ic_close.png asset, then the bundled drawable.
        Bitmap btnCloseBitmap = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_ic_close.png"));
        if(btnCloseBitmap ==null) {
            try {
                // decodeAsset returns null when the asset is missing and throws on other read
                // errors; both cases fall through to the drawable.
                btnCloseBitmap = SDKUtil.decodeAsset(getContext(), "sdk_ic_close.png");
            } catch (IOException e) {
                btnCloseBitmap = null;
            }
            if (btnCloseBitmap == null) {
                btnCloseBitmap =BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.sdk_ic_close);
            }
        }

        ImageView btnClose = new ImageView(context);
        // onClick matches this id to dismiss the dialog.
        btnClose.setId(1);
        params = new RelativeLayout.LayoutParams(headerHeight,headerHeight);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnClose.setLayoutParams(params);
        // The left padding is half the other sides; for example, a 200px header gives 33 on the
        // left and 66 on the top, right and bottom.
        btnClose.setPadding(headerHeight/6,headerHeight/3, headerHeight/3,headerHeight/3);
        btnClose.setScaleType(ImageView.ScaleType.CENTER);
        btnClose.setAdjustViewBounds(true);
        btnClose.setImageBitmap(btnCloseBitmap);
        btnClose.setBackgroundColor(Color.TRANSPARENT);
        btnClose.setOnClickListener(this);
        headerLayout.addView(btnClose);

        //logo
        Bitmap logoBitmap = SDKUtil.decodeStream(getClass().getResourceAsStream("icons/sdk_logo.png"));
        if(logoBitmap ==null) {
            try {
                logoBitmap = SDKUtil.decodeAsset(getContext(), "sdk_logo.png");
            } catch (IOException e) {
                logoBitmap = null;
            }
            if (logoBitmap == null) {
                logoBitmap =BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.sdk_logo);
            }
        }
        ImageView logoImageView = new ImageView(context);
        // Equal to the header height minus the padding on both sides, so 200 - 2×25 gives 150.
        int logoDiameter = headerHeight - (padding*2);
        params = new RelativeLayout.LayoutParams(logoDiameter,logoDiameter);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // Moves the logo in from the right edge by the same padding.
        params.setMargins(0,0,padding,0);
        logoImageView.setLayoutParams(params);
        logoImageView.setImageBitmap(logoBitmap);
        headerLayout.addView(logoImageView);

        View divider = new View(context);
        // A 1px line at the bottom of the header, drawn inside the header's own height.
        params = new RelativeLayout.LayoutParams(SdkConfig.width,1);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        divider.setLayoutParams(params);
        divider.setBackgroundColor(Color.parseColor(SdkConfig.dividerColor));
        headerLayout.addView(divider);

        progressBar = new ProgressBar(context);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);
        // Starts hidden; nothing in this class makes it visible.
        progressBar.setVisibility(View.GONE);

        webView = new WebView(context);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        // Puts the page under the header, so the page takes only the rest of the height.
        params.addRule(RelativeLayout.BELOW, headerLayout.getId());
        webView.setLayoutParams(params);
        webView.setBackgroundColor(Color.WHITE);
        // Uses the platform's http.agent system property as the WebView's user agent.
        webView.getSettings().setUserAgentString(System.getProperty("http.agent"));
        webView.getSettings().setJavaScriptEnabled(true);
        contentLayout.addView(webView);
        // Added after the WebView so it draws on top of the page.
        contentLayout.addView(progressBar);
        // Sets the address and the title together for the chosen type.
        switch (type){
            case 0:
                webView.loadUrl(SdkConfig.policyUrl);
                txtTitle.setText(LocalizedStrings.supportTitlePolicy);
                break;
            case 1:
                webView.loadUrl(SdkConfig.termsUrl);
                txtTitle.setText(LocalizedStrings.supportTitleTerms);
                break;
            default: break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close button (id 1) is handled; clicks from any other view are ignored.
        switch (v.getId()){
            case 1:
                dismiss();
                break;
            default:break;
        }
    }

}
