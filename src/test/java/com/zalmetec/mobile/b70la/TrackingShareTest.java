/*
 * Tracking calls on AivoSdkBridge are checked through the log lines that Robolectric's ShadowLog
 * records under the AppsFlyer and FirebaseAnalytics tags. Share calls are checked by taking the
 * activity the bridge started for a result, answering it with receiveResult, and reading the
 * bridge's result for that call. Some assertions compare positions in the log, such as the last
 * entries or a slice taken after a saved count, so they depend on the order in which the calls are
 * made.
 */
package com.zalmetec.mobile.b70la;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;
import com.meldevo.sdk.models.SdkConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Jobs 9 and 10: tracking calls and Facebook shares as Unity makes them. */
@RunWith(RobolectricTestRunner.class)
public class TrackingShareTest extends AppHarness {

    /**
     * Returns the messages for the tag in recorded order, as a new list on each call.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    @Test
    public void tracking() {
        // Waits until logId is non-empty, so the later change check compares against a real first
        // value and not against the startup state.
        idleUntil(() -> !SdkConfig.logId.isEmpty());
        String firstLogId = SdkConfig.logId;
        AivoSdkBridge.sdkTrackingAppOpen("s1", "role-7", "Lan");
        idleUntil(() -> !SdkConfig.logId.equals(firstLogId));

        // Saves the current count, so the slice below holds only the events logged by this loop.
        int before = logs("AppsFlyer").size();
        // Six ids (0 to 5) go in but only five events are expected, so one id logs nothing; the
        // other five appear in the order asserted below.
        for (int eventId = 0; eventId <= 5; eventId++) AivoSdkBridge.trackingAFLevelEvent(eventId, "12");
        // Each logs call builds a fresh list, and subList(before, size) keeps only the new
        // entries.
        List<String> events = logs("AppsFlyer").subList(before, logs("AppsFlyer").size());
        assertEquals(5, events.size());
        assertTrue(events.get(0).startsWith("event af_start_trial {"));
        assertTrue(events.get(1).startsWith("event af_tutorial_completion {"));
        assertTrue(events.get(2).startsWith("event af_level_achieved {") && events.get(2).contains("af_level=12"));
        assertTrue(events.get(3).startsWith("event af_achievement_unlocked {") && events.get(3).contains("af_level=12"));
        assertTrue(events.get(4).startsWith("event af_spent_credits {") && events.get(4).contains("af_level=12"));

        AivoSdkBridge.trackAFEvent("af_custom", "{\"score\":12,\"mode\":\"pvp\"}");
        AivoSdkBridge.trackAFEvent("af_broken", "not json");
        // The "not json" call came last, yet the last entry is af_custom, which shows that invalid
        // JSON adds no AppsFlyer line.
        String custom = logs("AppsFlyer").get(logs("AppsFlyer").size() - 1);
        assertTrue(custom, custom.startsWith("event af_custom {") && custom.contains("score=12") && custom.contains("mode=pvp"));

        AivoSdkBridge.trackingFirebaseEvent("level_up", "{\"level\":3}");
        AivoSdkBridge.setUserIdOnFirebase("u-9");
        List<String> firebase = logs("FirebaseAnalytics");
        // The JSON {"level":3} is logged as "level=3" after the event name, and the user id call
        // adds the line after it.
        assertEquals("event level_up level=3", firebase.get(firebase.size() - 2));
        assertEquals("user id u-9", firebase.get(firebase.size() - 1));
    }

    private ShadowActivity.IntentForResult nextShare(String contentType) {
        // Takes the next activity started for a result, which leaves the queue ready for the next
        // share.
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShareDialog.ACTION_SHARE, share.intent.getAction());
        assertEquals(CallbackManager.SHARE_REQUEST_CODE, share.requestCode);
        assertEquals(contentType, share.intent.getStringExtra("content_type"));
        return share;
    }

    @Test
    public void share() throws Exception {
        AivoSdkBridge.shareLinkToFacebook("https://svlegend.example/invite");
        ShadowActivity.IntentForResult share = nextShare("ShareLinkContent");
        // RESULT_OK together with a post_id extra is reported as status 1.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, new Intent().putExtra("post_id", "p-1"));
        assertEquals(1, awaitResult("shareLinkToFacebook").getInt("status"));

        // Robolectric's MediaStore gives every URI a bitmap, so the unreadable (-3) branch is not reached here.
        AivoSdkBridge.sharePhotoToFacebook("content://media/external/images/media/7");
        share = nextShare("SharePhotoContent");
        // RESULT_CANCELED with no data is reported as status -2.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        assertEquals(-2, awaitResult("sharePhotoToFacebook").getInt("status"));

        AivoSdkBridge.shareVideoToFacebook("file:///sdcard/clip.mp4");
        share = nextShare("ShareVideoContent");
        // RESULT_OK alone does not mean success: an error extra turns the result into status -1,
        // with the extra's text as the message.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, new Intent().putExtra("error", "The video is too long."));
        JSONObject result = awaitResult("shareVideoToFacebook");
        assertEquals(-1, result.getInt("status"));
        assertEquals("The video is too long.", result.getString("message"));
    }
}
