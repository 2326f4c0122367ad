package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player. UnitySendMessage logs each message and keeps it, as
 * {object, method, argument}, so a run can read what reached Unity.
 */
public class UnityPlayer {
    public static final List<String[]> messages = new ArrayList<String[]>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String arg) {
        Log.d("UnityPlayer", gameObject + "." + method + "(" + arg + ")");
        messages.add(new String[] { gameObject, method, arg });
    }
}
