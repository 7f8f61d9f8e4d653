/*
 * Checks that both insert paths keep every CatalogEvent field and that getAllEvents returns rows
 * highest id first. Comparing Gson output lets every field take part without separate asserts.
 */
package com.bravenia.robloxnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;

public class EventStoreTest extends JobTestBase {

    @Test
    public void storedEventsComeBackNewestIdFirstWithEveryField() {
        // Each field is moved off its default, so a column lost on write or read changes the JSON.
        CatalogEvent full = event(1, "Went limited");
        full.eventType = CatalogEventType.WENT_LIMITED.ordinal();
        full.assetTypeId = 8;
        full.url = "http://robloxnotifier.example/items/101";
        full.thumbnailUrl = "http://robloxnotifier.example/thumbs/101.png";
        full.isLimited = true;
        full.isLimitedUnique = true;
        full.priceInRobux = 1500;
        full.priceInTickets = 20;
        full.isFree = true;
        CatalogEvent plain = event(2, "Released");

        // Inserted in id order, so the reversed order expected below must come from the query.
        EventService.insertUnacknowledgedEvents(application, full);
        EventService.insertAcknowledgedEvents(application, plain);

        Gson gson = new Gson();
        assertEquals(gson.toJson(Arrays.asList(plain, full)), gson.toJson(EventService.getAllEvents(application)));
        assertFalse(isAcknowledged(1));
        assertTrue(isAcknowledged(2));
    }
}
