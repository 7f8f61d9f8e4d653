/*
 * Runs catalog-event work on the IntentService worker thread, one intent at a time, and keeps the
 * SQLite events table and a single status-bar notification in step. A new event arrives as JSON,
 * is stored as unacknowledged, rebroadcast locally and timed for analytics. It is then folded into
 * a notification built from every unacknowledged row. Acknowledging, from the notification's
 * delete intent or an explicit request, cancels notifications and marks all rows acknowledged;
 * other actions delete one row or all of them. The static helpers each open and close their own
 * EventDbHelper, so other components can call them directly.
 */
package com.bravenia.robloxnotifier;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

public class EventService extends IntentService {
    private final static String TAG = "EventService";
    public final static String ACTION_ACKNOWLEDGE_EVENTS = "com.bravenia.robloxnotifier.ACKNOWLEDGE_EVENTS";
    public final static String ACTION_NEW_EVENT = "com.bravenia.robloxnotifier.NEW_EVENT";
    public final static String ACTION_DELETE_EVENT = "com.bravenia.robloxnotifier.DELETE_EVENT";
    public final static String ACTION_CLEAR_EVENTS = "com.bravenia.robloxnotifier.CLEAR_EVENTS";
    /**
     * Key for the event JSON, both in incoming intents and in the local broadcast passed on.
     */
    public final static String EXTRA_PARAM_ASSET = "asset";
    /**
     * A fixed id, so each notify replaces the previous notification instead of adding another, and
     * Picasso's icon update targets the same one.
     */
    private final static int notificationId = 5001;

    public EventService() {
        super("EventService");
    }

    /**
     * Flips isAcknowledged from 0 to 1 on every row still at 0; the empty argument array matches a
     * selection with no placeholders.
     */
    private void acknowledgeAllEvents() {
        EventDbHelper mDbHelper = new EventDbHelper(getApplicationContext());
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(EventColumns.COLUMN_NAME_IS_ACKNOWLEDGED, true);
        int rowsUpdated = db.update(
                EventColumns.TABLE_NAME,
                values,
                EventColumns.COLUMN_NAME_IS_ACKNOWLEDGED + " = 0",
                new String[] { }
        );
        db.close();
        mDbHelper.close();
        Log.d(TAG, "DONE WRITING TO DB: " + rowsUpdated);
    }

