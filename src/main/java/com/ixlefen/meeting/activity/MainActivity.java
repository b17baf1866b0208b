/*
 * Runs the app's main screen: a five-tab bottom menu that swaps fragments into one container, a
 * side drawer with the profile, balances and menu actions, and a custom toolbar. onCreate wires
 * startup in a fixed order: event bus, chat endpoint listeners, push-token check, menus, location
 * client setup, notice, tutorial and profile prompts, and last the billing processor. onDestroy
 * undoes those registrations. Location flows from the Play services client connection through a
 * permission check and a settings check to periodic fixes, which are saved to the shared user info
 * and sent to the server. Profile photos go from camera or gallery to crop, confirm, upload and
 * profile update, and in-app purchases are credited on the server before they are consumed.
 */
package com.ixlefen.meeting.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.everytalk.v01.R;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.AnnounceDialog;
import com.ixlefen.meeting.dialog.CheckinAlertDialog;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.dialog.NoteDialog;
import com.ixlefen.meeting.dialog.PhotoSelectDialog;
import com.ixlefen.meeting.dialog.ProfileEventDialog;
import com.ixlefen.meeting.dialog.QuitAlertDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.fragment.ChargeFragment;
import com.ixlefen.meeting.fragment.LiveUserFragment;
import com.ixlefen.meeting.fragment.MessageListFragment;
import com.ixlefen.meeting.fragment.MomentFragment;
import com.ixlefen.meeting.fragment.TalkTabsFragment;
import com.ixlefen.meeting.gcm.RegistrationIntentService;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.FileUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.ixlefen.meeting.xmpp.ChatMessageListener;
import com.ixlefen.meeting.xmpp.IncomingDeleteListener;
import com.ixlefen.meeting.xmpp.XmppEndPointService;
import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity implements BillingProcessor.IBillingHandler, IncomingDeleteListener, ChatMessageListener {

    private static final String[] CAMERA_PERMISSIONS = { Manifest.permission.CAMERA };
    private static final int RC_CAMERA_PERMISSION = 1;

    /**
     * Billing product ids looked up by position in purchaseProduct; valid indexes are 0 to 6, and
     * anything else throws ArrayIndexOutOfBoundsException before billing is reached.
     */
    public static final String[] POINT_PRODUCT_IDS = {
            "point_01", "point_02", "point_03", "point_04",
            "point_05", "point_06", "point_07"
    };

    public static final String[] PHONE_NUMBERS = {
            "0910065681", "0910065682", "0910065683", "0910065684",
            "0910065685", "0910065686", "0910065687"
    };

    /**
     * Stays null until setupCustomActionBar runs; setTitle always records the text in
     * currentTitle, so a title set earlier is applied once the toolbar exists.
     */
    private TextView toolbarTitleText;
    private FrameLayout bottomMenu;
    private DrawerLayout drawerLayout;
    private MyApplication app;

    /**
     * Last title passed to setTitle, replayed onto the toolbar by setupCustomActionBar.
     */
    private String currentTitle;

    /**
     * Source image for the crop step: captureImage points it at the file the camera writes
     * (request 100), and a gallery pick (request 101) overwrites it with the picked URI before the
     * crop starts.
     */
    private Uri cameraImageUri;
    private String cropImagePath;  // 크롭된 이미지
    /**
     * Local file of the crop currently shown; imageHandler deletes it when a newer crop replaces
     * it, so only the latest crop file is kept.
     */
    private String profileImagePath;

    /**
     * Drawer header views bound in initDrawer; updatePointViews and updateProfileImageView use
     * them without null checks, so those methods must not run before initDrawer.
     */
    ImageView profileImage;
    TextView pointText;
    TextView cashText;
    ImageView checkinDot;
    /**
     * Toolbar views bound in setupCustomActionBar; updateEventButton reads them without null
     * checks, so it needs that method to have run first.
     */
    FrameLayout eventLayout;
    ImageView eventIcon;
    TextView toolbarPointText;
    TextView unreadCountText;

    /**
     * Created in initBilling at the end of onCreate; onActivityResult passes every result to it
     * before handling its own request codes.
     */
    BillingProcessor billingClient;

    RadioButton liveclubButton;
    RadioButton ixlefenButton;
    RadioButton momentButton;
    RadioButton messageButton;
    RadioButton chargeButton;

    /**
     * Index of the tab last shown, 0 to 4; onBackPressed sends the user back to tab 0 before it
     * offers to quit.
     */
    private int selectedTab = 0;

    /**
     * The stored time is written after a check-in; the default 0 is never today, so the dot shows
     * until the first check-in of the day. Called each time the drawer opens.
     */
    private void updateCheckinDot() {
        long lastCheckinTime = SPUtils.getInstance("LastCheckin").getLong("CheckinTime", 0);
        if (TimeUtils.isToday(lastCheckinTime)) {
            checkinDot.setVisibility(View.INVISIBLE);
        } else {
            checkinDot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a KakaoLink custom message from the template id in resources; the market_param
     * argument carries a referrer built from the user id between percent-encoded '#' separators.
     */
    private void shareKakao() {

        Map<String, String> templateArgs = new HashMap<>();
        templateArgs.put("market_param", "referrer=kakaolink%23" + app.myInfo.userId + "%23");

        // 카카오링크 보내기.

        KakaoLinkService.getInstance().sendCustom(
                this,
                getString(R.string.kakao_share_template_id),
                templateArgs,
                new ResponseCallback<KakaoLinkResponse>() {

                    // Success needs no action; only a failure is reported, as a toast with the
                    // SDK's error message appended.
                    @Override
                    public void onSuccess(KakaoLinkResponse result) {
                    }

                    @Override
                    public void onFailure(ErrorResult errorResult) {
                        Toast.makeText(MainActivity.this,
                                "카카오톡 공유에 실패하였습니다." + errorResult.getErrorMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Calls the server first and opens the share dialog only in the success callback, after the
     * returned point and cash balances are stored and broadcast. A server error shows a toast and
     * no dialog; the dialog also stays closed when ShareDialog.canShow reports that link content
     * can't be shown, though the balances are still updated.
     */
    private void shareFacebook() {
        app.net.facebookShare(this, app.myInfo.userId, new Net.ResultCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResult(Net.ApiResult r) {
                Net.PointCashResult result = (Net.PointCashResult)r;

                app.myInfo.point = result.point;
                app.myInfo.cash = result.cash;
                // PointEvent reaches onMyPointUpdated in this activity (and any other subscriber),
                // which redraws the point labels from app.myInfo.
                EventBus.getDefault().post(new AppEvents.PointEvent(result.point));
                ShareDialog shareDialog = new ShareDialog(MainActivity.this);
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.everytalk.v01"))
                            .build();
                    shareDialog.show(linkContent);
                }
            }
        });
    }

    /**
     * Starts the endpoint service only when the endpoint isn't alive, then registers this activity
     * as message and control listener and clears the call state. disconnectXmpp in onDestroy
     * removes the same listeners; without that the endpoint would keep calling a destroyed
     * activity.
     */
    private void connectXmpp() {
        if (!app.xmppEndPoint.isAlive()) {
            Intent serviceIntent = new Intent(app, XmppEndPointService.class);
            app.startService(serviceIntent);
        }

        app.xmppEndPoint.addMessageListener(this);
        app.xmppEndPoint.setCallState(false, null);
        app.xmppEndPoint.addControlListener(this);
    }

    private void disconnectXmpp() {
        app.xmppEndPoint.removeMessageListener(this);
        app.xmppEndPoint.setCallState(false, null);
        app.xmppEndPoint.removeControlListener(this);
    }

    /**
     * Registration is redone when the stored version code differs from the running app's or the
     * stored token is empty. On a first launch both defaults (0 and "") trigger it. The service is
     * only started when Play services are usable.
     */
    private void registerGcmToken() {
        SharedPreferences preferences = getSharedPreferences("GCM", Context.MODE_PRIVATE);
        int prevVersionCode = preferences.getInt("version_code", 0);
        String gcmToken = preferences.getString("gcm_token", "");
        if (prevVersionCode != AppUtils.getVersionCode(this) || StringUtils.isEmpty(gcmToken)) {
            if (checkPlayServices()) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable error shows Google's fix
     * dialog and returns false; any other error logs, finishes this activity and also returns
     * false.
     */
    private boolean checkPlayServices() {
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("MainActivity", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    // Location
    private final int REQUEST_CHECK_SETTINGS = 1;

    protected GoogleApiClient apiClient;
    protected LocationRequest locationRequest;
    protected LocationSettingsRequest locationSettingsRequest;
    protected Location currentLocation;
    /**
     * A boxed Boolean that restoreState sets to false before any use: onResume unboxes it, and a
     * null would throw NullPointerException there.
     */
    protected Boolean requestingLocationUpdates;
    protected String lastUpdatedTime;

    /**
     * Receives the outcome of checkLocationSettings. If the settings are satisfied, updates start
     * now. If they need changing, the system dialog opens and the user's answer returns through
     * onActivityResult with REQUEST_CHECK_SETTINGS. If they can't be changed here, the code only
     * logs and no updates start.
     */
    ResultCallback locationSettingsCallback = new ResultCallback() {
        @Override
        public void onResult(Result result) {
            Status status = result.getStatus();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    Log.i("MainActivity", "All location settings are satisfied.");
                    startLocationUpdates();
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    Log.i("MainActivity",
                            "Location settings are not satisfied. Show the user a dialog toupgrade location settings ");
                    try {
                        status.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException e) {
                        Log.i("MainActivity", "PendingIntent unable to execute request.");
                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    Log.i("MainActivity",
                            "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                    break;
            }
        }
    };

    /**
     * onConnected runs on every connect, and apiClient is reconnected in each onStart, so the
     * permission and settings checks repeat on each return to the foreground.
     */
    GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnectionSuspended(int cause) {
            Log.i("MainActivity", "Connection suspended");
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            Log.i("MainActivity", "Connected to GoogleApiClient");
            // Seeds the location from the last known fix only when none was restored from the
            // Bundle; getLastLocation may give null, which updateLocation then skips.
            if (currentLocation == null) {
                currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                lastUpdatedTime = DateFormat.getTimeInstance().format(new Date());
                updateLocation();
            }
            checkLocationPermission();
        }
    };

    GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.i("MainActivity", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        }
    };

    /**
     * Each fix delivered by the fused provider replaces currentLocation and is saved and sent at
     * once.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            updateLocation();
        }
    };

    /**
     * Does nothing while currentLocation is null. Otherwise it narrows the double coordinates to
     * float, saves them into app.myInfo and pushes them to the server. The server call gets a null
     * callback, so its result and errors aren't handled here.
     */
    private void updateLocation() {
        if (this.currentLocation != null) {
            double latitude = 0.0f;
            double longitude = 0.0f;

            if (this.currentLocation != null) {
                latitude = this.currentLocation.getLatitude();
                longitude = this.currentLocation.getLongitude();
            }

            app.myInfo.latitude = (float)latitude;
            app.myInfo.longitude = (float)longitude;
            app.myInfo.save(this);

            app.net.updateUserLocation(this, app.myInfo.userId, (float) latitude, (float) longitude, null);
        }
    }

    /**
     * Fires on the local broadcast action "com.ixlefen.meeting.gcm.message" and only recounts
     * unread messages; registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUnreadCount();
        }
    };

    private void registerGcmReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(gcmReceiver,
                new IntentFilter("com.ixlefen.meeting.gcm.message"));
    }

    private void unregisterGcmReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gcmReceiver);
    }

    /**
     * Runs 100 ms after a successful crop (see onActivityResult). It shows the cropped file,
     * deletes the previous crop file and then asks for confirmation. Confirming uploads the file
     * and hands the returned URL to uploadProfileImage; declining puts the saved profile image
     * back in the view, while the new crop file stays on disk as profileImagePath.
     */
    Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // 크롭된 이미지 로딩.
            ImageLoader.getInstance().displayImage("file://" + cropImagePath, profileImage);

            // 이전 이미지 삭제.
            FileUtils.deleteRecursive(profileImagePath);

            // From here profileImagePath names the new crop, so the next crop deletes this file.
            profileImagePath = cropImagePath;

            MessageDialog.create(MainActivity.this,
                    getString(R.string.profile_image),
                   getString(R.string.profile_image_update_confirm),
                    getString(R.string.profile_image_update),
                    getString(R.string.common_confirm_no),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // uploadFiles takes an array of paths; here it always holds exactly
                            // one file.
                            List<String> filePaths = new ArrayList<>();
                            filePaths.add(profileImagePath);

                            app.net.uploadFiles(
                                    MainActivity.this,
                                    0,
                                    filePaths.toArray(new String[filePaths.size()]),
                                    new Net.ResultCallback() {
                                        @Override
                                        public void onError(int errorCode, String errorMessage) {
                                            Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onResult(Net.ApiResult r) {
                                            Net.FileUploadResult result = (Net.FileUploadResult)r;
                                            // Only the first URL is read because a single file was
                                            // uploaded.
                                            uploadedImageUrl = result.fileUrls.get(0);
                                            uploadProfileImage();
                                        }
                                    });
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateProfileImageView();
                        }
                    });
        }
    };

    /**
     * Empty until an upload succeeds; uploadProfileImage sends whatever value was last stored
     * here.
     */
    private String uploadedImageUrl = "";

    /**
     * On success, the returned image URL and profileStatus 1 are saved. That hides the event
     * button, which shows only for profileStatus 0 with no image. On error the view goes back to
     * the stored image.
     */
    private void uploadProfileImage() {
        app.net.updateMyProfileImage(this, app.myInfo.userId, uploadedImageUrl, new Net.ResultCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                updateProfileImageView();
            }

            @Override
            public void onResult(Net.ApiResult r) {
                Net.MyInfoResult result = (Net.MyInfoResult) r;

                app.myInfo.profileImage = result.myInfo.profileImage;
                app.myInfo.profileStatus = 1;
                app.myInfo.save(MainActivity.this);
                Toast.makeText(MainActivity.this, R.string.profile_image_update_requested, Toast.LENGTH_LONG).show();
                updateProfileImageView();
                updateEventButton();
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void restoreState(Bundle savedInstanceState) {
        // Defaults come first so that restoreSavedState can overwrite them from the Bundle. The
        // client, request and settings request are then built in that order, because the settings
        // request wraps locationRequest and onStart needs apiClient to exist.
        requestingLocationUpdates = false;
        lastUpdatedTime = "";

        restoreSavedState(savedInstanceState);

        buildApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();
    }

    /**
     * Each key is optional and a missing key keeps the default; a restored location is sent
     * straight away through updateLocation.
     */
    private void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Update the value of requestingLocationUpdates from the Bundle.
            if (savedInstanceState.keySet().contains("requesting-location-updates")) {
                requestingLocationUpdates = savedInstanceState.getBoolean("requesting-location-updates");
            }

            // Update the value of currentLocation from the Bundle.
            if (savedInstanceState.keySet().contains("location"))  {
                currentLocation = savedInstanceState.getParcelable("location");
            }

            // Update the value of lastUpdatedTime from the Bundle.
            if (savedInstanceState.keySet().contains("last-updated-time-string")) {
                lastUpdatedTime = savedInstanceState.getString("last-updated-time-string");
            }

            updateLocation();
        }
    }

    /**
     * One client carries the location API and both callbacks; it is connected in onStart and
     * disconnected in onStop.
     */
    protected synchronized void buildApiClient() {
        Log.i("MainActivity", "Building GoogleApiClient");
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Must run before buildLocationSettingsRequest, which reads locationRequest.
     */
    protected void createLocationRequest() {
        // 30 min interval, 15 min fastest interval, high accuracy
        locationRequest = new LocationRequest();
        // Interval is 1,800,000 ms (30 min) and fastest interval 900,000 ms (15 min).
        locationRequest.setInterval(1800000L);
        locationRequest.setFastestInterval(900000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // The settings check later asks the system whether this exact request (interval and
        // accuracy) can be met.
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
    }

    /**
     * The flag is set before the request so that onSaveInstanceState records it and onResume
     * restarts updates after onPause stopped them. The request's status result is ignored. Callers
     * are the settings callback, the settings-resolution result and onResume.
     */
    protected void startLocationUpdates() {
        requestingLocationUpdates = true;
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void purchaseItem(final String billingProductId, final TransactionDetails details) {
        // The server receives the order id, raw purchase data and signature and returns the new
        // balance and the purchased amount. The product is consumed only after this succeeds, so a
        // failed call leaves it owned, and onBillingInitialized sends it again on the next start.
        app.net.purchaseItem(this,
                app.myInfo.userId,
                billingProductId,
                details.purchaseInfo.purchaseData.orderId,
                details.purchaseInfo.responseData,
                details.purchaseInfo.signature,
                new Net.ResultCallback() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResult(Net.ApiResult r) {
                        Net.PointResult result = (Net.PointResult) r;

                        //구매한 포인트 수 토스트 메시지로 보여줌. + 현재포인트 금액 업데이트
                        app.myInfo.point = result.point;

                        // purchasedPoint is formatted with the default locale's grouping; in an
                        // English locale 12000 shows as "12,000" inside the charge_06 text.
                        Toast.makeText(MainActivity.this,
                                String.format(getString(R.string.charge_06), NumberFormat.getNumberInstance().format(result.purchasedPoint)),
                                Toast.LENGTH_SHORT).show();

                        EventBus.getDefault().post(new AppEvents.PointEvent(result.point));

                        // 결제완료 후 consume 처리
                        billingClient.consumePurchase(billingProductId);
                    }
                });
    }

    /**
     * A new tab starts from its own fragment: screens pushed over the current tab with
     * replaceFragment are popped first.
     */
    private void prepareTabChange() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued and
            // runs before the replace transaction that showTab commits next.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Valid indexes are 0 to 4, and each call builds a new fragment instance, so a tab doesn't
     * keep its state across switches. The tag is the localized title, so looking a tab up by tag
     * depends on the current locale.
     */
    private void showTab(int index) {
        prepareTabChange();

        selectedTab = index;

        Fragment fragment = null;
        String tag = "";
        switch (index) {
            case 0:
                setTitle(R.string.main_title_liveclub);
                fragment = LiveUserFragment.newInstance(3);
                tag = getString(R.string.main_title_liveclub);
                break;
            case 1:
                setTitle(R.string.main_title_ixlefen);
                fragment = new TalkTabsFragment();
                tag = getString(R.string.main_title_ixlefen);
                break;
            case 2:
                setTitle(R.string.main_title_moment);
                fragment = new MomentFragment();
                tag = getString(R.string.main_title_moment);
                break;
            case 3:
                setTitle(R.string.main_title_message);
                fragment = new MessageListFragment();
                tag = getString(R.string.main_title_message);
                break;
            case 4:
                setTitle(R.string.main_title_charge);
                fragment = new ChargeFragment();
                tag = getString(R.string.main_title_charge);
                break;
        }

        // replace removes whatever fragments sit in fm_container, including screens added by
        // replaceFragment, before adding the tab.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fm_container, fragment, tag);
        ft.commit();
    }

    /**
     * ImageViewActivity reads the extras "image_list" and "selected_id"; selectedId is the index
     * shown first.
     */
    public void openImageViewer(ArrayList<String> imageUrls, int selectedId) {
        Intent intent = new Intent(this, ImageViewActivity.class);
        intent.putStringArrayListExtra("image_list", imageUrls);
        intent.putExtra("selected_id", selectedId);
        startActivity(intent);
    }

    @AfterPermissionGranted(RC_CAMERA_PERMISSION)
    private void checkCameraPermissions() {
        if (EasyPermissions.hasPermissions(this, CAMERA_PERMISSIONS)) {
            captureImage();
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permissions_camera_4),
                    RC_CAMERA_PERMISSION, CAMERA_PERMISSIONS);
        }
    }

    /**
     * The literal 2 must match the annotation's code. With the permission granted, the settings
     * check flows into locationSettingsCallback; after a grant this method runs again and does the
     * check.
     */
    @AfterPermissionGranted(2)
    private void checkLocationPermission() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationServices.SettingsApi.checkLocationSettings(apiClient, locationSettingsRequest).setResultCallback(locationSettingsCallback);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permissions_location), 2, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * The tutorial shows whenever the stored "day_after" time is earlier than now. The default 0
     * means a first run always shows it, and this class only reads the key.
     */
    private void showTutorialIfNeeded() {
        SharedPreferences sharedPreferences = getSharedPreferences("tutorial", MODE_PRIVATE);
        long dayAfter = sharedPreferences.getLong("day_after", 0);
        long today = Calendar.getInstance().getTimeInMillis();

        if (dayAfter < today) {
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Only for users with profileStatus 0 and no image, gated by the same "day_after" rule in its
     * own preference file. The dialog opens 500 ms later on the main thread.
     */
    private void showProfileEventIfNeeded() {
        if (app.myInfo.profileStatus == 0 && app.myInfo.profileImage.isEmpty()) {
            SharedPreferences sharedPreferences = getSharedPreferences("profile_event_dialog", MODE_PRIVATE);
            long dayAfter = sharedPreferences.getLong("day_after", 0);
            long today = Calendar.getInstance().getTimeInMillis();

            if (dayAfter < today) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProfileEventDialog.show(MainActivity.this);
                    }
                }, 500);
            }
        }
    }

    /**
     * Errors are ignored, and an empty list shows nothing. The popup shows when the list size or
     * the first item's id differs from the stored values, or when "day_after" has passed. Example:
     * stored count 3 and last_id 42; a reply with 3 items whose first id is 45 shows the dialog
     * and stores 45.
     */
    private void showNoticeDialog() {
        app.net.getAnnouncePopup(this,
                app.myInfo.userId,
                0, 10,
                new Net.ResultCallback() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }

                    @Override
                    public void onResult(Net.ApiResult r) {
                        Net.AnnouncementListResult result = (Net.AnnouncementListResult) r;
                        if (result.announcements.size() > 0) {
                            SharedPreferences sharedPreferences = getSharedPreferences("notice", MODE_PRIVATE);

                            int count = sharedPreferences.getInt("count", 0);
                            int lastId = sharedPreferences.getInt("last_id", 0);
                            long dayAfter = sharedPreferences.getLong("day_after", 0);
                            long today = Calendar.getInstance().getTimeInMillis();

                            if (count != result.announcements.size() ||
                                    lastId != result.announcements.get(0).id || dayAfter < today) {

                                // Count and id are stored before the dialog shows, so the same
                                // list stays hidden until the size or first id changes or
                                // "day_after" lapses; this method never writes "day_after".
                                SharedPreferences.Editor editor = getSharedPreferences("notice", MODE_PRIVATE).edit();
                                editor.putInt("count", result.announcements.size());
                                editor.putInt("last_id", result.announcements.get(0).id);
                                editor.commit();

                                // 공지사항 보여줌
                                AnnounceDialog dialog = new AnnounceDialog(MainActivity.this, result.announcements);
                                dialog.show();
                            }
                        }
                    }
                });
    }

    /**
     * One listener serves every drawer button, switched on view id; after each action the drawer
     * closes, except for the photo edit button, whose source dialog opens over the open drawer.
     */
    View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btEditProfileImage:
                    // In the photo source dialog btCamera goes through the camera permission
                    // check, and any other button opens the gallery.
                    PhotoSelectDialog.show(MainActivity.this, false, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.id.btCamera:
                                    checkCameraPermissions();
                                    break;
                                default:
                                    pickImageFromGallery();
                                    break;
                            }
                        }
                    });
                    break;
                case R.id.btEditProfile:
                    Intent editIntent = new Intent(MainActivity.this, ProfileActivity.class);
                    startActivity(editIntent);
                    break;
                case R.id.nav_history:
                    Intent historyIntent = new Intent(MainActivity.this, HistoryListActivity.class);
                    startActivity(historyIntent);
                    break;
                case R.id.nav_chulcheck:
                    // On success the new balances are stored and broadcast, the check-in time is
                    // recorded (hiding the dot for today) and the alert shows. On error a toast
                    // and an interstitial show, and error code -1 also records the time, so the
                    // dot hides as after a check-in.
                    app.net.checkin(MainActivity.this, app.myInfo.userId, new Net.ResultCallback() {
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();

                            showInterstitial(null);
                            if (errorCode == -1) {
                                SPUtils.getInstance("LastCheckin").put("CheckinTime", TimeUtils.getNowMills());
                            }
                        }

                        @Override
                        public void onResult(Net.ApiResult r) {
                            Net.PointCashResult result = (Net.PointCashResult) r;

                            app.myInfo.point = result.point;
                            app.myInfo.cash = result.cash;
                            EventBus.getDefault().post(new AppEvents.PointEvent(result.point));

                            SPUtils.getInstance("LastCheckin").put("CheckinTime", TimeUtils.getNowMills());
                            CheckinAlertDialog.show(MainActivity.this);
                        }
                    });
                    break;
                case R.id.nav_gift:
                    Intent refundIntent = new Intent(MainActivity.this, RefundActivity.class);
                    startActivity(refundIntent);
                    break;
                case R.id.nav_share:
                    shareKakao();
                    break;
                case R.id.nav_facebook:
                    shareFacebook();
                    break;
                case R.id.nav_qna:
                    Intent qnaIntent = new Intent(MainActivity.this, SupportActivity.class);
                    startActivity(qnaIntent);
                    break;

                case R.id.nav_help:
                    Intent helpIntent = new Intent(MainActivity.this, TutorialActivity.class);
                    startActivity(helpIntent);
                    break;

                case R.id.nav_terms:
                    Intent termsIntent = new Intent(MainActivity.this, TermsActivity.class);
                    startActivity(termsIntent);
                    break;
                case R.id.nav_about:
                    // The button opens Net.siteUrl in the default browser through ACTION_VIEW.
                    MessageDialog.create(MainActivity.this,
                                    String.format("%s %s %s",
                                            getString(R.string.app_name),
                                            AppUtils.getVersionName(MainActivity.this),
                                            ""),
                                    getString(R.string.app_name) + getString(R.string.main_about_desc),
                                    getString(R.string.main_about_button),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                            browserIntent.setData(Uri.parse(Net.siteUrl));
                                            startActivity(browserIntent);
                                        }
                                    });
                    break;
            }

            if (view.getId() != R.id.btEditProfileImage) {
                drawerLayout.closeDrawer(Gravity.START);
            }
        }
    };

    /**
     * Each radio button opens its own tab. The first tab is messages (3) when the launch intent
     * carries "type" 1, and live club (0) otherwise.
     */
    private void initBottomMenu() {
        bottomMenu = (FrameLayout)findViewById(R.id.flBottomMenu);

        liveclubButton = (RadioButton)findViewById(R.id.navigation_liveclub);
        liveclubButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                showTab(0);
            }
        });
        ixlefenButton = (RadioButton)findViewById(R.id.navigation_ixlefen);
        ixlefenButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                showTab(1);
            }
        });
        momentButton = (RadioButton)findViewById(R.id.navigation_moment);
        momentButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                showTab(2);
            }
        });
        messageButton = (RadioButton)findViewById(R.id.navigation_message);
        messageButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                showTab(3);
            }
        });
        chargeButton = (RadioButton)findViewById(R.id.navigation_charge);
        chargeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                showTab(4);
            }
        });

        boolean showMessageTab = false;
        Intent intent = getIntent();
        if (intent != null) {
            int type = intent.getIntExtra("type", -1);
            if (type == 1) {
                showMessageTab = true;
            }
        }

        if (showMessageTab) {
            messageButton.setChecked(true);
            showTab(3);
        } else {
            liveclubButton.setChecked(true);
            showTab(0);
        }

        // Bound last, so any updateUnreadCount call before this point is skipped by its null
        // check.
        unreadCountText = (TextView)findViewById(R.id.tvUnreadCount);
    }

    /**
     * Opening the drawer refreshes the check-in dot and header. Header views are bound here, and
     * every drawer button shares navClickListener.
     */
    private void initDrawer() {
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        DrawerLayout.DrawerListener listener =
                new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                updateCheckinDot();
                updateNavHeader();
            }
        };

        drawerLayout.addDrawerListener(listener);

        profileImage = (ImageView)drawerLayout.findViewById(R.id.iv_profile_image);
        pointText = (TextView)drawerLayout.findViewById(R.id.tvPoint);
        cashText = (TextView)drawerLayout.findViewById(R.id.tvCash);
        checkinDot = (ImageView)drawerLayout.findViewById(R.id.ivCheckinPossibleDot);

        NavigationView navView = (NavigationView)findViewById(R.id.nav_view);
        navView.findViewById(R.id.btEditProfileImage)
                .setOnClickListener(navClickListener);
        navView.findViewById(R.id.btEditProfile)
                .setOnClickListener(navClickListener);
        navView.findViewById(R.id.nav_history)
                .setOnClickListener(navClickListener);
        navView.findViewById(R.id.nav_chulcheck)
                .setOnClickListener(navClickListener);
        navView.findViewById(R.id.nav_gift)
                .setOnClickListener(navClickListener);
        navView.findViewById(R.id.nav_share)
                .setOnClickListener(navClickListener);
        navView.findViewById(R.id.nav_facebook)
                .setOnClickListener(navClickListener);
        navView.findViewById(R.id.nav_qna)
                .setOnClickListener(navClickListener);
        navView.findViewById(R.id.nav_terms)
                .setOnClickListener(navClickListener);
        navView.findViewById(R.id.nav_help)
                .setOnClickListener(navClickListener);
        navView.findViewById(R.id.nav_about)
                .setOnClickListener(navClickListener);

        TextView facebookShareText = (TextView)drawerLayout.findViewById(R.id.tvFacebookShare);
        // Formatted once from facebookSharePoint as it was at creation; later changes to that
        // value don't reach this text.
        facebookShareText.setText(String.format(getString(R.string.nav_06), app.myInfo.facebookSharePoint));
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    /**
     * After the owned purchases are loaded, every owned product is sent to the server again
     * through purchaseItem. This picks up purchases that were never consumed, for example because
     * crediting failed or the app closed first.
     */
    @Override
    public void onBillingInitialized() {
        billingClient.loadOwnedPurchasesFromGoogle();

        for (String billingProductId : billingClient.listOwnedProducts()) {
            TransactionDetails details = billingClient.getPurchaseTransactionDetails(billingProductId);
            purchaseItem(billingProductId, details);
        }
    }

    /**
     * Code 1 produces no toast; every other code shows the same generic failure message.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        if (errorCode != 1) {
            Toast.makeText(this, R.string.charge_iap_purchase_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void initBilling() {
        // The library checks purchase signatures with the public key from resources and calls
        // onBillingInitialized back on this activity once it is ready.
        billingClient = new BillingProcessor(this, getString(R.string.google_iab_pub_key), this);
    }

    private com.b.a.a_2.a_3 purchaseListener = new com.b.a.a_2.a_3() {
    };

    private com.b.a.b_2.a_2 verifyReceiptListener = new com.b.a.b_2.a_2() {
        @Override
        public void a(int errorCode) {
            Toast.makeText(MainActivity.this, "VerifyReceiptRequest Fail : " + errorCode, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void a(String message) {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The nickname line reads as "nick(summary)" from app.myInfo, followed by the point labels and
     * the profile image.
     */
    private void updateNavHeader() {
        TextView textView = (TextView)findViewById(R.id.nav_view).findViewById(R.id.tvNickName);
        textView.setText(String.format("%s(%s)", app.myInfo.nickname, app.myInfo.getSummary(this)));

        updatePointViews();

        updateProfileImageView();
    }

    /**
     * Inflates the custom bar into the given toolbar. The "more" button opens the drawer, and
     * enabled toggles the live area and its dropdown arrow. The stored title is replayed, and the
     * event and point views are bound and refreshed. The layout is returned so the caller can
     * reach its other views.
     */
    public View setupCustomActionBar(Toolbar toolbar, boolean enabled) {
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        RelativeLayout actionBarLayout = (RelativeLayout)View.inflate(this, R.layout.custom_action_bar, null);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        actionBarLayout.findViewById(R.id.btMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        actionBarLayout.findViewById(R.id.flLiveArea).setEnabled(enabled);
        actionBarLayout.findViewById(R.id.ivLiveUserDropdown).setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);

        toolbarTitleText = (TextView)actionBarLayout.findViewById(R.id.tvTitle);
        if (toolbarTitleText != null && currentTitle != null) {
            toolbarTitleText.setText(currentTitle);
        }

        eventLayout = (FrameLayout)actionBarLayout.findViewById(R.id.flEvent);
        eventIcon = (ImageView)actionBarLayout.findViewById(R.id.ivEvent);
        toolbarPointText = (TextView)actionBarLayout.findViewById(R.id.tvPoint);

        updateEventButton();

        updatePointViews();

        return actionBarLayout;
    }

    /**
     * Request 101; onActivityResult copies the picked URI into cameraImageUri and falls through to
     * the crop.
     */
    public void pickImageFromGallery() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("vnd.android.cursor.dir/image");
        startActivityForResult(pickIntent, 101);
    }

    public void captureImage() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String path = getExternalFilesDir(null).getPath();
        String filename = "tmp_" + System.currentTimeMillis() + ".jpg";
        File output = new File(path, filename);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            captureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraImageUri = FileProvider.getUriForFile(this,
                    "com.everytalk.v01.provider",
                    output);
        } else {
            cameraImageUri = Uri.fromFile(output);
        }
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(captureIntent, 100);

    }

    /**
     * Slides the menu down by its own height and sets GONE when the animation ends; onBackPressed
     * checks for GONE to bring it back.
     */
    public void hideBottomMenu() {
        bottomMenu.animate().translationY(bottomMenu.getHeight()).setInterpolator(new AccelerateInterpolator(2.0f))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        bottomMenu.setVisibility(View.GONE);
                    }
                }).start();
    }

    /**
     * The menu becomes visible at the start of the animation so the slide back to translation 0
     * can be seen.
     */
    public void showBottomMenu() {
        bottomMenu.animate().translationY(0.0f).setInterpolator(new DecelerateInterpolator(2.0f))
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        bottomMenu.setVisibility(View.VISIBLE);
                    }
                }).start();
    }

    /**
     * runOnUiThread runs the block at once on the UI thread and posts it from any other thread, so
     * the database read and view update always run there. The badge hides at 0, shows 1 to 99 as
     * the number, and shows "+99" from 100 up; a count of 150 reads "+99".
     */
    public void updateUnreadCount() {
        if (unreadCountText != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int unreadCount = app.messageDatabase.getUnreadMessageCount();
                    if (unreadCount == 0) {
                        unreadCountText.setVisibility(View.INVISIBLE);
                    } else {
                        unreadCountText.setVisibility(View.VISIBLE);
                        unreadCountText.setText(unreadCount < 100 ? Integer.toString(unreadCount) : "+99");
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the billing processor first, whatever the request code, so the
        // purchase flow can finish.
        billingClient.handleActivityResult(requestCode, resultCode, data);  // Google IAP
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    // The crop library has already written to cropImagePath; the handler shows it
                    // 100 ms later and asks to confirm the upload.
                    imageHandler.sendEmptyMessageDelayed(0, 100);
                    break;

                case 101: // 갤러리
                    // The picked gallery URI replaces the camera URI and the code then runs the
                    // crop path below.
                    cameraImageUri = data.getData();
                    // fall through

                case 100: // 사진으로 바로
                    // Each crop gets a new timestamped file, so the previous crop file survives
                    // until imageHandler deletes it.
                    cropImagePath = getExternalFilesDir(null).getPath() + "/tmp_" + System.currentTimeMillis() + ".jpg";
                    Uri cropImageUri = Uri.fromFile(new File(cropImagePath));

                    // The crop is locked to a 1:1 square with guidelines shown, and its result
                    // returns as CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(cameraImageUri)
                            .setOutputUri(cropImageUri)
                            .setAspectRatio(1, 1)
                            .setFixAspectRatio(true)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(this);
                    break;

                case REQUEST_CHECK_SETTINGS:
                    Log.i("MainActivity", "User agreed to make required location settings changes.");
                    startLocationUpdates();
                    break;
            }
        }
    }

    /**
     * Back is handled in order: close the open drawer, restore a hidden bottom menu, pop a pushed
     * screen, return to tab 0, and only on tab 0 offer to quit.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            if (bottomMenu.getVisibility() == View.GONE) {
                showBottomMenu();
            } else {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    if (selectedTab != 0) {
                        liveclubButton.setChecked(true);
                        // performClick runs the button's listener, which shows tab 0 and resets
                        // selectedTab.
                        liveclubButton.performClick();
                    } else {
                        final QuitAlertDialog.QuitConfirmListener quitConfirmListener = new QuitAlertDialog.QuitConfirmListener() {
                            @Override
                            public void onConfirm(boolean dontShowEventNextTime, boolean dontShowNoticeNextTime) {
                                // 변경사항 저장
                                if (app.myInfo.isLoggedIn()) {
                                    app.myInfo.dontShowEvent = dontShowEventNextTime;
                                    app.myInfo.dontShowNotice = dontShowNoticeNextTime;
                                    // showNotice is stored as the inverse of dontShowNotice so
                                    // both fields agree.
                                    app.myInfo.showNotice = !dontShowNoticeNextTime;
                                    app.myInfo.save(MainActivity.this);
                                }

                                app.net.logout(MainActivity.this,
                                        app.myInfo.userId,
                                        AppUtils.getDeviceId(MainActivity.this),
                                        app.myInfo.dontShowEvent,
                                        null);

                                // If an interstitial shows, the activity finishes when it closes;
                                // if none shows, it finishes at once.
                                boolean showInterstitialAd = showInterstitial(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        finish();
                                        super.onAdClosed();
                                    }
                                });
                                if (!showInterstitialAd) {
                                    finish();
                                }
                            }
                        };

                        QuitAlertDialog.create(this, quitConfirmListener);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // app must be set before any helper below, since they all go through it.
        app = (MyApplication)getApplicationContext();
        EventBus.getDefault().register(this);

        refreshAds();

        connectXmpp();

        registerGcmToken();

        initBottomMenu();
        initDrawer();

        // Builds apiClient, which onStart connects, so it must run during onCreate.
        restoreState(savedInstanceState);

        showNoticeDialog();
        showTutorialIfNeeded();

        registerGcmReceiver();

        // Runs after restoreState, so the profile check reads app.myInfo after it has been loaded.
        showProfileEventIfNeeded();

        // Billing starts last; onActivityResult and onDestroy expect billingClient to exist after
        // this.
        initBilling();

        app.notificationAction = 0;
    }

    /**
     * Undoes what onCreate registered. The billing processor is released only if it was created.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        disconnectXmpp();
        unregisterGcmReceiver();

        if (billingClient != null) {
            billingClient.release();
        }

        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so the point views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyPointUpdated(AppEvents.PointEvent event) {
        updatePointViews();
    }

    /**
     * The same "type" 1 rule as at launch switches an already running activity to the message tab;
     * other intents change nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            int type = intent.getIntExtra("type", -1);
            if (type == 1) {
                messageButton.setChecked(true);
                showTab(3);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the fixes but leaves requestingLocationUpdates true, so onResume restarts them.
        // onPause runs before onStop, so the client is still connected here.
        stopLocationUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passing results to EasyPermissions is what triggers the @AfterPermissionGranted methods
        // after a grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The drawer header and unread badge are rebuilt from app.myInfo and the message database
        // on every resume.
        updateNavHeader();

        updateUnreadCount();

        // Updates restart on resume only if the client is already connected and they were started
        // (or a restored flag asked for them); a fresh launch starts them through the settings
        // callback.
        if (apiClient.isConnected()) {
            if (requestingLocationUpdates) {
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys match those read in restoreSavedState; currentLocation may be null and is then
        // stored as null.
        savedInstanceState.putBoolean("requesting-location-updates", requestingLocationUpdates);
        savedInstanceState.putParcelable("location", currentLocation);
        savedInstanceState.putString("last-updated-time-string", lastUpdatedTime);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Switches to the charge tab after 500 ms; any exception during the switch is caught and
     * printed rather than thrown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowMainActivityChargeTab(AppEvents.ChargeRequestEvent event) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    chargeButton.setChecked(true);
                    showTab(4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowMainActivityLeftDrawer(AppEvents.ProfileRequestEvent event) {
        // Opens the drawer only when it exists and is closed.
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each connect leads to onConnected, which repeats the permission and settings checks.
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        // Disconnects before the superclass stops the activity; onPause has already removed the
        // location updates.
        apiClient.disconnect();
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through the same order of steps as the back key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    public void stopLocationUpdates() {
        // Updates can only be removed through a connected client; otherwise nothing is done. The
        // removal status is ignored.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status result) {
                }
            });
        }
    }

    void updateProfileImageView() {
        // A stored URL is loaded through ImageLoader; with none, sex 0 gets the male placeholder
        // and any other value the female one.
        if (!StringUtils.isEmpty(app.myInfo.profileImage)) {
            ImageLoader.getInstance().displayImage(app.myInfo.profileImage, profileImage);
        } else {
            int rid = app.myInfo.sex == 0 ?
                    R.drawable.user_male : R.drawable.user_female;
            profileImage.setImageResource(rid);
        }
    }

    void updatePointViews() {
        // Balances use the default locale's grouping; point 1234567 shows as "P : 1,234,567" in an
        // English locale.
        pointText.setText(String.format("P : %s", NumberFormat.getNumberInstance().format(app.myInfo.point)));
        cashText.setText(String.format("C : %s", NumberFormat.getNumberInstance().format(app.myInfo.cash)));

        // The toolbar copy exists only after setupCustomActionBar and is drawn underlined and
        // bold.
        if (toolbarPointText != null) {
            // underline, bold 처리
            toolbarPointText.setText(new SpanUtils()
                    .append(String.format("P : %s", NumberFormat.getNumberInstance().format(app.myInfo.point)))
                    .setUnderline()
                    .setBold()
                    .create());
        }
    }

    void updateEventButton() {
        // Visible only for profileStatus 0 with an empty image; the listener is set again on each
        // call.
        eventLayout.setVisibility(
                app.myInfo.profileStatus == 0 && app.myInfo.profileImage.isEmpty() ?
                        View.VISIBLE : View.INVISIBLE);

        eventLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileEventDialog.show(MainActivity.this);
            }
        });

        // The icon's drawable must be an AnimationDrawable, or this cast throws
        // ClassCastException; the animation runs only while the button is visible.
        AnimationDrawable frameAnimation = (AnimationDrawable)eventIcon.getDrawable();
        if (eventLayout.getVisibility() == View.VISIBLE) {
            eventIcon.setVisibility(View.VISIBLE);
            frameAnimation.start();
        } else {
            eventIcon.setVisibility(View.INVISIBLE);
            frameAnimation.stop();
        }
    }

    /**
     * Keeps the text and shows it in the custom toolbar. It doesn't call the superclass, so the
     * window title itself is left unchanged.
     */
    @Override
    public void setTitle(int titleId) {
        currentTitle = getString(titleId);
        if (toolbarTitleText != null) {
            toolbarTitleText.setText(currentTitle);
        }
    }

    @Override
    public void onTextMessage(UserInfo info, String message) {
        // A message counts as read only when a call is active with the same peer; in every other
        // case the unread badge is recounted.
        boolean isFromOpenChat = app.xmppEndPoint.isCallActive() && app.xmppEndPoint.getCallPeer().userId == info.userId;
        MessageInfo.MessageStatus status = isFromOpenChat ? MessageInfo.MessageStatus.MessageStatus_Read : MessageInfo.MessageStatus.MessageStatus_Unread;
        if (status == MessageInfo.MessageStatus.MessageStatus_Unread) {
            updateUnreadCount();
        }
    }

    @Override
    public void onImageMessage(UserInfo info, String message) {
        // Same read or unread rule as onTextMessage.
        boolean isFromOpenChat = app.xmppEndPoint.isCallActive() && app.xmppEndPoint.getCallPeer().userId == info.userId;
        MessageInfo.MessageStatus status = isFromOpenChat ? MessageInfo.MessageStatus.MessageStatus_Read : MessageInfo.MessageStatus.MessageStatus_Unread;
        if (status == MessageInfo.MessageStatus.MessageStatus_Unread) {
            updateUnreadCount();
        }
    }

    @Override
    public void onEmoticonMessage(UserInfo info, String message) {
        // Same read or unread rule as onTextMessage.
        boolean isFromOpenChat = app.xmppEndPoint.isCallActive() && app.xmppEndPoint.getCallPeer().userId == info.userId;
        MessageInfo.MessageStatus status = isFromOpenChat ? MessageInfo.MessageStatus.MessageStatus_Read : MessageInfo.MessageStatus.MessageStatus_Unread;
        if (status == MessageInfo.MessageStatus.MessageStatus_Unread) {
            updateUnreadCount();
        }
    }

    @Override
    public void onDeleteMessage(UserInfo info, String message) {
        // Same read or unread rule as onTextMessage, applied to delete messages.
        boolean isFromOpenChat = app.xmppEndPoint.isCallActive() && app.xmppEndPoint.getCallPeer().userId == info.userId;
        MessageInfo.MessageStatus status = isFromOpenChat ? MessageInfo.MessageStatus.MessageStatus_Read : MessageInfo.MessageStatus.MessageStatus_Unread;
        if (status == MessageInfo.MessageStatus.MessageStatus_Unread) {
            updateUnreadCount();
        }
    }

    /**
     * Shows the same profile dialog as showUserActionsMenu.
     */
    public void showUserActions(UserInfo userInfo) {
        UserProfileDialog.showDialog(this, userInfo);
    }

    public void showUserActionsMenu(UserInfo userInfo) {
        UserProfileDialog.showDialog(this, userInfo);
    }

    /**
     * Opens the viewer on a one-item list holding the user's profile image URL, starting at index
     * 0.
     */
    public void openUserImage(final UserInfo userInfo) {
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(userInfo.profileImage);
        openImageViewer(imageUrls, 0);
    }

    public void openVideoRandomSearch(int favSex) {
        // VideoRandomSearchActivity receives favSex under the "fav_sex" extra.
        Intent videoRandomIntent = new Intent(this, VideoRandomSearchActivity.class);
        videoRandomIntent.putExtra("fav_sex", favSex);
        startActivity(videoRandomIntent);
    }

    public void popBackStackIfNeeded() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops at most one pushed screen, and only if there is one.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }

    /**
     * Adds rather than replaces: the tab's fragment stays underneath, and the back-stack entry
     * lets back or prepareTabChange remove the new screen.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fm_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void showUserProfile(UserInfo userInfo) {
        // Opens a NoteDialog for the given user.
        NoteDialog noteDialog = new NoteDialog(this, userInfo);
        noteDialog.show();
    }

    public void purchaseProduct(int index) {
        // When in-app billing is unavailable the user sees a toast and no purchase starts.
        if (!BillingProcessor.isIabServiceAvailable(MainActivity.this)) {
            Toast.makeText(
                    MainActivity.this,
                    R.string.charge_iap_unavailable,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The index picks the product id; the library reports the result through
        // onProductPurchased or onBillingError.
        String selectedITEM_ID = POINT_PRODUCT_IDS[index];
        billingClient.purchase(this, selectedITEM_ID);
    }

    @Override
    public void onProductPurchased(String billingProductId, TransactionDetails details) {
        // Each purchase is credited on the server and consumed only after that succeeds.
        purchaseItem(billingProductId, details);
    }


}
