/*
 * Loads gallery images with Glide for the scroll gallery's MediaLoader interface, one loader per
 * image URL. loadMedia and loadThumbnail fetch the same url into the ImageView they are given and
 * differ only in placeholder, scaling and priority.
 */
package ir.brabetix.madyar.WebServices;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.veinhorn.scrollgalleryview.loader.MediaLoader;

import ir.brabetix.madyar.R;

public class GlideImageLoader implements MediaLoader {
    public String url;

    public GlideImageLoader(String url) {
        this.url = url;
    }

    @Override
    public void loadMedia(Context context, ImageView imageView, SuccessCallback callback) {
        // The full view gets HIGH priority so it is fetched ahead of NORMAL-priority thumbnails,
        // and image_outline shows until it arrives.
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.image_outline)
                .priority(Priority.HIGH);
        Glide.with(context)
                .load(url)
                .thumbnail(0.1f)
                .apply(requestOptions)
                .into(imageView);
    }

    @Override
    public void loadThumbnail(Context context, ImageView imageView, SuccessCallback callback) {
        // centerCrop fills the thumbnail view and trims the edges that don't fit its aspect ratio.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.placeholder_image)
                .priority(Priority.NORMAL);
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .into(imageView);
    }
}
