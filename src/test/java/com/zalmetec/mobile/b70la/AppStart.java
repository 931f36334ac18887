package com.zalmetec.mobile.b70la;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

/**
 * Starts the app: the account server stand-in on the api_url setting, ZalmetecMainActivity under
 * Robolectric, then Unity's part, initSdkService and login(). Prints what comes back through
 * UnitySendMessage and the dialog that opens. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        SdkServer server = SdkServer.start(AppHarness.apiUrl());
        Robolectric.buildActivity(ZalmetecMainActivity.class).setup();

        AivoSdkBridge.initSdkService("GameManager", "OnSdkResult");
        AivoSdkBridge.login();

        Dialog dialog = AppHarness.awaitShown(shown -> true);
        System.out.println("Dialog shown: " + dialog.getClass().getSimpleName());
        printTexts(dialog.getWindow().getDecorView());
        System.out.println("Sent to Unity:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            System.out.println("  " + item.msg);
        }
        System.out.println("  (the login result comes once a sign-in button is pressed)");
        server.stop();
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
