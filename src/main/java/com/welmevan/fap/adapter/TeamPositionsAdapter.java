/*
 * Shows a league table: a label row at adapter position 0, then one row per team, with the first
 * team drawn from its own layout. Adapter positions are team indices shifted by one, so
 * getItemCount adds one and onBindViewHolder subtracts one. setList swaps in a new list and
 * redraws everything, addItems appends and announces only the new range, and clear empties the
 * teams while the label row stays.
 */
package com.welmevan.fap.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welmevan.fap.R;
import com.welmevan.fap.model.Team;

import java.util.ArrayList;

public class TeamPositionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The first-position type differs from VIEW_TYPE_TEAM only in the layout inflated; both are
     * bound through ViewHolderTeam.
     */
    private final int VIEW_TYPE_LABEL = 1;
    private final int VIEW_TYPE_TEAM_FIRST_POSITION = 2;
    private final int VIEW_TYPE_TEAM = 3;

    /**
     * Starts empty, so before setList the table shows only the label row. setList stores the
     * caller's list by reference, so later addItems and clear calls modify that list.
     */
    private ArrayList<Team> adapterData = new ArrayList<>();

    public TeamPositionsAdapter() {

    }

    public void setList(ArrayList<Team> listTeams) {
        this.adapterData = listTeams;
        notifyDataSetChanged();
    }

    /**
     * Example: with 5 teams and 3 new ones, startIndex is 5 and adapter positions 6, 7 and 8 are
     * announced as inserted.
     */
    public void addItems(ArrayList<Team> items) {
        int startIndex = adapterData.size();
        adapterData.addAll(items);
        // adapter position 0 is the label row, so team rows are shifted by one
        notifyItemRangeInserted(startIndex + 1, items.size());
    }

    public void clear() {
        adapterData.clear();
        notifyDataSetChanged();
    }

    /**
     * Counts teams only; getItemCount is never below 1 because the label row is always there.
     */
    public boolean isEmpty() {
        return adapterData.isEmpty();
    }

    /**
     * Example with 3 teams: position 0 gives the label, 1 the first-position row, 2 and 3 plain
     * team rows, and 4 or more throws. With no teams position 1 would still map to the
     * first-position type, but the count is then 1 so RecyclerView never asks for it.
     */
    @Override
    public int getItemViewType(int position) throws IllegalArgumentException {

        int returnType;

        if (position == 0) {

            returnType = VIEW_TYPE_LABEL;

        } else if (position == 1) {

            returnType = VIEW_TYPE_TEAM_FIRST_POSITION;

        } else if (position < adapterData.size() + 1) {

            returnType = VIEW_TYPE_TEAM;

        } else {
            throw new IllegalArgumentException("The list passed to the adapter contains invalid items");
        }
        return returnType;
    }

    /**
     * Both team layouts must contain every view id ViewHolderTeam looks up, because binding treats
     * them alike and a missing id leaves a null field that fails when bound.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_LABEL) {

            View itemRowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_team_labels, parent, false);
            return new ViewHolderLabel(itemRowView);

        } else if (viewType == VIEW_TYPE_TEAM_FIRST_POSITION) {

            View itemRowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_team_first_position, parent, false);
            return new ViewHolderTeam(itemRowView);

        } else {

            View itemRowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_team, parent, false);
            return new ViewHolderTeam(itemRowView);
        }
    }

    /**
     * The label row has nothing to bind. A team row reads the team at position - 1, and
     * Color.parseColor throws IllegalArgumentException if the team's colour string cannot be
     * parsed.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolderTeam) {

            ViewHolderTeam viewHolderTeam = (ViewHolderTeam) holder;
            Team team = adapterData.get(position - 1);
            viewHolderTeam.textViewPosition.setText(String.valueOf(team.getPosition()));
            viewHolderTeam.viewColor.setBackgroundColor(Color.parseColor(team.getColorHex()));
            viewHolderTeam.textViewTeamName.setText(team.getName());
            viewHolderTeam.textViewGames.setText(String.valueOf(team.getGames()));
            viewHolderTeam.textViewWins.setText(String.valueOf(team.getWins()));
            viewHolderTeam.textViewDraws.setText(String.valueOf(team.getDraws()));
            viewHolderTeam.textViewLosses.setText(String.valueOf(team.getLosses()));
            viewHolderTeam.textViewScoredGoals.setText(String.valueOf(team.getScoredGoals()));
            viewHolderTeam.textViewSufferedGoals.setText(String.valueOf(team.getSufferedGoals()));
            viewHolderTeam.textViewPoints.setText(String.valueOf(team.getPoints()));
        }
    }

    /**
     * One extra slot for the label row on top of the team count.
     */
    @Override
    public int getItemCount() {
        return adapterData.size() + 1;
    }

    public class ViewHolderLabel extends RecyclerView.ViewHolder {

        public ViewHolderLabel(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shared by the first-position and plain team layouts; the view under viewColorSeparator gets
     * the team colour as its background.
     */
    public class ViewHolderTeam extends RecyclerView.ViewHolder {

        private TextView textViewPosition;
        private View viewColor;
        private TextView textViewTeamName;
        private TextView textViewGames;
        private TextView textViewWins;
        private TextView textViewDraws;
        private TextView textViewLosses;
        private TextView textViewScoredGoals;
        private TextView textViewSufferedGoals;
        private TextView textViewPoints;

        public ViewHolderTeam(View itemView) {
            super(itemView);

            textViewPosition = itemView.findViewById(R.id.textViewPosition);
            viewColor = itemView.findViewById(R.id.viewColorSeparator);
            textViewTeamName = itemView.findViewById(R.id.textViewTeamName);
            textViewGames = itemView.findViewById(R.id.textViewGames);
            textViewWins = itemView.findViewById(R.id.textViewWins);
            textViewDraws = itemView.findViewById(R.id.textViewDraws);
            textViewLosses = itemView.findViewById(R.id.textViewLosses);
            textViewScoredGoals = itemView.findViewById(R.id.textViewScoredGoals);
            textViewSufferedGoals = itemView.findViewById(R.id.textViewSufferedGoals);
            textViewPoints = itemView.findViewById(R.id.textViewPoints);
        }
    }
}
