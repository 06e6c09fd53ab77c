// Stand-in for the Unity engine, which loads the plug-in in a game: only the members the plug-in
// uses. Messages to the game are printed instead of delivered.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + " " + method + " " + message);
    }
}
