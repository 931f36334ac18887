/*
 * Unity host activity that in onCreate sets up device info, asks for storage permission and
 * creates the AivoSDK, then forwards activity results and pause, resume and destroy to that SDK.
 * The same instance is shared with AivoSdkBridge through setSdk. Permission results are sorted
 * into all-granted or the list of denied names and passed to PermissionManager's handlers. Its
 * public getters return device and network info by delegating to AndroidDevicesInfo and
 * IntenetUtil.
 */
package com.zalmetec.mobile.b70la;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.meldevo.sdk.AivoSDK;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class ZalmetecMainActivity extends UnityPlayerActivity {

	protected Context mContext;

	private AivoSDK mSdk;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		mContext = this;

		//获取当前游戏设备信息
		AndroidDevicesInfo.instance().Init(mContext);

		//获取权限
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		PermissionManager.requestRuntimePermissions(permissions);

		//创建实例并开始Appsflyer Tracking
		mSdk = new AivoSDK(this);
		// Handed to the bridge before startAFTracking, so the bridge already holds this instance
		// when tracking starts.
		AivoSdkBridge.setSdk(mSdk);
		mSdk.startAFTracking(getApplication());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// mSdk is null until onCreate assigns it, so these forwards are skipped before then; the
		// SDK sees each result before the base class does.
		if (null != mSdk) {
			mSdk.onActivityResult(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {

		if (null != mSdk) {
			mSdk.AivoSDKOnPause();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {

		if (null != mSdk) {
			mSdk.AivoSDKOnResume();
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {

		if (null != mSdk) {
			mSdk.AivoSDKOnDestroy();
		}

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			// several permissions requested at once
			case PermissionManager.MULTIPLE_REQUEST_PERMISSION: {
				// Empty arrays mean the request was interrupted, and neither handler runs.
				if (grantResults.length > 0) {

					List<String> deniedPermissions = new ArrayList<String>();
					// grantResults[i] is the answer for permissions[i]; for example two
					// permissions answered granted and denied call handleDenied with only the
					// second name.
					for (int i = 0; i < grantResults.length; i++) {
						int result = grantResults[i];
						String permission = permissions[i];

						if (result != PackageManager.PERMISSION_GRANTED) {
							deniedPermissions.add(permission);
						}
					}

					if (deniedPermissions.isEmpty()) {
						PermissionManager.handleGranted();
					} else {
						PermissionManager.handleDenied(deniedPermissions);
					}
				}
				break;
			}

			// a single permission requested
			case PermissionManager.SINGLE_REQUEST_PERMISSION: {
				// An interrupted request gives empty arrays and calls neither handler.
				if (grantResults.length == 0) break;
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PermissionManager.handleGranted();
				} else {

					List<String> deniedPermissions = new ArrayList<String>();
					deniedPermissions.add(permissions[0]);
					PermissionManager.handleDenied(deniedPermissions);
				}
				break;
			}
		}
	}

	public String GetCpuInfo() {
		return AndroidDevicesInfo.instance().GetCpuInfo();
	}

	public float GetBatteryLevel() {

		return AndroidDevicesInfo.instance().GetBatteryLevel();
	}

	public String GetDevicesInfo() {

		return AndroidDevicesInfo.instance().GetDevicesInfo();
	}

	public String GetNetworkState() {
		return IntenetUtil.GetNetworkState(mContext);
	}

	public void GotoNetworkSetting() {
		// GINGERBREAD_MR1 is API 10, so API 11 and later open the main settings screen and older
		// devices open the wireless settings.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// 3.0以上打开设置界面，也可以直接用ACTION_WIRELESS_SETTINGS打开到wifi界面
			startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
		} else {
			startActivity(new Intent(
					android.provider.Settings.ACTION_WIRELESS_SETTINGS));
		}
	}

}
