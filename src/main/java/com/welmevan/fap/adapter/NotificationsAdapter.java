/*
 * Shows notifications as tappable rows, each with a date written as day, full month name and year,
 * a title, and an image fetched through Utils.loadImageView. Rows are read straight from the list
 * handed to the constructor, and addAll and clear change that same list object before redrawing
 * every row. A tap on a row passes that row's Notification to the NotificationsAdapterListener
 * given at construction.
 */
package com.welmevan.fap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmevan.fap.R;
import com.welmevan.fap.listener.PictureLoadListener;
import com.welmevan.fap.model.Notification;
import com.welmevan.fap.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolderNotification> {

    private Context context;
    /**
     * Kept by reference, not copied, so addAll and clear also change the caller's list, and
     * changes the caller makes show only after a notify call.
     */
    private ArrayList<Notification> listNotifications;
    private NotificationsAdapterListener mListener;
    /**
     * One formatter serves every row; the month name follows the default locale, which
     * AppController.onCreate sets before any adapter exists.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMMM yyyy");

    public NotificationsAdapter(Context context, ArrayList<Notification> listNotifications, NotificationsAdapterListener mListener) {
        this.context = context;
        this.listNotifications = listNotifications;
        this.mListener = mListener;
    }

    /**
     * The row layout is inflated from the adapter's own context with attachToRoot false, because
     * RecyclerView attaches the row itself.
     */
    @Override
    public ViewHolderNotification onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);
        return new ViewHolderNotification(view);
    }

    /**
     * The image view is made visible on every bind because a recycled holder may still be GONE
     * from an earlier row whose image failed; the callback hides it again only when this row's
     * load reports failure.
     */
    @Override
    public void onBindViewHolder(final ViewHolderNotification holder, int position) {

        final Notification notification = listNotifications.get(position);
        holder.dateTextView.setText(dayFormat.format(notification.getDate().getTime()));
        holder.titleTextView.setText(notification.getTitle());

        holder.notificationImageView.setVisibility(View.VISIBLE);
        Utils.loadImageView(holder.notificationImageView, holder.progressbar, notification.getImageUrl(), null, -1, new PictureLoadListener() {
            @Override
            public void onEndLoad(boolean success) {
                if (!success) {
                    holder.notificationImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return listNotifications.size();
    }

    /**
     * Appended rows are not announced as a range; the whole list is redrawn.
     */
    public void addAll(ArrayList<Notification> list) {
        listNotifications.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        listNotifications.clear();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return listNotifications.isEmpty();
    }

    /**
     * Looks up the four child views once per holder so binding does no repeated findViewById
     * calls. The click listener is also set once and reads the holder's current position at tap
     * time, so it still points at the right notification after the holder is recycled for another
     * row.
     */
    public class ViewHolderNotification extends RecyclerView.ViewHolder {

        private ImageView notificationImageView;
        private ProgressBar progressbar;
        private TextView dateTextView;
        private TextView titleTextView;

        public ViewHolderNotification(View itemView) {
            super(itemView);

            notificationImageView = (ImageView) itemView.findViewById(R.id.notificationImageView);
            progressbar = (ProgressBar) itemView.findViewById(R.id.progressbar);
            titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
            dateTextView = (TextView) itemView.findViewById(R.id.dateTextView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be NO_POSITION (-1) while a row is being removed or
                    // before layout: such a tap is ignored.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mListener.onNotificationClick(listNotifications.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    public interface NotificationsAdapterListener {
        void onNotificationClick(Notification notification);
    }
}
