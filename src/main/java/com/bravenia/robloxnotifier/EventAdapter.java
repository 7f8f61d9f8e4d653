/*
 * Supplies a ListView with catalog events and date header rows, newest first. Every add goes into
 * a TreeSet that sorts and drops duplicates. The adapter's own list is then cleared and refilled
 * from the set, so list order always follows the set. getView picks one of two layouts per row and
 * sets every price, spacer and image view on each bind, because recycled rows keep their earlier
 * state.
 */
package com.bravenia.robloxnotifier;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

public class EventAdapter extends ArrayAdapter<CatalogEvent> {
    private final static String TAG = "EventAdapter";

    /**
     * The set's order is reversed timestamp, then id. An event whose timestamp and id equal one
     * already in the set compares as equal and is not added.
     */
    private TreeSet<CatalogEvent> eventSet = new TreeSet<>(Collections.<CatalogEvent>reverseOrder());

    /**
     * The given list backs the adapter but its items are not in eventSet, so the first add or
     * addAll replaces them with the set's contents.
     */
    public EventAdapter(Context context, ArrayList<CatalogEvent> events) {
        super(context, 0, events);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, 0 for separators and 1 for events, so
        // a recycled row is only handed back to its own layout.
        return 2;
    }

    @Override
    public void add(CatalogEvent event) {
        Log.d(TAG, "Before adding individual: " + eventSet.size());
        eventSet.add(event);
        clear();
        super.addAll(eventSet);
        Log.d(TAG, "After adding individual: " + eventSet.size());
    }

    @Override
    public void addAll(CatalogEvent... items) {
        eventSet.addAll(Arrays.asList(items));
        // Notification is off only for clear, so the view is never told about a momentarily empty
        // list; it is back on before super.addAll, which then notifies once.
        setNotifyOnChange(false);
        clear();
        setNotifyOnChange(true);
        super.addAll(eventSet);
    }

    @Override
    public int getItemViewType(int position) {
        CatalogEvent event = getItem(position);
        return (event.isSeparator) ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        CatalogEvent event = getItem(position);
        // Separators cannot be tapped; areAllItemsEnabled returning false makes the list ask this
        // for each row.
        return !event.isSeparator;
    }

    @Override
    public boolean areAllItemsEnabled()
    { return false; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CatalogEvent event = getItem(position);

        if (event.isSeparator) {
            // Reusing convertView works only because the view type keeps separator and event
            // layouts apart.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.separator, parent, false);
            }
            TextView date = (TextView) convertView.findViewById(R.id.date);
            // Full weekday and month names in the default locale, with no year.
            date.setText(new SimpleDateFormat("EEEE, MMMM d").format(new Date(event.timestamp)));

        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.notification, parent, false);
            }

            // Lookup view for data population
            TextView tvName = (TextView) convertView.findViewById(R.id.title);
            // Populate the data into the template view using the data object
            tvName.setText(event.message);

            TextView assetName = (TextView) convertView.findViewById(R.id.text);
            assetName.setTextColor(ContextCompat.getColor(getContext(), R.color.notificationText));
            assetName.setText(event.name);

            TextView time = (TextView) convertView.findViewById(R.id.time);
            // Show how long ago this was posted.
            // Rounded to minutes and lowercased, so an event from five minutes ago reads as a
            // lowercased abbreviated span.
            time.setText(DateUtils.getRelativeTimeSpanString(event.timestamp, new Date().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString().toLowerCase(Locale.getDefault()));

            TextView priceInRobux = (TextView) convertView.findViewById(R.id.priceInRobux);
            // isFree wins over priceInRobux, and sold-out events hide every price: a free item
            // with 100 in priceInRobux shows FREE, and a sold-out item shows neither.
            if (event.isFree && event.shouldShowPrice()) {
                priceInRobux.setText("FREE");
                priceInRobux.setVisibility(View.VISIBLE);
            } else if (((event.priceInRobux > 0) && event.shouldShowPrice())) {
                priceInRobux.setText("R$ " + NumberFormat.getInstance().format(event.priceInRobux));
                priceInRobux.setVisibility(View.VISIBLE);
            } else {
                priceInRobux.setVisibility(View.GONE);
            }

            TextView ticketsSpacer = (TextView) convertView.findViewById(R.id.ticketsSpacer);
            TextView priceInTickets = (TextView) convertView.findViewById(R.id.priceInTickets);
            if ((event.priceInTickets > 0) && event.shouldShowPrice()) {
                // The spacer appears only when something precedes the ticket price. Free with 5
                // tickets shows FREE, spacer, Tix 5, while 5 tickets alone shows no spacer.
                ticketsSpacer.setVisibility(event.isFree || (event.priceInRobux > 0) ? View.VISIBLE : View.GONE);
                priceInTickets.setText("Tix " + NumberFormat.getInstance().format(event.priceInTickets));
                priceInTickets.setVisibility(View.VISIBLE);
            } else {
                ticketsSpacer.setVisibility(View.GONE);
                priceInTickets.setVisibility(View.GONE);
            }

            // TODO: ACCOUNT FOR LIMITEDS/LIMITEDUNIQUES
            TextView quantitySpacer = (TextView) convertView.findViewById(R.id.quantitySpacer);
            TextView quantityText = (TextView) convertView.findViewById(R.id.quantityText);
            // Always hidden, but still set on every bind because a recycled row may carry other
            // visibility.
            quantityText.setVisibility(View.GONE);
            quantitySpacer.setVisibility(View.GONE);

            ImageView imageBackground = (ImageView) convertView.findViewById(R.id.imagebackground);
            // The extra background is shown only for asset type 18; every other type hides it.
            imageBackground.setVisibility((event.assetTypeId == 18) ? View.VISIBLE : View.GONE);

            // Picasso sizes the image to the view with fit() and replaces any earlier request on a
            // reused view, so a scrolled row does not keep a stale thumbnail.
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            // Set image from URL
            Picasso.with(getContext())
                    .load(event.getThumbnailUrl())
                    .fit()
                    .into(imageView);
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
