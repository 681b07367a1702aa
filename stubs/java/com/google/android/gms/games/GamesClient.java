// Stand-in for Google Play Games (not served): the stand-in shows no game popups.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    public void setViewForPopups(View view) {
    }
}
