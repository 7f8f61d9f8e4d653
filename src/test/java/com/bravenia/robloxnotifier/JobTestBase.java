/*
 * Starts a local backend on a free port before each test, with an events file that tests can
 * rewrite, and stops it and deletes the file afterwards. Setup seeds ids 1 and 2, so a test that
 * fetches expects those two. The helpers launch MainActivity and read back what the list, the
 * database and the notification manager hold. They also feed GCM pushes and run started services
 * by hand, since Robolectric records started services without running them.
 */
package com.bravenia.robloxnotifier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs the app under Robolectric against the backend stand-in, which the proxy setting points the
 * app's backend host at, and runs the services that the app starts as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    /**
     * The same application the app code runs in, so its database and preferences are the ones
     * asserted on.
     */
    protected final Application application = RuntimeEnvironment.getApplication();
    protected Path eventsFile;
    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // The file is written before the server starts, so the first request already finds the
        // seeded list.
        eventsFile = Files.createTempFile("events", ".json");
        serve(event(1, "Released"), event(2, "Went for sale"));
        // Port 0 lets the system pick a free port, which the proxy port setting below reads back.
        backend = new BackendServer(0, eventsFile);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(backend.port()));
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        Files.deleteIfExists(eventsFile);
    }

    protected void serve(CatalogEvent... events) throws Exception {
        // Overwrites the file, and the server rereads it on each GET /events, so the next fetch
        // serves exactly these events.
        Files.write(eventsFile, new Gson().toJson(events).getBytes(StandardCharsets.UTF_8));
    }

    protected static CatalogEvent event(int id, String message) {
        CatalogEvent event = new CatalogEvent();
        event.id = id;
        // Five minutes in the past, which a row is expected to show as "5 min. ago".
        event.timestamp = System.currentTimeMillis() - 5 * 60 * 1000;
        event.message = message;
        event.name = "Item " + id;
        event.assetId = 100 + id;
        // The type is stored as its ordinal.
        event.eventType = CatalogEventType.RELEASED.ordinal();
        return event;
    }

    protected MainActivity launch(Intent intent) {
        // setup() runs the activity through create, start and resume, so any fetch or load it
        // starts there has already begun.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static List<Integer> ids(List<CatalogEvent> events) {
        List<Integer> ids = new ArrayList<>();
        for (CatalogEvent event : events) {
            ids.add(event.id);
        }
        return ids;
    }

    protected static List<Integer> ids(ListView list) {
        // getItemAtPosition reads through the adapter, so the ids come out in displayed order.
        List<CatalogEvent> events = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            events.add((CatalogEvent) list.getItemAtPosition(i));
        }
        return ids(events);
    }

    /** The text of a row's view, or null where the row hides it. */
    protected static String shown(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    protected boolean isAcknowledged(int id) {
        // A separate helper opens the same database file the app writes to.
        SQLiteDatabase db = new EventDbHelper(application).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT " + EventColumns.COLUMN_NAME_IS_ACKNOWLEDGED + " FROM "
                + EventColumns.TABLE_NAME + " WHERE " + EventColumns._ID + " = ?", new String[] { Integer.toString(id) })) {
            // A missing row fails the test rather than counting as unacknowledged.
            assertTrue(cursor.moveToFirst());
            // The flag is stored as an integer, and any nonzero value counts as acknowledged.
            return cursor.getInt(0) != 0;
        } finally {
            db.close();
        }
    }

    protected Notification notification() {
        List<Notification> shown = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the first notification is checked; null means none is showing, which is how tests
        // detect a cancel.
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** Runs the main looper, to which the app's threads deliver, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // After ten seconds without the condition, the assert fails the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs tasks posted to the paused main looper; the short sleep gives background
            // threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    @SuppressWarnings("unchecked")
    protected void runService(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            // An IntentService runs onHandleIntent synchronously here; any other service gets
            // onStartCommand with start id 1.
            Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
        } else {
            Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
        }
        // Runs what the service posted to the main thread, such as list updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void runStartedServices() throws Exception {
        Intent intent;
        // Loops until the queue is empty, so services started by a service that ran here are also
        // run.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            runService(intent);
        }
    }

    /** Delivers a push to MyGcmListenerService as GCM hands it over. */
    protected void deliver(String messageType, String key, String value) throws Exception {
        // The "from" extra names a topic sender; the listener removes it and receives the other
        // extras as the message data.
        runService(new Intent(application, MyGcmListenerService.class)
                .putExtra("from", "/topics/catalog")
                .putExtra("messageType", messageType)
                .putExtra(key, value));
    }

    /**
     * Delivers the push, then runs every service the listener started in response.
     */
    protected void push(String messageType, String key, String value) throws Exception {
        deliver(messageType, key, value);
        runStartedServices();
    }
}
