/*
 * Receives the broadcast that the PhoneStatus share chooser fires when the user picks a target,
 * and sends "0" to ReceiveSharing on the object named in PhoneStatus._unity_object_name.
 */
package com.evtenix.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class PhoneStatusBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        String type = data.getString("Type");
        if(type.contains("Sharing")) {
            UnityPlayer.UnitySendMessage(PhoneStatus._unity_object_name,"ReceiveSharing","0");
        }
    }
}
