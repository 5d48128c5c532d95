/*
 * Stand-in for the Unity host's player class: the game itself is not rebuilt here. A message that
 * native code sends to a game object is logged under the tag "Unity" (and printed), so a run shows
 * what Unity would receive.
 */
package com.unity3d.player;

import android.util.Log;

public final class UnityPlayer {
    private UnityPlayer() {}

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + " " + message;
        Log.i("Unity", line);
        System.out.println("Unity <- " + line);
    }
}
