// Stand-in for ScrollGalleryView (com.veinhorn.scrollgalleryview): a video item. Page and thumbnail
// show the given drawable; a click on the page plays the url in a video player (ACTION_VIEW).
package com.veinhorn.scrollgalleryview.loader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

public class DefaultVideoLoader implements MediaLoader {

    private final String url;
    private final int drawableResId;

    public DefaultVideoLoader(String url, int drawableResId) {
        this.url = url;
        this.drawableResId = drawableResId;
    }

    @Override
    public void loadMedia(Context context, ImageView imageView, SuccessCallback callback) {
        imageView.setImageResource(drawableResId);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                view.getContext().startActivity(intent);
            }
        });
        callback.onSuccess();
    }

    @Override
    public void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback) {
        thumbnailView.setImageResource(drawableResId);
        callback.onSuccess();
    }
}
