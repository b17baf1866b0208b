/*
 * Hosts three cash-out fragments in a ViewPager whose tabs take their names from the refund_tab
 * array, and puts the balances from the shared MyInfo in the title. onCreate fills the title once.
 * updatePointTitle reads app.myInfo afresh on each call, so it has to be called again after point
 * or cash change.
 */
package com.ixlefen.meeting.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.fragment.RefundBankFragment;
import com.ixlefen.meeting.fragment.RefundGiftFragment;
import com.ixlefen.meeting.fragment.RefundPaypalFragment;

import java.text.NumberFormat;

/**
 * Cash-out by bank, gift card or PayPal, one tab each; the title shows the user's points and cash.
 */
public class RefundActivity extends BaseActivity {
    private MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund);
        // Must be set before updatePointTitle, which reads app.myInfo.
        app = (MyApplication) getApplicationContext();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(new RefundPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The adapter is set first because setupWithViewPager builds the tabs from the adapter's
        // page titles.
        tabLayout.setupWithViewPager(viewPager);

        updatePointTitle();
    }

    public void updatePointTitle() {
        // Both numbers use the default locale's grouping; in an English locale, point 12345 and
        // cash 6000 become 12,345 and 6,000, with point as the first argument and cash as the
        // second.
        setTitle(String.format(getString(R.string.refund_title),
                NumberFormat.getNumberInstance().format(app.myInfo.point),
                NumberFormat.getNumberInstance().format(app.myInfo.cash)));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    private class RefundPagerAdapter extends FragmentPagerAdapter {
        /**
         * Read from the enclosing activity's resources when onCreate builds the adapter; its
         * length sets the tab count.
         */
        String tabTitles[] = getResources().getStringArray(R.array.refund_tab);

        RefundPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is bank and 1 is gift card; any other position, including any past 2 if
            // the array grows, gets PayPal.
            switch (position) {
                case 0:
                    return RefundBankFragment.newInstance();
                case 1:
                    return RefundGiftFragment.newInstance();
                default:
                    return RefundPaypalFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
