// Stand-in for ScrollGalleryView (com.veinhorn.scrollgalleryview): a vertical LinearLayout with a
// ViewPager of media pages (a zoomable PhotoView each when zoom is on) above a horizontal strip of
// thumbnails that follows the page and switches it on a tap, unless hidden. Pages are plain views.
package com.veinhorn.scrollgalleryview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.veinhorn.scrollgalleryview.loader.MediaLoader;

import java.util.ArrayList;
import java.util.List;

public class ScrollGalleryView extends LinearLayout {

    private final List<MediaInfo> mediaList = new ArrayList<>();
    private final ViewPager viewPager;
    private final HorizontalScrollView thumbnailScroll;
    private final LinearLayout thumbnailContainer;
    private final PagerAdapter pagerAdapter;
    // Pages show no progress of their own, so nothing waits on a finished load.
    private final MediaLoader.SuccessCallback loadedCallback = new MediaLoader.SuccessCallback() {
        @Override
        public void onSuccess() {
        }
    };
    private int thumbnailSize = 100;
    private boolean zoom;

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        thumbnailScroll = new HorizontalScrollView(context);
        thumbnailContainer = new LinearLayout(context);
        thumbnailContainer.setOrientation(HORIZONTAL);
        thumbnailScroll.addView(thumbnailContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(thumbnailScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        pagerAdapter = new MediaPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markThumbnail(position);
            }
        });
    }

    /** Side of each thumbnail in pixels, for the media added after it. */
    public ScrollGalleryView setThumbnailSize(int thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
        return this;
    }

    /** With true, pages added after it can be zoomed by pinch and double tap. */
    public ScrollGalleryView setZoom(boolean zoom) {
        this.zoom = zoom;
        return this;
    }

    /** The pages here are plain views, so no fragment is placed with the manager. */
    public ScrollGalleryView setFragmentManager(FragmentManager fragmentManager) {
        return this;
    }

    public void hideThumbnails() {
        thumbnailScroll.setVisibility(GONE);
    }

    public void addMedia(MediaInfo mediaInfo) {
        final int index = mediaList.size();
        mediaList.add(mediaInfo);

        ImageView thumbnail = new ImageView(getContext());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setBackgroundColor(Color.DKGRAY);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
        params.setMargins(2, 2, 2, 2);
        thumbnail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setCurrentItem(index);
            }
        });
        thumbnailContainer.addView(thumbnail, params);
        mediaInfo.getLoader().loadThumbnail(getContext(), thumbnail, loadedCallback);

        pagerAdapter.notifyDataSetChanged();
        markThumbnail(viewPager.getCurrentItem());
    }

    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position, false);
        markThumbnail(viewPager.getCurrentItem());
    }

    /** The thumbnail of the current page is shown in full, the others dimmed, and scrolled to. */
    private void markThumbnail(int position) {
        for (int i = 0; i < thumbnailContainer.getChildCount(); i++) {
            thumbnailContainer.getChildAt(i).setAlpha(i == position ? 1f : 0.5f);
        }
        if (position >= 0 && position < thumbnailContainer.getChildCount()) {
            final View current = thumbnailContainer.getChildAt(position);
            thumbnailScroll.post(new Runnable() {
                @Override
                public void run() {
                    thumbnailScroll.smoothScrollTo(current.getLeft() - (thumbnailScroll.getWidth() - current.getWidth()) / 2, 0);
                }
            });
        }
    }

    private class MediaPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mediaList.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView page;
            if (zoom) {
                page = new PhotoView(container.getContext());
            } else {
                page = new ImageView(container.getContext());
                page.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mediaList.get(position).getLoader().loadMedia(getContext(), page, loadedCallback);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
