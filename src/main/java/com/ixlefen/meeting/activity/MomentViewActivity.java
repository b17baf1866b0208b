/*
 * Shows one moment with its comments in a pull-to-refresh list and handles every action that the
 * detail adapter reports back. The moment arrives serialized in the launching intent under
 * "moment_info", and the comments are loaded from the server. The comments list and the moment
 * object are both handed to MomentDetailAdapter, so each callback changes them and then calls
 * notifyDataSetChanged. Comment delete, moment delete, like, unlike and report each open a
 * confirmation dialog first, then call the matching Net method, and act on the outcome only in the
 * success callback.
 */
package com.ixlefen.meeting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.google.android.gms.ads.AdListener;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.adapter.MomentDetailAdapter;
import com.ixlefen.meeting.data.CommentInfo;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.dialog.MomentGiftDialog;
import com.ixlefen.meeting.dialog.NoteDialog;
import com.ixlefen.meeting.dialog.UserProfileDialog;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.ixlefen.meeting.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Registered as the adapter's OnMomentActionListener, so taps on list rows call back into the
 * on... methods below.
 */
public class MomentViewActivity extends BaseActivity
        implements MomentDetailAdapter.OnMomentActionListener {

    /**
     * Application object holding the shared Net client, the signed-in user's myInfo and the
     * message database; it is assigned in onCreate before any network call.
     */
    private MyApplication app;
    /**
     * The moment being shown, read from the intent. The adapter is constructed with this same
     * object, so changes to its counts and like flag appear after notifyDataSetChanged.
     */
    private MomentInfo moment;
    /**
     * Created once in initViews and passed to the adapter. Later code only adds to, clears or
     * removes from this same instance and then notifies the adapter.
     */
    private ArrayList<CommentInfo> comments;
    private MomentDetailAdapter commentAdapter;

    private SwipeRefreshLayout refreshLayout;
    private ListView commentList;
    private EditText commentInput;

    /**
     * Must run after moment is set, because the adapter is constructed with it.
     */
    private void initViews() {
        // Swipe layout
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(
                R.color.Green, R.color.Orange, R.color.Blue, R.color.Purple);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // A pull reloads from offset 0, which clears the list first, and fetches up to
                // 1000 comments in one page.
                loadComments(0, 1000);
            }
        });

        // Comment list view
        commentList = findViewById(R.id.lvCommentList);
        comments = new ArrayList<>();
        // The activity is passed both as the context and as the action listener.
        commentAdapter = new MomentDetailAdapter(this, moment, comments, this);
        commentList.setAdapter(commentAdapter);

        // Comment input/send
        commentInput = findViewById(R.id.etComment);
        // The send button goes through sendComment, which validates the text before posting it.
        findViewById(R.id.btSend).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sendComment();
            }
        });
    }

    /**
     * Fetches one page of comments for this moment. With offset 0 the list is cleared before
     * appending, so a refresh replaces its contents; any other offset appends after the existing
     * entries, e.g. offset 1000 would add the next page below the first 1000. Both outcomes stop
     * the refresh spinner.
     */
    private void loadComments(final int offset, final int pageSize) {
        app.net.getMomentCommentList(this, app.myInfo.userId, moment.id,
                offset, pageSize, new Net.ResultCallback() {
            @Override public void onError(int code, String message) {
                // On failure the server message is shown and the existing list is left as it was.
                Toast.makeText(MomentViewActivity.this, message, Toast.LENGTH_LONG).show();
                refreshLayout.setRefreshing(false);
            }

            @Override public void onResult(Net.ApiResult response) {
                // The cast assumes Net delivers a CommentListResult for this request.
                Net.CommentListResult listResult = (Net.CommentListResult) response;
                if (offset == 0) {
                    comments.clear();
                }
                comments.addAll(listResult.comments);
                commentAdapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Posts the text from the input box as a new comment and, on success, inserts it at the top of
     * the list without reloading.
     */
    private void sendComment() {
        // Hide keyboard
        KeyboardUtils.hideKeyboard(MomentViewActivity.this);

        final String content = commentInput.getText().toString();
        // Empty text stops here with a short message, and no request is sent.
        if (StringUtils.isEmpty(content)) {
            Toast.makeText(MomentViewActivity.this,
                    R.string.moment_empty_comment, Toast.LENGTH_SHORT).show();
            return;
        }

        app.net.postMomentComment(this, app.myInfo.userId, moment.id, content, 0, new Net.ResultCallback() {
            @Override public void onError(int code, String message) {
                // On error the input keeps its text, so the user can send again.
                Toast.makeText(MomentViewActivity.this, message, Toast.LENGTH_LONG).show();
            }

            @Override public void onResult(Net.ApiResult response) {
                Net.CommentPostResult postResult = (Net.CommentPostResult) response;

                // The returned comment is completed locally with the current user, the sent text
                // and the local time, so the row can be drawn without fetching the list again.
                CommentInfo info = postResult.comment;
                info.user = app.myInfo;
                info.comment = content;
                info.date = AppUtils.currentDateTime();

                // Index 0 puts the new comment first, and commentCount goes up by one to match the
                // added row.
                comments.add(0, info);
                moment.commentCount++;
                commentAdapter.notifyDataSetChanged();

                // The input is cleared only after the server accepted the comment.
                commentInput.setText("");
            }
        });

    }

    /**
     * Confirms and deletes the comment, using the delete title and text.
     */
    @Override public void onDeleteComment(final CommentInfo comment) {
        MessageDialog.createFromResIds(MomentViewActivity.this,
                R.string.moment_comment_delete_title,
                R.string.moment_comment_delete_desc,
                R.string.moment_comment_delete_yes,
                R.string.moment_comment_delete_no,
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        app.net.deleteMomentComment(MomentViewActivity.this, app.myInfo.userId,
                                comment.id, new Net.ResultCallback() {
                                    @Override
                                    public void onError(final int code, final String message) {
                                        Toast.makeText(MomentViewActivity.this, message,
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onResult(final Net.ApiResult response) {
                                        Toast.makeText(MomentViewActivity.this,
                                                R.string.moment_comment_delete_completed,
                                                Toast.LENGTH_SHORT).show();
                                        // ArrayList.remove(Object) drops the first element equal
                                        // to the CommentInfo the adapter passed in; commentCount
                                        // then drops by one.
                                        comments.remove(comment);
                                        moment.commentCount--;
                                        commentAdapter.notifyDataSetChanged();
                                    }
                                });
                    }
                });
    }

    @Override public void onMomentClicked(MomentInfo moment) {
        // Tapping the moment opens the profile dialog of its author.
        UserProfileDialog.showDialog(MomentViewActivity.this, moment.user);
    }

    /**
     * Opens the image viewer over all of the moment's image URLs, starting at the tapped position;
     * e.g. position 2 of three images opens on the third.
     */
    @Override public void onMomentImageClicked(MomentInfo moment, int position) {
        Intent intent = new Intent(MomentViewActivity.this, ImageViewActivity.class);
        intent.putStringArrayListExtra("image_list", new ArrayList<>(Arrays.asList(moment.imageUrls)));
        intent.putExtra("selected_id", position);
        startActivity(intent);
    }

    /**
     * Tapping a user opens a NoteDialog for that user.
     */
    @Override public void onUserClicked(UserInfo user) {
        new NoteDialog(this, user).show();
    }

    /**
     * Shows a single profile image in the same viewer, so the selected index is always 0.
     */
    @Override public void onProfileImageClicked(String icon) {
        ArrayList<String> icons = new ArrayList<>();
        icons.add(icon);
        Intent intent = new Intent(MomentViewActivity.this, ImageViewActivity.class);
        intent.putStringArrayListExtra("image_list", icons);
        intent.putExtra("selected_id", 0);
        startActivity(intent);
    }

    /**
     * After confirmation, asks the server to delete the whole moment. On success this screen
     * closes, because there is nothing left to show.
     */
    @Override public void onDeleteMoment(final MomentInfo moment) {
        MessageDialog.createFromResIds(MomentViewActivity.this,
                R.string.moment_delete_title,
                R.string.moment_delete_desc,
                R.string.moment_delete_yes,
                R.string.moment_delete_no,
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        app.net.deleteMoment(MomentViewActivity.this, app.myInfo.userId,
                                moment.id, new Net.ResultCallback() {
                                    @Override
                                    public void onError(final int code, final String message) {
                                        Toast.makeText(MomentViewActivity.this, message,
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onResult(final Net.ApiResult response) {
                                        Toast.makeText(MomentViewActivity.this,
                                                R.string.moment_delete_completed,
                                                Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                    }
                });
    }

    /**
     * Hands the moment to CreateMomentActivity for editing and finishes this screen, so going back
     * from the editor does not land on the old detail view.
     */
    @Override public void onEditMoment(MomentInfo moment) {
        Intent intent = new Intent(MomentViewActivity.this, CreateMomentActivity.class);
        intent.putExtra("moment_info", moment);
        startActivity(intent);
        finish();
    }

    /**
     * The parameter shadows the field. The success path updates the field through
     * MomentViewActivity.this, which is the object given to the adapter.
     */
    @Override public void onLikeMoment(final MomentInfo moment) {
        MessageDialog.createFromResIds(MomentViewActivity.this,
                R.string.moment_like_title,
                R.string.moment_like_desc,
                R.string.moment_like_yes,
                R.string.moment_like_no,
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        app.net.likeMoment(MomentViewActivity.this, app.myInfo.userId,
                                moment.id, new Net.ResultCallback() {
                                    @Override
                                    public void onError(final int code, final String message) {
                                        Toast.makeText(MomentViewActivity.this, message,
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onResult(final Net.ApiResult response) {
                                        Toast.makeText(MomentViewActivity.this,
                                                R.string.moment_like_completed,
                                                Toast.LENGTH_SHORT).show();
                                        // Counters change only after the server confirms:
                                        // likeCount goes up by one and isLike is set, so the row
                                        // can show the liked state.
                                        MomentViewActivity.this.moment.likeCount++;
                                        MomentViewActivity.this.moment.isLike = true;
                                        commentAdapter.notifyDataSetChanged();
                                    }
                                });
                    }
                });
    }

    /**
     * Hides the keyboard when a touch ends or moves outside the focused text field. The event is
     * then passed on in every case, so normal touch handling is unchanged.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();

        // Applies only to a focused EditText whose class name does not start with android.webkit.,
        // and only for ACTION_UP or ACTION_MOVE events.
        if(v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.")) {
            int loc[] = {0, 0};
            v.getLocationOnScreen(loc);
            // Converts the screen touch point into the field's parent coordinates. rawX minus the
            // field's screen x gives the offset within the field, and adding getLeft shifts it
            // into the parent frame. Example: for a field at screen x 50 with left 20, a touch at
            // rawX 30 gives 30 + 20 - 50 = 0, which is left of 20, so the keyboard is hidden.
            float x = ev.getRawX() + v.getLeft() - loc[0];
            float y = ev.getRawY() + v.getTop() - loc[1];
            if(x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                KeyboardUtils.hideKeyboard(MomentViewActivity.this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Mirrors onLikeMoment: on success likeCount drops by one and isLike is cleared on the
     * activity's moment.
     */
    @Override public void onUnlikeMoment(final MomentInfo moment) {
        MessageDialog.createFromResIds(MomentViewActivity.this,
                R.string.moment_like_cancel_title,
                R.string.moment_like_cancel_desc,
                R.string.moment_like_cancel_yes,
                R.string.moment_like_cancel_no,
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        app.net.cancelLikeMoment(MomentViewActivity.this, app.myInfo.userId,
                                moment.id, new Net.ResultCallback() {
                                    @Override
                                    public void onError(final int code, final String message) {
                                        Toast.makeText(MomentViewActivity.this, message,
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onResult(final Net.ApiResult response) {
                                        Toast.makeText(MomentViewActivity.this,
                                                R.string.moment_like_cancel_completed,
                                                Toast.LENGTH_SHORT).show();
                                        MomentViewActivity.this.moment.likeCount--;
                                        MomentViewActivity.this.moment.isLike = false;
                                        commentAdapter.notifyDataSetChanged();
                                    }
                                });
                    }
                });
    }

    /**
     * Reports after confirmation, passing two empty strings as the extra arguments. On success
     * only the local reportCount is incremented.
     */
    @Override public void onReportMoment(final MomentInfo moment) {
        MessageDialog.createFromResIds(MomentViewActivity.this,
                R.string.moment_report_title,
                R.string.moment_report_desc,
                R.string.moment_report_yes,
                R.string.moment_report_no,
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        app.net.reportMoment(MomentViewActivity.this, app.myInfo.userId,
                                moment.id, "", "", new Net.ResultCallback() {
                                    @Override
                                    public void onError(final int code, final String message) {
                                        Toast.makeText(MomentViewActivity.this, message,
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onResult(final Net.ApiResult response) {
                                        Toast.makeText(MomentViewActivity.this,
                                                R.string.moment_report_completed,
                                                Toast.LENGTH_SHORT).show();
                                        MomentViewActivity.this.moment.reportCount++;
                                        commentAdapter.notifyDataSetChanged();
                                    }
                                });
                    }
                });
    }

    /**
     * When the gift dialog's listener fires, the comments are reloaded from offset 0.
     */
    @Override public void onGiftMoment(MomentInfo moment) {
        new MomentGiftDialog(this, moment.id, moment.user.nickname, new View.OnClickListener() {
            @Override public void onClick(View v) {
                loadComments(0, 1000);
            }
        }).show();
    }

    /**
     * Toggles whether the moment's author is a friend in the local message database; no server
     * call is made. In the add branch the user is saved before being added as a friend, and the
     * adapter is refreshed in both branches.
     */
    @Override public void onFollowMoment(MomentInfo moment) {
        if (app.messageDatabase.isFriend(moment.user)) {
            app.messageDatabase.removeFriend(moment.user);
            Toast.makeText(this, R.string.dialog_profile_03,
                    Toast.LENGTH_SHORT).show();
            commentAdapter.notifyDataSetChanged();
        } else {
            app.messageDatabase.saveUser(moment.user);
            app.messageDatabase.addFriend(moment.user, true);
            Toast.makeText(this, R.string.dialog_profile_04,
                    Toast.LENGTH_SHORT).show();
            commentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * If showInterstitial returns true, closing is left to the ad listener, which calls finish in
     * onAdClosed. If it returns false, normal back handling runs at once.
     */
    @Override public void onBackPressed() {
        if (!showInterstitial(new AdListener() {
            @Override public void onAdClosed() {
                super.onAdClosed();
                finish();
            }
        })) {
            super.onBackPressed();
        }
    }

    /**
     * Android lifecycle
     */

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_view);
        // app and moment must be set before initViews and loadComments, because both read them.
        app = (MyApplication)getApplicationContext();
        moment = (MomentInfo) getIntent().getSerializableExtra("moment_info");

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The toolbar was installed just above, so the support action bar exists here. Home-as-up
        // shows the back arrow that onSupportNavigateUp handles.
        actionBar.setDisplayHomeAsUpEnabled(true);

        refreshAds();
        initViews();

        // Load comments
        loadComments(0, 1000);
    }

    /**
     * The up arrow goes through onBackPressed, so it takes the same interstitial path as the back
     * key.
     */
    @Override public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
