/*
 * Shows a looping pager of seven guide images with a circle page indicator, and closes when the
 * start button is pressed. When the screen is destroyed, it stores in the "tutorial" preferences
 * the time one day from now, under "day_after".
 */
package com.ixlefen.meeting.activity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.utils.looppager.LoopViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Calendar;

public class TutorialActivity extends BaseActivity {

    private LoopViewPager viewPager;

    /**
     * Array order is page order, and getCount returns its length, so adding an entry here adds a
     * page.
     */
    private static final int[] guideImages = {R.drawable.guide_0, R.drawable.guide_1, R.drawable.guide_2,
            R.drawable.guide_3, R.drawable.guide_4, R.drawable.guide_5, R.drawable.guide_6};

    private GuidePagerAdapter adapter;
    private CirclePageIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        adapter = new GuidePagerAdapter(getApplicationContext());

        viewPager = (LoopViewPager) findViewById(R.id.container);
        // The adapter is set before indicator.setViewPager because the indicator reads the page
        // count from the pager's adapter.
        viewPager.setAdapter(adapter);

        indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        viewPager.startAutoScroll(5000);

        findViewById(R.id.btStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class GuidePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        public GuidePagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public Object instantiateItem(View container, int position) {

            // Inflated without a parent; the page is attached to the pager explicitly just below.
            View v = inflater.inflate(R.layout.fragment_tutorial, null);

            ImageView guideImage = (ImageView) v.findViewById(R.id.section_label);
            // position indexes guideImages directly, so it must stay between 0 and
            // guideImages.length - 1.
            guideImage.setImageResource(guideImages[position]);

            ((ViewPager) container).addView(v, 0);

            return v;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is identified by the very view that instantiateItem returned.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // Returns null, so no pager state is saved, and restoreState ignores what it is given.
            return null;
        }

        @Override
        public int getCount() {
            return guideImages.length;
        }

    }


    @Override
    protected void onDestroy() {
        SharedPreferences prefs = getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        // Current time plus one day in milliseconds; a current time of T gives T + 86,400,000.
        long dayAfter = Calendar.getInstance().getTimeInMillis() + AlarmManager.INTERVAL_DAY;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("day_after", dayAfter);
        // commit writes synchronously, so the value is stored before super.onDestroy runs.
        ed.commit();

        super.onDestroy();
    }
}
