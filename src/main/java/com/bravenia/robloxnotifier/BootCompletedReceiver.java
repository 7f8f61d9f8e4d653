/*
 * Starts RegistrationIntentService for any broadcast delivered here, whatever its action, since
 * the intent is never checked.
 */
package com.bravenia.robloxnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static String TAG = "BootCompletedReceiver";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Log.d(TAG, "Starting up");
        Intent pushIntent = new Intent(ctx, RegistrationIntentService.class);
        ctx.startService(pushIntent);
    }
}
