package com.zalmetec.mobile.b70la;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.meldevo.sdk.AivoSDK;
import com.meldevo.sdk.login.LoginDialog3;
import com.meldevo.sdk.login.WelcomeDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileReader;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import sdkserver.SdkServer;

/**
 * Runs the app as it joins itself: the server stand-in on the api_url setting, ZalmetecMainActivity
 * launched by Robolectric, and the bridge set up as Unity does it. Helpers wait on the main looper
 * for what background calls post to it.
 */
public abstract class AppHarness {
    private static boolean serverStarted;
    private static int resultsRead;

    protected ActivityController<ZalmetecMainActivity> controller;
    protected ZalmetecMainActivity activity;

    static String apiUrl() throws IOException {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader("src/main/assets/game_info.properties")) {
            settings.load(reader);
        }
        return settings.getProperty("api_url");
    }

    static void startServer() throws IOException {
        if (!serverStarted) {
            try {
                SdkServer.start(apiUrl());
            } catch (BindException alreadyServing) {
                // another sandbox of this run serves the port
            }
            serverStarted = true;
        }
    }

    @Before
    public void launch() throws IOException {
        startServer();
        resultsRead = 0;
        controller = Robolectric.buildActivity(ZalmetecMainActivity.class).setup();
        activity = controller.get();
        // Facebook's and Google's signed-in accounts live in the process: start signed out.
        AivoSDK.mAivoSDK.logout(null);
        AivoSdkBridge.initSdkService("GameManager", "OnSdkResult");
    }

    static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The JSON messages sent to Unity so far. */
    static List<JSONObject> results() {
        List<JSONObject> results = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            try {
                results.add(new JSONObject(item.msg.substring(item.msg.indexOf(": ") + 2)));
            } catch (Exception e) {
                throw new AssertionError(item.msg, e);
            }
        }
        return results;
    }

    /** Waits for the next message to Unity, which must answer funcname. */
    static JSONObject awaitResult(String funcname) {
        idleUntil(() -> results().size() > resultsRead);
        JSONObject result = results().get(resultsRead++);
        assertTrue(result.toString(), result.optString("funcname").equals(funcname));
        return result;
    }

    /** Waits for a showing dialog that is wanted; the last one shown wins. */
    static Dialog awaitShown(Predicate<Dialog> wanted) {
        Dialog[] found = new Dialog[1];
        idleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (wanted.test(dialog) && dialog.isShowing()) found[0] = dialog;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static <T extends Dialog> T awaitDialog(Class<T> type) {
        return type.cast(awaitShown(type::isInstance));
    }

    /** Waits for a message box, not the loading dialog. */
    static AlertDialog awaitAlertDialog() {
        return (AlertDialog) awaitShown(dialog -> dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog));
    }

    /** Waits for a message box, closes it and gives "title: message". */
    static String awaitAlert() {
        AlertDialog alert = awaitAlertDialog();
        String text = shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
        alert.dismiss();
        return text;
    }

    static LoginDialog3 openLogin() {
        AivoSdkBridge.login();
        return awaitDialog(LoginDialog3.class);
    }

    /** Presses Next on the welcome dialog and gives what Unity receives. */
    static JSONObject next() {
        click(awaitDialog(WelcomeDialog.class), 6);
        return awaitResult("login");
    }

    static JSONObject loginAsGuest() {
        click(openLogin(), 4);
        return next();
    }

    static void click(Dialog dialog, int id) {
        assertTrue(dialog.findViewById(id).performClick());
    }

    /** Types into the field of the dialog whose hint is the given text. */
    static void type(Dialog dialog, String hint, String text) {
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class, hint);
        if (field == null) fail("no field " + hint);
        field.setText(text);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type, String hint) {
        if (type.isInstance(view) && (hint == null || hint.contentEquals(((EditText) view).getHint()))) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, hint);
                if (found != null) return found;
            }
        }
        return null;
    }
}
