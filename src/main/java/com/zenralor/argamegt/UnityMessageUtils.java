/*
 * Sends strings to the game engine: each method calls UnitySendMessage on the object named "Main
 * Camera" with a fixed method name and the data unchanged.
 */
package com.zenralor.argamegt;

import com.unity3d.player.UnityPlayer;

public class UnityMessageUtils {
    public static void payString(String sendData) {
        // The target method name here starts with a capital letter, unlike the other two.
        UnityPlayer.UnitySendMessage("Main Camera", "PayString", sendData);
    }

    public static void loginString(String sendData) {
        UnityPlayer.UnitySendMessage("Main Camera", "loginString", sendData);
    }

    public static void shareSuccess(String str) {
        UnityPlayer.UnitySendMessage("Main Camera", "shareSuccess", str);
    }
}
