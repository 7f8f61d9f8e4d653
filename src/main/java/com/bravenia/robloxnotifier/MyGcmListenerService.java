/*
 * Turns each incoming GCM message into an EventService intent. The messageType field picks the
 * action, and only the payload that action needs is copied as an extra before the service is
 * started. Messages from topics follow the same path as direct ones.
 */
package com.bravenia.robloxnotifier;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Handles messages received from GCM
 */
public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "From: " + from);
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }

        // messageType selects the EventService action. Unknown or missing types are logged and
        // start no service.
        String messageType = data.getString("messageType", "");
        Intent serviceIntent = new Intent(this, EventService.class);
        switch (messageType) {
            case "newEvent":
            {
                serviceIntent.setAction(EventService.ACTION_NEW_EVENT);
                // The message field becomes the asset extra; if the field is missing, the extra is
                // null.
                serviceIntent.putExtra(EventService.EXTRA_PARAM_ASSET, data.getString("message"));
                break;
            }
            case "deleteEvent":
            {
                serviceIntent.setAction(EventService.ACTION_DELETE_EVENT);
                // The id travels under the literal key "id", not an EventService constant, so the
                // reading side has to use that same key.
                serviceIntent.putExtra("id", data.getString("id"));
                break;
            }
            case "clearEvents":
            {
                serviceIntent.setAction(EventService.ACTION_CLEAR_EVENTS);
                // no extras
                break;
            }
            default:
            {
                Log.d(TAG, "Unhandled messageType " + messageType);
                // Returning here, rather than breaking, keeps startService from running with an
                // intent that has no action.
                return;
            }
        }
        startService(serviceIntent);
    }
}
