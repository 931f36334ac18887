package com.zalmetec.mobile.b70la;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.meldevo.sdk.AivoSDK;
import com.meldevo.sdk.models.LocalizedStrings;
import com.meldevo.sdk.models.PreferenceStore;
import com.meldevo.sdk.models.SDKUtil;
import com.meldevo.sdk.models.SdkConfig;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 1 to 5: the start, permission answers, device info, lifecycle and the bridge's target. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppHarness {

    @Test
    public void startLoadsTheSdkAndReportsTheInstall() {
        // The activity registers itself as Unity's current activity and the bridge holds the same
        // SDK singleton, so bridge calls reach this activity.
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(AivoSDK.mAivoSDK, AivoSdkBridge.mSdk);
        // The start asks for WRITE_EXTERNAL_STORAGE under the multiple-request code.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PermissionManager.MULTIPLE_REQUEST_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The app id comes from game_info.properties and the sign-in text from the English
        // strings.
        assertEquals("svlegend", SDKUtil.app_id);
        assertEquals("Sign in with Google", LocalizedStrings.mainSiginGg);
        assertTrue(SdkConfig.width > 0 && SdkConfig.height > 0);

        // The install report goes out on a background thread, so the main looper is idled until
        // PreferenceStore records it; only then is logId checked.
        idleUntil(() -> PreferenceStore.isInstalled(activity));
        assertFalse(SdkConfig.logId.isEmpty());

        // Either outcome is recorded, so a failure shows in the compared list as "failed " and its
        // code.
        List<String> products = new ArrayList<>();
        AivoSDK.mAivoSDK.getProductsDetail(new AivoSDK.OnLoadProductIAPListener() {
            @Override
            public void onLoadSuccessful(List<SkuDetails> productsDetail) {
                for (SkuDetails details : productsDetail) products.add(details.getSku());
            }

            @Override
            public void onLoadFail(int errorCode, String errorMsg) {
                products.add("failed " + errorCode);
            }
        });
        // The three product ids, in this order.
        assertEquals(Arrays.asList("la.aivo.svlegend.gem60", "la.aivo.svlegend.gem300", "la.aivo.svlegend.gem980"), products);
    }

    /** Answers the last permission request as the system does. */
    private void answer(int... results) {
        // Feeds the answer through the activity-result path that requestPermissions uses, with the
        // last requested names and one result per name.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(activity).getLastRequestedPermission().requestCode, Activity.RESULT_OK,
                new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void permissionAnswers() {
        // Granting the start's single request logs the all-granted line under the Unity tag.
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("All Permission Granted.", ShadowLog.getLogsForTag("Unity").get(0).msg);

        PermissionManager.requestRuntimePermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO});
        // One denial out of two is enough for the alert, and it names only the denied permission's
        // feature.
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Thông báo", shadowOf(alert).getTitle());
        assertEquals("Ứng dụng không được cấp quyền để hoạt động: Voice chat. Xin vui lòng thử lại.", shadowOf(alert).getMessage());
        alert.dismiss();

        PermissionManager.requestRuntimePermission(Manifest.permission.READ_PHONE_STATE);
        assertEquals(PermissionManager.SINGLE_REQUEST_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        // An interrupted request comes back with no data, so with empty arrays.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                PermissionManager.SINGLE_REQUEST_PERMISSION, Activity.RESULT_CANCELED, null);
        // A cancelled request comes back with empty arrays and must leave no alert showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Denying the single READ_PHONE_STATE request shows an alert whose message ends with the
        // incoming-call text.
        answer(PackageManager.PERMISSION_DENIED);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(": Phát hiện cuộc gọi đến."));
        // Its YES ends the process by design, so it is not pressed here.
    }

    @Test
    public void deviceInfoForUnity() throws Exception {
        // GetDevicesInfo returns a JSON string; its udid must be non-empty, equal on a second
        // call, and equal to the value kept in AndroidDevicesInfo's preferences.
        JSONObject info = new JSONObject(activity.GetDevicesInfo());
        String udid = info.getString("udid");
        assertFalse(udid.isEmpty());
        assertEquals(udid, new JSONObject(activity.GetDevicesInfo()).getString("udid"));
        assertEquals(udid, activity.getSharedPreferences(AndroidDevicesInfo.PREFS_FILE, Context.MODE_PRIVATE)
                .getString(AndroidDevicesInfo.PREFS_DEVICE_ID, null));
        assertEquals("android", info.getString("os_name"));
        // device_model starts with brand and model joined by '#', followed by more after a second
        // '#'.
        assertTrue(info.getString("device_model").startsWith(Build.BRAND + "#" + Build.MODEL + "#"));

        assertEquals(Build.BOARD, activity.GetCpuInfo());
        // The battery level is read from a sticky ACTION_BATTERY_CHANGED broadcast, so sending one
        // with level 42 must bring GetBatteryLevel to 42.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
        idleUntil(() -> activity.GetBatteryLevel() == 42f);

        // Robolectric starts with a connected mobile network; clearing the active network must
        // give "none".
        assertEquals("mobile", activity.GetNetworkState());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("none", activity.GetNetworkState());

        // Opens the system settings screen, which is checked through the next started intent.
        activity.GotoNetworkSetting();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void resumeConsumesOwnedPurchasesAndDestroyDisconnects() {
        // The store holds a purchase the app never finished, as after a crash mid-purchase.
        BillingClient store = BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).build();
        // The connection is started before the SKU details can be queried.
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        List<SkuDetails> details = new ArrayList<>();
        store.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Arrays.asList("la.aivo.svlegend.gem60")).build(),
                (result, list) -> details.addAll(list));
        idleUntil(() -> !details.isEmpty());
        // The next billing flow ends as PURCHASED, so the store then lists one owned in-app
        // purchase that nothing has consumed.
        BillingClient.setNextFlowPurchaseState(Purchase.PurchaseState.PURCHASED);
        store.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
        idleUntil(() -> store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().size() == 1);

        // A pause and a resume are what consume it: the purchase list must drain to empty
        // afterwards.
        controller.pause().resume();
        idleUntil(() -> store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());

        // The rest of the lifecycle, through destroy, must run without error.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void resultsGoToTheGameObjectThatWasSet() throws Exception {
        // With an empty game object name nothing reaches UnitySendMessage, but the payload is
        // still logged under CallBackToUnityFunc.
        AivoSdkBridge.setGameObjectName("");
        AivoSdkBridge.logout();
        assertTrue(results().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("CallBackToUnityFunc").get(0).msg.contains("\"funcname\":\"logout\""));

        // Once both names are set, the logout result with status 1 goes to Shop.OnShopResult.
        AivoSdkBridge.setGameObjectName("Shop");
        AivoSdkBridge.setCallbackFunctionName("OnShopResult");
        AivoSdkBridge.logout();
        assertEquals("Shop.OnShopResult: {\"funcname\":\"logout\",\"status\":1}", ShadowLog.getLogsForTag("UnitySendMessage").get(0).msg);
    }
}
