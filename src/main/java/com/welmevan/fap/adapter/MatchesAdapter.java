/*
 * Lists matches grouped by calendar day: the outer adapter keeps one MatchList per day and binds
 * each to a date heading above a nested RecyclerView. addItems sorts the incoming matches by time
 * and files each one into the group for its year and day of year, creating groups as needed. Each
 * bind of a day row builds a fresh MatchInnerAdapter for that day's matches. All inner lists share
 * one view pool. An optional sport filter, set before binding, adds that sport's icon to every
 * match row.
 */
package com.welmevan.fap.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmevan.fap.R;
import com.welmevan.fap.model.FilterOption;
import com.welmevan.fap.model.Match;
import com.welmevan.fap.model.MatchList;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class MatchesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One entry per distinct day, in the order the days were first seen; each outer row position
     * indexes this list.
     */
    private ArrayList<MatchList> adapterData = new ArrayList<>();
    /**
     * Shared by every nested match list, so a match row scrolled out of one day can be reused in
     * another instead of being inflated again.
     */
    private RecyclerView.RecycledViewPool matchesPool = new RecyclerView.RecycledViewPool();
    private FilterOption sportFilter;

    public MatchesAdapter() {

    }

    /**
     * The filter is only stored, with no notify: rows bound from now on use it, while rows already
     * on screen keep their look until they are rebound.
     */
    public void setSportFilter(FilterOption sportFilter) {
        this.sportFilter = sportFilter;
    }


    public void addItems(ArrayList<Match> listItems) {

        // Sorts the caller's list in place, earliest first, so new day groups created in one call
        // are appended in ascending order. For example, a day-two match, a day-one match and an
        // earlier day-two match are handled as day one first, then the two day-two matches by
        // time.
        Collections.sort(listItems, new Comparator<Match>() {
            public int compare(Match obj1, Match obj2) {
                return obj1.getMatchDate().getTime().compareTo(obj2.getMatchDate().getTime());
            }
        });

        for (Match item : listItems) {

            int dayPos = -1;

            // A linear scan for a group on the same day; year and day of year are read in each
            // Calendar's own time zone, and the first matching group wins.
            for (int i = 0; i < adapterData.size(); i++) {
                Calendar matchDate = item.getMatchDate();
                Calendar listDate = adapterData.get(i).getDate();
                if (matchDate.get(Calendar.YEAR) == listDate.get(Calendar.YEAR)
                        && matchDate.get(Calendar.DAY_OF_YEAR) == listDate.get(Calendar.DAY_OF_YEAR)) {
                    dayPos = i;
                    break;
                }
            }

            // An existing day is updated in place and redrawn with notifyItemChanged, while a new
            // day is appended and announced at the last index. For example, with groups for days
            // one and two, a day-two match changes position 1 and a day-three match inserts at
            // position 2.
            if (dayPos > -1) {
                adapterData.get(dayPos).addMatch(item);
                notifyItemChanged(dayPos);
            } else {
                MatchList matchList = new MatchList(item.getMatchDate());
                matchList.addMatch(item);
                adapterData.add(matchList);
                notifyItemInserted(adapterData.size() - 1);
            }
        }
    }


    /**
     * Empties every day group and rebinds the whole list.
     */
    public void clear() {
        adapterData.clear();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return adapterData.isEmpty();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // There is only one row type, so every outer row is a date heading with its own nested
        // list.
        return new ViewHolderDate(inflater.inflate(R.layout.item_date, parent, false));
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolderDate) {
            ViewHolderDate viewHolderDate = (ViewHolderDate) holder;
            MatchList matchList = adapterData.get(position);

            // A new formatter is built on each bind, using the device's default locale; the word
            // de is quoted so it is not read as pattern letters.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd 'de' MMMM yyyy", Locale.getDefault());
            String dateString = sdf.format(matchList.getDate().getTime());
            viewHolderDate.textViewDate.setText(dateString);

            // Each bind gets a fresh inner adapter and layout manager, so a recycled day row never
            // shows the previous day's matches.
            MatchInnerAdapter matchInnerAdapter = new MatchInnerAdapter();
            viewHolderDate.recyclerViewMatches.setLayoutManager(new LinearLayoutManager(viewHolderDate.itemView.getContext()));
            viewHolderDate.recyclerViewMatches.setRecycledViewPool(matchesPool);
            viewHolderDate.recyclerViewMatches.setAdapter(matchInnerAdapter);

            // Filled after setAdapter, so each insert is announced to an adapter that is already
            // attached.
            matchInnerAdapter.addItems(matchList.getMatches());
        }

    }

    @Override
    public int getItemCount() {
        return adapterData.size();
    }

    public class ViewHolderDate extends RecyclerView.ViewHolder {
        private TextView textViewDate;
        private RecyclerView recyclerViewMatches;

        public ViewHolderDate(View itemView) {
            super(itemView);

            this.textViewDate = itemView.findViewById(R.id.textViewDate);
            this.recyclerViewMatches = itemView.findViewById(R.id.recyclerViewMatches);
        }
    }


    private class MatchInnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Shadows the outer adapterData: here it holds the matches of a single day.
         */
        private ArrayList<Match> adapterData = new ArrayList<>();

        public void addItems(ArrayList<Match> listItems) {

            Collections.sort(listItems, new Comparator<Match>() {
                public int compare(Match obj1, Match obj2) {
                    return obj1.getMatchDate().getTime().compareTo(obj2.getMatchDate().getTime());
                }
            });

            for (Match item : listItems) {

                // The first match goes straight into an empty list.
                if (adapterData.size() == 0) {
                    adapterData.add(item);
                    notifyItemInserted(adapterData.size() - 1);
                } else {
                    int finalPos = -1;
                    for (int i = 0; i < adapterData.size(); i++) {
                        if (i < adapterData.size() - 1) {
                            Match nextItem = adapterData.get(i + 1);
                            if (item.getMatchDate().get(Calendar.DAY_OF_MONTH) < nextItem.getMatchDate().get(Calendar.DAY_OF_MONTH)) {
                                finalPos = i;
                            }
                        }
                    }

                    if (finalPos > -1) {
                        adapterData.set(finalPos, item);
                        notifyItemChanged(finalPos);
                    } else {
                        adapterData.add(item);
                        notifyItemInserted(adapterData.size() - 1);
                    }
                }
            }
        }
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new ViewHolderMatch(inflater.inflate(R.layout.item_match, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            ViewHolderMatch viewHolderMatch = (ViewHolderMatch) holder;
            Match match = adapterData.get(position);

            // Each match row shows the full date plus hour and minute in 24-hour form.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd 'de' MMMM yyyy - HH:mm", Locale.getDefault());
            String dateString = sdf.format(match.getMatchDate().getTime());

            viewHolderMatch.textViewDate.setText(dateString);
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, so
            // both team colours must be #RRGGBB or #AARRGGBB values.
            viewHolderMatch.colorTeam1.setBackgroundColor(Color.parseColor(match.getTeamHomeColorHex()));
            viewHolderMatch.colorTeam2.setBackgroundColor(Color.parseColor(match.getTeamOutsiderColorHex()));
            viewHolderMatch.textViewResultTeam1.setBackgroundColor(Color.parseColor(match.getTeamHomeColorHex()));
            viewHolderMatch.textViewResultTeam2.setBackgroundColor(Color.parseColor(match.getTeamOutsiderColorHex()));

            viewHolderMatch.textViewLocation.setText(match.getLocation());
            viewHolderMatch.textViewSport.setText(match.getSport());
            // Picasso loads the logos asynchronously, and a newer load into the same view replaces
            // an older one when the row is recycled.
            Picasso.get().load(match.getTeamHomeImageUrl()).into(viewHolderMatch.imageViewTeam1);
            Picasso.get().load(match.getTeamOutsiderImageUrl()).into(viewHolderMatch.imageViewTeam2);

            if (sportFilter != null) {
                // The sport icon is tinted a fixed grey, whatever the colours of the loaded image.
                Picasso.get().load(sportFilter.getIconUrl()).into(viewHolderMatch.imageViewSport);
                viewHolderMatch.imageViewSport.setColorFilter(ContextCompat.getColor(
                        viewHolderMatch.itemView.getContext(),
                        R.color.color7f7f7f));
            }

            // A fully transparent team colour gets black result text, any other colour the
            // layout's white, so a recycled row does not keep a previous match's.
            if (match.getTeamHomeColorHex().equals("#00000000")) {
                viewHolderMatch.textViewResultTeam1.setTextColor(ContextCompat.getColor(
                        viewHolderMatch.itemView.getContext(),
                        R.color.color000000));
            } else {
                viewHolderMatch.textViewResultTeam1.setTextColor(ContextCompat.getColor(
                        viewHolderMatch.itemView.getContext(),
                        R.color.colorFFFFFF));
            }

            if (match.getTeamOutsiderColorHex().equals("#00000000")) {
                viewHolderMatch.textViewResultTeam2.setTextColor(ContextCompat.getColor(
                        viewHolderMatch.itemView.getContext(),
                        R.color.color000000));
            } else {
                viewHolderMatch.textViewResultTeam2.setTextColor(ContextCompat.getColor(
                        viewHolderMatch.itemView.getContext(),
                        R.color.colorFFFFFF));
            }

            // Negative points are treated as no result, shown as the layout's "-", so a recycled
            // row does not keep an earlier score.
            if (match.getTeamHomePoints() >= 0)
                viewHolderMatch.textViewResultTeam1.setText(String.valueOf(match.getTeamHomePoints()));
            else
                viewHolderMatch.textViewResultTeam1.setText("-");

            if (match.getTeamOutsiderPoints() >= 0)
                viewHolderMatch.textViewResultTeam2.setText(String.valueOf(match.getTeamOutsiderPoints()));
            else
                viewHolderMatch.textViewResultTeam2.setText("-");

        }

        @Override
        public int getItemCount() {
            return adapterData.size();
        }

        /**
         * Holds the row's views, looked up once when the row is inflated so that binding does not
         * search the layout again.
         */
        private class ViewHolderMatch extends RecyclerView.ViewHolder {
            private TextView textViewDate;
            private View colorTeam1;
            private View colorTeam2;
            private ImageView imageViewTeam1;
            private ImageView imageViewTeam2;
            private TextView textViewResultTeam1;
            private TextView textViewResultTeam2;
            private TextView textViewLocation;
            private TextView textViewSport;
            private ImageView imageViewSport;

            public ViewHolderMatch(View itemView) {
                super(itemView);
                this.textViewDate = itemView.findViewById(R.id.textViewDate);
                this.colorTeam1 = itemView.findViewById(R.id.viewTeam1Color);
                this.colorTeam2 = itemView.findViewById(R.id.viewTeam2Color);
                this.imageViewTeam1 = itemView.findViewById(R.id.imageViewTeam1Logo);
                this.imageViewTeam2 = itemView.findViewById(R.id.imageViewTeam2Logo);
                this.textViewResultTeam1 = itemView.findViewById(R.id.textViewTeam1Result);
                this.textViewResultTeam2 = itemView.findViewById(R.id.textViewTeam2Result);
                this.textViewLocation = itemView.findViewById(R.id.textViewLocation);
                this.textViewSport = itemView.findViewById(R.id.textViewSport);
                this.imageViewSport = itemView.findViewById(R.id.imageViewSport);
            }
        }
    }

}
