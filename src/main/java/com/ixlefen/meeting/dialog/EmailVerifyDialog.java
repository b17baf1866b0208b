/*
 * Asks the user for the code sent to a given email address and submits it to the server through
 * app.net. On success it notifies the OnVerifiedListener with the email and closes. On a server
 * error it shows the message and stays open so the code can be entered again. Touches outside the
 * focused text field hide the soft keyboard.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.ixlefen.meeting.utils.StringUtils;

public class EmailVerifyDialog extends BaseDialog implements View.OnClickListener
{
  private MyApplication app;
  private String email;
  private EditText codeEdit;
  private EmailVerifyDialog.OnVerifiedListener listener;

  public interface OnVerifiedListener {
    void onVerified(String email);
  }

  public EmailVerifyDialog(Context context, String email, OnVerifiedListener listener) {
    super(context);
    app = (MyApplication) context.getApplicationContext();
    setContentView(R.layout.dialog_email_verify);

    this.listener = listener;
    this.email = email;
    setupViews();
  }

  private void setupViews() {
    TextView tvEmail = findViewById(R.id.tvEmail);
    tvEmail.setText(email);

    codeEdit = findViewById(R.id.etNote);

    findViewById(R.id.btSend).setOnClickListener(this);
    findViewById(R.id.btCancel).setOnClickListener(this);
  }

  private void sendVerification() {
    // An empty code is rejected locally with a toast, so no request is sent.
    if (StringUtils.isEmpty(codeEdit.getText().toString())) {
      Toast.makeText(context, R.string.msg_input_email_code, Toast.LENGTH_SHORT).show();
      return;
    }

    app.net.verifyEmailCode(getContext(), app.myInfo.userId, email,
        codeEdit.getText().toString(), new Net.ResultCallback(){
      @Override
      public void onError(int statusCode, String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
      }

      @Override
      public void onResult(Net.ApiResult result) {
        Toast.makeText(getContext(), R.string.msg_email_verify_completed, Toast.LENGTH_SHORT).show();
        if (listener != null) {
          listener.onVerified(email);
        }
        dismiss();
      }
    });
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    View v = getCurrentFocus();
    if (v != null &&
        (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) &&
        v instanceof EditText &&
        !v.getClass().getName().startsWith("android.webkit.")) {
      // Maps the raw screen touch into the focused view's parent coordinates and hides the
      // keyboard if the touch falls outside the view's bounds. For example, a view at screen x 100
      // with left 20, touched at raw x 90, gives 90 + 20 - 100 = 10; that is less than 20, so the
      // keyboard is hidden. Only UP and MOVE events are tested, and every event is still passed on
      // to super.
      int scrcoords[] = new int[2];
      v.getLocationOnScreen(scrcoords);
      float x = event.getRawX() + v.getLeft() - scrcoords[0];
      float y = event.getRawY() + v.getTop() - scrcoords[1];
      if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
        KeyboardUtils.hideKeyboard(this);

    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btCancel:
        dismiss();
        break;
      case R.id.btSend:
        sendVerification();
        break;
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }
}