    /**
     * Turns each cursor row into a CatalogEvent by position: column i goes to the field named
     * COLUMN_NAMES[i], so the query must return columns in table order, as SELECT * does.
     * isAcknowledged has no case and is not read. An empty cursor yields an empty list, and the
     * cursor is closed here either way.
     */
    private static ArrayList<CatalogEvent> getEvents(Cursor cursor) {
        ArrayList<CatalogEvent> eventList = new ArrayList<CatalogEvent>();
        if (cursor.moveToFirst()) {
            do {
                CatalogEvent event = new CatalogEvent();
                for (int i = 0; i < EventColumns.COLUMN_NAMES.length; i++) {
                    switch (EventColumns.COLUMN_NAMES[i]) {
                        case EventColumns._ID:
                            event.id = cursor.getInt(i);
                            break;
                        case EventColumns.COLUMN_NAME_TIMESTAMP:
                            event.timestamp = cursor.getLong(i);
                            break;
                        case EventColumns.COLUMN_NAME_MESSAGE:
                            event.message = cursor.getString(i);
                            break;
                        case EventColumns.COLUMN_NAME_EVENT_TYPE_ID:
                            event.eventType = cursor.getInt(i);
                            break;
                        case EventColumns.COLUMN_NAME_ASSET_ID:
                            event.assetId = cursor.getInt(i);
                            break;
                        case EventColumns.COLUMN_NAME_ASSET_TYPE_ID:
                            event.assetTypeId = cursor.getInt(i);
                            break;
                        case EventColumns.COLUMN_NAME_NAME:
                            event.name = cursor.getString(i);
                            break;
                        case EventColumns.COLUMN_NAME_URL:
                            event.url = cursor.getString(i);
                            break;
                        case EventColumns.COLUMN_NAME_THUMBNAIL_URL:
                            event.thumbnailUrl = cursor.getString(i);
                            break;
                        case EventColumns.COLUMN_NAME_IS_LIMITED:
                            // Booleans come back as integers, and any nonzero value reads as true.
                            event.isLimited = cursor.getInt(i) != 0;
                            break;
                        case EventColumns.COLUMN_NAME_IS_LIMITED_UNIQUE:
                            event.isLimitedUnique = cursor.getInt(i) != 0;
                            break;
                        case EventColumns.COLUMN_NAME_PRICE_IN_ROBUX:
                            event.priceInRobux = cursor.getInt(i);
                            break;
                        case EventColumns.COLUMN_NAME_PRICE_IN_TICKETS:
                            event.priceInTickets = cursor.getInt(i);
                            break;
                        case EventColumns.COLUMN_NAME_IS_FREE:
                            event.isFree = cursor.getInt(i) != 0;
                            break;
                    }
                }
                eventList.add(event);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return eventList;
    }

    /**
     * Every stored event, highest id first.
     */
    public static ArrayList<CatalogEvent> getAllEvents(Context context) {
        EventDbHelper mDbHelper = new EventDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String query = "SELECT * FROM " +
                EventColumns.TABLE_NAME + " ORDER BY " +
                EventColumns._ID + " DESC";
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<CatalogEvent> events = getEvents(cursor);
        cursor.close();
        db.close();
        mDbHelper.close();
        return events;
    }

    /**
     * Deleting an id that is not stored changes nothing.
     */
    public static void deleteEvent(Context context, int id) {
        EventDbHelper mDbHelper = new EventDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Specify the where clause the rows we want to delete
        String selection = EventColumns._ID + " = ?";
        String[] selectionArgs = { Integer.toString(id) };
        db.delete(EventColumns.TABLE_NAME, selection, selectionArgs);
        db.close();
        mDbHelper.close();
    }

    /**
     * Empties the table but keeps it, so later inserts work without recreating it.
     */
    public static void deleteAllEvents(Context context) {
        EventDbHelper mDbHelper = new EventDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + EventColumns.TABLE_NAME);
        db.close();
        mDbHelper.close();
    }

    /**
     * Rows still at isAcknowledged 0; there is no ORDER BY, so they come in whatever order SQLite
     * returns.
     */
    private ArrayList<CatalogEvent> getUnacknowledgedEvents() {
        EventDbHelper mDbHelper = new EventDbHelper(getApplicationContext());
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String query = "SELECT * FROM " +
                EventColumns.TABLE_NAME + " WHERE " +
                EventColumns.COLUMN_NAME_IS_ACKNOWLEDGED + " = 0";
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<CatalogEvent> unacknowledgedEvents = getEvents(cursor);
        cursor.close();
        db.close();
        mDbHelper.close();
        return unacknowledgedEvents;
    }

    /**
     * Stores events already marked as seen, so they never appear in a notification.
     */
    public static void insertAcknowledgedEvents(Context context, CatalogEvent ...events) {
        insertEvents(context, true, events);
    }

    public static void insertUnacknowledgedEvents(Context context, CatalogEvent ...events) {
        insertEvents(context, false, events);
    }

    /**
     * All inserts run in one transaction, and each row keeps the event's own id as _ID. With
     * CONFLICT_IGNORE a duplicate id is skipped and insertWithOnConflict returns -1. Storing event
     * 7 a second time therefore leaves the existing row untouched, including its acknowledged
     * flag, and logs nothing.
     */
    private static void insertEvents(Context context, boolean acknowledged, CatalogEvent ...events) {
        EventDbHelper mDbHelper = new EventDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        for (CatalogEvent event: events) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(EventColumns._ID, event.id);
            initialValues.put(EventColumns.COLUMN_NAME_TIMESTAMP, event.timestamp);
            initialValues.put(EventColumns.COLUMN_NAME_MESSAGE, event.message);
            initialValues.put(EventColumns.COLUMN_NAME_EVENT_TYPE_ID, event.eventType);
            initialValues.put(EventColumns.COLUMN_NAME_ASSET_ID, event.assetId);
            initialValues.put(EventColumns.COLUMN_NAME_ASSET_TYPE_ID, event.assetTypeId);
            initialValues.put(EventColumns.COLUMN_NAME_NAME, event.name);
            initialValues.put(EventColumns.COLUMN_NAME_URL, event.url);
            initialValues.put(EventColumns.COLUMN_NAME_THUMBNAIL_URL, event.thumbnailUrl);
            initialValues.put(EventColumns.COLUMN_NAME_IS_LIMITED, event.isLimited);
            initialValues.put(EventColumns.COLUMN_NAME_IS_LIMITED_UNIQUE, event.isLimitedUnique);
            initialValues.put(EventColumns.COLUMN_NAME_PRICE_IN_ROBUX, event.priceInRobux);
            initialValues.put(EventColumns.COLUMN_NAME_PRICE_IN_TICKETS, event.priceInTickets);
            initialValues.put(EventColumns.COLUMN_NAME_IS_FREE, event.isFree);
            initialValues.put(EventColumns.COLUMN_NAME_IS_ACKNOWLEDGED, acknowledged);

            long rowId = db.insertWithOnConflict(EventColumns.TABLE_NAME, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            if (rowId > -1) {
                Log.d(TAG, "Inserted row: " + rowId);
            }
        }
        // Marks the transaction for commit; without this call endTransaction would roll back every
        // insert.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        mDbHelper.close();
    }

    /**
     * Reports how long the event took to arrive as now minus event.timestamp, both compared as
     * epoch milliseconds. An event stamped 1500 ms before now is sent with value 1500; a timestamp
     * ahead of this device's clock gives a negative value.
     */
    private void reportLatencyToGA(CatalogEvent event) {
        // Report latency to Google Analytics
        Log.d(TAG, "Calling report latency");
        AnalyticsApplication app = (AnalyticsApplication) getApplication();
        // Get tracker.
        Tracker mTracker = app.getDefaultTracker();

        // The hit is flagged non-interaction and then dispatched at once instead of waiting in the
        // local queue.
        long current = new Date().getTime();
        // Subtract from the timestamp
        long delayInMilliseconds = current - event.timestamp;

        // Build and send event.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Latency")
                .setValue(delayInMilliseconds)
                .setAction("Event Received")
                .setNonInteraction(true)
                .build());

        // Manually dispatch
        GoogleAnalytics.getInstance(getBaseContext()).dispatchLocalHits();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Each branch is chosen by the action string; unknown actions are only logged.
        switch (intent.getAction()) {
            case ACTION_NEW_EVENT:
                // First, we receive the notification
                String json = intent.getStringExtra(EXTRA_PARAM_ASSET);
                Gson gson = new Gson();
                // Gson maps JSON keys onto CatalogEvent's field names; keys with no matching field
                // are ignored, and fields missing from the JSON keep their defaults.
                CatalogEvent event = gson.fromJson(json, CatalogEvent.class);

                // We set it to "unacknowledged" as it is current/new and visible especially
                // when it comes from push.
                insertUnacknowledgedEvents(getApplicationContext(), event);

                // Then, MainActivity can end up displaying it
                Intent broadcastIntent = new Intent(ACTION_NEW_EVENT);
                // The raw JSON is forwarded unchanged, so listeners parse the same payload.
                broadcastIntent.putExtra(EXTRA_PARAM_ASSET, json);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

                // Finally, we report the latency and show the notification for it
                reportLatencyToGA(event);

                // Must come after the insert: the notification is built from unacknowledged rows
                // in the database, so the new event is included only once it is stored.
                showNotification();
                break;
            case ACTION_ACKNOWLEDGE_EVENTS: {
                // Cancels every notification this app posted, then marks rows acknowledged, so the
                // next new event starts a count of one.
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                acknowledgeAllEvents();
                break;
            }
            case ACTION_CLEAR_EVENTS: {
                deleteAllEvents(getApplicationContext());
                break;
            }
            case ACTION_DELETE_EVENT: {
                // The id travels as a string extra; a missing or non-numeric value makes parseInt
                // throw.
                int idToDelete = Integer.parseInt(intent.getStringExtra("id"));
                deleteEvent(getApplicationContext(), idToDelete);
                break;
            }
            default: {
                Log.d(TAG, "Unhandled intent " + intent.getAction());
                break;
            }
        }
    }

