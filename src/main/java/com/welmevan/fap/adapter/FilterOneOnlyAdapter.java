/*
 * Shows a list of filter options where at most one can be selected, keeping the selection as a
 * nullable position into the option list. Rows whose option has an icon URL use an image layout
 * and the rest use a plain one. Both row types bind through configureSelectionOnOff, which styles
 * a row as on or off. A tap on a row updates the shared selectedPos, rebinds every row and then
 * reports the resulting option, or null, to the listener. addAll swaps the list and carries the
 * selection over by option code.
 */
package com.welmevan.fap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welmevan.fap.R;
import com.welmevan.fap.model.FilterOption;
import com.welmevan.fap.utils.Typefaces;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FilterOneOnlyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context context;
    private ArrayList<FilterOption> filterOptions;
    /**
     * Index of the selected option in filterOptions, or null when nothing is selected; it is
     * looked up again by code whenever the list is replaced.
     */
    private Integer selectedPos;
    /**
     * When false, a tap can never clear the selection; only clearSelection, or addAll with a list
     * that lacks the selected code, leaves nothing selected.
     */
    private boolean canDeselect;
    private  FilterAdapterInteractionListener listener;
    private final int VIEW_TYPE_NO_IMAGE = 1;
    private final int VIEW_TYPE_IMAGE = 2;

    public FilterOneOnlyAdapter(Context context, ArrayList<FilterOption> options, FilterOption selectedItem, boolean canDeselect, FilterAdapterInteractionListener listener) {
        this.context = context;
        // The list must be assigned before getSelectedPos runs on the next line, because that
        // lookup scans filterOptions.
        this.filterOptions = options;
        this.selectedPos = getSelectedPos(selectedItem);
        this.canDeselect = canDeselect;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout choice rests only on whether the icon URL is empty, and the URL is
        // dereferenced directly here, so it must be non-null. Because of this split, a plain row
        // never reaches the icon branch of configureSelectionOnOff, where its null image view
        // would be used.
        if (!filterOptions.get(position).getIconUrl().isEmpty()) {
            return VIEW_TYPE_IMAGE;
        }
        else {
            return VIEW_TYPE_NO_IMAGE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_IMAGE) {
            //Viene con imagen
            View view = LayoutInflater.from(context).inflate(R.layout.item_filter_image,parent, false);
            return new FilterOneOnlyAdapter.ViewHolderItemImage(view);

        }
        else {
            //Vien sin imagen
            View view = LayoutInflater.from(context).inflate(R.layout.item_filter,parent, false);
            return new FilterOneOnlyAdapter.ViewHolderItem(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ViewHolderItemImage) {
            ViewHolderItemImage viewHolder = (ViewHolderItemImage) holder;
            FilterOption value = filterOptions.get(position);
            viewHolder.name_textView.setText(value.toString());

            // selectedPos is unboxed only after the null check; with nothing selected, every row
            // is drawn in its off state.
            boolean isOn = false;
            if (selectedPos != null) {
                isOn = selectedPos == position;
            }

            configureSelectionOnOff(isOn, value, viewHolder.cardView, viewHolder.background , viewHolder.name_textView, viewHolder.icon_imageView);
        }
        else {
            ViewHolderItem viewHolder = (ViewHolderItem) holder;
            FilterOption value = filterOptions.get(position);
            viewHolder.name_textView.setText(value.toString());

            boolean isOn = false;
            if (selectedPos != null) {
                isOn = selectedPos == position;
            }

            // Null is passed for the image view: this row type is only used for options whose icon
            // URL is empty, so the icon branch never runs for it.
            configureSelectionOnOff(isOn, value, viewHolder.cardView, viewHolder.background , viewHolder.name_textView , null);

        }
    }

    /**
     * Drops the selection and rebinds all rows; unlike a tap, this does not call the listener.
     */
    public void clearSelection () {
        selectedPos = null;
        notifyDataSetChanged();
    }

    /**
     * Both branches set elevation, background, typeface, text colour and icon tint, so a recycled
     * row never keeps the look of the option it showed before.
     */
    private void configureSelectionOnOff(boolean on, FilterOption filterOption, CardView cardView, ConstraintLayout background, TextView name_textView , ImageView icon_imageView) {
        if (on) {
            ViewCompat.setElevation(cardView, context.getResources().getDimensionPixelSize(R.dimen.elevation_filter));
            // The background view is looked up by id and may be absent from a layout, so it is
            // optional here.
            if (background != null) {
                background.setBackgroundResource(R.drawable.on_other_filter_back);
            }
            name_textView.setTypeface(Typefaces.get(context, "firasans_medium.ttf"));
            name_textView.setTextColor(context.getResources().getColor(R.color.colorFFFFFF));

            if (filterOption.getIconUrl() != null && !filterOption.getIconUrl().isEmpty()) {

                //Carga la imagen con picasso. Picasso holds the view itself, and a newer load for
                // the same view replaces an older one.
                icon_imageView.setColorFilter(context.getResources().getColor(android.R.color.white));
                Picasso.get().load(filterOption.getIconUrl()).into(icon_imageView);
            }

        }
        else {
            ViewCompat.setElevation(cardView, 0);
            if (background != null) {
                background.setBackgroundResource(R.drawable.off_other_filter_back);
            }
            name_textView.setTypeface(Typefaces.get(context, "firasans_regular.ttf"));
            name_textView.setTextColor(context.getResources().getColor(R.color.colorb2b2b2));

            if (filterOption.getIconUrl() != null && !filterOption.getIconUrl().isEmpty()) {
                //Carga la imagen con picasso
                icon_imageView.setColorFilter(context.getResources().getColor(R.color.colorb2b2b2));
                Picasso.get().load(filterOption.getIconUrl()).into(icon_imageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        return filterOptions.size();
    }


    /**
     * Replaces the list. The selected option stays selected, at its new position, if the new list
     * still holds it; otherwise nothing is selected.
     */
    public void addAll(ArrayList<FilterOption> results) {
        // The selection has to be read before the list is swapped, since getSelection indexes the
        // current list. For example, with B selected at position 1 and a new list X, Y, B, the
        // lookup by code puts the selection at position 2.
        FilterOption selection = getSelection();
        this.filterOptions = results;
        this.selectedPos = getSelectedPos(selection);
        notifyDataSetChanged();
    }

    /**
     * Returns the index of the first option whose code equals the given option's code. It returns
     * null for a null argument or when no code matches; equals is called on the listed option's
     * code, so that code must be non-null.
     */
    private Integer getSelectedPos(FilterOption selectedItem) {
        int i = 0;
        if (selectedItem != null) {
            for (FilterOption filterOption : filterOptions) {
                if (filterOption.getCode().equals(selectedItem.getCode())) {
                    return i; //Ok, tenemos el elemento seleccionado
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Used by the tap handlers to turn the new selectedPos into the option reported to the
     * listener; a null position gives null.
     */
    public FilterOption getSelection (Integer position) {
        if (position != null) {
            return filterOptions.get(position);
        }
        return null;
    }

    public FilterOption getSelection () {
        if (selectedPos != null) {
            return filterOptions.get(selectedPos);
        }
        return null;
    }

    /**
     * Called on every tap with the option now selected, or with null when the tap cleared it; a
     * tap on the selected row with deselection off reports the same option again.
     */
    public interface FilterAdapterInteractionListener {
        void filterSelected(FilterOption item);
    }

    //INI VIEW HOLDER CON IMAGEN
    public class ViewHolderItemImage extends RecyclerView.ViewHolder {

        public TextView name_textView;
        public ImageView icon_imageView;
        public  CardView cardView;
        public ConstraintLayout background;

        public ViewHolderItemImage(View view) {
            super(view);
            this.name_textView = (TextView) view.findViewById(R.id.name_textView);
            this.icon_imageView = (ImageView) view.findViewById(R.id.icon_imageView);
            this.cardView = (CardView) view.findViewById(R.id.background_view);
            this.background = (ConstraintLayout) view.findViewById(R.id.background);
            // Nothing selected, or a different row tapped, selects this row; tapping the selected
            // row clears it only if canDeselect allows. For example, with row 2 selected, a tap on
            // row 4 sets selectedPos to 4, and a second tap on row 4 sets it to null, or leaves it
            // at 4 when deselection is off.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tapped while the list changes has no position: the tap is ignored.
                    if (ViewHolderItemImage.this.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if(selectedPos == null) {
                        selectedPos = ViewHolderItemImage.this.getAdapterPosition();
                    }
                    else if (selectedPos != ViewHolderItemImage.this.getAdapterPosition()) {
                        selectedPos = ViewHolderItemImage.this.getAdapterPosition();
                    }
                    else {
                        if (canDeselect) {
                            selectedPos = null;
                        }
                    }
                    // Every row is rebound because two rows change look at once, the old selection
                    // going off and the new one on; the listener is called only once the state is
                    // final.
                    notifyDataSetChanged();
                    listener.filterSelected(getSelection(selectedPos));
                }
            });
        }
    }
    //END VIEW HOLDER CON IMAGEN

    //INI VIEW HOLDER SIN IMAGEN
    public class ViewHolderItem extends RecyclerView.ViewHolder {

        public TextView name_textView;
        public  CardView cardView;
        public ConstraintLayout background;

        public ViewHolderItem(View view) {
            super(view);
            this.name_textView = (TextView) view.findViewById(R.id.name_textView);
            this.cardView = (CardView) view.findViewById(R.id.background_view);
            this.background = (ConstraintLayout) view.findViewById(R.id.background);
            // Follows the same selection rules as the image row's handler, and both write the
            // adapter's shared selectedPos.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tapped while the list changes has no position: the tap is ignored.
                    if (ViewHolderItem.this.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if(selectedPos == null) {
                        selectedPos = ViewHolderItem.this.getAdapterPosition();
                    }
                    else if (selectedPos != ViewHolderItem.this.getAdapterPosition()) {
                        selectedPos = ViewHolderItem.this.getAdapterPosition();
                    }
                    else {
                        if (canDeselect) {
                            selectedPos = null;
                        }
                    }
                    notifyDataSetChanged();
                    listener.filterSelected(getSelection(selectedPos));
                }
            });
        }
    }
    //END VIEW SIN IMAGEN
}
