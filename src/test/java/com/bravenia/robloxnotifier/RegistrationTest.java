package com.bravenia.robloxnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;

/**
 * Checks that the registration service posts a token the backend accepts and records whether it
 * was sent. Completion is broadcast exactly once per run, even when the server is down. A boot
 * broadcast also starts the registration.
 */
public class RegistrationTest extends JobTestBase {
    /**
     * Counts the REGISTRATION_COMPLETE broadcasts caught by the receiver that is registered before
     * each test.
     */
    private int completions;

    @Before
    public void countCompletions() {
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completions++;
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    private boolean sentTokenToServer() {
        return PreferenceManager.getDefaultSharedPreferences(application)
                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
    }

    private Intent nextStartedRegistration() {
        Intent started = shadowOf(application).getNextStartedService();
        // Fails unless the next started service is the registration service.
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void firstLaunchSendsTheTokenToTheBackend() throws Exception {
        // A stored event keeps the launch from fetching, so the token is the first thing the
        // backend logs.
        EventService.insertAcknowledgedEvents(application, event(1, "Stored"));
        launch(null);

        runService(nextStartedRegistration());
        // The saved token is a random UUID string: 36 characters of hex digits and dashes.
        assertTrue(backend.received.get(0).matches("token [-0-9a-f]{36}"));
        assertTrue(sentTokenToServer());
        assertEquals(1, completions);
    }

    @Test
    public void aServerThatIsDownLeavesTheTokenUnsent() throws Exception {
        // With the server stopped the post fails, the exception is caught, and completion is still
        // broadcast.
        backend.stop();
        runService(new Intent(application, RegistrationIntentService.class));
        assertFalse(sentTokenToServer());
        assertEquals(1, completions);
    }

    @Test
    public void bootStartsTheRegistration() {
        // Idling the main looper delivers the broadcast to the boot receiver, which must start the
        // registration.
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        nextStartedRegistration();
    }
}
