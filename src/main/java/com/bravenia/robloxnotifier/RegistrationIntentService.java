/*
 * Fetches the token for the app's GCM sender ID on IntentService's worker thread, then posts it as
 * a form field to the register endpoint. Any exception along the way, from the token lookup to a
 * refused connection, is logged and recorded as unsent; it does not end the service.
 */
package com.bravenia.robloxnotifier;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Gets this device's GCM token and sends it to the backend, which pushes events to it. Whether
 * that worked is stored under QuickstartPreferences.SENT_TOKEN_TO_SERVER, and
 * REGISTRATION_COMPLETE is broadcast either way.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";
    // On the same host as MainActivity's EVENTS_URL
    private static final String REGISTER_URL = "http://robloxnotifier.example/register";

    /**
     * IntentService uses this name for its worker thread.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts false, so a thrown step or any status other than 200 is stored as unsent.
        boolean sent = false;
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM");
            HttpURLConnection connection = (HttpURLConnection) new URL(REGISTER_URL).openConnection();
            connection.setDoOutput(true);
            OutputStream body = connection.getOutputStream();
            // The token is URL-encoded so it is a valid form value; setDoOutput above makes this
            // request a POST.
            body.write(("token=" + URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8"));
            body.close();
            sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
        } catch (Exception e) {
            Log.d(TAG, "Failed to send the token to the server", e);
        }
        // Runs outside the try, so a failed run overwrites an earlier true with false.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent)
                .apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
