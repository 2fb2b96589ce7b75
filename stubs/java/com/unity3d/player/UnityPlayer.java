package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine, the host that loads this plugin; the engine itself is not
 * rebuilt here. It holds the activity that the plugin works in and prints each message that the
 * plugin sends to a Unity GameObject, so a run shows what Unity receives.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Unity delivers the call to the named GameObject; this stub only prints it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
