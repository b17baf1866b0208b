/*
 * Composes and sends a note to another user, keeping the unsent text as a draft between openings.
 * bindViews shows the recipient, the remaining count or point balance, and the draft restored from
 * the "note" preferences file. onDetachedFromWindow writes the field back there on every close.
 * sendNote sends the text to the server. On success it updates the cached point and cash, stores
 * the message in the local database and closes. On error -4 it offers a charge prompt instead.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.data.UserInfo;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.ixlefen.meeting.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.text.NumberFormat;

public class NoteDialog extends BaseDialog implements View.OnClickListener {

    private UserInfo user;
    private EditText noteInput;
    private MyApplication app;

    public NoteDialog(Context context, UserInfo user) {
        super(context);
        app = (MyApplication) context.getApplicationContext();
        setContentView(R.layout.dialog_note);
        this.user = user;

        bindViews();
    }

    private void bindViews() {
        // The header reads nickname[age] motto, with a null motto shown as empty instead of
        // "null".
        TextView info = (TextView) findViewById(R.id.tvUserInfo);
        info.setText(String.format("%s[%s] %s", user.nickname, user.getAgeText(context),
                user.motto == null ? "" : user.motto));

        TextView pointText = (TextView) findViewById(R.id.tvPoint);
        // Any non-zero remainCount, negative included, shows the count plus the balance with
        // locale grouping (12345 becomes "12,345" in an English locale). Zero shows a fixed
        // string.
        if (app.myInfo.remainCount != 0) {
            pointText.setText(String.format(context.getString(R.string.dialog_note_01), app.myInfo.remainCount) +
                    String.format(context.getString(R.string.dialog_note_04), NumberFormat.getNumberInstance().format(app.myInfo.point)));
        } else {
            pointText.setText(R.string.dialog_note_02);
        }

        noteInput = (EditText) findViewById(R.id.etNote);
        // Draft saved by the last close; the first time it is the empty default.
        SharedPreferences pref = getContext().getSharedPreferences("note", Context.MODE_PRIVATE);
        String msg = pref.getString("message", "");
        noteInput.setText(msg);
        findViewById(R.id.btSend).setOnClickListener(this);
        findViewById(R.id.btCancel).setOnClickListener(this);
    }

    private void sendNote() {
        // Empty text stops here, before any request is made.
        if (StringUtils.isEmpty(noteInput.getText().toString())) {
            Toast.makeText(context, R.string.msg_input_chat_message, Toast.LENGTH_SHORT).show();
            return;
        }
        app.net.sendNote(true, getContext(), app.myInfo.userId, user.userId, 0,
                noteInput.getText().toString(), new Net.ResultCallback() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // Error -4 opens a yes/no MessageDialog quoting the absolute remainCount,
                        // so -3 is shown as 3. Any other error shows the server message.
                        if (errorCode == -4) {
                            String msg = String.format(context.getString(R.string.video_06), Math.abs(app.myInfo.remainCount));
                            MessageDialog.create(context,
                                    context.getString(R.string.common_confirm_title),
                                    msg,
                                    context.getString(R.string.common_confirm_yes),
                                    context.getString(R.string.common_confirm_no),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // "Yes" closes this note dialog and posts a
                                            // ChargeRequestEvent for an EventBus subscriber. "No"
                                            // only closes the message dialog.
                                            dismiss();
                                            EventBus.getDefault().post(new AppEvents.ChargeRequestEvent());
                                        }
                                    });
                        } else {
                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onResult(Net.ApiResult result) {
                        Net.PointCashResult r = (Net.PointCashResult) result;
                        // Point and cash are replaced with the values from the reply.
                        app.myInfo.point = r.point;
                        app.myInfo.cash = r.cash;

                        // The recipient record is saved before the message row for that user is
                        // inserted.
                        app.messageDatabase.saveUser(user);
                        app.messageDatabase.insertMessage(user, 0, true, noteInput.getText().toString(), 0);

                        Toast.makeText(getContext(), R.string.dialog_note_03, Toast.LENGTH_SHORT).show();
                        // Dismissing triggers onDetachedFromWindow, which stores the field's
                        // current text as the draft.
                        dismiss();
                    }
                });
    }

    // Hides the keyboard when a touch lands outside the focused text field
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        if (v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.")) {
            // x and y map the raw screen touch into the field's parent coordinates. Example: left
            // 20, screen x 40, rawX 30 gives 30 + 20 − 40 = 10, which is less than 20, so the
            // touch is outside and the keyboard hides.
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            float x = event.getRawX() + v.getLeft() - location[0];
            float y = event.getRawY() + v.getTop() - location[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                KeyboardUtils.hideKeyboard(this);
            }
        }
        // Always forwarded, so normal touch handling continues whether or not the keyboard was
        // hidden.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btCancel:
                dismiss();
                break;
            case R.id.btSend:
                sendNote();
                break;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // commit() writes synchronously, so the draft is on disk before detach finishes. This runs
        // for cancel, send and outside closes alike.
        SharedPreferences pref = getContext().getSharedPreferences("note", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("message", noteInput.getText().toString());
        edit.commit();
        super.onDetachedFromWindow();
    }
}
