/*
 * Checks Android runtime permissions against Unity's current activity and requests only the ones
 * not yet granted, tagging the request with code 0 for a single permission or 1 for a batch.
 * handleGranted and handleDenied are public and are not called by the request methods; they only
 * log or alert. On denial, each permission is mapped to a display label from the static strings,
 * and the labels are joined into a message shown in a non-cancelable dialog whose button closes
 * the app. Every method reads UnityPlayer.currentActivity, so it must be set before any call.
 */
package com.zalmetec.mobile.b70la;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager 
{
 	/**
 	 * The activity's permission-result callback receives this same code back, which tells a single
 	 * request from a batch request.
 	 */
 	public static final int SINGLE_REQUEST_PERMISSION = 0;
	public static final int MULTIPLE_REQUEST_PERMISSION = 1;
	
	private static String permission_RECORD_AUDIO;
	private static String permission_WRITE_EXTERNAL_STORAGE;
	private static String permission_READ_PHONE_STATE;

	private static String permission_popup_title;
	private static String permission_popup_content;
	
	static
	{
		permission_RECORD_AUDIO = "Voice chat";
		permission_WRITE_EXTERNAL_STORAGE = "Ghi dữ liệu";
		permission_READ_PHONE_STATE = "Phát hiện cuộc gọi đến";
		permission_popup_title = "Thông báo";
		// The format has exactly one %s, which handleDenied fills with the comma-joined labels.
		permission_popup_content = "Ứng dụng không được cấp quyền để hoạt động: %s. Xin vui lòng thử lại.";
	}

    /** Check and request a single permission if not yet granted */
    public static void requestRuntimePermission(final String permission)
    {
        boolean haveThisPermission = hasPermission(permission);
        if (!haveThisPermission)
        {
            // requestPermissions exists only from API 23; below that, hasPermission returns true,
            // so this line is never reached.
            UnityPlayer.currentActivity.requestPermissions(
                new String[] {permission},
                SINGLE_REQUEST_PERMISSION);
        }
    }

    /** Check and request multiple permissions, only those not yet granted */
    public static void requestRuntimePermissions(String[] permissions)
    {
        // Only missing permissions are collected: given RECORD_AUDIO (granted) and
        // READ_PHONE_STATE (missing), the request carries just READ_PHONE_STATE.
        List<String> permissionList = new ArrayList<>();

        for (String permission : permissions)
        {
            boolean havePermission = hasPermission(permission);
            if (!havePermission)
            {
                permissionList.add(permission);
            }
        }

        // When everything is already granted, no request is made, so no result callback follows.
        if (!permissionList.isEmpty())
        {
            UnityPlayer.currentActivity.requestPermissions(
                permissionList.toArray(new String[permissionList.size()]),
                MULTIPLE_REQUEST_PERMISSION);
        }
    }

   /** Check if the permission is granted; always true before Android M */
    public static boolean hasPermission(String permission)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Outside an IPC call, checkCallingOrSelfPermission checks this app's own grant.
        int permissionState = UnityPlayer.currentActivity
            .getApplicationContext().checkCallingOrSelfPermission(permission);
        if (permissionState != PackageManager.PERMISSION_GRANTED){
            return false;
        }
        return true;
    }

    public static void handleGranted()
    {
        Log.i("Unity", "All Permission Granted.");
    }

    /** Log the denied permissions and show an alert that closes the app */
    public static void handleDenied(List<String> list)
    {
        StringBuilder content = new StringBuilder();
        boolean first = true;
        // The separator goes before every label except the first, so two permissions give "label1,
        // label2". An empty list leaves the text empty.
        for(String permission : list)
        {
            if(first) first = false;
            else content.append(", ");
            // A permission outside the three mapped cases yields null, which StringBuilder appends
            // as the text "null".
            content.append(mapString(permission));
        }
        Log.i("Unity", "Permission Denied:" + content.toString());

        String popup_string = String.format(permission_popup_content, content);

        ShowAlert(permission_popup_title, popup_string);
    }

    /** Map a permission to its display string */
    private static String mapString(String permission){

        switch (permission)
        {
            case Manifest.permission.RECORD_AUDIO:
                return permission_RECORD_AUDIO;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return permission_WRITE_EXTERNAL_STORAGE;
            case Manifest.permission.READ_PHONE_STATE:
                return permission_READ_PHONE_STATE;
        }

        return null;
    }

    /**Show Alert after denied */
    private static void ShowAlert(String title, String content)
    {
        Activity currentActivity = UnityPlayer.currentActivity;

        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setTitle(title);
		// With cancelling disabled, neither Back nor an outside touch dismisses the dialog, so the
		// only way out is the YES button.
		builder.setMessage(content)
        .setCancelable(false)
        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button first finishes the activity and then ends the whole process with
                // System.exit.
                UnityPlayer.currentActivity.finish();

                System.exit(0);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

	/** Get string from resources */
    private static String getString(int stringID)
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        return currentActivity.getResources().getString(stringID);
    }
}
