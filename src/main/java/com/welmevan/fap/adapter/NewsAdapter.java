/*
 * Shows news items as tappable cards, binding each item's category colour, image, category name,
 * title and date into a recycled row. The adapter keeps the list it is given and grows or empties
 * that same list through addNewNews and clear, with a full rebind each time. A tap on a row hands
 * the item at the row's current position to the listener.
 */
package com.welmevan.fap.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmevan.fap.R;
import com.welmevan.fap.listener.PictureLoadListener;
import com.welmevan.fap.model.News;
import com.welmevan.fap.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolderNews> {
    private ArrayList<News> listNews;
    private Context context;
    /**
     * One formatter for the whole adapter, using the default locale, so no formatter is built per
     * row.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMMM yyyy");
    private NewsAdapterListener mListener;

    public interface NewsAdapterListener {
        void onNewsClick(News news);
    }

    public NewsAdapter(Context context, ArrayList<News> listNews, NewsAdapterListener mListener) {
        this.context = context;
        // The list is kept by reference, so addNewNews and clear change the caller's list as well.
        this.listNews = listNews;
        this.mListener = mListener;
    }

    @Override
    public NewsAdapter.ViewHolderNews onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);
        return new ViewHolderNews(view);
    }

    @Override
    public void onBindViewHolder(final NewsAdapter.ViewHolderNews holder, final int position) {
        final News news = listNews.get(position);

        // The category colour must be a string Color.parseColor accepts, or binding throws.
        holder.newsTextViewImg.setBackgroundColor(Color.parseColor(news.getCategoryColor()));
        holder.squareView.setBackgroundColor(Color.parseColor(news.getCategoryColor()));

        // The image is made visible again before each load, because a recycled row may have been
        // hidden by an earlier failed load; the callback hides it only when this load fails.
        holder.newsImageView.setVisibility(View.VISIBLE);
        Utils.loadImageView(holder.newsImageView, holder.newsImgProgressBar, news.getImageUrl(), null, -1, new PictureLoadListener() {
            @Override
            public void onEndLoad(boolean success) {
                if (!success) {
                    holder.newsImageView.setVisibility(View.GONE);
                }
            }
        });
        holder.categoryTextView.setText(news.getCategoryName());
        holder.newsTitleTextView.setText(news.getTitle());
        holder.dateTextView.setText(dayFormat.format(news.getDate().getTime()));
    }

    @Override
    public int getItemCount() {
        return listNews.size();
    }

    public class ViewHolderNews extends RecyclerView.ViewHolder {
        private TextView newsTextViewImg;
        private ImageView newsImageView;
        private ProgressBar newsImgProgressBar;
        private View squareView;
        private TextView categoryTextView;
        private TextView newsTitleTextView;
        private TextView dateTextView;

        public ViewHolderNews(View itemView) {
            super(itemView);
            this.newsTextViewImg = itemView.findViewById(R.id.newsTextViewImg);
            this.newsImageView = itemView.findViewById(R.id.newsImageView);
            this.newsImgProgressBar = itemView.findViewById(R.id.newsImgProgressBar);
            this.squareView = itemView.findViewById(R.id.squareView);
            this.categoryTextView = itemView.findViewById(R.id.categoryTextView);
            this.newsTitleTextView = itemView.findViewById(R.id.newsTitleTextView);
            this.dateTextView = itemView.findViewById(R.id.dateTextView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() can be NO_POSITION (-1) while the list is changing: such a
                    // tap is ignored.
                    if (ViewHolderNews.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mListener.onNewsClick(listNews.get(ViewHolderNews.this.getAdapterPosition()));
                    }
                }
            });
        }
    }

    /**
     * Appends to the end of the list and rebinds every row.
     */
    public void addNewNews(ArrayList<News> listNews) {
        this.listNews.addAll(listNews);
        notifyDataSetChanged();
    }

    public void clear() {
        listNews.clear();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return listNews.isEmpty();
    }
}
