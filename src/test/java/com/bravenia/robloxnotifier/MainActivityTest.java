package com.bravenia.robloxnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs MainActivity against the local backend. The cases are a first launch with an empty store
 * that fetches the server list, a launch from stored events, pull-to-refresh against changed,
 * missing and non-JSON responses, row rendering of prices and time, and item taps. One test uses
 * EventAdapter and ListViewItem directly to check events that share a timestamp and the sort order
 * of separators.
 */
public class MainActivityTest extends JobTestBase {

    @Test
    public void emptyStoreFetchesTheServerListStoresAndShowsIt() throws Exception {
        // A null intent launches the activity as the launcher does; the list fills asynchronously,
        // hence the wait.
        ListView list = launch(null).findViewById(R.id.listView);

        waitUntil(() -> list.getCount() == 2);
        assertEquals(Arrays.asList(2, 1), ids(list));
        assertEquals(Arrays.asList(2, 1), ids(EventService.getAllEvents(application)));
        // Events fetched on launch are stored already acknowledged.
        assertTrue(isAcknowledged(1) && isAcknowledged(2));
        // The activity reported its start to analytics.
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").toString().contains("activity start MainActivity"));
    }

    @Test
    public void storedEventsShowWithoutAFetch() {
        EventService.insertAcknowledgedEvents(application, event(5, "Stored"));

        ListView list = launch(null).findViewById(R.id.listView);

        assertEquals(Collections.singletonList(5), ids(list));
        // Nothing was logged by the backend, so neither an events fetch nor a token post was made.
        assertTrue(backend.received.isEmpty());
    }

    @Test
    public void refreshStoresNewIdsAndAServerErrorKeepsTheList() throws Exception {
        EventService.insertAcknowledgedEvents(application, event(1, "Stored"));
        MainActivity activity = launch(null);
        ListView list = activity.findViewById(R.id.listView);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // The server now changes id 1 and adds id 2; the refresh must add only id 2 and keep id
        // 1's stored message.
        serve(event(1, "Changed"), event(2, "New"));

        // The spinner is turned on by hand because calling onRefresh skips the swipe; it turning
        // off marks the refresh as done.
        swipe.setRefreshing(true);
        activity.onRefresh();
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals(Arrays.asList(2, 1), ids(list));
        assertEquals("Stored", ((CatalogEvent) list.getItemAtPosition(1)).message);

        // Without the file the backend answers 500, and the list must stay as it was.
        Files.delete(eventsFile);
        swipe.setRefreshing(true);
        activity.onRefresh();
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals(Arrays.asList(2, 1), ids(list));
        // Two fetches in all: the launch made none because events were stored, and each refresh
        // made one, the failed one included.
        assertEquals(2, backend.received.size());

        // Both bodies come back with status 200 but are not an event list, and each must leave the
        // list unchanged.
        for (String body : new String[] { "<html>", "" }) {
            Files.write(eventsFile, body.getBytes(StandardCharsets.UTF_8));
            swipe.setRefreshing(true);
            activity.onRefresh();
            waitUntil(() -> !swipe.isRefreshing());
            assertEquals(Arrays.asList(2, 1), ids(list));
        }
    }

    @Test
    public void listKeepsEventsThatShareATimestampAndSortsSeparatorsLast() {
        EventAdapter adapter = new EventAdapter(application, new ArrayList<CatalogEvent>());
        CatalogEvent first = event(1, "Released");
        CatalogEvent second = event(2, "Released");
        // Sharing a timestamp must not make the adapter drop one of the two events.
        second.timestamp = first.timestamp;
        adapter.addAll(first, second);
        assertEquals(2, adapter.getCount());

        ListViewItem item = new ListViewItem();
        item.event = first;
        ListViewItem separator = new ListViewItem();
        separator.isSeparator = true;
        List<ListViewItem> items = new ArrayList<>(Arrays.asList(separator, item, separator));
        Collections.sort(items);
        // Event items sort before separators.
        assertEquals(Arrays.asList(item, separator, separator), items);
    }

    @Test
    public void rowShowsMessageNameTimeAndPriceLabels() {
        CatalogEvent free = event(1, "Released");
        free.isFree = true;
        CatalogEvent face = event(2, "Went for sale");
        face.priceInRobux = 1500;
        face.priceInTickets = 20;
        // Asset type 18 is the case asserted below to show the image background; the other rows
        // keep the default and hide it.
        face.assetTypeId = 18;
        CatalogEvent soldOut = event(3, "Sold out");
        soldOut.eventType = CatalogEventType.SOLD_OUT.ordinal();
        soldOut.priceInRobux = 100;
        soldOut.priceInTickets = 10;
        EventService.insertAcknowledgedEvents(application, free, face, soldOut);
        ListView list = launch(null).findViewById(R.id.listView);

        // Rows run highest id first, so position 1 is id 2, position 2 is id 1 and position 0 is
        // id 3.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Went for sale", shown(row, R.id.title));
        assertEquals("Item 2", shown(row, R.id.text));
        assertEquals("5 min. ago", shown(row, R.id.time));
        // The R$ price is grouped with a comma, and the ticket price follows a bullet spacer.
        assertEquals("R$ 1,500", shown(row, R.id.priceInRobux));
        assertEquals(" \u2022 ", shown(row, R.id.ticketsSpacer));
        assertEquals("Tix 20", shown(row, R.id.priceInTickets));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imagebackground).getVisibility());

        row = list.getAdapter().getView(2, null, list);
        // A free item shows FREE in place of the R$ price and hides the ticket label.
        assertEquals("FREE", shown(row, R.id.priceInRobux));
        assertNull(shown(row, R.id.priceInTickets));
        assertEquals(View.GONE, row.findViewById(R.id.imagebackground).getVisibility());

        // The sold-out row hides every price label even though both prices are set.
        row = list.getAdapter().getView(0, null, list);
        assertNull(shown(row, R.id.priceInRobux));
        assertNull(shown(row, R.id.ticketsSpacer));
        assertNull(shown(row, R.id.priceInTickets));
    }

    @Test
    public void tapOpensTheItemPageOrToastsWithoutABrowser() {
        EventService.insertAcknowledgedEvents(application, event(7, "Released"));
        MainActivity activity = launch(null);
        ListView list = activity.findViewById(R.id.listView);

        shadowOf(list).performItemClick(0);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The item page is keyed by asset id, which event() sets to 100 plus the event id, so
        // event 7 gives 107.
        assertEquals("https://m.roblox.com/items/107", browse.getDataString());

        // checkActivities makes startActivity throw when nothing resolves the intent, so the
        // second tap takes the no-browser path and shows a toast.
        shadowOf(application).checkActivities(true);
        shadowOf(list).performItemClick(0);
        assertEquals("Unable to load ROBLOX.com", ShadowToast.getTextOfLatestToast());
    }
}
