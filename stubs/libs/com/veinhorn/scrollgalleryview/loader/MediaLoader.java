// Stand-in for ScrollGalleryView (com.veinhorn.scrollgalleryview): what fills a gallery page and its
// thumbnail. The loader calls back once the media is shown.
package com.veinhorn.scrollgalleryview.loader;

import android.content.Context;
import android.widget.ImageView;

public interface MediaLoader {

    void loadMedia(Context context, ImageView imageView, SuccessCallback callback);

    void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback);

    interface SuccessCallback {
        void onSuccess();
    }
}