    /**
     * Sends ACTION_ACKNOWLEDGE_EVENTS back to this service when the notification is swiped away.
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
     */
    protected PendingIntent getNotificationDismissedIntent() {
        Intent intent = new Intent(this, EventService.class);
        intent.setAction(EventService.ACTION_ACKNOWLEDGE_EVENTS);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Post a notification for the unacknowledged events.
    public void showNotification() {
        Context context = getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // If notifications are turned off, acknowledge all current/upcoming events and cancel all notifications
        if (!sharedPref.getBoolean(getString(R.string.notifications_enabled_setting), true)) {
            acknowledgeAllEvents();
            notificationManager.cancelAll();
        } else {
            // Read from the database, so the text below covers every event not yet acknowledged,
            // not just the newest.
            ArrayList<CatalogEvent> unacknowledgedEvents = getUnacknowledgedEvents();
            // Prepare intent which is triggered if the notification is selected
            Intent resultIntent = new Intent(this, MainActivity.class);

            // Extra information on the intent to dismiss previous messages
            resultIntent.putExtra(EventService.ACTION_ACKNOWLEDGE_EVENTS, true);

            // This ensures that navigating backward from the Activity leads out of your application to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(MainActivity.class);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // FLAG_ONE_SHOT lets this tap intent be sent only once.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_ONE_SHOT
                    );

            // Prepare base notification
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setSmallIcon(R.drawable.ic_action_systemicon)
                            .setDeleteIntent(getNotificationDismissedIntent())
                            .setContentIntent(resultPendingIntent);

            Resources resources = getResources();
            Resources systemResources = Resources.getSystem();

            // Add blinking light pattern if "Blink LED" setting enabled
            if (sharedPref.getBoolean(getString(R.string.blink_led_setting), false)) {
                int onColor = Color.GRAY;
                // Platform LED timings are looked up by resource name. Both names must exist,
                // since getIdentifier gives 0 for an unknown name and getInteger(0) throws.
                int onMs = resources.getInteger(systemResources.getIdentifier("config_defaultNotificationLedOn", "integer", "android"));
                int offMs = resources.getInteger(systemResources.getIdentifier("config_defaultNotificationLedOff", "integer", "android"));
                mBuilder.setLights(onColor, onMs, offMs);
            }

            // Add default notification sound if "Sound" setting enabled
            if (sharedPref.getBoolean(getString(R.string.sound_enabled_setting), true)) {
                mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }

            // Turn off vibration if "Vibrate" setting disabled
            if (!sharedPref.getBoolean(getString(R.string.vibration_enabled_setting), true)) {
                // A null pattern clears any vibration pattern set on the builder.
                mBuilder.setVibrate(null);
            }

            // Prepare notification text
            if (unacknowledgedEvents.size() == 0) {
                // No notification needed
                Log.d(TAG, "No notifications to show");
                // Also removes an older notification, for example when the new event's id was
                // already stored as acknowledged and its insert was ignored.
                notificationManager.cancelAll();
            } else {
                Notification notification;
                if (unacknowledgedEvents.size() == 1) {
                    final CatalogEvent event = unacknowledgedEvents.get(0);
                    // Builds a price prefix from raw numbers, each part ending in a bullet. Free
                    // with 25 tickets gives FREE • Tix 25 • before the name, and sold-out events
                    // get no prefix.
                    String cost = "";
                    String bullet = " \u2022 ";
                    if (event.shouldShowPrice()) {
                        cost += event.isFree ? "FREE" + bullet : "";
                        cost += event.priceInRobux != 0 ? "R$ " + event.priceInRobux + bullet : "";
                        cost += event.priceInTickets != 0 ? "Tix " + event.priceInTickets + bullet : "";
                    }
                    notification = mBuilder
                            .setContentTitle(event.message)
                            .setContentText(cost + event.name)
                            .build();

                    final Notification iconNotification = notification;
                    // The icon is filled in after the build by updating this notification's
                    // content view in place.
                    final RemoteViews contentView = notification.contentView;

                    // Picasso must be started on the main thread while onHandleIntent runs on a
                    // worker, so the load is posted to the main looper. When the image arrives,
                    // Picasso sets it into the icon view and re-posts the notification under
                    // notificationId.
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Picasso.with(getApplicationContext()).load(event.getThumbnailUrl()).into(contentView, android.R.id.icon, notificationId, iconNotification);
                        }
                    });
                } else {
                    // Summary form: three events give the title 3 new events, with one inbox line
                    // per event below it.
                    mBuilder
                            .setContentTitle(unacknowledgedEvents.size() + " new events")
                            .setContentText("Roblox Notifier");
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                    for (CatalogEvent e : unacknowledgedEvents) {
                        Spannable sb = new SpannableString(e.message + "   " + e.name);
                        // Only the message part is bold, and three spaces separate it from the
                        // name.
                        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, e.message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        inboxStyle.addLine(sb);
                    }
                    notification = mBuilder
                            .setStyle(inboxStyle)
                            .build();
                }

                // Uses the same id as before, so this replaces any earlier notification rather
                // than stacking.
                notificationManager.notify(notificationId, notification);
            }
        }
    }
}
