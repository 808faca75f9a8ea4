/*
 * Opens a full-screen swipeable gallery of images and videos, filled according to the "activity"
 * intent extra, after checking that a user is logged in. Every branch fills or reuses the static
 * photoVideo list, except EXAM2, which shows the static bitmap. A single loop then turns each list
 * entry into a gallery page by its kind, and the view jumps to the chosen position. For the
 * fallback branch, a background thread downloads the single image only to size the parent layout
 * to its height. onDestroy drops the static bitmap.
 */
package ir.brabetix.madyar.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.veinhorn.scrollgalleryview.MediaInfo;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;
import com.veinhorn.scrollgalleryview.loader.DefaultVideoLoader;
import com.veinhorn.scrollgalleryview.loader.MediaLoader;

import ir.brabetix.madyar.Entities.PhotoVideo;
import ir.brabetix.madyar.Entities.User;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.GlideImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GalleryDetailActivity extends FragmentActivity {

    /**
     * Static and shared by every instance. GALLERY and EXAM show it as their caller filled it; the
     * other branches clear it on onCreate before they add to it.
     */
    public static List<PhotoVideo> photoVideo = new ArrayList<>();
    public ScrollGalleryView scrollGalleryView;
    public static Bitmap bitmap;
    public RelativeLayout galleryParentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (StartAgain()) {
            Log.e("CustomError", "" + StartAgain());
            // Without a logged-in user the layout is never set: the app goes back to StartActivity
            // and this screen closes.
            startActivity(new Intent(GalleryDetailActivity.this, StartActivity.class));
            finish();

        } else {
            setContentView(R.layout.activity_gallery_detail);
            galleryParentLayout = findViewById(R.id.galleryparentlayour);
            // Lifts StrictMode's checks on the main thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // The extra chooses the branch. CHAT and the fallback show one image whose path
            // arrives in "photoPosition". GALLERY and EXAM open the caller's list at the index
            // given in "photoPosition". EXAM2 shows the static bitmap.
            String activity = getIntent().getStringExtra("activity");
            int position = 0;
            if (!activity.equals("GALLERY") && !activity.equals("EXAM"))
                photoVideo.clear();
            if (activity.equals("CHAT")) {
                PhotoVideo photo = new PhotoVideo(getIntent().getStringExtra("photoPosition"),
                        1);
                photoVideo.add(photo);
                scrollGalleryView = findViewById(R.id.scroll_gallery_view);
                scrollGalleryView
                        .setThumbnailSize(100)
                        .setZoom(true)
                        .setFragmentManager(getSupportFragmentManager());
                scrollGalleryView.hideThumbnails();
                position = 0;
            } else if (activity.equals("GALLERY")) {
                // Here "photoPosition" carries a list index as text, so "3" opens the fourth
                // entry. A non-numeric value throws NumberFormatException.
                position = Integer.parseInt(getIntent().getStringExtra("photoPosition"));
                scrollGalleryView = findViewById(R.id.scroll_gallery_view);
                scrollGalleryView
                        .setThumbnailSize(100)
                        .setZoom(true)
                        .setFragmentManager(getSupportFragmentManager());
            } else if (activity.equals("EXAM")) {
                position = Integer.parseInt(getIntent().getStringExtra("photoPosition"));
                scrollGalleryView = findViewById(R.id.scroll_gallery_view);
                scrollGalleryView
                        .setThumbnailSize(100)
                        .setZoom(true)
                        .setFragmentManager(getSupportFragmentManager());
            } else if (activity.equals("EXAM2")) {
                scrollGalleryView = findViewById(R.id.scroll_gallery_view);
                scrollGalleryView
                        .setThumbnailSize(100)
                        .setZoom(true)
                        .setFragmentManager(getSupportFragmentManager());
                // The single page draws whatever the caller put in the static bitmap, and its
                // thumbnail loader draws nothing. The list was cleared above, so the loop below
                // adds no more pages and position stays 0.
                scrollGalleryView.addMedia(
                        MediaInfo.mediaLoader(new MediaLoader() {
                            @Override
                            public void loadMedia(Context context, ImageView imageView, SuccessCallback callback) {
                                imageView.setImageBitmap(bitmap);
                            }

                            @Override
                            public void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback) {

                            }

                        }));

            } else {
                // Like CHAT, except thumbnails are sized 10 and the image is also downloaded here
                // to fit the layout height.
                PhotoVideo photo = new PhotoVideo(getIntent().getStringExtra("photoPosition"),
                        1);
                photoVideo.add(photo);
                scrollGalleryView = findViewById(R.id.scroll_gallery_view);
                scrollGalleryView
                        .setThumbnailSize(10)
                        .setZoom(true)
                        .setFragmentManager(getSupportFragmentManager());
                scrollGalleryView.hideThumbnails();
                position = 0;


                URL url = null;
                try {
                    // The address is the API base URL plus the path of the one entry just added at
                    // index 0. If it is malformed, url stays null.
                    url = new URL(APIHelper.getBaseUrl() + photoVideo.get(0).getPhotoUrl());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                final URL imageUrl = url;
                // The image is fetched off the main thread; the layout is fitted back on it.
                new Thread(() -> {
                try {
                    InputStream input = imageUrl.openConnection().getInputStream();
                    Bitmap image = BitmapFactory.decodeStream(input);
                    input.close();
                    int h=image.getHeight();


                    runOnUiThread(() -> {
                    // Fit the layout height to the downloaded image
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)galleryParentLayout.getLayoutParams();
                    // The layout height is the decoded image height plus 250, so a 600-pixel-high
                    // image gives an 850-pixel layout.
                    layoutParams.height=h+250;
                     galleryParentLayout.setLayoutParams(layoutParams);
                    });


                } catch (IOException e) {
                    e.printStackTrace();
                }
                }).start();

            }

            // Kind 1 becomes a Glide image page and kind 2 a video page with the playvideo
            // placeholder. Kind 3 adds no page and opens AparatVideoWebActivity with the raw video
            // URL, without the base URL. Other kinds are skipped. A GALLERY or EXAM position
            // therefore counts list entries, and it matches page order only while every earlier
            // entry is kind 1 or 2.
            for (int i = 0; i < photoVideo.size(); i++) {
                if (photoVideo.get(i).getKind() == 1) {
                    scrollGalleryView.addMedia(
                            MediaInfo.mediaLoader(new GlideImageLoader(APIHelper.getBaseUrl() + photoVideo.get(i).getPhotoUrl())));
                } else if (photoVideo.get(i).getKind() == 2) {
                    scrollGalleryView.addMedia(
                            MediaInfo.mediaLoader(new DefaultVideoLoader(APIHelper.getBaseUrl() + photoVideo.get(i).getVideoUrl(), R.drawable.playvideo)));

                } else if (photoVideo.get(i).getKind() == 3) {
                    Intent intent=new Intent(GalleryDetailActivity.this,AparatVideoWebActivity.class);
                    intent.putExtra("URL", photoVideo.get(i).getVideoUrl());
                    startActivity(intent);

                }

            }


            // This runs after all pages are added, so the index refers to the filled gallery.
            scrollGalleryView.setCurrentItem(position);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the static bitmap means the next EXAM2 caller must set it again before starting
        // this screen.
        bitmap = null;

    }

    @Override
    public void onBackPressed() {
        finish();
    }
    /**
     * A null USER makes the logging call throw, and the catch answers true. So a missing user
     * yields true either way, and false comes only when USER is set.
     */
    public final boolean StartAgain() {
        try {
            Log.e("CustomError", "UserID" + StartActivity.USER.getUserID());
            if (StartActivity.USER == null)
                return true;
            else
                return false;
        } catch (Exception e) {
            Log.e("CustomError", "UserID : 0");
            return true;
        }
    }
}
