/*
 * Shows a home screen built from one web request. The view is inflated once, a spinner shows while
 * the home data is fetched, and the parsed result fills fixed slots: two news items, four events,
 * a banner, two large images and two small images. Each slot is filled only when its data is
 * present, and the content block becomes visible only after a successful parse. Taps on any slot
 * go to the host activity through the listener interface, which onAttach requires the host to
 * implement.
 */
package com.welmevan.fap;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.welmevan.fap.listener.JSONArrayListener;
import com.welmevan.fap.listener.PictureLoadListener;
import com.welmevan.fap.model.Event;
import com.welmevan.fap.model.HomeInfo;
import com.welmevan.fap.model.News;
import com.welmevan.fap.utils.APIFAP;
import com.welmevan.fap.utils.FAPJSONParser;
import com.welmevan.fap.utils.Utils;

import java.text.SimpleDateFormat;

import org.json.JSONArray;

/**
 * Use the {@link MainFragment#newInstance()} factory method to
 * create an instance of this fragment.
 */
public class MainFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; the click handlers below reach the
     * host through it.
     */
    private OnMainFragmentInteractionListener mListener;
    /**
     * Parsed home data; it stays null until a request succeeds, and onConnectivityChanged checks
     * this to decide whether to fetch again.
     */
    private HomeInfo homeInfo;
    /**
     * Formats an event start date as a two-digit day and short month name in the default locale,
     * for example "05 Mar" for the fifth of March in an English locale.
     */
    private SimpleDateFormat eventDateFormat = new SimpleDateFormat("dd MMM");
    /**
     * Cached inflated layout, kept across onCreateView calls so the view and its loaded data are
     * reused rather than rebuilt.
     */
    private View rootView;

    public MainFragment() {
        // Required empty public constructor
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and starts the download; later calls return the same view
        // without another request.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
            loadInfoFromWeb();
        }

        return rootView;
    }

    /**
     * Hides the content and shows the spinner, then requests the home data. The success callback
     * parses the data and fills the slots, while the error callback only hides the spinner, so the
     * content stays hidden until a later retry.
     */
    private void loadInfoFromWeb() {
        rootView.findViewById(R.id.mainContent).setVisibility(View.GONE);
        rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        APIFAP.getHomeInfo(new JSONArrayListener() {
            @Override
            public void onResponse(JSONArray response) {
                rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                // loadInfo checks the parsed result for null, so a null result from the parser
                // leaves the content hidden.
                homeInfo = FAPJSONParser.parseHomeInfo(response);
                loadInfo();
            }

            @Override
            public void onErrorResponse(VolleyError errorResponse) {
                rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
    }

    /**
     * News and event slots are checked only for null, while image slots also skip empty URL
     * strings; a skipped slot keeps whatever its layout defines.
     */
    private void loadInfo() {
        if (homeInfo != null) {

            if (homeInfo.getNews1() != null)
                inflateNewsDesign(R.id.layout_news1, homeInfo.getNews1());
            if (homeInfo.getNews2() != null)
                inflateNewsDesign(R.id.layout_news2, homeInfo.getNews2());
            if (homeInfo.getEvent1() != null)
                inflateEventDesign(R.id.layout_event1, homeInfo.getEvent1());
            if (homeInfo.getEvent2() != null)
                inflateEventDesign(R.id.layout_event2, homeInfo.getEvent2());
            if (homeInfo.getEvent3() != null)
                inflateEventDesign(R.id.layout_event3, homeInfo.getEvent3());
            if (homeInfo.getEvent4() != null)
                inflateEventDesign(R.id.layout_event4, homeInfo.getEvent4());
            if (homeInfo.getBanner() != null && !homeInfo.getBanner().isEmpty())
                inflateBannerDesign(R.id.layout_banner, homeInfo.getBanner());
            if (homeInfo.getImgBig1() != null && !homeInfo.getImgBig1().isEmpty())
                inflateImageBigDesign(R.id.layout_big_img1, homeInfo.getImgBig1());
            if (homeInfo.getImgBig2() != null && !homeInfo.getImgBig2().isEmpty())
                inflateImageBigDesign(R.id.layout_big_img2, homeInfo.getImgBig2());
            if (homeInfo.getImgSmall1() != null && !homeInfo.getImgSmall1().isEmpty())
                inflateImageSmallDesign(R.id.smallImageView1, R.id.smallImgProgressBar1, homeInfo.getImgSmall1());
            if (homeInfo.getImgSmall2() != null && !homeInfo.getImgSmall2().isEmpty())
                inflateImageSmallDesign(R.id.smallImageView2, R.id.smallImgProgressBar2, homeInfo.getImgSmall2());

            // Shown only after every present slot has been filled, so the layout never appears
            // half populated.
            rootView.findViewById(R.id.mainContent).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Colors the category label, starts the image load, sets the title and forwards taps as
     * openNews. Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
     * the category color must be valid, such as "#FF0000".
     */
    private void inflateNewsDesign(final int idLayout, final News newsInfo) {

        final View view = rootView.findViewById(idLayout);
        view.findViewById(R.id.newsTextViewImg).setBackgroundColor(Color.parseColor(newsInfo.getCategoryColor()));
        Utils.loadImageView((ImageView) view.findViewById(R.id.newsImageView),
                (ProgressBar) view.findViewById(R.id.newsImgProgressBar),
                newsInfo.getImageUrl(), null, -1, new PictureLoadListener() {
                    @Override
                    public void onEndLoad(boolean success) {
                        // On a failed load the image view is set to GONE instead of being left
                        // blank; the slot is found again through rootView by its id.
                        if (!success)
                            rootView.findViewById(idLayout).findViewById(R.id.newsImageView).setVisibility(View.GONE);
                    }
                });

        ((TextView) view.findViewById(R.id.newsTitleTextView)).setText(newsInfo.getTitle());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.openNews(newsInfo);
            }
        });
    }

    /**
     * Same pattern as news but without an image: the label shows the formatted start date on the
     * category color, and taps are forwarded as openEvent.
     */
    private void inflateEventDesign(int idLayout, final Event event) {

        View view = rootView.findViewById(idLayout);
        view.findViewById(R.id.eventTextViewImg).setBackgroundColor(Color.parseColor(event.getCategoryColor()));
        ((TextView) view.findViewById(R.id.eventTextViewImg)).setText(eventDateFormat.format(event.getStartDate().getTime()));
        ((TextView) view.findViewById(R.id.eventTitleTextView)).setText(event.getEventTitle());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.openEvent(event);
            }
        });
    }

    /**
     * Loads the banner URL into its view with its spinner and passes the same URL to openImg when
     * tapped.
     */
    private void inflateBannerDesign(int idLayout, final String banner) {

        View view = rootView.findViewById(idLayout);
        Utils.loadImageView((ImageView) view.findViewById(R.id.bannerImageView),
                (ProgressBar) view.findViewById(R.id.bannerProgressBar),
                banner, null, -1, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.openImg(banner);
            }
        });

    }

    private void inflateImageBigDesign(int idLayout, final String imageBig) {

        View view = rootView.findViewById(idLayout);
        Utils.loadImageView((ImageView) view.findViewById(R.id.imageImageView),
                (ProgressBar) view.findViewById(R.id.imageProgressBar),
                imageBig, null, -1, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.openImg(imageBig);
            }
        });
    }

    /**
     * Small images have no wrapping layout, so their image and spinner ids are looked up directly
     * in rootView, and the image view itself takes the click.
     */
    private void inflateImageSmallDesign(int idImage, int idProgress, final String image) {

        Utils.loadImageView((ImageView) rootView.findViewById(idImage),
                (ProgressBar) rootView.findViewById(idProgress),
                image, null, -1, null);
        rootView.findViewById(idImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.openImg(image);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the listener, so the cast below
        // always yields a listener of the right type.
        if (context instanceof OnMainFragmentInteractionListener) {
            mListener = (OnMainFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMainFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Refetches only if no home data has been parsed yet, so content that has already loaded is
     * not replaced.
     */
    public void onConnectivityChanged() {
        if (homeInfo == null) {
            loadInfoFromWeb();
        }
    }

    /**
     * Implemented by the host activity; openNews and openEvent receive the tapped item, and
     * openImg receives the image URL string.
     */
    public interface OnMainFragmentInteractionListener {
        void openNews(News news);

        void openImg(String image);

        void openEvent(Event event);
    }
}
