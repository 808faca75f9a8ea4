/*
 * Feeds an image slider from a list of PhotoVideo entries. Each page loads its picture through
 * Glide from the API base URL plus the entry's photo path, shows the entry's title over it and,
 * when tapped, opens NewsDetailsActivity with the entry's ID. The list reference is kept as given,
 * and getCount reads its size.
 */
package ir.brabetix.madyar.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.smarteist.autoimageslider.SliderViewAdapter;

import ir.brabetix.madyar.Activities.NewsDetailsActivity;
import ir.brabetix.madyar.Entities.PhotoVideo;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.util.List;

public class MainSliderAdapter extends SliderViewAdapter<MainSliderAdapter.PhotoViewHolder> {

    public Context context;
    public List<PhotoVideo> photos;

    public MainSliderAdapter(Context context, List<PhotoVideo> photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent) {
        // Inflated with a null parent, so the layout's root layout parameters are not applied by
        // the inflater.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_main_slider, null);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder viewHolder, int position) {
        final PhotoVideo photo = photos.get(position);
        // The photo path is appended directly to the base URL, so it is expected to be relative to
        // it.
        Glide.with(context).load(APIHelper.getBaseUrl() + photo.getPhotoUrl()).into(viewHolder.backgroundIV);

        viewHolder.descriptionTV.setText(photo.getTitle());
        viewHolder.backgroundIV.setScaleType(ImageView.ScaleType.FIT_XY);

        viewHolder.backgroundIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NewsDetailsActivity.class);
                // Uses the same extra key as NewsRecyclerAdapter, so both lead to the details
                // screen the same way.
                intent.putExtra("extra-news-id", photo.getID());
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    public class PhotoViewHolder extends SliderViewAdapter.ViewHolder {

        public View itemView;
        public ImageView backgroundIV;
        public TextView descriptionTV;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            backgroundIV = itemView.findViewById(R.id.mainBanner_background_iv);
            descriptionTV = itemView.findViewById(R.id.mainBanner_description_tv);
            // A black shadow of radius 8 with no offset puts a halo around the text so it stays
            // readable over any picture.
            descriptionTV.setShadowLayer(8, 0, 0, Color.BLACK);
            this.itemView = itemView;
        }
    }
}
