/*
 * Shows a full-screen, swipeable gallery of images whose URLs come from the launching intent's
 * image_list extra, opening at the selected_id index. onCreate marks the window secure, reads the
 * extras, then builds the pager. ImagePagerAdapter inflates each page on demand: GIF URLs are
 * loaded with Ion, and other URLs with Universal Image Loader, which gain pinch-zoom through
 * PhotoViewAttacher once loaded. With more than one image, the left and right arrows step through
 * the pages and wrap around at either end.
 */
package com.ixlefen.meeting.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.everytalk.v01.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.HackyViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ImageViewActivity extends BaseActivity {
    private MyApplication app;
    private HackyViewPager pager;
    private PagerAdapter pagerAdapter;

    private ArrayList<String> imageUrls;
    private int selectedIndex;

    /**
     * Needs the intent extras to be present, and image_list drives the page count and arrows. Must
     * run before setupPager.
     */
    private void readIntentExtras() {
        app = (MyApplication) getApplicationContext();

        imageUrls = getIntent().getExtras().getStringArrayList("image_list");
        selectedIndex = getIntent().getExtras().getInt("selected_id");
    }

    private void setupPager() {
        pager = (HackyViewPager) findViewById(R.id.pager);

        pagerAdapter = new ImagePagerAdapter(getApplicationContext());
        pager.setAdapter(pagerAdapter);

        // The arrows are only wired for two or more images; with fewer they are hidden.
        if (imageUrls.size() > 1) {
            findViewById(R.id.ivImageLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Wraps backward: from page 0 the previous page is the last one, e.g. with 4
                    // images index 0 goes to 3.
                    int index = pager.getCurrentItem() <= 0
                            ? pagerAdapter.getCount() - 1
                            : pager.getCurrentItem() - 1;
                    pager.setCurrentItem(index, true);
                }
            });

            findViewById(R.id.ivImageRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Wraps forward: from the last page it returns to 0, e.g. with 4 images index
                    // 3 goes to 0.
                    int index = pager.getCurrentItem() >= pagerAdapter.getCount() - 1
                            ? 0 : pager.getCurrentItem() + 1;
                    pager.setCurrentItem(index, true);
                }
            });
        } else {
            findViewById(R.id.ivImageLeft).setVisibility(View.GONE);
            findViewById(R.id.ivImageRight).setVisibility(View.GONE);
        }

        // Opens on the requested image without a scroll animation. This comes after setAdapter so
        // the pager already knows the page count.
        pager.setCurrentItem(selectedIndex, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        // FLAG_SECURE keeps this window's contents out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        readIntentExtras();

        setupPager();
    }

    /**
     * Inner (non-static) adapter that reads the activity's imageUrls, so the page count follows
     * that list.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public ImagePagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Inflated without a parent; the page is attached to the pager further down by
            // addView.
            View layout = inflater.inflate(R.layout.item_image_view, null);
            final ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.pbLoading);

            // GIFs go through Ion and everything else through the shared ImageLoader. Each path
            // hides the page's progress bar when loading ends, whether or not it succeeded.
            if (!AppUtils.isGif(imageUrls.get(position))) {
                ImageLoader.getInstance().displayImage(imageUrls.get(position), imageView,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                progressBar.setVisibility(View.GONE);
                                // Adds zoom and pan handling to the ImageView once a bitmap is in
                                // place. GIF pages get no such handling.
                                new PhotoViewAttacher((ImageView) view);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
            } else {
                Ion.with(ImageViewActivity.this)
                        .load(imageUrls.get(position))
                        .withBitmap()
                        .intoImageView(imageView)
                        .setCallback(new FutureCallback<ImageView>() {
                            @Override
                            public void onCompleted(Exception e, ImageView result) {
                                // Called both on success and on failure (e non-null), so the
                                // progress bar is hidden either way.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
            }

            ((ViewPager) container).addView(layout, 0);

            // The page view itself is the key object, matched in isViewFromObject and removed in
            // destroyItem.
            return layout;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own view, so a page matches only the view returned from
            // instantiateItem.
            return view == object;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved. The starting page comes from the intent's selected_id each
            // time the activity is created.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }
}
