/*
 * Broadcast receiver whose onReceive ignores every intent it is given.
 */
package com.sollevel.malith.naginimusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaScanFileReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }

}
