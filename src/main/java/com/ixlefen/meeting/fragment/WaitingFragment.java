/*
 * Hosts a tabbed pager of WaitingListFragment pages with a country spinner that filters them. The
 * pager adapter creates one page per tab title. The chosen country code, kept in countryCode, is
 * pushed to the current page whenever the page or the spinner selection changes, and new pages
 * receive it when they are created. The floating button opens a random video search, and the close
 * button pops the back stack.
 */
package com.ixlefen.meeting.fragment;

import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.adapter.CountryArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WaitingFragment extends Fragment {
    MyApplication app;
    MainActivity activity;
    WaitingPagerAdapter pagerAdapter;
    @BindView(R.id.spCountry)
    Spinner mSpCountries;

    private ViewPager viewPager;
    /**
     * An empty string means no country filter; the spinner's first, world-wide entry sets it back
     * to this.
     */
    String countryCode = "";
    private Unbinder unbinder;

    /**
     * This is an inner class, so it reads activity and countryCode from the fragment. activity
     * must already be set when the adapter is built, because tabTitles is read from its resources
     * at construction.
     */
    public class WaitingPagerAdapter extends FragmentPagerAdapter {
        WaitingListFragment currentFragment;
        String[] tabTitles = activity.getResources().getStringArray(R.array.neighbour_tab);

        public WaitingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Tab positions are shifted down by one: tab 0 creates a page with -1, tab 1 a page
            // with 0, and so on. FragmentPagerAdapter reuses pages it has already made, so an
            // existing page keeps its code until setCountryCode reaches it.
            return WaitingListFragment.newInstance(position - 1, countryCode);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            currentFragment = (WaitingListFragment) object;

            super.setPrimaryItem(container, position, object);
        }

        public WaitingListFragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions past the end of the title array have no title.
            if(position < tabTitles.length) return tabTitles[position];
            return null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waiting, container, false);
        unbinder = ButterKnife.bind(this, view);

        app = (MyApplication) getContext().getApplicationContext();
        activity = (MainActivity) getActivity();

        // Set up the toolbar.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        activity.setupCustomActionBar(toolbar, false);

        // Create the adapter that returns a fragment for each tab; the pages are this fragment's
        // children, so they go with its view.
        pagerAdapter = new WaitingPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) view.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // currentFragment can still be null here, before the pager has reported a primary
                // page.
                if (pagerAdapter.getCurrentFragment() != null) {
                    pagerAdapter.getCurrentFragment().setCountryCode(countryCode);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openVideoRandomSearch(-1);
            }
        });

        // A user type of 0 opens on the third tab; any other type opens on the second.
        viewPager.setCurrentItem(app.myInfo.type == 0 ? 2 : 1);

        //spinner
        String[] items = getContext().getResources().getStringArray(R.array.country_name);
        List<String> list = new ArrayList<>(Arrays.asList(items));
        // The world-wide entry is inserted at index 0, so each country sits one position later
        // than its code in the code array.
        list.add(0, getString(R.string.world_wide));

        CountryArrayAdapter dataAdapter = new CountryArrayAdapter(getContext(), R.layout.item_country_spinner_dropdown_item, list);

        mSpCountries.setAdapter(dataAdapter);

        mSpCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position > 0) {
                    //countryCode-- because first item is not a country
                    String[] codes = getContext().getResources().getStringArray(R.array.country_code);
                    // Example: position 1 is the first country name and reads codes[0].
                    countryCode = codes[position - 1];
                } else {
                    countryCode = "";
                }

                if (pagerAdapter.getCurrentFragment() != null) {
                    pagerAdapter.getCurrentFragment().setCountryCode(countryCode);
                }

                // The spinner can report a selection with no view; only the text colour needs it.
                if (view != null) {
                    TextView tvName = (TextView) view.findViewById(R.id.tvName);
                    tvName.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound spinner and the close button's listener.
        unbinder.unbind();
    }

    @OnClick(R.id.btClose)
    void onClose() {
        activity.popBackStackIfNeeded();
    }
}
