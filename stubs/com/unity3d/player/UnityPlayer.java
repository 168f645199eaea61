/*
 * Stand-in for Unity's own UnityPlayer, which the Unity engine supplies at run time and no
 * registry serves. It holds only the two members BackButtonHelper uses: the activity Unity runs
 * in, and UnitySendMessage, which here logs what Unity would receive. It stays out of the jar.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
