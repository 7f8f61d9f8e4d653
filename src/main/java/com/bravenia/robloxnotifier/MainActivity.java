/*
 * Shows stored catalog events in a pull-to-refresh list and keeps that list in step with the local
 * database. On creation it reads the database and fetches from the server only when no rows are
 * stored; a swipe always fetches. Each fetched JSON body is parsed with Gson and stored, then the
 * list is rebuilt from the database. A local broadcast receiver, registered in onCreate and
 * removed in onDestroy, reloads the list when new events arrive. Tapping a row opens that item's
 * mobile page, and the first launch starts device registration.
 */
package com.bravenia.robloxnotifier;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "MainActivity";
    private static final String LOADED_EVENTS_FROM_SERVER = "LOADED_EVENTS_FROM_SERVER";
    private static final String EVENTS_URL = "http://robloxnotifier.example/events";

    // Keys for preferences
    public static final String KEY_PREFS_FIRST_LAUNCH = "first_launch";

    /**
     * Swipe refresh layout for swiping down to refresh
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Adapter behind the list; every load clears it and then refills it, so the list mirrors the
     * database instead of growing with duplicates.
     */
    private EventAdapter listViewAdapter;

    // Created in onCreate, once the activity has a base context
    private RequestQueue queue;

    /**
     * Queues a GET for the event feed. Volley delivers both callbacks on the main thread, and both
     * stop the refresh spinner, so a swipe ends whether the request succeeds or fails. Needs queue
     * to be set, which onCreate does before loadEvents can reach this.
     */
    private void checkServerForNewEvents() {
        StringRequest stringRequest = new StringRequest(EVENTS_URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Parse the JSON response
                        CatalogEvent[] eventsFromJson = null;
                        try {
                            // Expects a JSON array of events. An empty body makes Gson return
                            // null, which, like a syntax error, skips the insert below but still
                            // reloads the list from the database.
                            eventsFromJson = new Gson().fromJson(response, CatalogEvent[].class);
                        } catch (JsonSyntaxException exception) {
                            // A malformed body stores nothing, like an empty one
                        }

                        // Persist events to db
                        if (eventsFromJson != null) {
                            // The list below is read back from the database rather than taken from
                            // this response, so it also shows rows stored earlier.
                            EventService.insertAcknowledgedEvents(getApplicationContext(), eventsFromJson);
                        }

                        // Reload the list from the local db
                        MainActivity.this.listViewAdapter.clear();
                        MainActivity.this.listViewAdapter.addAll(EventService.getAllEvents(getApplicationContext()));

                        swipeRefreshLayout.setRefreshing(false);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
        queue.add(stringRequest);
    }

    /**
     * Replace the list contents with the given events
     */
    private void loadEventsFromLocalDatabase(ArrayList<CatalogEvent> events) {
        // Clearing first makes this a full replace: events such as [a, b] leave exactly two rows,
        // whatever was shown before.
        listViewAdapter.clear();
        listViewAdapter.addAll(events);
    }

    private void loadEvents() {
        // Posting to the main looper runs the check after the current main-thread work, such as
        // the rest of onCreate, has finished; the database read itself still runs on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                ArrayList<CatalogEvent> events = EventService.getAllEvents(getApplicationContext());
                // Any stored row means no network call here; the server is asked only when the
                // database is empty, or later by a swipe.
                if(events.size() > 0)
                {
                    Log.d(TAG, "Loading events from local db");
                    loadEventsFromLocalDatabase(events);
                }
                else
                {
                    Log.d(TAG, "Fetching events from remote db");
                    checkServerForNewEvents();
                }
            }
        });
        
    }

    @Override
    public void onRefresh()
    {
        // A swipe skips the database check and always asks the server.
        checkServerForNewEvents();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before loadEvents or a swipe can add a request, since checkServerForNewEvents
        // uses the queue without a null check.
        queue = Volley.newRequestQueue(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // Starts empty; loadEvents fills it once the posted check runs.
        listViewAdapter = new EventAdapter(this, new ArrayList<CatalogEvent>());
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(listViewAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(this);

        loadEvents();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CatalogEvent event = listViewAdapter.getItem(position);
                // Builds the page address from the event's asset id; for example, asset id 123
                // gives a path ending in /items/123.
                String mobileItemPageUrl = "https://m.roblox.com/items/" + event.assetId;

                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mobileItemPageUrl));
                // A device with no app that can view the link makes startActivity throw; the toast
                // is shown in place of that crash.
                try {
                    startActivity(browseIntent);
                } catch (ActivityNotFoundException exception) {
                    Toast.makeText(getApplicationContext(), "Unable to load ROBLOX.com", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Obtain the default analytics tracker
        ((AnalyticsApplication)getApplication()).getDefaultTracker();

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Call registration intent service to send device id to backend
        if (sharedPreferences.getBoolean(KEY_PREFS_FIRST_LAUNCH, true)) {
            Log.d(TAG, "First launch");
            context.startService(new Intent(context, RegistrationIntentService.class));
            sharedPreferences.edit()
                    .putBoolean(KEY_PREFS_FIRST_LAUNCH, false)
                    .apply();
        }

        // Paired with the unregister in onDestroy, so broadcasts reach this activity only between
        // onCreate and onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter(EventService.ACTION_NEW_EVENT)
        );
    }

    @Override
    public void onResume() {
        Log.d(TAG, "Resuming MainActivity");

        // Handles clearing of notifications when loaded from notification
        Bundle extras = getIntent().getExtras();
        // getIntent returns the intent that started the activity. While that intent carries the
        // flag, each resume asks EventService to acknowledge events.
        if (extras != null && extras.getBoolean(EventService.ACTION_ACKNOWLEDGE_EVENTS, false)) {
            Log.d(TAG, "Clearing notifications in main activity");
            Intent serviceIntent = new Intent(this, EventService.class);
            serviceIntent.setAction(EventService.ACTION_ACKNOWLEDGE_EVENTS);
            startService(serviceIntent);
        }
        super.onResume();
    }

    /**
     * Rebuilds the list from the database, not from the intent, so it shows every stored event
     * after EventService reports a new one.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Local broadcast received in MainActivity: " + (intent.getAction() != null ? intent.getAction() : ""));

            if (intent.getAction().equals(EventService.ACTION_NEW_EVENT)) {
                ArrayList<CatalogEvent> events = EventService.getAllEvents(getApplicationContext());
                loadEventsFromLocalDatabase(events);
            }
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        // A filter that accepts every request cancels all pending fetches, so their callbacks do
        // not run against this destroyed activity's views.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Pairs with reportActivityStop in onStop, so analytics see each visible session.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    private void navigateToSettings() {
        Intent i = new Intent(this, PreferencesActivity.class);
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean returnValue = true;
        // Settings is handled here and counts as consumed by returning true; any other item goes
        // to the superclass, whose answer is returned.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            navigateToSettings();
        }
        else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }
}
