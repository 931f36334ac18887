/*
 * Loads a properties file from the app's assets as UTF-8 text and returns null instead of throwing
 * when the file cannot be opened or read.
 */
package com.meldevo.sdk.models;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;

public class AssetPropertiesLoader {
    public AssetPropertiesLoader() {}
    public Properties loadProperties(Context context, String sFileName) {
        Properties props;
        AssetManager am = context.getAssets();
        try (InputStream is = am.open(sFileName)) {
            props = new Properties();
            // The UTF-8 reader lets non-ASCII texts appear directly in the file, since
            // Properties.load on a raw InputStream would read ISO-8859-1.
            props.load(new InputStreamReader(is, Charset.forName("UTF-8")));
            return props;
        } catch (IOException e) {
            return null;
        }
    }
}
