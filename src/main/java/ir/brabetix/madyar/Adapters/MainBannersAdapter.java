/*
 * Shows banner photos as rounded images loaded with Glide from the API base URL plus each photo's
 * path. Tapping a banner opens NewsDetailsActivity with the photo's id. The holder adds a shadow
 * to the description text and, where the platform supports it, clips the image to its outline.
 */
package ir.brabetix.madyar.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import ir.brabetix.madyar.Activities.NewsDetailsActivity;
import ir.brabetix.madyar.Entities.PhotoVideo;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.util.List;

public class MainBannersAdapter extends RecyclerView.Adapter<MainBannersAdapter.PhotoViewHolder> {

    public Context context;
    public List<PhotoVideo> photos;

    public MainBannersAdapter(Context context, List<PhotoVideo> photos) {
        this.context = context;
        this.photos = photos;
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout's root layout params are not applied here.
        // The RecyclerView supplies default params when it adds the view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_main_banners_item,null);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
        final PhotoVideo photo = photos.get(position);

        // The photo path is appended directly to the base URL. Glide applies the transforms in the
        // order given: corners rounded with the _40sdp radius, then fit centre.
        RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(APIHelper.getBaseUrl() + photo.getPhotoUrl()).transform(
                new RoundedCorners((int) context.getResources().getDimension(R.dimen._40sdp)),
                new FitCenter());
        requestBuilder.into(holder.backgroundIV);

        holder.backgroundIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NewsDetailsActivity.class);
                // NewsDetailsActivity receives the photo's id under the key "extra-news-id".
                intent.putExtra("extra-news-id",photo.getID());
                v.getContext().startActivity(intent);

            }
        });
    }

    @Override
    public int getItemCount() {
        // size() is called with no null check, so photos must be non-null.
        return photos.size();
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        /**
         * This field hides ViewHolder's own itemView. The constructor sets both to the same view.
         */
        public View itemView;
        public ImageView backgroundIV;
        public TextView descriptionTV;

        public PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            backgroundIV = itemView.findViewById(R.id.mainBanner_background_iv);
            descriptionTV = itemView.findViewById(R.id.mainBanner_description_tv);
            // Black shadow with radius 8 and no offset, drawn behind the description text.
            descriptionTV.setShadowLayer(8F, 0, 0, Color.BLACK);
            // setClipToOutline exists only from API 21, so older versions skip the clipping.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                backgroundIV.setClipToOutline(true);

            this.itemView = itemView;
        }
    }
}
