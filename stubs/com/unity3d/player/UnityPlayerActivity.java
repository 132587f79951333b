package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's activity, which hosts the Unity player. Here it is a plain
 * Activity, so that MainActivity runs without the engine.
 */
public class UnityPlayerActivity extends Activity {
}
