/*
 * Stand-in for the Unity engine's UnityPlayer (host program, not rebuilt): it keeps the current
 * activity and prints each message that the Android side sends to a Unity game object.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Prints one line per message, so a run shows what Unity would receive.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
