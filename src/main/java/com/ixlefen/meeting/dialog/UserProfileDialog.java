/*
 * Shows another user's profile as a centered dialog and lets the viewer act on it. The constructor
 * inflates the layout and keeps the UserInfo and the application object. setupViews then fills the
 * avatar, flag, nickname, motto and buttons from that UserInfo. Every button routes back through
 * the dialog's own onClick, which dispatches by view id to close, open a note, report, toggle
 * friendship or start a video call. Friend state is read from app.messageDatabase both at setup
 * and again on each friend click, so the label follows the stored state rather than a cached flag.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.ImageViewActivity;
import com.ixlefen.meeting.activity.VideoCallSendActiviy;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class UserProfileDialog extends BaseDialog implements OnClickListener {
    private UserInfo userInfo;
    private CircleImageView profileImage;
    private TextView nicknameText;
    private TextView mottoText;
    private Button friendButton;
    Button videoCallButton;
    private MyApplication app;

    /**
     * setContentView must run before setupViews, because setupViews looks up every child view by
     * id and would find nothing without the layout.
     */
    public UserProfileDialog(Context context, UserInfo user) {
        super(context);
        setContentView(R.layout.dialog_user_profile_new);

        app = (MyApplication)context.getApplicationContext();
        userInfo = user;

        setupViews();
    }

    /**
     * Builds, centers and shows the dialog in one step, and touching outside cancels it. The
     * returned dialog is already showing, so callers only need it to dismiss or inspect it.
     */
    public static UserProfileDialog showDialog(Context context, UserInfo user) {
        UserProfileDialog dialog = new UserProfileDialog(context, user);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        return dialog;
    }

    private void setupViews() {
        profileImage = (CircleImageView)findViewById(R.id.iv_profile_image);
        // With a picture URL, the avatar is loaded through ImageLoader and tapping it opens the
        // full-screen viewer on a one-item list at index 0. Without one, a bundled placeholder is
        // chosen by sex: 0 gives the male image and any other value the female one.
        if (!StringUtils.isEmpty(userInfo.profileImage)) {
            ImageLoader.getInstance().displayImage(userInfo.profileImage, profileImage);
            profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<String> urlList = new ArrayList<String>();
                    urlList.add(userInfo.profileImage);
                    openImageViewer(urlList, 0);
                }
            });
        } else
            profileImage.setImageResource(userInfo.sex == 0 ? R.drawable.user_male : R.drawable.user_female);

        // The country code is used directly as a drawable resource name, looked up at run time,
        // and tapping the flag shows the readable country name as a toast. With no country the
        // flag view is left untouched.
        if (!StringUtils.isEmpty(userInfo.country)) {
            ImageView ivFlag = (ImageView)findViewById(R.id.ivFlag);
            try {
                int resource = context.getResources().getIdentifier(userInfo.country, "drawable", context.getPackageName());
                ivFlag.setImageResource(resource);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            ivFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, userInfo.countryName, Toast.LENGTH_SHORT).show();
                }
            });
        }

        nicknameText = (TextView)findViewById(R.id.txt_nickname);
        nicknameText.setText(userInfo.nickname);
        // Uses the same sex rule as the placeholder: 0 colors the nickname with male_color, and
        // anything else with female_color.
        nicknameText.setTextColor(userInfo.sex == 0 ? context.getResources().getColor(R.color.male_color) : context.getResources().getColor(R.color.female_color));

        mottoText = (TextView)findViewById(R.id.txt_motto);
        // An empty motto hides the line with GONE, which also releases its space, instead of
        // showing a blank row.
        mottoText.setVisibility(StringUtils.isEmpty(userInfo.motto) ? View.GONE : View.VISIBLE);
        mottoText.setText(userInfo.motto);

        friendButton = (Button) findViewById(R.id.btFriend);
        // The label reflects the stored friend state when the dialog opens. The btFriend branch of
        // onClick switches it after changing the database.
        friendButton.setText(app.messageDatabase.isFriend(userInfo) ? R.string.dialog_profile_01 : R.string.dialog_profile_02);

        videoCallButton = (Button)findViewById(R.id.btn_video_call);
        videoCallButton.setOnClickListener(this);
        // Calls are only possible when busy is 0; any other value disables the button and
        // shows the busy text.
        videoCallButton.setEnabled(userInfo.busy == 0);
        videoCallButton.setText(userInfo.busy == 0 ? R.string.common_video_call : R.string.common_user_busy);

        findViewById(R.id.btNote).setOnClickListener(this);
        findViewById(R.id.btFriend).setOnClickListener(this);
        findViewById(R.id.ivReport).setOnClickListener(this);
        findViewById(R.id.ivClose).setOnClickListener(this);
    }

    /**
     * Hands the URL list and starting index to ImageViewActivity through the extras image_list and
     * selected_id, starting the activity from the dialog's context.
     */
    public void openImageViewer(ArrayList<String> imageList, int selectId) {
        Intent intent = new Intent(context, ImageViewActivity.class);
        intent.putStringArrayListExtra("image_list", imageList);
        intent.putExtra("selected_id", selectId);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivClose:
                dismiss();
                break;
            // The profile dialog is dismissed before the note dialog opens, so only one of them is
            // on screen.
            case R.id.btNote:
                dismiss();
                new NoteDialog(context, userInfo).show();
                break;
            case R.id.ivReport:
                // Reporting takes two steps: a confirmation dialog naming the user, and then only
                // its positive button sends the report. The report carries the viewer's id, the
                // reported user's id and a fixed reason text. The server outcome is shown as a
                // toast either way: the error message on failure, a completion string on success.
                MessageDialog.create(
                        context,
                        context.getString(R.string.user_report_title),
                        String.format(context.getString(R.string.user_report_msg), userInfo.nickname),
                        context.getString(R.string.user_report_yes),
                        context.getString(R.string.user_report_no),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                app.net.reportUser(
                                        context,
                                        true,
                                        app.myInfo.userId,
                                        userInfo.userId,
                                        "user profile report",
                                        "",
                                        new Net.ResultCallback() {
                                            @Override
                                            public void onError(int code, String error) {
                                                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onResult(Net.ApiResult result) {
                                                Toast.makeText(context, R.string.user_report_completed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        });
                break;
            case R.id.btFriend: {
                // 친구/친구취소 처리
                if (app.messageDatabase.isFriend(userInfo)) {
                    app.messageDatabase.removeFriend(userInfo);
                    Toast.makeText(context, R.string.dialog_profile_03, Toast.LENGTH_SHORT).show();
                    friendButton.setText(R.string.dialog_profile_02);
                } else {
                    app.messageDatabase.saveUser(userInfo);
                    // Adding stores the user row, then the friend row (not a moment friend).
                    app.messageDatabase.addFriend(userInfo, false);
                    Toast.makeText(context, R.string.dialog_profile_04, Toast.LENGTH_SHORT).show();
                    friendButton.setText(R.string.dialog_profile_01);
                }
                break;
            }
            case R.id.btn_video_call: {
                // Taps within 3000 ms of MyApplication.lastCallTime are ignored and the dialog
                // stays open. For example, a tap 2500 ms after the last call does nothing, while
                // one at 3500 ms proceeds.
                if (System.currentTimeMillis() - MyApplication.lastCallTime < 3000)
                    return;

                dismiss();
                Intent intent = new Intent(context, VideoCallSendActiviy.class);
                // The call screen receives the whole UserInfo as the user_info extra rather than
                // just an id.
                intent.putExtra("user_info", userInfo);
                context.startActivity(intent);
            }
        }
    }
}
