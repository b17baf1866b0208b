/*
 * Shows the chat with one other user, passed in as a UserInfo extra, and sends text, image and
 * emoticon messages to them. Stored messages load into messages, and rebuildDisplayList builds
 * displayItems from them with a date header before each new day. The MessageAdapter reads
 * displayItems, so every change to messages is followed by a rebuild and notifyDataSetChanged.
 * Outgoing messages go to app.xmppEndPoint first and are added and saved locally only when that
 * send succeeds; incoming ones arrive through the XMPP listener callbacks and a local broadcast
 * receiver, both filtered to this user's id. A photo from the camera or gallery goes through a
 * crop screen to an upload, whose returned URL is sent as an image message, and emoticons come
 * from a paged grid filled from a server list.
 */
package com.ixlefen.meeting.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.adapter.MessageAdapter;
import com.ixlefen.meeting.data.MessageInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.dialog.NoteDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.fragment.MessageDropdownMenuFragment;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.FileUtils;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.ixlefen.meeting.xmpp.ChatMessageListener;
import com.ixlefen.meeting.xmpp.IncomingDeleteListener;
import com.memetix.mst.language.Language;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity also acts as the adapter's action listener, the XMPP delete listener and the chat
 * message listener, so registerListeners can pass this to the endpoint.
 */
public class MessageItemActivity extends BaseActivity implements MessageAdapter.OnMessageActionListener, IncomingDeleteListener, ChatMessageListener {
    /**
     * Permission set checked, and requested if missing, before the camera opens.
     */
    final private static String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    final private int REQUEST_CAMERA_PERMISSION = 1;
    private MyApplication app;
    /**
     * Messages in the order they were loaded or appended; the list contents are always derived
     * from this list.
     */
    private ArrayList<MessageInfo> messages = new ArrayList<>();
    /**
     * Messages plus date header items in display order. The adapter holds this same instance, so
     * after initMessages it must be changed in place and never reassigned.
     */
    private ArrayList<MessageInfo> displayItems = new ArrayList<>();
    private MessageAdapter messageAdapter;
    /**
     * Index in displayItems to scroll to when the screen opens; it is -1 when there are no items.
     */
    private int initialScrollPosition;
    private ListView messageListView;
    private EditText messageInput;
    private TextView moreButton;
    private Button sendButton;
    private ProgressBar loadingBar;
    /**
     * Uri of the image to crop, either the camera's output target or the picked gallery item. It
     * is kept in saved state across recreation.
     */
    private Uri photoUri;
    /**
     * Path of the current crop output file; it is null until the first crop starts.
     */
    private String tempPhotoPath = null;
    private RelativeLayout emoticonViewLayout;
    private ImageView emoticonViewImage;
    private UserInfo user;
    private LinearLayout warningLayout = null;
    private LinearLayout emoticonPanel;
    private ViewPager emoticonPager;
    private CirclePageIndicator emoticonIndicator;
    private EmoticonPagerAdapter emoticonAdapter;
    /**
     * Emoticon URLs from the server. The field is null until loadImageList gets a result, and the
     * pager adapter reads it.
     */
    private ArrayList<String> imageUrls;
    /**
     * URL of the emoticon shown in the preview, or empty after the preview is closed or sent. It
     * is null before any emoticon is tapped.
     */
    private String selectedEmoticon;

