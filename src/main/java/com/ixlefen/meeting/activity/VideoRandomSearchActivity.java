/*
 * Runs the screen that matches the user with a random video partner. The user picks a preferred
 * sex on a three-page pager, or it arrives as the "fav_sex" extra. The server then either creates
 * a room that we host or puts us into someone else's room, and XMPP request, accept and reject
 * messages settle the pairing. A host ticks a one-second counter while waiting for a request, and
 * a joiner sends a request to the host. Once matched, the room goes to VideoRandomActivity as
 * "room_info". A timeout, a rejection or a back press leaves the room on the server and closes the
 * screen.
 */
package com.ixlefen.meeting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.google.android.gms.ads.AdListener;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.data.VideoRoomInfo;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.xmpp.ChatEventListener;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class VideoRandomSearchActivity extends BaseActivity implements ChatEventListener {
	private ViewPager			viewPager;
	private LinearLayout 		configLayout;
	private LinearLayout 		matchingLayout;
	private TextView			timeText;
	private TextView			descText;

	MyApplication	app;
	VideoRoomInfo	roomInfo;

	private PagerAdapter	pagerAdapter;
	private int 				favSex;
	private int 				elapsedSeconds = 0;

	/**
	 * Pages are ordered all, male, female, and the value sent to the server is the page minus one:
	 * page 0 sends -1, page 1 sends 0 and page 2 sends 1.
	 */
	final int[] sexIcons = {
		R.drawable.random_fave_sex_all,
		R.drawable.random_fave_sex_male,
		R.drawable.random_fave_sex_female
	};
	
	private void initApp() {
		app = (MyApplication) getApplicationContext();
		app.xmppEndPoint.setRandomVideoListener(this);
	}
	
	private void initViews() {
		configLayout = (LinearLayout) findViewById(R.id.llConfig);
		viewPager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new ImagePagerAdapter(getApplicationContext());
		viewPager.setAdapter(pagerAdapter);
		// favSex is -1 when no extra was given, and the pager then stays on its first page.
		if (favSex >= 0) {
			viewPager.setCurrentItem(favSex, false);
		}
		
		matchingLayout = (LinearLayout) findViewById(R.id.llMatching);
		matchingLayout.setVisibility(View.GONE);

		timeText = (TextView) findViewById(R.id.tvTime);
		timeText.setText(String.format("%02d", elapsedSeconds));

		descText = (TextView) findViewById(R.id.tvDesc);
		// The text shows randomWaitTime + 5 seconds, the same limit the search handler enforces.
		descText.setText(String.format(getString(R.string.random_video_02), app.myInfo.randomWaitTime + 5));
	}

	// Ticks once a second while waiting for a partner and gives up after the allowed wait time
	Handler  searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The limit applies only when randomWaitTime is above zero; otherwise the wait never
			// ends. With randomWaitTime 10, the ticks show 00 to 15, and the tick that finds 16
			// gives up.
			if (app.myInfo.randomWaitTime > 0 && elapsedSeconds > app.myInfo.randomWaitTime+5) {
				Toast.makeText(VideoRandomSearchActivity.this, R.string.random_video_06, Toast.LENGTH_LONG).show();
				cancelSearch();
				finish();
			} else {
				timeText.setText(String.format("%02d", elapsedSeconds));
				elapsedSeconds ++;
				// Each tick schedules the next one, so removeMessages(0) is all it takes to stop
				// the chain.
				sendEmptyMessageDelayed(0, 1000);
			}
		}
	};
	
	private void startSearch() {
		// Runs either automatically from onCreate or from the start button through onStartSearch.
		app.net.searchRandomRoom(this, app.myInfo.userId, viewPager.getCurrentItem()-1, new Net.ResultCallback() {
			@Override
			public void onError(int code, String message) {
				// A code of -4 prompts a charge offer; yes and no both close this screen, and
				// only yes posts a charge request.
				if (code == -4) {
					MessageDialog.create(VideoRandomSearchActivity.this, getString(R.string.common_confirm_title),
							String.format(getString(R.string.video_06), Math.abs(app.myInfo.videoPoint)),
							getString(R.string.common_confirm_yes), getString(R.string.common_confirm_no),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
									EventBus.getDefault().post(new AppEvents.ChargeRequestEvent());
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							});
				} else {
					Toast.makeText(VideoRandomSearchActivity.this, message, Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onResult(Net.ApiResult result) {
				// The result is assumed to be a VideoRoomResult for this call.
				Net.VideoRoomResult roomResult = (Net.VideoRoomResult) result;
				roomInfo = roomResult.room;
				// Our user id is compared with the room's creator and with its join user; if
				// neither matches, only the panels switch.
				if (roomResult.room.createUser.userId == app.myInfo.userId) {
					// We own the room: wait for someone to join
					roomInfo.createUser = app.myInfo;
					// The counter restarts at zero so that each hosted room gets the full wait.
					elapsedSeconds = 0;
					searchHandler.sendEmptyMessage(0);
				} else if (roomResult.room.joinUser.userId == app.myInfo.userId) {
					// We joined an existing room: ask its owner to start
					roomInfo.joinUser = app.myInfo;
					// The host's answer comes back through onAcceptMessage or onRejectMessage.
					app.xmppEndPoint.requestRandomVideo(roomInfo.createUser, String.valueOf(roomInfo.roomId));
					descText.setText(String.format(getString(R.string.random_video_07), roomInfo.createUser.nickname));
				}
				// Both the host and the joiner leave the config panel for the matching panel.
				configLayout.setVisibility(View.GONE);
				matchingLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	private void cancelSearch() {
		// Does nothing until a room has been received; the leave call sends zeros for its extra
		// values and ignores the outcome.
		if (roomInfo != null) {
			app.net.leaveRandomRoom(this, app.myInfo.userId, roomInfo.roomId, 0, 0L, 0L, new Net.ResultCallback() {
				@Override
				public void onError(int code, String message) {
				}

				@Override
				public void onResult(Net.ApiResult result) {
				}
			});
		}
	}

	@Override
	public void onRequestMessage(UserInfo userInfo, String roomId) {
		// As host we accept only a request whose room id matches ours, ignoring case; a request
		// for another room, or one that arrives before any room exists, is rejected.
		if (roomInfo != null && roomId.compareToIgnoreCase(String.valueOf(roomInfo.roomId)) == 0) {
			roomInfo.joinUser = userInfo;
			// The timer stops first so that a timeout cannot fire while the call screen opens.
			searchHandler.removeMessages(0);
			app.xmppEndPoint.acceptRandomVideo(userInfo, roomId);

			// The partner is stored and a first chat message is recorded before the call starts.
			app.messageDatabase.saveUser(userInfo);
			app.messageDatabase.insertMessage(userInfo, 0, true, getString(R.string.random_video_01), 0);

			Intent intent = new Intent(this, VideoRandomActivity.class);
			intent.putExtra("room_info", roomInfo);
			startActivity(intent);
			finish();
		} else {
			app.xmppEndPoint.rejectRandomVideo(userInfo, roomId);
		}
	}

	@Override
	public void onAcceptMessage(UserInfo userInfo, String roomId) {
		// The host's accept: for our own room the sender is stored as host and the call opens.
		if (roomInfo != null && roomId.compareToIgnoreCase(String.valueOf(roomInfo.roomId)) == 0) {
			roomInfo.createUser = userInfo;
			searchHandler.removeMessages(0);
			
			app.messageDatabase.saveUser(userInfo);
			app.messageDatabase.insertMessage(userInfo, 0, true, getString(R.string.random_video_01), 0);

			Intent intent = new Intent(this, VideoRandomActivity.class);
			intent.putExtra("room_info", roomInfo);
			startActivity(intent);
			finish();
		} else {
			// An accept for a room other than ours is answered with a reject.
			app.xmppEndPoint.rejectRandomVideo(userInfo, roomId);
		}
	}

	@Override
	public void onRejectMessage(UserInfo userInfo, String roomId) {
		// The other side rejected our room, so close it on our side too and leave.
		if (roomInfo != null && roomId.compareToIgnoreCase(String.valueOf(roomInfo.roomId)) == 0) {
			cancelSearch();
			Toast.makeText(this, R.string.random_video_06, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		cancelSearch();

		// The body is hidden at once so the screen looks closed while an ad loads or shows.
		findViewById(R.id.llBody).setVisibility(View.INVISIBLE);
		// Show an interstitial on about one in three exits
		int roll = new Random().nextInt(3);
		// nextInt(3) gives 0, 1 or 2, and only 1 tries an ad. If showInterstitial returns false
		// the screen closes at once; otherwise it closes when the ad is dismissed.
		if (roll == 1) {
			if (!showInterstitial(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					finish();
				}
			})) {
				finish();
			}
		} else {
			finish();
		}
	}
	
	/**
	 * Click handler that behaves exactly like the back button.
	 */
	public void onCancel(View v) {
		onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_random_search);
		
		// Without the extra this is -1, so no search starts until the user presses start.
		favSex = getIntent().getIntExtra("fav_sex", -1);

		// initApp must come first because initViews reads app.myInfo.
		initApp();
		initViews();
		// Prepares the interstitial that a back press may show.
		refreshAds();
		
		if (favSex >= 0) {
			startSearch();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the tick chain and unregisters the listener so that no timer or XMPP callback
		// reaches this finished screen.
		searchHandler.removeMessages(0);
		app.xmppEndPoint.setRandomVideoListener(null);
		super.onDestroy();
	}
	
	public void onStartSearch(View v) {
		startSearch();
	}
	
	/**
	 * Serves one fixed page per entry in sexIcons. Each page is inflated when asked for, added to
	 * the pager and returned as its own key, which matches isViewFromObject.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		
		public ImagePagerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public Object instantiateItem(View view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_image_view, null);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.imageView);
			imageView.setImageResource(sexIcons[position]);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.pbLoading);
			// The icon is a local resource, so the loading spinner is hidden straight away.
			spinner.setVisibility(View.GONE);

			((ViewPager) view).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public int getCount() {
			return sexIcons.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// There is no page state to keep, so nothing is saved or restored.
			return null;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

}
