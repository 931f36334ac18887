/*
 * Holds static settings shared by the SDK's views: the screen size used for layout, colour strings
 * for Color.parseColor, and the page addresses that loadGameInfos overwrites from
 * game_info.properties.
 */
package com.meldevo.sdk.models;

public class SdkConfig {
    public static String gameName="N/A";
    public static String gameVersion = "N/A";
    public static int emergencyCode = 911;
    public static String sessionKey = "";
    public static boolean isGuest = false;
    public static boolean isLogEnabled = false;
    /**
     * Both are 0 until set, and TermsDialog sizes its views from them.
     */
    public static int width = 0;
    public static int height = 0;
    public static String whiteColor = "#FFFFFF";
    /**
     * Uses #AARRGGBB form, so the first pair 77 is the alpha.
     */
    public static String dividerColor = "#77000000";
    public static String backgroundColor = "#F5F5F5";
    public static String textColor = "#222222";
    public static String facebookColor = "#4465B2";
    public static String googleColor = "#4286F5";
    public static String secondaryTextColor = "#666666";
    public static String errorColor = "#B22500";
    public static String buttonTextColor = "#FFFFFF";
    public static String hintColor = "#7a7a78";
    public static String primaryColor = "#D2452B";
    /**
     * Replaced by page_term when loadGameInfos reaches that key; policyUrl is replaced by
     * page_policy.
     */
    public static String termsUrl  = "https://id.vendor.example/policy.html";
    public static String policyUrl  = "https://id.vendor.example/policy.html";
    public static int googleSignInRequestCode = 9001;
    public static String logId = "";
}
