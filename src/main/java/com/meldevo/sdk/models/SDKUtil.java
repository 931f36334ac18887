/*
 * Holds static helpers and state shared across the whole process. loadGameInfos reads
 * game_info.properties into public fields and SdkConfig, restores the saved session from
 * PreferenceStore and loads the strings, so it has to run before code that reads those fields. The
 * session tokens and user details live in private statics behind getters and setters. Other
 * methods hash data to hex, identify the device and app, convert between dp and px, decode bitmaps
 * from streams or assets, and build state selectors for views.
 */
package com.meldevo.sdk.models;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class SDKUtil {
    /**
     * Stays true unless loadGameInfos reads a different sdk_rotate value.
     */
    public static boolean sdk_rotate = true;
    /**
     * Null until loadGameInfos gets as far as the iap_product_ids key.
     */
    public static List<String> iap_product_ids;
    public static String sdk_version="";
    public static String sdk_author="";
    /**
     * loadGameInfos replaces an empty value with "vi".
     */
    public static String sdk_language="";
    public static String app_id = "";
    public static String client_id = "";
    public static String client_key = "";
    public static String service_id = "";
    public static String service_key = "";
    public static String af_app_id = "";
    public static String gg_client_id = "";
    public static String fb_app_id = "";
    public static String fb_app_name = "";
    public static String af_dev_key = "";
    /**
     * Address of the account and payment server, from game_info.properties; every call's path is
     * appended to it.
     */
    public static String api_url = "";
    public static String Platform = "ANDROID";
    /**
     * Set through the setters; loadGameInfos restores accessToken and userName from
     * PreferenceStore.
     */
    private static String serviceToken = "";
    private static String accessToken = "";
    private static String userID = "";
    private static String userName = "";
    /**
     * Returns 32 lowercase hex characters. ISO-8859-1 encodes one byte per character, so
     * text.length() covers the whole byte array. Characters outside Latin-1 are encoded as '?'.
     */
    public static String MD5(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(text.getBytes("iso-8859-1"),0,text.length());
        return bytesToHex(md.digest());
    }

    /**
     * Returns "" if the package cannot be found.
     */
    public static String getVersionName(Context context){
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * For example, "abc" becomes "Abc", while a string that already starts in upper case is
     * returned unchanged; null or empty input gives "".
     */
    private static String capitalizeFirst(String s){
        if (s == null || s.length() == 0) return "";
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }
        return Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Writes each byte as two lowercase hex characters, high nibble first; for example, 0x3F gives
     * "3f".
     */
    private static String bytesToHex(byte[] md) {
        StringBuffer md5StrBuff = new StringBuffer();
        for (int j = 0; j < md.length; j++) {
            int i = 0;
            // The first pass takes the high nibble; the update expression then switches to the low
            // nibble, and the check on i stops the loop after the second character.
            for (int half = (md[j] >>> 4) & 0x0F;; half = md[j] & 0x0F) {
                if ((half < 0) || (half > 9))
                    half += 'a' - 10;
                else
                    half += '0';

                md5StrBuff.append((char)half);
                if (i >= 1)
                    break;

                i++;
            }
        }
        return md5StrBuff.toString();
    }

    /**
     * Throws NoSuchAlgorithmException if the platform lacks the algorithm.
     */
    private static String hashBytes(byte[] bytes,String algorithm) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(bytes);
        byte[] digest = md.digest();
        String result = "";
        for (int i = 0; i < digest.length; i++) {
            // A single-digit hex value gets a leading zero, so 0x0A gives "0a" and every byte
            // takes two characters.
            String hex = Integer.toHexString(digest[i] & 0xFF);
            if (hex.length() == 1) {
                result += "0";
            }
            result += hex;
        }
        return result;
    }

    /**
     * Searches the installed applications for this app's own package name, ignoring case, and
     * returns the MD5 of its first signing certificate as 32 uppercase hex characters. It returns
     * "" if no entry matches or any step throws.
     */
    public static String checkSumSignature(Context context){
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            try {
                String pkgName = packageInfo.packageName;

                if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                    PackageInfo info = pm.getPackageInfo(
                            pkgName,
                            PackageManager.GET_SIGNATURES);

                    Signature[] signatures = info.signatures;
                    // Only the first signature is hashed.
                    byte[] signature_bytes = signatures[0].toByteArray();
                    String hashed = hashBytes(signature_bytes,"MD5");
                    if (hashed != null && hashed.length() > 0)
                    {
                        return hashed.toUpperCase();
                    }
                }
            } catch (Exception e) {
            }
        }
        // Reached when no matching package produced a hash.
        return "";
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi / 160; for example, 10dp on a 320dpi screen gives 20px.
        return dp * (metrics.densityDpi / 160f);
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The inverse of convertDpToPixel, so 20px on a 320dpi screen gives 10dp.
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Decodes the named asset and closes it. A missing asset gives null, so the caller goes on to
     * its drawable resource; any other read error is thrown.
     */
    public static Bitmap decodeAsset(Context context, String name) throws IOException {
        try {
            return decodeStream(context.getAssets().open(name));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** Decodes the stream, which may be null, then closes it. */
    public static Bitmap decodeStream(InputStream is) {
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        try {
            if (is != null) is.close();
        } catch (IOException e) {
            // the bitmap is already decoded
        }
        return bitmap;
    }

    /**
     * Form-encodes the text as UTF-8, so spaces become '+'; it returns "" if encoding fails.
     */
    public static String encodeURL(String url){
        String encode = "";
        try {
            encode =  URLEncoder.encode(url, "UTF-8");
        }catch (Exception e){
        }
        return encode;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    /**
     * Prefers the id saved in PreferenceStore, then ANDROID_ID, then a random UUID; an exception
     * during the lookup also gives a random UUID.
     */
    public static String getDeviceId(Context context) {
        String deviceId = PreferenceStore.getUdid(context);
        try {
            if (deviceId.length() == 0) {
                deviceId =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                if (deviceId == null || deviceId.length() == 0) {
                    deviceId = UUID.randomUUID().toString();
                    if (deviceId.length() == 0) {
                        deviceId = Build.SERIAL;
                    }
                }
            }
        }catch (Exception e){
            deviceId = UUID.randomUUID().toString();
        }
        // The chosen id is saved on every call, so the same value is returned later.
        PreferenceStore.setUdid(context,deviceId);
        return deviceId;
    }

    /**
     * Avoids repeating the maker's name; for example, manufacturer "abc" with model "abc Z9" gives
     * "Abc Z9", and with model "Z9" gives "Abc Z9".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    public static String getGameName(Context context){

        PackageManager pm = context.getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo( context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // Falls back to "(unknown)" if the package cannot be found.
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }

    public static String getGamePackage(Context context){
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the address of the current Wi-Fi connection through WifiManager.
     */
    public static String getMACAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    public static String getServiceToken() {
        return serviceToken;
    }

    public static String getTime()
    {
        // Formats the current time in the default time zone as 14 digits, from year to second.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    public static String getUserID() {
        return userID;
    }

    public static String getUserName() {
        return userName;
    }

    /**
     * Measures the screen diagonal in inches from pixels and physical dpi; for example, 1080×1920
     * at 440dpi gives about 2.45 by 4.36 inches, a diagonal near 5.0, so it returns false.
     */
    public static boolean isTablet(Context context){
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            float yInches = metrics.heightPixels / metrics.ydpi;
            float xInches = metrics.widthPixels / metrics.xdpi;
            double diagonalInches = Math.sqrt(Math.pow(xInches, 2) + Math.pow(yInches, 2));
            // 6.5inch device or bigger
            if (diagonalInches >= 6.5) {
                return true;
            }
        } catch(Throwable t) {

        }
        return false;
    }

    /**
     * Each getProperty result is dereferenced, so a missing key throws. The empty catch then skips
     * every assignment after that key, and those fields keep their earlier values.
     */
    public static void loadGameInfos(Context context) {
        try {
            AssetPropertiesLoader loader = new AssetPropertiesLoader();
            Properties properties = loader.loadProperties(context,"game_info.properties");
            app_id = properties.getProperty("app_id").toString();
            client_id = properties.getProperty("client_id").toString();
            client_key = properties.getProperty("client_key").toString();
            service_id = properties.getProperty("service_id").toString();
            service_key = properties.getProperty("service_key").toString();
            fb_app_id = properties.getProperty("fb_app_id").toString();
            fb_app_name = properties.getProperty("fb_app_name").toString();
            gg_client_id = properties.getProperty("gg_client_id").toString();
            af_app_id = properties.getProperty("af_app_id").toString();
            af_dev_key = properties.getProperty("af_dev_key").toString();
            sdk_version = properties.getProperty("sdk_version").toString();
            sdk_language = properties.getProperty("sdk_language").toString();
            if (sdk_language.length() == 0) sdk_language = "vi";
            sdk_author = properties.getProperty("sdk_author").toString();
            // Any capitalisation of "true" turns rotation on; any other value turns it off.
            sdk_rotate = properties.getProperty("sdk_rotate").toString().equalsIgnoreCase("true");
            iap_product_ids = new ArrayList<String>();
            String iapProductIdsString = properties.getProperty("iap_product_ids").toString();
            // An empty value leaves the list empty rather than holding one "" entry.
            if (iapProductIdsString.length() > 0){
                iap_product_ids = SDKUtil.split(iapProductIdsString,",");
            }
            // Restores the saved session and flags from PreferenceStore.
            accessToken = PreferenceStore.getAccessToken(context);
            userName = PreferenceStore.getUserName(context);
            SdkConfig.isGuest = PreferenceStore.isGuest(context);
            SdkConfig.isLogEnabled = PreferenceStore.isInstalled(context);
            SdkConfig.termsUrl = properties.getProperty("page_term").toString();
            SdkConfig.policyUrl = properties.getProperty("page_policy").toString();
            api_url = properties.getProperty("api_url").toString();
            // Runs last, so the strings are loaded only when every key before it was present.
            LocalizedStrings.loadLanguage(context,sdk_language);
        }catch (Exception ex){
        }
    }

    /**
     * A ColorStateList takes the first state set that matches, so the pressed entry must come
     * before the empty default set.
     */
    public static ColorStateList makeColorSelector(int normal,int pressed){


        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[] {
                        pressed,
                        normal
                }
        );


    }

    /**
     * The selected, pressed and focused states all show the pressed drawable; the empty default
     * set is added last so it matches only when none of those apply.
     */
    public static StateListDrawable makeDrawableSelector(Drawable normal, Drawable pressed){
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] {android.R.attr.state_selected}, pressed); //if selected
        bg.addState(new int[] { android.R.attr.state_pressed }, pressed); //if pressed
        bg.addState(new int[] { android.R.attr.state_focused }, pressed);
        bg.addState(new int[] {}, normal);
        return bg;
    }

    public static void setAccessToken(String accessToken){
        SDKUtil.accessToken = accessToken;
    }

    public static void setServiceToken(String serviceToken) {
        SDKUtil.serviceToken = serviceToken;
    }

    public static void setUserID(String userID) {
        SDKUtil.userID = userID;
    }

    public static void setUserName(String name) {
        SDKUtil.userName = name;
    }

    /**
     * Keeps empty fields. For example, "a,,b" gives ["a", "", "b"], "a," gives ["a", ""], and ""
     * gives [""].
     */
    public static List<String> split(String text, String delimiter)
    {
        int location;
        List<String> result = new ArrayList<>();
        do
        {
            location = text.indexOf(delimiter);
            if(location >= 0)
            {
                if(location > 0)
                {
                    result.add(text.substring(0, location));
                    text = text.substring(location + delimiter.length(), text.length());
                }
                else
                {
                    result.add("");
                    text = text.substring(location + delimiter.length(), text.length());
                }
            }
        }
        while(text.contains(delimiter));
        // Adds the text left after the last delimiter; if nothing is left, an empty string is
        // added.
        if(text.length() >0)
            result.add(text);
        else
            result.add("");
        return(result);
    }

    public static Drawable toDrawable(Context context, Bitmap bitmap){
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
