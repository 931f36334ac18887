package com.zalmetec.mobile.b70la;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.meldevo.sdk.login.AuthDialog;
import com.meldevo.sdk.login.LoginDialog;
import com.meldevo.sdk.login.LoginDialog2;
import com.meldevo.sdk.login.LoginDialog3;
import com.meldevo.sdk.login.TermsDialog;
import com.meldevo.sdk.login.WelcomeDialog;
import com.meldevo.sdk.models.PreferenceStore;
import com.meldevo.sdk.models.SDKUtil;
import com.meldevo.sdk.models.SdkConfig;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

/** Job 6, every login path (a to j), and job 7, logout, as Unity starts them and the user clicks. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHarness {

    /**
     * Id 3 on the login view opens the account dialog.
     */
    private static AuthDialog openAuth() {
        click(openLogin(), 3);
        return awaitDialog(AuthDialog.class);
    }

    /** The bar that holds the back or close button (backId) shows the logo, an image of its own. */
    private static void assertLogoBeside(Dialog dialog, int backId) {
        // The logo is counted only as an ImageView with no id in the same parent as the button, so
        // views with ids do not count.
        ViewGroup bar = (ViewGroup) dialog.findViewById(backId).getParent();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageView && bar.getChildAt(i).getId() == View.NO_ID) return;
        }
        fail("no logo beside " + backId);
    }

    private static void register(AuthDialog auth, String account, String password, String email) {
        // Id 6 switches to the register panel, whose fields are found by their hints; id 13
        // submits it.
        click(auth, 6);
        type(auth, "New account", account);
        type(auth, "New password", password);
        type(auth, "E-mail", email);
        click(auth, 13);
    }

    @Test
    public void guestButton() throws Exception {
        click(openLogin(), 4);
        WelcomeDialog welcome = awaitDialog(WelcomeDialog.class);
        // Id 9 on the welcome dialog is the link button, which is present for guest accounts.
        assertNotNull("guests may link", welcome.findViewById(9));
        JSONObject result = next();
        assertEquals(1, result.getInt("status"));
        // The result carries the user id and the access token that the SDK stored, and the account
        // is marked as a guest.
        assertEquals(SDKUtil.getUserID(), result.getString("userid"));
        assertEquals(PreferenceStore.getAccessToken(activity), result.getString("accesstoken"));
        assertTrue(PreferenceStore.isGuest(activity));
        // AppsFlyer events appear as log lines starting with "event " and the event name.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(log -> log.msg.startsWith("event af_login")));
    }

    @Test
    public void registerThenIdLogin() throws Exception {
        register(openAuth(), "hero2024", "secret123", "hero@mail.example");
        // Registering logs in at once, so the welcome follows without a separate login.
        WelcomeDialog welcome = awaitDialog(WelcomeDialog.class);
        assertNull("ID accounts have nothing to link", welcome.findViewById(9));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(log -> log.msg.startsWith("event af_complete_registration")));
        String userId = next().getString("userid");
        assertEquals("hero2024", SDKUtil.getUserName());

        // After logout the same account logs in through id 5 on the account panel.
        AivoSdkBridge.logout();
        awaitResult("logout");
        AuthDialog auth = openAuth();
        type(auth, "Account", "hero2024");
        type(auth, "Password", "wrongpass1");
        click(auth, 5);
        // Server error codes appear in the alert title as Error (n); here 3 is the wrong password.
        assertEquals("Error (3): The account or the password is wrong.", awaitAlert());

        type(auth, "Password", "secret123");
        click(auth, 5);
        JSONObject result = next();
        assertEquals(1, result.getInt("status"));
        // Logging back in gives the same user id as the registration did.
        assertEquals(userId, result.getString("userid"));
    }

    @Test
    public void authDialogInputRules() {
        AuthDialog auth = openAuth();
        assertLogoBeside(auth, 1);
        assertLogoBeside(auth, 8);
        // These checks stop the call before it is sent: five characters are too few for the
        // account.
        type(auth, "Account", "abc12");
        type(auth, "Password", "secret123");
        click(auth, 5);
        assertEquals("Notice: The account must have at least 6 characters.", awaitAlert());
        type(auth, "Account", "abcdef");
        // Surrounding spaces do not count toward the eight-character minimum, so "  short  " fails
        // as five characters.
        type(auth, "Password", "  short  ");
        click(auth, 5);
        assertEquals("Notice: The password must have at least 8 characters.", awaitAlert());

        // Registering adds a rule that allows only letters and digits, so the underscore fails.
        register(auth, "abc_123", "secret123", "a@b.example");
        assertEquals("Notice: The account may hold only letters and digits.", awaitAlert());
        register(auth, "abc123", "secret1", "a@b.example");
        assertEquals("Notice: The password must have at least 8 characters.", awaitAlert());
        // An e-mail made only of spaces counts as empty.
        register(auth, "abc123", "secret123", "   ");
        assertEquals("Notice: Please enter an e-mail address.", awaitAlert());

        // next finishes the first registration's welcome so the login completes before the logout.
        register(auth, "taken01", "secret123", "a@b.example");
        next();
        AivoSdkBridge.logout();
        // The server compares names without regard to case: TAKEN01 clashes with taken01 and gets
        // code 2.
        register(openAuth(), "TAKEN01", "secret123", "c@d.example");
        assertEquals("Error (2): The account TAKEN01 already exists.", awaitAlert());
    }

    @Test
    public void forgotPassword() {
        register(openAuth(), "forgetful", "secret123", "forgetful@mail.example");
        // Id 8 on the welcome dialog leaves it for the login view, from which ids 3 and then 7
        // reach the forgot-password dialog.
        click(awaitDialog(WelcomeDialog.class), 8);
        click(awaitDialog(LoginDialog3.class), 3);
        click(awaitDialog(AuthDialog.class), 7);
        LoginDialog forgot = awaitDialog(LoginDialog.class);
        assertLogoBeside(forgot, 1);

        // Id 5 sends the request; an empty name is stopped before any call.
        click(forgot, 5);
        assertEquals("Notice: Please fill in this field.", awaitAlert());
        forgot.userNameInput.setText("nobody42");
        click(forgot, 5);
        // Code 4 comes back for a name that no account with an e-mail holds.
        assertEquals("Error (4): No account with an e-mail has this name.", awaitAlert());

        forgot.userNameInput.setText("forgetful");
        click(forgot, 5);
        android.app.AlertDialog sent = awaitAlertDialog();
        assertEquals("A new password has been sent to forgetful@mail.example.", shadowOf(sent).getMessage());
        // Pressing OK on the confirmation closes the forgot dialog and returns to the account
        // dialog.
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog(AuthDialog.class);
        assertFalse(forgot.isShowing());
    }

    /** Taps the link whose URL is given in the register panel's terms text. */
    private static void tapLink(TextView terms, String url) {
        // Finds each link by its URL and sends an ACTION_UP inside it straight to the movement
        // method, which must report it handled.
        Spannable text = (Spannable) terms.getText();
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            if (link.getURL().equals(url)) {
                Layout layout = terms.getLayout();
                int start = text.getSpanStart(link);
                int line = layout.getLineForOffset(start);
                // The point is two characters into the link and halfway down its line, plus the
                // view's padding, so LinkMovement maps it back to an offset inside the link.
                float x = layout.getPrimaryHorizontal(start + 2) + terms.getTotalPaddingLeft();
                float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + terms.getTotalPaddingTop();
                long now = SystemClock.uptimeMillis();
                assertTrue(terms.getMovementMethod().onTouchEvent(terms, text, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0)));
            }
        }
    }

    @Test
    public void termsAndPolicyLinks() {
        AuthDialog auth = openAuth();
        click(auth, 6);
        TextView terms = auth.findViewById(14);
        // The terms text has no layout until the main looper runs a layout pass, and tapLink needs
        // one.
        idleUntil(() -> terms.getLayout() != null);

        // A link's URL is a plain key such as terms, and the dialog opens the page for it in a
        // WebView.
        tapLink(terms, "terms");
        TermsDialog page = awaitDialog(TermsDialog.class);
        WebView web = find(page.getWindow().getDecorView(), WebView.class, null);
        assertEquals("https://id.vendor.example/terms.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(find(page.getWindow().getDecorView(), TextView.class, null));
        // The page dialog also holds a TextView and the logo; id 1 closes it.
        assertLogoBeside(page, 1);
        click(page, 1);
        assertFalse(page.isShowing());

        // The policy key loads SdkConfig.policyUrl instead.
        tapLink(terms, "policy");
        page = awaitDialog(TermsDialog.class);
        assertEquals(SdkConfig.policyUrl, shadowOf(find(page.getWindow().getDecorView(), WebView.class, null)).getLastLoadedUrl());
    }

    @Test
    public void googleButtonAndLogout() throws Exception {
        LoginDialog3 login = openLogin();
        // Id 2 is the Google button: it starts the sign-in activity for a result under SdkConfig's
        // request code.
        click(login, 2);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        assertEquals(SdkConfig.googleSignInRequestCode, signIn.requestCode);
        // A cancelled sign-in must leave the login view showing and open no other dialog.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a cancel shows nothing", login.isShowing() && ShadowDialog.getLatestDialog() == login);

        click(login, 2);
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        // A successful result carries the Google id and e-mail, and the e-mail becomes the user
        // name.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-1001").putExtra("email", "gamer@gmail.example"));
        assertEquals(1, next().getInt("status"));
        assertEquals("gamer@gmail.example", SDKUtil.getUserName());

        AivoSdkBridge.logout();
        JSONObject result = awaitResult("logout");
        assertEquals(1, result.getInt("status"));
        // Logout clears the stored access token and Google's signed-in account.
        assertEquals("", PreferenceStore.getAccessToken(activity));
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void facebookButton() throws Exception {
        // Id 1 is the Facebook button; its result carries the token, id, name and e-mail.
        click(openLogin(), 1);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginButton.ACTION_LOGIN, login.intent.getAction());
        assertEquals(CallbackManager.LOGIN_REQUEST_CODE, login.requestCode);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "fb-token-1").putExtra("id", "fb-77").putExtra("name", "Lan")
                .putExtra("email", "lan@fb.example"));
        assertEquals(1, next().getInt("status"));
        assertEquals("lan@fb.example", SDKUtil.getUserName());

        AivoSdkBridge.logout();
        // Logout also clears Facebook's current access token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    /**
     * Counts every LoginDialog3 shown so far, so a rise means a new login view opened.
     */
    private static long loginViewsShown() {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof LoginDialog3).count();
    }

    @Test
    public void savedToken() throws Exception {
        String userId = loginAsGuest().getString("userid");
        long loginViews = loginViewsShown();
        // With a stored valid token, login skips the login view and goes straight to the welcome
        // with the same user id.
        AivoSdkBridge.login();
        assertEquals(userId, next().getString("userid"));
        assertEquals("a valid token goes straight to the welcome", loginViews, loginViewsShown());

        // An unknown token, set both in the preferences and in SDKUtil, does not pass: login opens
        // a new login view and clears the stored token.
        PreferenceStore.setAccessToken(activity, "expired-token");
        SDKUtil.setAccessToken("expired-token");
        AivoSdkBridge.login();
        idleUntil(() -> loginViewsShown() == loginViews + 1);
        assertTrue(awaitDialog(LoginDialog3.class).isShowing());
        assertEquals("", PreferenceStore.getAccessToken(activity));
    }

    @Test
    public void welcomeCountdownAndLogout() throws Exception {
        click(openLogin(), 4);
        WelcomeDialog welcome = awaitDialog(WelcomeDialog.class);
        // Idling six seconds lets the welcome's countdown finish the login without a press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, awaitResult("login").getInt("status"));
        assertFalse(welcome.isShowing());

        AivoSdkBridge.login();
        // Id 8 on a fresh welcome leaves it: the login view returns and the stored token is
        // already cleared.
        click(awaitDialog(WelcomeDialog.class), 8);
        LoginDialog3 login = awaitDialog(LoginDialog3.class);
        assertTrue(login.isShowing());
        assertEquals("", PreferenceStore.getAccessToken(activity));

        // The activity goes during a countdown and the system closes its windows: the login is
        // not finished on its own.
        click(login, 4);
        awaitDialog(WelcomeDialog.class);
        int sent = results().size();
        // Destroying the activity and closing its windows during a countdown must send nothing
        // more to Unity, even after six seconds.
        controller.pause().stop().destroy();
        WindowManagerGlobal.getInstance().closeAll(activity.getWindow().getAttributes().token, null, "Activity");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(sent, results().size());
    }

    @Test
    public void linkGuestToIdAccount() throws Exception {
        click(openLogin(), 4);
        WelcomeDialog welcome = awaitDialog(WelcomeDialog.class);
        String guestId = SDKUtil.getUserID();
        // Id 9 opens the link dialog, and id 12 submits it after the same length and e-mail checks
        // that registering uses.
        click(welcome, 9);
        LoginDialog2 link = awaitDialog(LoginDialog2.class);
        assertLogoBeside(link, 1);

        type(link, "New account", "brave");
        type(link, "Password", "secret123");
        type(link, "E-mail", "brave@mail.example");
        click(link, 12);
        assertEquals("Notice: The account must have at least 6 characters.", awaitAlert());
        type(link, "New account", "braveheart");
        type(link, "Password", "secret");
        click(link, 12);
        assertEquals("Notice: The password must have at least 8 characters.", awaitAlert());
        type(link, "Password", "secret123");
        type(link, "E-mail", "");
        click(link, 12);
        assertEquals("Notice: Please enter an e-mail address.", awaitAlert());

        type(link, "E-mail", "brave@mail.example");
        click(link, 12);
        // On success the link dialog closes, a toast names the new ID, and the account is no
        // longer a guest.
        idleUntil(() -> !link.isShowing());
        assertEquals("The guest account is now the ID braveheart.", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceStore.isGuest(activity));
        assertNull("linked accounts have nothing to link", awaitDialog(WelcomeDialog.class).findViewById(9));
        JSONObject result = next();
        // The linked account keeps the guest's user id and takes the new name.
        assertEquals(guestId, result.getString("userid"));
        assertEquals("braveheart", SDKUtil.getUserName());
    }

    @Test
    public void serverFailuresShowTheirCodes() throws Exception {
        // A local server on a free loopback port that answers every path with 200 and an HTML
        // body.
        HttpServer garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbage.createContext("/", exchange -> {
            byte[] body = "<html>maintenance</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        garbage.start();
        LoginDialog3 login = openLogin();
        try {
            // With api_url pointed at it, the guest login gets a reply that is not JSON, and the
            // alert shows code -99.
            SDKUtil.api_url = "http://localhost:" + garbage.getAddress().getPort() + "/";
            click(login, 4);
            assertEquals("Error (-99): Could not reach the server. Please try again.", awaitAlert());
        } finally {
            garbage.stop(0);
        }
        click(login, 4);
        // Once that server has stopped, the next press must show code 404 in the same message.
        assertEquals("Error (404): Could not reach the server. Please try again.", awaitAlert());
    }
}
