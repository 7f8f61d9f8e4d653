/*
 * Plain data holder for one catalog event. Gson fills it from pushed JSON, EventService stores it
 * in and reads it from the events table, and EventAdapter draws it, or draws a date header when
 * isSeparator is set.
 */
package com.bravenia.robloxnotifier;

/**
 * Natural order is ascending timestamp, then id. EventAdapter reverses it, so the newest event
 * comes first.
 */
public class CatalogEvent implements Comparable<CatalogEvent> {
    public long timestamp;
    public String message;
    public int id;
    public int eventType;
    public int assetId;
    public int assetTypeId;
    public String name;
    public String thumbnailUrl;
    public String url;
    public boolean isLimited;
    public boolean isLimitedUnique;
    public int priceInRobux;
    public int priceInTickets;
    public boolean isFree;

    public boolean isSeparator;

    public String getThumbnailUrl() {
        if (thumbnailUrl != null) {
            return thumbnailUrl;
        } else {
            // No thumbnail URL was supplied, so one is built from assetId.
            return "http://www.roblox.com/Thumbs/Asset.ashx?width=110&height=110&assetId=" + assetId;
        }
    }

    public boolean shouldShowPrice() {
        // Compares with an enum ordinal, so the meaning of stored eventType numbers depends on
        // CatalogEventType's constant order.
        return eventType != CatalogEventType.SOLD_OUT.ordinal();
    }

    public int compareTo(CatalogEvent anotherEvent) {
        int result = Double.compare(timestamp, anotherEvent.timestamp);
        return result != 0 ? result : Integer.compare(id, anotherEvent.id);
    }
}
