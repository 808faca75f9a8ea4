/*
 * Binds a list of News into RecyclerView rows showing title, content, sending date and a picture,
 * and opens NewsDetailsActivity with the item's ID on tap. The context, the list and the last
 * tapped item are static fields, so every instance of this adapter shares them. Building a new
 * adapter replaces the context all of them load images with, and setNews replaces the list all of
 * them read. currentNews is set to the tapped item just before the details screen starts.
 */
package ir.brabetix.madyar.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import ir.brabetix.madyar.Activities.NewsDetailsActivity;
import ir.brabetix.madyar.Entities.News;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.util.ArrayList;
import java.util.List;

public class NewsRecyclerAdapter extends RecyclerView.Adapter<NewsRecyclerAdapter.NewsRecyclerHolder> {

    /**
     * Static, so the constructor's assignment changes it for every instance.
     */
    public static Context ctx;
    public static List<News> news = new ArrayList<>();
    public static News currentNews;

    public NewsRecyclerAdapter(Context ctx) {
        this.ctx = ctx;
    }


    /**
     * Replaces the whole list and redraws every row; a null list is tolerated because getItemCount
     * reports 0 for it.
     */
    public void setNews(List<News> news) {
        this.news = news;
        this.notifyDataSetChanged();
    }

    @Override
    public NewsRecyclerHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated against the parent without attaching, so the row takes its layout parameters
        // from the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_news_recycler, viewGroup, false);
        return new NewsRecyclerHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsRecyclerHolder holder, int position) {
        final News oneNews = news.get(position);
        holder.titleNews.setText(oneNews.getTitle());
        holder.contentNews.setText(oneNews.getContent());
        holder.date.setText(oneNews.getSendingDate());

        // A null or empty image path skips the load and puts back the default icon, so a recycled
        // row does not keep the previous item's picture.
        if (oneNews.getImage() != null && !oneNews.getImage().isEmpty()) {
            // Center-cropped, cached with Glide's automatic disk strategy, and showing the default
            // icon while the load runs.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.drawable.news_icon)
                    .priority(Priority.NORMAL);
            // thumbnail(0.1f) first shows a copy at a tenth of the full size until the full
            // picture arrives.
            Glide.with(ctx)
                    .load(APIHelper.getBaseUrl() + oneNews.getImage())
                    .thumbnail(0.1f)
                    .apply(options)
                    .into(holder.imageView);
        } else {
            Glide.with(ctx).clear(holder.imageView);
            holder.imageView.setImageResource(R.drawable.news_icon);
        }

        holder.news_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored statically before the activity starts, so it holds the item that was
                // tapped last.
                currentNews = oneNews;
                Intent intent = new Intent(v.getContext(), NewsDetailsActivity.class);
                intent.putExtra("extra-news-id", currentNews.getID());
                v.getContext().startActivity(intent);
            }
        });

    }
    @Override
    public int getItemCount() {
        // A list set to null by setNews throws here, and the catch turns that into zero rows.
        try {
          return news.size();
        } catch (NullPointerException e){
            return 0;
        }
    }

    /**
     * Looks up each child view once per row so binding does not search the layout again.
     */
    public class NewsRecyclerHolder extends RecyclerView.ViewHolder {
        public TextView date, titleNews, contentNews;
        public ImageView imageView;
        public LinearLayout news_layout;

        public NewsRecyclerHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.publicationDate_tv_id);
            imageView = itemView.findViewById(R.id.newsImage_iv_id);
            contentNews = itemView.findViewById(R.id.newsContent_tv_id);
            titleNews = itemView.findViewById(R.id.tilteNews_tv_id);
            news_layout = itemView.findViewById(R.id.news_layout_id);
        }
    }
}
