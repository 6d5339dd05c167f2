/*
 * Shows one detail screen for a news item, a calendar event or a notification, whichever the
 * launching intent carries. onCreate checks the extras in a fixed order and hands off to one
 * loader, which fills the same shared layout and tints the circle, the square and the button. The
 * tint is the item's category color, or the app's primary color for notifications. Events keep
 * their save-the-date and register buttons only while still open, and news turns the register
 * button into a web link.
 */
package com.welmevan.fap;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmevan.fap.customViews.CircleView;
import com.welmevan.fap.customViews.MyActivityInternet;
import com.welmevan.fap.model.Event;
import com.welmevan.fap.model.News;
import com.welmevan.fap.model.Notification;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class EventActivity extends MyActivityInternet {

    public static final String EXTRA_NEWS = "EXTRA_NEWS";
    public static final String EXTRA_EVENT = "EXTRA_EVENT";
    public static final String EXTRA_NOTIFICATION = "EXTRA_NOTIFICATION";
    private Event event;
    private News news;
    private Notification notification;
    /**
     * Shared by all three loaders. The pattern is day, full month name, year and 24-hour time;
     * with no locale passed, the month name follows the device's default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy, HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        // The back arrow goes through onBackPressed so it plays the same slide-out transition as
        // the system back key.
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // News and Notification are read as Serializable and Event as Parcelable, so each sender
        // must put the extra with the matching type under these keys.
        Serializable newsExtra = getIntent().getSerializableExtra(EXTRA_NEWS);
        Parcelable eventExtra = getIntent().getParcelableExtra(EXTRA_EVENT);
        Serializable notificationExtra = getIntent().getSerializableExtra(EXTRA_NOTIFICATION);

        // News wins if several extras are present, then event. The final branch runs whenever
        // neither of those is set and treats the remaining extra as a notification.
        if(newsExtra != null) {
            news = (News) newsExtra;
            loadInfoNews();
        } else if(eventExtra != null) {
            event = (Event) eventExtra;
            loadInfoEvent();
        } else {
            notification = (Notification) notificationExtra;
            loadInfoNotification();
        }
    }

    /**
     * Left empty on purpose: the screen only shows data already carried in the intent.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {

    }

    /**
     * Unlike events, the news description is rendered from HTML, and LinkMovementMethod makes its
     * links tappable.
     */
    private void loadInfoNews() {
        Utils.loadImageView((ImageView) findViewById(R.id.eventImageView), null, news.getImageUrl(), null, -1, null);
        ((TextView) findViewById(R.id.categoryTextView)).setText(news.getCategoryName());
        ((TextView) findViewById(R.id.eventNameTextView)).setText(news.getTitle());
        ((TextView) findViewById(R.id.startDateTextView)).setText(dateFormat.format(news.getDate().getTime()));
        ((TextView) findViewById(R.id.eventDescTextView)).setText(Utils.fromHtml(news.getDescription()));
        ((TextView) findViewById(R.id.eventDescTextView)).setMovementMethod(LinkMovementMethod.getInstance());
        // News items have no address, so the address row is hidden.
        findViewById(R.id.addressBox).setVisibility(View.GONE);

        ((CircleView) findViewById(R.id.circleView)).setCircleColor(Color.parseColor(news.getCategoryColor()));
        ((CircleView) findViewById(R.id.circleView)).setDeviationColor(getResources().getDimensionPixelSize(R.dimen.circle_deviation_left), getResources().getDimensionPixelSize(R.dimen.circle_deviation_right));
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so the
        // category color must be in a form it accepts, such as "#RRGGBB".
        findViewById(R.id.squareView).setBackgroundColor(Color.parseColor(news.getCategoryColor()));

        ((GradientDrawable) findViewById(R.id.btnRegister).getBackground()).setColor(Color.parseColor(news.getCategoryColor()));
        // News has nothing to add to a calendar. The register button is relabelled and reused to
        // open the item's web page instead.
        findViewById(R.id.saveTheDateBtn).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.btnRegister)).setText(R.string.open_on_web);
        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventActivity.this, WebViewActivity.class);
                // The link is built from the server path and the node id, so nid 42 opens
                // serverPath + "/node/42" inside WebViewActivity.
                intent.putExtra(WebViewActivity.EXTRA_LINK, APIFAP.serverPath + "/node/" + news.getNid());
                Utils.openIntent(EventActivity.this, intent, R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
    }

    private void loadInfoEvent() {
        // Fills the layout from a Parcelable Event, showing its description as plain text and its
        // start date.
        Utils.loadImageView((ImageView) findViewById(R.id.eventImageView), null, event.getImageUrl(), null, -1, null);
        ((TextView) findViewById(R.id.categoryTextView)).setText(event.getCategoryName());
        ((TextView) findViewById(R.id.eventNameTextView)).setText(event.getEventTitle());
        ((TextView) findViewById(R.id.eventDescTextView)).setText(event.getDescription());
        ((TextView) findViewById(R.id.startDateTextView)).setText(dateFormat.format(event.getStartDate().getTime()));

        // The address row stays visible only for a non-null, non-empty address; otherwise the
        // whole box is removed.
        if(event.getAddressComplete() != null && !event.getAddressComplete().isEmpty())
            ((TextView) findViewById(R.id.addressTextView)).setText(event.getAddressComplete());
        else findViewById(R.id.addressBox).setVisibility(View.GONE);

        ((CircleView) findViewById(R.id.circleView)).setCircleColor(Color.parseColor(event.getCategoryColor()));
        ((CircleView) findViewById(R.id.circleView)).setDeviationColor(getResources().getDimensionPixelSize(R.dimen.circle_deviation_left), getResources().getDimensionPixelSize(R.dimen.circle_deviation_right));
        findViewById(R.id.squareView).setBackgroundColor(Color.parseColor(event.getCategoryColor()));

        ((GradientDrawable) findViewById(R.id.btnRegister).getBackground()).setColor(Color.parseColor(event.getCategoryColor()));
        // A new GregorianCalendar holds the current time. Both buttons get listeners only if the
        // event ends after now and allows registration; otherwise both are hidden, so a past event
        // offers no actions.
        if(event.getEndDate().after(new GregorianCalendar()) && event.isAllowsRegistration()) { //não está expirado
            findViewById(R.id.saveTheDateBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveTheDate();
                }
            });

            findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The registration screen gets the event's nid and image URL and slides up
                    // over this one.
                    Intent intent = new Intent(EventActivity.this, RegisterOnEventActivity.class);
                    intent.putExtra(RegisterOnEventActivity.EXTRA_EVENT_NID, event.getNid());
                    intent.putExtra(RegisterOnEventActivity.EXTRA_EVENT_PICTURE, event.getImageUrl());
                    Utils.openIntent(EventActivity.this, intent, R.anim.slide_in_up, R.anim.stay);
                }
            });
        } else {
            findViewById(R.id.saveTheDateBtn).setVisibility(View.GONE);
            findViewById(R.id.btnRegister).setVisibility(View.GONE);
        }
    }

    private void loadInfoNotification() {
        // Notifications carry no category, so the label comes from a fixed string resource and the
        // colors from colorPrimary.
        Utils.loadImageView((ImageView) findViewById(R.id.eventImageView), null, notification.getImageUrl(), null, -1, null);
        ((TextView) findViewById(R.id.categoryTextView)).setText(R.string.notification);
        ((TextView) findViewById(R.id.eventNameTextView)).setText(notification.getTitle());
        ((TextView) findViewById(R.id.eventDescTextView)).setText(notification.getDescription());
        ((TextView) findViewById(R.id.startDateTextView)).setText(dateFormat.format(notification.getDate().getTime()));
        findViewById(R.id.addressBox).setVisibility(View.GONE);

        ((CircleView) findViewById(R.id.circleView)).setCircleColor(getResources().getColor(R.color.colorPrimary));
        ((CircleView) findViewById(R.id.circleView)).setDeviationColor(getResources().getDimensionPixelSize(R.dimen.circle_deviation_left), getResources().getDimensionPixelSize(R.dimen.circle_deviation_right));
        findViewById(R.id.squareView).setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        // A notification offers neither action, so both buttons are hidden.
        findViewById(R.id.saveTheDateBtn).setVisibility(View.GONE);
        findViewById(R.id.btnRegister).setVisibility(View.GONE);
    }

    private void saveTheDate() {
        // Opens the calendar app's insert screen rather than writing the event directly. It is
        // prefilled with start and end in milliseconds, the title and busy availability, and the
        // user confirms it there.
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDate().getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getTimeInMillis())
                .putExtra(CalendarContract.Events.TITLE, event.getEventTitle())
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        // The location is added with the same non-null, non-empty check used for the address row.
        if(event.getAddressComplete() != null && !event.getAddressComplete().isEmpty())
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getAddressComplete());
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the slide-right animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