    /**
     * Called directly from the photo dialog and again by EasyPermissions once the request is
     * granted. On that second call the permission is held, so the camera opens.
     */
    @AfterPermissionGranted(REQUEST_CAMERA_PERMISSION)
    private void checkCameraPermissions() {
        if (EasyPermissions.hasPermissions(this, CAMERA_PERMISSIONS)) {
            captureCameraImage();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permissions_camera_3), REQUEST_CAMERA_PERMISSION, CAMERA_PERMISSIONS);
        }
    }

    private BroadcastReceiver messageReceiver;

    /**
     * Loads the stored conversation, builds the display list and the adapter, and picks the
     * starting scroll position.
     */
    private void initMessages() {
        this.messages = this.app.messageDatabase.getMessages(this.user);
        // A fresh list is made here, before the adapter exists. Once the adapter below holds it,
        // the list is only cleared and refilled.
        this.displayItems = new ArrayList<>();
        rebuildDisplayList();

        this.messageAdapter = new MessageAdapter(this, this.displayItems, this);

        // Defaults to the last item so the newest message shows. With no items this is -1, which
        // initViews treats as no scroll.
        this.initialScrollPosition = this.displayItems.size() - 1;

        // The first display item of type 0 with Unread status takes priority. For example, items
        // [header, read, unread, unread] start at index 2.
        for (int i = 0; i < this.displayItems.size(); i++) {
            if (this.displayItems.get(i).messageType == 0 &&
                    this.displayItems.get(i).status == MessageInfo.MessageStatus.MessageStatus_Unread) {
                this.initialScrollPosition = i;
                break;
            }
        }
    }

    /**
     * Must run after initMessages because it attaches messageAdapter and reads
     * initialScrollPosition.
     */
    private void initViews() {
        this.warningLayout = (LinearLayout) findViewById(R.id.llWarning);

        this.warningLayout.setVisibility(View.GONE);

        this.messageListView = (ListView) findViewById(R.id.lvNoteList);
        this.messageListView.setAdapter(this.messageAdapter);

        this.messageInput = (EditText) findViewById(R.id.etMsg);

        // These listeners read emoticonPanel, which is assigned further down in this method. They
        // fire only on user input after setup has finished, so the field is set by then.
        this.messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emoticonPanel.setVisibility(View.GONE);
            }
        });
        this.messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // When the input gains focus the emoticon panel is hidden, so the keyboard and the
                // panel are not open together.
                if (view == messageInput && hasFocus) {
                    emoticonPanel.setVisibility(View.GONE);
                }
            }
        });


        this.moreButton = (TextView) findViewById(R.id.btMore);
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before the photo source dialog appears.
                KeyboardUtils.hideKeyboard(MessageItemActivity.this);
                showImageSourceDialog();
            }
        });

        this.sendButton = (Button) findViewById(R.id.btSend);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // While an emoticon preview is showing, Send sends that emoticon and leaves any typed
            // text in the box; otherwise it sends the text.
            if (emoticonViewLayout.getVisibility() == View.VISIBLE) {
               sendEmoticonMessage();
            } else {
                sendTextMessage();
            }
            }
        });

        // Opens the profile dialog for the chat partner.
        findViewById(R.id.btVideoCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProfileDialog.showDialog(MessageItemActivity.this, user);
            }
        });

        this.loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        this.loadingBar.setVisibility(View.GONE);

        // smoothScrollToPosition animates the scroll, and setSelection jumps to the item at once.
        // With an empty list the index is -1 and both calls are skipped.
        if (this.initialScrollPosition > -1) {
            this.messageListView.smoothScrollToPosition(this.initialScrollPosition);
            this.messageListView.setSelection(this.initialScrollPosition);
        }

        this.emoticonPanel = (LinearLayout) findViewById(R.id.llEmoticon);
        this.emoticonPanel.setVisibility(View.GONE);

        this.emoticonPager = (ViewPager)findViewById(R.id.container);
        this.emoticonIndicator = (CirclePageIndicator)findViewById(R.id.indicator);

        // Toggles the emoticon panel and hides the keyboard first so the two do not overlap.
        findViewById(R.id.btEmoticon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(MessageItemActivity.this);
                if (emoticonPanel.getVisibility() == View.GONE) {
                    emoticonPanel.setVisibility(View.VISIBLE);
                } else {
                    emoticonPanel.setVisibility(View.GONE);
                }
            }
        });

        this.emoticonViewLayout = (RelativeLayout) findViewById(R.id.rlEmoticonView);
        this.emoticonViewLayout.setVisibility(View.GONE);
        this.emoticonViewImage = (ImageView) findViewById(R.id.ivEmoticonVeiw);
        // Closing the preview clears selectedEmoticon, so the send button goes back to sending
        // text.
        findViewById(R.id.tvEmoticonViewClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedEmoticon = "";
                emoticonViewLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A chat partner with user id 0 gets a toast instead of the photo choice, just as the text and
     * emoticon sends do.
     */
    private void showImageSourceDialog() {
        if (this.user.userId == 0) {
            Toast.makeText(this, R.string.msg_input_chat_admin, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.common_select_photo);
            builder.setItems(R.array.photo_select, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Item 0 of the photo_select array takes the camera path through the
                    // permission check; any other item opens the gallery picker.
                    if (item == 0) {
                        checkCameraPermissions();
                    } else {
                        pickImageFromGallery();
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.setCancelable(true);
            alert.show();
        }
    }

    /**
     * Adds the menu fragment under the tag "dropdown_menu" and puts it on the back stack. That
     * lets onOptionsItemSelected find it to toggle it, and lets popFragmentBackStack or Back
     * remove it.
     */
    private void showDropdownMenu() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.flContent, MessageDropdownMenuFragment.newInstance(this.user), "dropdown_menu");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Rejects user id 0 and empty input with toasts, then sends the text over XMPP.
     */
    private void sendTextMessage() {
        if (this.user.userId == 0) {
            Toast.makeText(this, R.string.msg_input_chat_admin, Toast.LENGTH_SHORT).show();
        } else if (this.messageInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.msg_input_chat_message, Toast.LENGTH_SHORT).show();
        } else {
            String message = this.messageInput.getText().toString();
            // The local list and the database change only after the endpoint reports success. On
            // failure the typed text stays in the input for another try.
            if (!app.xmppEndPoint.sendMessageText(user, message)) {
                Toast.makeText(this, R.string.msg_xmpp_connect_failed, Toast.LENGTH_SHORT).show();
            } else {
                // Outgoing text is type 0, passes true where the incoming handlers pass false, and
                // is stored as Read with the current time.
                MessageInfo messageInfo = new MessageInfo(this.user, 0,
                        true, message, AppUtils.currentDateTime(), MessageInfo.MessageStatus.MessageStatus_Read);
                // The message is appended, the display list rebuilt, the adapter notified, the
                // message saved, and only then is the input cleared.
                this.messages.add(messageInfo);
                rebuildDisplayList();
                this.messageAdapter.notifyDataSetChanged();
                app.messageDatabase.saveMessage(messageInfo);

                this.messageInput.setText("");
            }
        }
    }

    /**
     * Runs when the crop screen returns. It uploads the crop output and sends the first returned
     * URL as an image message.
     */
    private void uploadAndSendImage() {
        ArrayList<String> paths = new ArrayList<>();
        // When there is no crop path, the array is empty and uploadFiles receives zero paths.
        if (!StringUtils.isEmpty(this.tempPhotoPath))
            paths.add(this.tempPhotoPath);

        String[] pathArray = paths.toArray(new String[paths.size()]);

        this.app.net.uploadFiles(this, 3, pathArray,
                new Net.ResultCallback() {
                    @Override
                    public void onError(int code, String error) {
                        Toast.makeText(MessageItemActivity.this, error, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResult(Net.ApiResult result) {
                        // The result is cast to FileUploadResult. fileUrls.get(0) is the URL that
                        // is both sent and stored as the message body.
                        Net.FileUploadResult fileUploadResult = (Net.FileUploadResult) result;
                        if (!app.xmppEndPoint.sendMessageImage(user, fileUploadResult.fileUrls.get(0))) {
                            Toast.makeText(MessageItemActivity.this, R.string.msg_xmpp_connect_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            // Stored as type 1, the image type, with the uploaded URL as the body.
                            MessageInfo messageInfo = new MessageInfo(user,
                                    1, true, fileUploadResult.fileUrls.get(0),
                                    AppUtils.currentDateTime(), MessageInfo.MessageStatus.MessageStatus_Read);

                            messages.add(messageInfo);

                            rebuildDisplayList();
                            messageAdapter.notifyDataSetChanged();
                            app.messageDatabase.saveMessage(messageInfo);
                        }
                    }
                });
    }

    /**
     * Sends selectedEmoticon as a type 2 message. The send button calls this only while the
     * preview is visible, and the tap that shows the preview also sets selectedEmoticon.
     */
    private void sendEmoticonMessage() {
        if (this.user.userId == 0) {
            Toast.makeText(this, R.string.msg_input_chat_admin, Toast.LENGTH_SHORT).show();
        } else if (this.selectedEmoticon.isEmpty()) {
            Toast.makeText(this, R.string.msg_input_chat_message, Toast.LENGTH_SHORT).show();
        } else {
            if (!app.xmppEndPoint.sendMessageEmoticon(user, this.selectedEmoticon)) {
                Toast.makeText(this, R.string.msg_xmpp_connect_failed, Toast.LENGTH_SHORT).show();
            } else {
                MessageInfo messageInfo = new MessageInfo(this.user, 2,
                        true, this.selectedEmoticon, AppUtils.currentDateTime(), MessageInfo.MessageStatus.MessageStatus_Read);
                this.messages.add(messageInfo);
                rebuildDisplayList();
                this.messageAdapter.notifyDataSetChanged();
                app.messageDatabase.saveMessage(messageInfo);

                // Clearing the selection and hiding the preview after success returns Send to text
                // mode. On failure the preview stays up for a retry.
                selectedEmoticon = "";
                emoticonViewLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds displayItems from messages and inserts a date header item before the first message
     * and wherever the date differs from the previous message. For example, messages on
     * the 2nd at 10:00, the 2nd at 11:00 and the 3rd at 09:00 give: header, msg, msg, header, msg.
     * The list is cleared in place, not replaced, because the adapter holds this same ArrayList
     * instance.
     */
    private void rebuildDisplayList() {
        this.displayItems.clear();
        // -1 marks that no message has been seen yet; a real key is the year times 1000 plus the
        // day number, so it never equals -1.
        int previousDate = -1;
        Calendar cal = Calendar.getInstance();

        for (int i = 0; i < this.messages.size(); i++) {
            MessageInfo messageInfo = this.messages.get(i);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // A time that does not parse as yyyy-MM-dd HH:mm:ss is grouped under today's date,
                // but the item keeps its original time string.
                cal.setTime(sdf.parse(messageInfo.time));
            } catch (ParseException ex) {
                cal.setTime(new Date());
            }
            // DAY_OF_YEAR is at most 366, so multiplying the year by 1000 keeps days of different
            // years apart. Day 365 of year Y gives Y*1000+365, and day 1 of the next year gives
            // (Y+1)*1000+1.
            int date = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR); // one value per date

            // For the first message the key is stored before the comparison below runs, so that
            // message gets one header, not two.
            if (previousDate == -1) {
                previousDate = date;
                // A header item is built from the message's time string alone.
                displayItems.add(new MessageInfo(messageInfo.time));
            }

            if (previousDate != date) {
                displayItems.add(new MessageInfo(messageInfo.time));
            }

            this.displayItems.add(messageInfo);
            previousDate = date;
        }
    }

    /**
     * Marks the endpoint as being in a chat with this user and subscribes to message and control
     * callbacks. unregisterListeners undoes each step, and onDestroy calls it.
     */
    private void registerListeners() {
        this.app.xmppEndPoint.setCallState(true, user);
        this.app.xmppEndPoint.addMessageListener(this);
        this.app.xmppEndPoint.addControlListener(this);
    }

    private void unregisterListeners() {
        this.app.xmppEndPoint.setCallState(false, null);
        this.app.xmppEndPoint.removeMessageListener(this);
        this.app.xmppEndPoint.removeControlListener(this);
    }

    /**
     * messageReceiver must be assigned before this runs; onCreate creates it just before the call.
     */
    private void registerMessageReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(this.messageReceiver, new IntentFilter("com.ixlefen.meeting.gcm.message"));
    }

    private void unregisterMessageReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.messageReceiver);
    }

    /**
     * Fetches the emoticon URL list for the signed-in user. The pager gets its adapter only when
     * the list arrives; onError does nothing, so the panel stays empty in that case.
     */
    private void loadImageList() {
        this.app.net.getEmoticonList(this, this.app.myInfo.userId, new Net.ResultCallback() {
            @Override
            public void onError(int code, String error) {
            }

            @Override
            public void onResult(Net.ApiResult result) {
                Net.EmoticonListResult listResult = (Net.EmoticonListResult) result;
                imageUrls = listResult.emoticons;
                setupEmoticonPager();
            }
        });
    }

    /**
     * imageUrls must be set first because the adapter's getCount reads its size.
     */
    private void setupEmoticonPager() {
        this.emoticonAdapter = new EmoticonPagerAdapter(getApplicationContext());
        this.emoticonPager.setAdapter(this.emoticonAdapter);
        this.emoticonIndicator.setViewPager(this.emoticonPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_item);
        // The camera's photo Uri outlives a recreation while the camera app is in front.
        if (savedInstanceState != null)
            this.photoUri = savedInstanceState.getParcelable("photo_uri");

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // app must be set before initLanguageMap and the title, because both read app.myInfo.
        this.app = ((MyApplication) getApplicationContext());

        Bundle extras = getIntent().getExtras();
        // The "user_info" extra is required. The title, the listeners and every send use this
        // user.
        this.user = (UserInfo) extras.getSerializable("user_info");

        // The title is the nickname, then the sex text (male for sex 0, female otherwise) followed
        // directly by the age and the age suffix, then the distance text: "nickname
        // (<sex><age><suffix>, <distance>)".
        setTitle(String.format("%s (%s%d%s, %s)", this.user.nickname,
                (this.user.sex == 0 ? getString(R.string.common_sex_male) :
                        getString(R.string.common_sex_female)),
                this.user.getAge(), getString(R.string.common_age),
                this.app.myInfo.getDistanceText(this.user)));

        // Reads app.myInfo, so it must follow the app assignment.
        initLanguageMap();
        // Messages and the adapter must exist before initViews, which attaches the adapter and
        // scrolls to initialScrollPosition.
        initMessages();
        initViews();
        registerListeners();

        // Local Message BroadcastReceiver
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MessageInfo messageInfo = (MessageInfo) intent.getSerializableExtra("message_info");
                if (messageInfo != null && messageInfo.userInfo.userId == MessageItemActivity.this.user.userId) { // the list's read-all and delete-all send this action bare
                    // Types below 10 are single messages and are appended. Type 10 clears the
                    // whole conversation, the same as an incoming delete.
                    if (messageInfo.messageType < 10) {
                        messages.add(messageInfo);
                        rebuildDisplayList();
                        messageAdapter.notifyDataSetChanged();
                    } else if (messageInfo.messageType == 10) {
                        messages.clear();
                        rebuildDisplayList();
                        messageAdapter.notifyDataSetChanged();
                        Toast.makeText(MessageItemActivity.this, String.format(getString(R.string.message_item_deleted), user.nickname), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // Registered only after the receiver object exists.
        registerMessageReceiver();

        loadImageList();

        // Application-wide id of the open chat; onDestroy resets it to 0.
        this.app.currentChatUserId = this.user.userId;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, so a camera result can still be cropped after the
        // activity is recreated.
        outState.putParcelable("photo_uri", this.photoUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_message_item, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate and the photo flow: it clears the open chat id, deletes the last crop
        // file, and removes the XMPP listeners and the broadcast receiver.
        this.app.currentChatUserId = 0;
        FileUtils.deleteRecursive(this.tempPhotoPath);
        unregisterListeners();
        unregisterMessageReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The menu action toggles the dropdown: it shows the menu when no fragment with its tag
        // exists and pops it otherwise.
        if (item.getItemId() == R.id.action_dropdown_menu) {
            if (this.getSupportFragmentManager().findFragmentByTag("dropdown_menu") == null)
                showDropdownMenu();
            else
                popFragmentBackStack();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When every requested permission is granted, EasyPermissions calls the method annotated
        // with @AfterPermissionGranted for this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the up arrow through onBackPressed, so an open emoticon panel is closed first.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Maps language codes to translator languages; it is filled once from onCreate.
     */
    HashMap<String, Language> languageMap = new HashMap<>();
    /**
     * Translator language chosen for the signed-in user.
     */
    Language language;
    private void initLanguageMap() {
        this.languageMap.put("bg", Language.BULGARIAN);
        this.languageMap.put("cn", Language.CHINESE_SIMPLIFIED);
        this.languageMap.put("cz", Language.CZECH);
        this.languageMap.put("dk", Language.DANISH);
        this.languageMap.put("nl", Language.DUTCH);
        this.languageMap.put("uk", Language.ENGLISH);
        this.languageMap.put("ee", Language.ESTONIAN);
        this.languageMap.put("fi", Language.FINNISH);
        this.languageMap.put("fr", Language.FRENCH);
        this.languageMap.put("de", Language.GERMAN);
        this.languageMap.put("gr", Language.GREEK);
        this.languageMap.put("ht", Language.HAITIAN_CREOLE);
        this.languageMap.put("he", Language.HEBREW);
        this.languageMap.put("hi", Language.HINDI);
        this.languageMap.put("mww", Language.HMONG_DAW);
        this.languageMap.put("hu", Language.HUNGARIAN);
        this.languageMap.put("id", Language.INDONESIAN);
        this.languageMap.put("it", Language.ITALIAN);
        this.languageMap.put("jp", Language.JAPANESE);
        this.languageMap.put("kr", Language.KOREAN);
        this.languageMap.put("lv", Language.LATVIAN);
        this.languageMap.put("lt", Language.LITHUANIAN);
        this.languageMap.put("my", Language.MALAY);
        this.languageMap.put("no", Language.NORWEGIAN);
        this.languageMap.put("pl", Language.POLISH);
        this.languageMap.put("pt", Language.PORTUGUESE);
        this.languageMap.put("ro", Language.ROMANIAN);
        this.languageMap.put("ru", Language.RUSSIAN);
        this.languageMap.put("sk", Language.SLOVAK);
        this.languageMap.put("si", Language.SLOVENIAN);
        this.languageMap.put("es", Language.SPANISH);
        this.languageMap.put("se", Language.SWEDISH);
        this.languageMap.put("th", Language.THAI);
        this.languageMap.put("tr", Language.TURKISH);
        this.languageMap.put("ua", Language.UKRAINIAN);
        this.languageMap.put("vn", Language.VIETNAMESE);

        // For example, "fr" gives FRENCH; a code not in the map, including null, falls back to
        // ENGLISH.
        if (this.languageMap.containsKey(this.app.myInfo.languageCode))
            this.language = this.languageMap.get(this.app.myInfo.languageCode);
        else
            this.language = Language.ENGLISH;
    }

    /**
     * Opens the gallery picker. The result arrives in onActivityResult with code 101, and its data
     * Uri becomes photoUri.
     */
    public void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/image");
        startActivityForResult(intent, 101);
    }

    /**
     * Handles the dropdown menu buttons by view id. Friend and block are toggles against the
     * database and show a toast only when adding. After any id, known or not, the back stack is
     * popped, which closes the menu.
     */
    public void handleActionClick(int id) {
        switch (id) {
            case R.id.btAddFriend:
                if (!this.app.messageDatabase.isFriend(this.user)) {
                    this.app.messageDatabase.addFriend(this.user, false);
                    Toast.makeText(MessageItemActivity.this, R.string.message_item_friend_add_toast, Toast.LENGTH_SHORT).show();
                } else {
                    this.app.messageDatabase.removeFriend(this.user);
                }
                break;
            case R.id.btUserBlock:
                if (!this.app.messageDatabase.isBlocked(this.user)) {
                    this.app.messageDatabase.blockUser(this.user);
                    Toast.makeText(MessageItemActivity.this, R.string.message_item_block_add_toast, Toast.LENGTH_SHORT).show();
                } else {
                    this.app.messageDatabase.unblockUser(this.user);
                }
                break;
            case R.id.btReport:
                // Reporting asks for confirmation first, then calls reportUser and shows a toast
                // with the outcome.
                MessageDialog.create(MessageItemActivity.this, getString(R.string.user_report_title),
                        String.format(getString(R.string.user_report_msg), user.nickname), getString(R.string.user_report_yes), getString(R.string.user_report_no), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                app.net.reportUser(MessageItemActivity.this, true, MessageItemActivity.this.app.myInfo.userId,
                                        user.userId, "user profile report", "", new Net.ResultCallback() {
                                            @Override
                                            public void onError(int code, String error) {
                                                Toast.makeText(MessageItemActivity.this, error, Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onResult(Net.ApiResult result) {
                                                Toast.makeText(MessageItemActivity.this, R.string.user_report_completed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        });
                break;
            case R.id.btMsgSend:
                (new NoteDialog(MessageItemActivity.this, this.user)).show();
                break;
            case R.id.btVideoCall:
                UserProfileDialog.showDialog(MessageItemActivity.this, user);
                break;
            case R.id.btMsgDelete:
                // A confirmed delete wipes the stored conversation and both in-memory lists.
                // Clearing displayItems directly gives the same empty result a rebuild would.
                MessageDialog.createFromResIds(MessageItemActivity.this, R.string.message_item_delete_title,
                        R.string.message_item_delete_desc, R.string.common_confirm_yes, R.string.common_confirm_no, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                app.messageDatabase.deleteMessages(user);
                                messages.clear();
                                displayItems.clear();
                                messageAdapter.notifyDataSetChanged();
                            }
                        });
                break;
        }
        popFragmentBackStack();
    }

    @Override
    public void onMessageClicked(MessageInfo messageInfo) {
        // Tapping a message only shows a toast.
        Toast.makeText(MessageItemActivity.this, R.string.common_not_implemented_yet, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTextMessage(UserInfo userInfo, String message) {
        // Messages from other users are ignored. A matching message is appended as type 0 with
        // false where outgoing sends pass true, marked Read and stamped with the time it arrived.
        if (userInfo.userId == this.user.userId) {
            this.messages.add(new MessageInfo(userInfo, 0, false, message, AppUtils.currentDateTime(),  MessageInfo.MessageStatus.MessageStatus_Read));
            rebuildDisplayList();
            this.messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onImageClicked(String imageFile) {
        // Opens the viewer on a one-item list, selected at index 0.
        ArrayList<String> listUrls = new ArrayList<>();
        listUrls.add(imageFile);
        openImageViewer(listUrls, 0);
    }

    /**
     * Passes the URL list and the selected index to ImageViewActivity in the "image_list" and
     * "selected_id" extras.
     */
    public void openImageViewer(ArrayList<String> list, int selectedID) {
        Intent intent = new Intent(this, ImageViewActivity.class);
        intent.putStringArrayListExtra("image_list", list);
        intent.putExtra("selected_id", selectedID);
        startActivity(intent);
    }

    /**
     * Points the camera at a new tmp_<millis>.jpg file in the app's external files directory. The
     * crop step in onActivityResult later reads photoUri.
     */
    public void captureCameraImage() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String imageFileName = "tmp_" + System.currentTimeMillis() + ".jpg";
        File file = new File(getExternalFilesDir(null).getPath(), imageFileName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            photoUri = FileProvider.getUriForFile(this, "com.everytalk.v01.provider", file);
        } else {
            photoUri = Uri.fromFile(file);
        }

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Request code 100 is handled in onActivityResult.
        startActivityForResult(cameraIntent, 100);
    }

    @Override
    public void onImageMessage(UserInfo userInfo, String message) {
        if (userInfo.userId == this.user.userId) {
            // Image messages are stored as type 1 and emoticon messages as type 2, the same type
            // numbers used for outgoing image and emoticon messages.
            this.messages.add(new MessageInfo(userInfo, 1, false, message, AppUtils.currentDateTime(), MessageInfo.MessageStatus.MessageStatus_Read));
            rebuildDisplayList();
            this.messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEmoticonMessage(UserInfo userInfo, String message) {
        if (userInfo.userId == this.user.userId) {
            this.messages.add(new MessageInfo(userInfo, 2, false, message, AppUtils.currentDateTime(), MessageInfo.MessageStatus.MessageStatus_Read));
            rebuildDisplayList();
            this.messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeleteMessage(UserInfo userInfo, String message) {
        // A delete from this user clears the conversation on screen and shows a toast with their
        // nickname.
        if (userInfo.userId == this.user.userId) {
            this.messages.clear();
            rebuildDisplayList();
            this.messageAdapter.notifyDataSetChanged();
            Toast.makeText(this, String.format(getString(R.string.message_item_deleted), user.nickname), Toast.LENGTH_SHORT).show();
        }
    }

    public void popFragmentBackStack() {
        // Pops only when there are entries, so a call with no menu open does nothing.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result from the camera, the gallery or the crop screen is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The picked gallery Uri replaces photoUri, and control then falls through into
                // case 100, so both sources go through the same crop step.
                case 101:
                    this.photoUri = data.getData();
                case 100:
                    // Each crop writes to a new timestamped file in the app's external files dir.
                    // Only the most recent path is kept: the one before is deleted here, and
                    // onDestroy deletes the last one.
                    FileUtils.deleteRecursive(this.tempPhotoPath);
                    this.tempPhotoPath = getExternalFilesDir(null).getPath() + "/tmp_" + System.currentTimeMillis() + ".jpg";
                    Uri outputUri = Uri.fromFile(new File(tempPhotoPath));
                    // The crop screen reads photoUri, writes to outputUri, and returns with
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(this.photoUri).setOutputUri(outputUri).setGuidelines(CropImageView.Guidelines.ON).start(this);
                    break;
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    // result of the crop screen
                    uploadAndSendImage();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the emoticon panel and its preview and clears the selection before it leaves
        // the screen.
        if (this.emoticonPanel.getVisibility() == View.VISIBLE) {
            this.emoticonPanel.setVisibility(View.GONE);
            this.emoticonViewLayout.setVisibility(View.GONE);
            selectedEmoticon = "";
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Pages the emoticon URLs in grids of eight. Each page view is inflated fresh and removed when
     * the pager discards it.
     */
    private class EmoticonPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public EmoticonPagerAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Shows the URL at the given index in the slot, or hides the slot when the list has no
         * such index, so the last page may be partly empty.
         */
        private void bindEmoticonImage(ImageView imageView, int index) {
            if (imageUrls.size() > index) {
                String imageUrl = imageUrls.get(index);
                ImageLoader.getInstance().displayImage(imageUrl, imageView);
                imageView.setVisibility(View.VISIBLE);
                // Tapping sets selectedEmoticon and copies the loaded drawable into the preview.
                // Showing the preview switches the send button to emoticon mode.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedEmoticon = imageUrl;
                        emoticonViewImage.setImageDrawable(imageView.getDrawable());
                        emoticonViewLayout.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getCount() {
            // Eight per page, rounded up: 17 URLs give ceil(2.125) = 3 pages, 16 give 2, and an
            // empty list gives none.
            return (int)Math.ceil(imageUrls.size() / 8.0);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view = this.inflater.inflate(R.layout.fragment_emoticon, null);
            // Page 2 covers indices 16 to 23; with 17 URLs only its first slot is shown.
            int startIndex = position * 8;
            bindEmoticonImage((ImageView)view.findViewById(R.id.imageView1), startIndex + 0);
            bindEmoticonImage((ImageView)view.findViewById(R.id.imageView2), startIndex + 1);
            bindEmoticonImage((ImageView)view.findViewById(R.id.imageView3), startIndex + 2);
            bindEmoticonImage((ImageView)view.findViewById(R.id.imageView4), startIndex + 3);
            bindEmoticonImage((ImageView)view.findViewById(R.id.imageView5), startIndex + 4);
            bindEmoticonImage((ImageView)view.findViewById(R.id.imageView6), startIndex + 5);
            bindEmoticonImage((ImageView)view.findViewById(R.id.imageView7), startIndex + 6);
            bindEmoticonImage((ImageView)view.findViewById(R.id.imageView8), startIndex + 7);
            ((ViewPager)container).addView(view, 0);
            // The returned page view is the key object, so isViewFromObject can compare by
            // identity.
            return view;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);

        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public Parcelable saveState() {
            // No state is kept, so pages are rebuilt from imageUrls.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }
}
