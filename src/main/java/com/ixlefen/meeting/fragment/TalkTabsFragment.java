/*
 * Builds the talk list screen: a toolbar configured through MainActivity, a tab strip bound to a
 * ViewPager, and a floating button that opens CreateTalkActivity. The pager's adapter takes its
 * page count and titles from R.array.talk_tab and builds one IxleFenContentFragment per page,
 * picking a talk type from the page position.
 */
package com.ixlefen.meeting.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.everytalk.v01.R;
import com.ixlefen.meeting.activity.CreateTalkActivity;
import com.ixlefen.meeting.activity.MainActivity;

public class TalkTabsFragment extends Fragment {
    /**
     * The cast requires the host to be MainActivity; the adapter's constructor reads resources
     * through this field.
     */
    MainActivity activity;

    private ViewPager viewPager;
    private TalkTabAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live_talk, container, false);
        
        activity = (MainActivity) getActivity();
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        activity.setupCustomActionBar(toolbar, false);
        
        // The adapter reads its titles through `activity`, so `activity` must be assigned before
        // the adapter is built. The pages are this fragment's children, so they go with its view.
        pagerAdapter = new TalkTabAdapter(getChildFragmentManager());
        viewPager = (ViewPager) rootView.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page and labels it with getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), CreateTalkActivity.class);
                startActivity(i);
            }
        });
        return rootView;
    }

    /**
     * A non-static inner class so it can reach the enclosing `activity`; the page count follows
     * the string array's length.
     */
    public class TalkTabAdapter extends FragmentPagerAdapter {
        String[] tabTitles;

        public TalkTabAdapter(FragmentManager fm) {
            super(fm);
            tabTitles = activity.getResources().getStringArray(R.array.talk_tab);
        }

        /**
         * Positions 0 to 4 map to talk types 0, 5, 1, 2 and 4. Any later position falls back to 0,
         * so a title array longer than five repeats type 0.
         */
        @Override
        public Fragment getItem(int position) {
            int talkType;
            if (position == 0) {
                talkType = 0;
            } else if (position == 1) {
                talkType = 5;
            } else if (position == 2) {
                talkType = 1;
            } else if (position == 3) {
                talkType = 2;
            } else if (position == 4) {
                talkType = 4;
            } else {
                talkType = 0;
            }
    
            // FragmentPagerAdapter calls getItem only when no fragment is stored for that position
            // yet, so each page is created once and then reused by the child manager.
            return IxleFenContentFragment.newInstance(1, talkType);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // getCount already limits positions to the array length, so the null branch only
            // covers a call from outside the pager.
            if (position < tabTitles.length)
                return tabTitles[position];
            return null;
        }

    }
}
