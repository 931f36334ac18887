/*
 * Sends an install log to the server and, on a Code 1 reply, marks the app as installed in
 * PreferenceStore and keeps the returned log id in SdkConfig.logId.
 */
package com.meldevo.sdk.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import com.meldevo.sdk.listener.HttpListener;
import com.meldevo.sdk.network.ApiService;

public class LogReporter {
    private Context context;
    public LogReporter(Context context) {
        this.context = context;
    }

    /**
     * Errors, other codes and malformed replies are ignored, so in those cases the installed flag
     * stays as it was and logId is not set.
     */
    public void requestLogId(String channel, String adSource, String ref) {
        HttpListener callback = new HttpListener() {
            @Override
            public void onStart(int id) {

            }

            @Override
            public void onSuccess(int id, String content) {
                try {
                    JSONObject obj = new JSONObject(content);
                    int iCode = obj.getInt("Code");
                    if (iCode == 1) {
                        // The flag is saved before Data.LogId is parsed, so a reply lacking that
                        // key still marks the install while logId stays unchanged.
                        PreferenceStore.setInstalledFlag(context, true);

                        JSONObject objData = obj.getJSONObject("Data");
                        // An integer LogId such as 42 is stored as the string "42".
                        String sLogId = String.valueOf(objData.getInt("LogId"));
                        if(sLogId == null || sLogId.length() == 0)
                            sLogId = "N/A";
                        SdkConfig.logId = sLogId;
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(int id, String content) {

            }
        };
        ApiService service = new ApiService();
        service.sendInstallLog(context, channel, adSource, ref, callback);
    }
}
