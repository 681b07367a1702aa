/*
 * Stand-in for the Unity engine's player activity (host program, not rebuilt): a plain activity
 * that makes itself UnityPlayer.currentActivity, as the engine's player does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
