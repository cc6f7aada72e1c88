// A stand-in for Unity's own UnityPlayer, which Unity brings to a game and which cannot be had here.
// It holds only what the plug-in uses, and prints and keeps each message that Unity would receive.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** What Unity received, each as {@code gameObject.method(message)}. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println(line);
        messages.add(line);
    }
}
