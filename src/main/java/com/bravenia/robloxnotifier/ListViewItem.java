package com.bravenia.robloxnotifier;

public class ListViewItem implements Comparable<ListViewItem> {
    public CatalogEvent event;
    public boolean isSeparator;

    public int compareTo(ListViewItem m) {
        // A separator compares as greater than any event, whatever the timestamps are, and equal to
        // another separator.
        if (this.isSeparator || m.isSeparator) {
            return Boolean.compare(this.isSeparator, m.isSeparator);
        }
        return Double.compare(event.timestamp, m.event.timestamp);
    }
}
