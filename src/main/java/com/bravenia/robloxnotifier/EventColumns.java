/*
 * Describes the SQLite events table: its column names, a fixed column order for reading rows by
 * position, and the statements to create and drop the table. EventService builds its queries and
 * inserts from these constants.
 */
package com.bravenia.robloxnotifier;

import android.provider.BaseColumns;

/* Defines the events table contents */
public final class EventColumns implements BaseColumns {
    public static final String TABLE_NAME = "events";
    public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
    public static final String COLUMN_NAME_MESSAGE = "message";
    public static final String COLUMN_NAME_EVENT_TYPE_ID = "eventTypeId";
    public static final String COLUMN_NAME_ASSET_ID = "assetId";
    public static final String COLUMN_NAME_ASSET_TYPE_ID = "assetTypeId";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_THUMBNAIL_URL = "thumbnailUrl";
    public static final String COLUMN_NAME_URL = "url";
    public static final String COLUMN_NAME_IS_LIMITED = "isLimited";
    public static final String COLUMN_NAME_IS_LIMITED_UNIQUE = "isLimitedUnique";
    public static final String COLUMN_NAME_PRICE_IN_ROBUX = "priceInRobux";
    public static final String COLUMN_NAME_PRICE_IN_TICKETS = "priceInTickets";
    public static final String COLUMN_NAME_IS_FREE = "isFree";
    /**
     * Stored as 0 or 1; rows still at 0 count as unacknowledged and feed the notification.
     */
    public static final String COLUMN_NAME_IS_ACKNOWLEDGED = "isAcknowledged";

    /**
     * Must list columns in the same order as SQL_CREATE_TABLE. EventService.getEvents reads a
     * SELECT * row by index and uses COLUMN_NAMES[i] to decide which field gets column i, so
     * swapping two entries here would fill the wrong fields. Note that url precedes thumbnailUrl
     * in both lists.
     */
    public static final String[] COLUMN_NAMES = new String[] {
        _ID,
        COLUMN_NAME_TIMESTAMP,
        COLUMN_NAME_MESSAGE,
        COLUMN_NAME_EVENT_TYPE_ID,
        COLUMN_NAME_ASSET_ID,
        COLUMN_NAME_ASSET_TYPE_ID,
        COLUMN_NAME_NAME,
        COLUMN_NAME_URL,
        COLUMN_NAME_THUMBNAIL_URL,
        COLUMN_NAME_IS_LIMITED,
        COLUMN_NAME_IS_LIMITED_UNIQUE,
        COLUMN_NAME_PRICE_IN_ROBUX,
        COLUMN_NAME_PRICE_IN_TICKETS,
        COLUMN_NAME_IS_FREE,
        COLUMN_NAME_IS_ACKNOWLEDGED
    };

    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    public static final String COMMA_SEP = ",";
    /**
     * _ID is the INTEGER PRIMARY KEY and inserts reuse the event's own id, so a second event with
     * the same id collides and is dropped by EventService's CONFLICT_IGNORE insert. Boolean fields
     * are INTEGER columns holding 0 or 1.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + EventColumns.TABLE_NAME + " (" +
                    EventColumns._ID + INT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    EventColumns.COLUMN_NAME_TIMESTAMP + INT_TYPE + COMMA_SEP +
                    EventColumns.COLUMN_NAME_MESSAGE + TEXT_TYPE + COMMA_SEP +
                    EventColumns.COLUMN_NAME_EVENT_TYPE_ID + INT_TYPE + COMMA_SEP +
                    EventColumns.COLUMN_NAME_ASSET_ID + INT_TYPE + COMMA_SEP +
                    EventColumns.COLUMN_NAME_ASSET_TYPE_ID + INT_TYPE + COMMA_SEP +
                    EventColumns.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    EventColumns.COLUMN_NAME_URL + TEXT_TYPE + COMMA_SEP +
                    EventColumns.COLUMN_NAME_THUMBNAIL_URL + TEXT_TYPE + COMMA_SEP +
                    EventColumns.COLUMN_NAME_IS_LIMITED + INT_TYPE + COMMA_SEP +
                    EventColumns.COLUMN_NAME_IS_LIMITED_UNIQUE + INT_TYPE + COMMA_SEP +
                    EventColumns.COLUMN_NAME_PRICE_IN_ROBUX + INT_TYPE + COMMA_SEP +
                    EventColumns.COLUMN_NAME_PRICE_IN_TICKETS + INT_TYPE + COMMA_SEP +
                    EventColumns.COLUMN_NAME_IS_FREE + INT_TYPE + COMMA_SEP +
                    EventColumns.COLUMN_NAME_IS_ACKNOWLEDGED + INT_TYPE + " )";

    /**
     * IF EXISTS keeps this from failing when the table has not been created yet.
     */
    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + EventColumns.TABLE_NAME;
}
