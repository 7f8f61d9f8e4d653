package com.bravenia.robloxnotifier;

public class ListViewItem implements Comparable<ListViewItem> {
    public CatalogEvent event;
    public boolean isSeparator;

    public int compareTo(ListViewItem m) {
        // A separator always compares as greater, whatever the timestamps are.
        int result = Double.compare(event.timestamp, m.event.timestamp);
        if (this.isSeparator) {
            result = 1;
        }
        return result;
    }
}
