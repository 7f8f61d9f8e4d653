package com.bravenia.robloxnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Color;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

/**
 * Sends GCM pushes through the listener service and the services it starts, then checks the stored
 * events, the on-screen list, the notification and the analytics log. It also covers delete and
 * clear pushes and ignored message types. Other cases check that the notification's delete and
 * content intents acknowledge events and that the settings switches change or suppress the
 * notification.
 */
public class PushTest extends JobTestBase {

    private void pushEvent(CatalogEvent event) throws Exception {
        // A new-event push carries the whole event as JSON under "message".
        push("newEvent", "message", new Gson().toJson(event));
    }

    private SwitchPreference setting(PreferenceScreen screen, int key) {
        return (SwitchPreference) screen.findPreference(application.getString(key));
    }

    @Test
    public void newEventIsStoredListedNotifiedAndReported() throws Exception {
        ListView list = launch(null).findViewById(R.id.listView);
        // Waits for the launch fetch of ids 1 and 2, so the push lands on a loaded list.
        waitUntil(() -> list.getCount() == 2);
        CatalogEvent event = event(3, "Went for sale");
        event.priceInRobux = 100;

        pushEvent(event);
        // A pushed event stays unacknowledged until the notification is dismissed or opened.
        assertFalse(isAcknowledged(3));
        assertEquals(Arrays.asList(3, 2, 1), ids(list));
        Notification notification = notification();
        assertEquals("Went for sale", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is the R$ price, a bullet, then the item name.
        assertEquals("R$ 100 \u2022 Item 3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String analytics = ShadowLog.getLogsForTag("GoogleAnalytics").toString();
        // The push path sends a latency hit tagged with the app version and dispatches it at once.
        assertTrue(analytics.contains("category=Latency, value="));
        assertTrue(analytics.contains("from app version 1.0"));
        assertTrue(analytics.contains("dispatch local hits"));

        pushEvent(event(4, "Released"));
        // With events 3 and 4 both unacknowledged, the title becomes a count.
        assertEquals("2 new events", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void deleteAndClearPushesRemoveEventsAndAnUnknownTypeStartsNothing() throws Exception {
        EventService.insertAcknowledgedEvents(application, event(1, "a"), event(2, "b"), event(3, "c"));

        push("deleteEvent", "id", "2");
        assertEquals(Arrays.asList(3, 1), ids(EventService.getAllEvents(application)));

        // An unknown or missing message type starts no service at all.
        deliver("somethingElse", "id", "3");
        deliver(null, "id", "3");
        assertNull(shadowOf(application).getNextStartedService());

        // The clear push carries no data, so the key and value are null.
        push("clearEvents", null, null);
        assertTrue(EventService.getAllEvents(application).isEmpty());
    }

    @Test
    public void dismissingOrOpeningTheNotificationMarksEverythingRead() throws Exception {
        pushEvent(event(3, "Released"));
        // Runs the service behind the notification's delete intent, as a swipe-away would.
        runService(shadowOf(notification().deleteIntent).getSavedIntent());
        assertNull(notification());
        assertTrue(isAcknowledged(3));

        pushEvent(event(4, "Released"));
        // Opening the notification launches MainActivity, and the services it starts then cancel
        // the notification and mark the event read.
        launch(shadowOf(notification().contentIntent).getSavedIntent());
        runStartedServices();
        assertNull(notification());
        assertTrue(isAcknowledged(4));
    }

    @Test
    public void settingsScreenKeepsTheSwitchesThatNotificationsFollow() throws Exception {
        MainActivity activity = launch(null);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Four switches: notifications, LED, vibration and sound.
        assertEquals(4, screen.getPreferenceCount());
        assertTrue(setting(screen, R.string.notifications_enabled_setting).isChecked());
        assertFalse(setting(screen, R.string.blink_led_setting).isChecked());
        assertTrue(setting(screen, R.string.vibration_enabled_setting).isChecked());

        pushEvent(event(3, "Released"));
        // Sound is on by default and uses the system default notification sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification().sound);

        // setChecked writes the default preferences at once, so the next push's notification
        // follows it.
        setting(screen, R.string.blink_led_setting).setChecked(true);
        setting(screen, R.string.sound_enabled_setting).setChecked(false);
        pushEvent(event(4, "Released"));
        // With the LED switch on, the notification's light is gray.
        assertEquals(Color.GRAY, notification().ledARGB);
        assertNull(notification().sound);

        setting(screen, R.string.notifications_enabled_setting).setChecked(false);
        pushEvent(event(5, "Released"));
        // With notifications off, nothing is shown and the event is stored already acknowledged.
        assertNull(notification());
        assertTrue(isAcknowledged(5));
    }
}
