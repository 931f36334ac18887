// Stand-in for Unity's UnityPlayer: there is no C# side here, so UnitySendMessage only logs the
// game object, the method and the message under the tag "UnitySendMessage".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + ": " + message);
    }
}
