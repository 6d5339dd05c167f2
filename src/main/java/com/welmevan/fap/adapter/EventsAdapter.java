/*
 * Binds events into RecyclerView rows: a category-colored day badge, the title and an optional
 * short address. Taps are reported through EventsAdapterListener. The adapter keeps the list
 * passed to its constructor instead of a copy, so setNewListEvents and clear also change the
 * caller's list, and each then redraws every row.
 */
package com.welmevan.fap.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmevan.fap.R;
import com.welmevan.fap.model.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolderEvent> {

    private ArrayList<Event> listEvents;
    /**
     * The pattern puts the day of month and the short month name on two lines. Example: 5 March is
     * shown as "05" above the default locale's short month name.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("dd\nMMM");
    private Context context;
    private EventsAdapterListener mListener;

    public EventsAdapter(Context context, ArrayList<Event> listEvents, EventsAdapterListener listener) {
        this.context = context;
        this.listEvents = listEvents;
        mListener = listener;
    }

    @Override
    public ViewHolderEvent onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_event, viewGroup, false);
        return new ViewHolderEvent(v);
    }

    @Override
    public void onBindViewHolder(ViewHolderEvent viewHolderEvent, int position) {
        Event event = listEvents.get(position);
        // Color.parseColor throws IllegalArgumentException for text it can't parse, so the
        // category color must be a string such as "#RRGGBB".
        viewHolderEvent.dayTextView.setBackgroundColor(Color.parseColor(event.getCategoryColor()));
        viewHolderEvent.dayTextView.setText(dayFormat.format(event.getStartDate().getTime()));
        viewHolderEvent.evetTitleTextView.setText(event.getEventTitle());
        // A null or empty address hides both the icon and the text.
        if (event.getAddressSmall() != null && !event.getAddressSmall().isEmpty()) {
            viewHolderEvent.locationImageView.setVisibility(View.VISIBLE);
            viewHolderEvent.addressTextView.setVisibility(View.VISIBLE);
            viewHolderEvent.addressTextView.setText(event.getAddressSmall());
        } else {
            // INVISIBLE rather than GONE keeps the space the icon and address take, so rows with
            // and without an address have the same layout.
            viewHolderEvent.locationImageView.setVisibility(View.INVISIBLE);
            viewHolderEvent.addressTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return listEvents.size();
    }

    public void setNewListEvents(ArrayList<Event> newListEvents) {
        // The list is emptied first so the new events replace the old ones instead of being
        // appended.
        listEvents.clear();
        listEvents.addAll(newListEvents);
        notifyDataSetChanged();
    }

    public void clear() {
        listEvents.clear();
        notifyDataSetChanged();
    }

    public class ViewHolderEvent extends RecyclerView.ViewHolder {

        private TextView dayTextView;
        private TextView evetTitleTextView;
        private TextView addressTextView;
        private View locationImageView;


        public ViewHolderEvent(View itemView) {
            super(itemView);

            dayTextView = itemView.findViewById(R.id.dayTextView);
            evetTitleTextView = itemView.findViewById(R.id.evetTitleTextView);
            addressTextView = itemView.findViewById(R.id.addressTextView);
            locationImageView = itemView.findViewById(R.id.locationImageView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition() returns NO_POSITION (-1) while a layout change is
                    // pending: such a tap is ignored.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mListener.onEventClick(listEvents.get(getAdapterPosition()));
                    }
                }
            });
        }


    }

    public interface EventsAdapterListener {
        void onEventClick(Event event);
    }
}
