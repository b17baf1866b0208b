/*
 * Shows a toolbar with an up arrow and a tabbed pager; the number of pages and their titles come
 * from the bookmark_tab string array, and the TabLayout builds its tabs from the pager's adapter.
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
import com.ixlefen.meeting.fragment.BookmarkFriendFragment;
import com.ixlefen.meeting.fragment.MomentFriendsFragment;

public class BookmarkActivity extends BaseActivity
{
	private TabPagerAdapter adapter;
	private ViewPager viewPager;
	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark);
		app = (MyApplication)getApplicationContext();

		initViews();
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		// onBackPressed runs first, so the up arrow acts like the back key before the support
		// result is returned.
		return super.onSupportNavigateUp();
	}

	public void initViews() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		adapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager)findViewById(R.id.container);
		viewPager.setAdapter(adapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		// Runs after setAdapter, so the tabs are created from the adapter's page count and titles.
		tabLayout.setupWithViewPager(viewPager);
	}

	public class TabPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Read when initViews constructs the adapter, after setContentView; the array's length
		 * sets the page count.
		 */
		String tabTitles[] =getResources().getStringArray(R.array.bookmark_tab);

		public TabPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// Position 0 gets BookmarkFriendFragment; every other position, however many titles
			// the array holds, gets a new MomentFriendsFragment.
			if (position == 0) {
				return BookmarkFriendFragment.newInstance();
			}else{
				return new MomentFriendsFragment();
			}
		}

		@Override
		public int getCount()
		{
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Positions past the end of the array give a null title instead of an index exception.
			return position<tabTitles.length?tabTitles[position] : null;
		}
	}
}
