package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player. UnitySendMessage writes one log line under the tag
 * "Unity" with the GameObject, the method and the message, where Unity would call that method.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
