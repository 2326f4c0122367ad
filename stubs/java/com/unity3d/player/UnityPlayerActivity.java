package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity. The engine and its renderer are not part of
 * this build: the activity is a plain Activity that the game activity extends.
 */
public class UnityPlayerActivity extends Activity {
}
