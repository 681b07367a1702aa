package io.seltavex.android.sdk.unity;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity player activity that initializes the SDK through SdkManagerUnity right after the Unity
 * player is created, and hands it each code result that the activity is resumed with.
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

    @Override
    protected void onResume()
    {
        super.onResume();
        SdkManagerUnity.playerActivityOnResume(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // onResume reads a result carried by the new intent through getIntent().
        setIntent(intent);
    }
}
