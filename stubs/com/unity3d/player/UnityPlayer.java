// Stand-in for the Unity engine's player, which can't run here: each message sent to the game is
// written to the Android log under the tag "Unity", where the example and the tests read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
