package com.bravenia.robloxnotifier;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity as the launcher does, against the backend that the
 * http.proxyHost and http.proxyPort settings point at, waits for the list and prints its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listView);
        JobTestBase.waitUntil(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder();
            for (int id : new int[] { R.id.title, R.id.text, R.id.priceInRobux, R.id.priceInTickets, R.id.time }) {
                String text = JobTestBase.shown(row, id);
                line.append(text == null ? "" : (line.length() > 0 ? " | " : "") + text);
            }
            System.out.println(line);
        }
    }
}
