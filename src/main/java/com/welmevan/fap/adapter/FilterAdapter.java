/*
 * Shows FilterOption values as toggle chips. Each tap flips the row's position in selectedPos,
 * restyles that row at once and sends the whole current selection to
 * FilterAdapterInteractionListener. Options are matched to selected positions by getCode equality,
 * both when the adapter is built and when addAll swaps the list, and getSelection turns positions
 * back into options. clearSelection empties the selection and redraws without calling the
 * listener.
 */
package com.welmevan.fap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welmevan.fap.R;
import com.welmevan.fap.model.FilterOption;
import com.welmevan.fap.utils.Typefaces;

import java.util.ArrayList;

/**
 * Toggle list of filter options. Selection is kept as adapter positions, mapped again by code when
 * the options are replaced.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolderItem> {

    private ArrayList<FilterOption> filterOptions;
    private ArrayList<Integer> selectedPos;
    private Context context;
    private FilterAdapterInteractionListener listener;

    public FilterAdapter(Context context, ArrayList<FilterOption> filterOptions, ArrayList<FilterOption> selection, FilterAdapterInteractionListener listener) {
        this.context = context;
        this.filterOptions = filterOptions;
        // getSelectedPos reads the filterOptions field, so the options must be assigned before
        // this call.
        this.selectedPos = getSelectedPos(selection);
        this.listener = listener;
    }

    @Override
    public ViewHolderItem onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_filter, viewGroup, false);
        return new ViewHolderItem(v);
    }

    @Override
    public void onBindViewHolder(ViewHolderItem viewHolderItem, int position) {
        FilterOption model = filterOptions.get(position);
        viewHolderItem.name_textView.setText(model.toString());

        // Check if item is already selected
        boolean isSelected = selectedPos.contains(position);
        // Both styles are set on every bind, so a recycled row can't keep the previous row's look.
        configureSelectionOnOff(isSelected, viewHolderItem.backGround, viewHolderItem.name_textView);
    }

    @Override
    public int getItemCount() {
        return filterOptions.size();
    }


    public class ViewHolderItem extends RecyclerView.ViewHolder {

        public TextView name_textView;
        public CardView backGround;


        public ViewHolderItem(View itemView) {
            super(itemView);

            name_textView = itemView.findViewById(R.id.name_textView);
            backGround = itemView.findViewById(R.id.background_view);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row tapped while the list changes has no position: the tap is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    boolean isSelected;
                    if (selectedPos.contains(getAdapterPosition())) {
                        // Boxing the position makes this remove(Object), which drops that value;
                        // remove(int) would instead drop the element at that index.
                        selectedPos.remove(new Integer(getAdapterPosition()));
                        isSelected = false;
                    } else {
                        selectedPos.add(getAdapterPosition());
                        isSelected = true;
                    }
                    // Only this row is restyled, with no notify call, so the other rows keep their
                    // current binding.
                    configureSelectionOnOff(isSelected, backGround, name_textView);
                    // The listener gets options in tap order, not list order. Example: tapping
                    // position 2 and then 0 yields option 2 followed by option 0.
                    listener.filterSelected(getSelection(selectedPos));

                }
            });

        }
    }

    public void clearSelection() {
        selectedPos.clear();
        notifyDataSetChanged();
    }

    /**
     * A selected row gets the elevation_filter elevation, the "on" background, the medium font and
     * colorFFFFFF text. An unselected row gets zero elevation, the "off" background, the regular
     * font and colorb2b2b2 text.
     */
    private void configureSelectionOnOff(boolean isSelected, CardView backGround, TextView name_textView) {
        if (isSelected) {
            int elevation = context.getResources().getDimensionPixelSize(R.dimen.elevation_filter);
            ViewCompat.setElevation(backGround, elevation);

            name_textView.setBackgroundResource(R.drawable.on_other_filter_back);
            name_textView.setTypeface(Typefaces.get(context, "firasans_medium.ttf"));
            name_textView.setTextColor(context.getResources().getColor(R.color.colorFFFFFF));
        } else {
            ViewCompat.setElevation(backGround, 0);
            name_textView.setBackgroundResource(R.drawable.off_other_filter_back);
            name_textView.setTypeface(Typefaces.get(context, "firasans_regular.ttf"));
            name_textView.setTextColor(context.getResources().getColor(R.color.colorb2b2b2));
        }
    }

    /**
     * Replaces the options. The selected options that the new list still holds stay selected, at
     * their new positions.
     */
    public void addAll(ArrayList<FilterOption> resultsList) {

        // The selection must be read against the old list before filterOptions is replaced,
        // because it is stored as old positions.
        ArrayList<FilterOption> selection = getSelection();
        filterOptions = resultsList;
        // Example: old codes A, B, C with C selected give the selection [C], and the new list B, C
        // maps it to position 1. A selected code missing from the new list is dropped.
        selectedPos = getSelectedPos(selection);
        notifyDataSetChanged();

    }

    public boolean isEmpty() {
        return filterOptions.isEmpty();
    }

    /**
     * Every selected code is compared with each option, so two selected entries with the same code
     * add that option's position twice. The cost is options times selection.
     */
    private ArrayList<Integer> getSelectedPos(ArrayList<FilterOption> list) {
        ArrayList<Integer> selectedPos = new ArrayList<>();
        int i = 0;
        for (FilterOption option : filterOptions) {
            for (FilterOption selectedOption : list) {
                if (option.getCode().equals(selectedOption.getCode())) {
                    selectedPos.add(i);
                }
            }
            i++;
        }
        return selectedPos;
    }

    /**
     * Each position must be a valid index into the current filterOptions, or get throws
     * IndexOutOfBoundsException.
     */
    public ArrayList<FilterOption> getSelection(ArrayList<Integer> positions) {
        ArrayList<FilterOption> selection = new ArrayList<>();
        for (Integer pos : positions) {
            selection.add(filterOptions.get(pos));
        }
        return selection;
    }

    /**
     * This uses the stored positions, so it gives the options currently highlighted, in the order
     * they were selected.
     */
    public ArrayList<FilterOption> getSelection() {
        ArrayList<FilterOption> selection = new ArrayList<>();
        for (Integer pos : selectedPos) {
            selection.add(filterOptions.get(pos));
        }
        return selection;
    }

    public interface FilterAdapterInteractionListener {
        void filterSelected(ArrayList<FilterOption> selection);
    }
}
