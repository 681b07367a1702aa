package io.seltavex.android.sdk.unity;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity player activity that initializes the SDK through SdkManagerUnity right after the Unity
 * player is created.
 */
public class SdkUnityPlayerActivity extends UnityPlayerActivity
{
    private static final String LOG_TAG = SdkUnityPlayerActivity.class.getSimpleName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SdkManagerUnity.playerActivityOnCreate(this, savedInstanceState);
    }
}
