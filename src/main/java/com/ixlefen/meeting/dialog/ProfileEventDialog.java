/*
 * Promotes a profile photo event. It shows three styled hint texts, a button that opens the
 * profile and a toggle that hides the dialog for a day. The constructor binds views through
 * ButterKnife and then fills the hints, so bindHints relies on the bound fields. Going to the
 * profile posts a ProfileRequestEvent on the default EventBus for a subscriber to handle. On
 * detach, the toggle state decides whether a next-day timestamp is written to shared preferences.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.AppEvents;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;

public class ProfileEventDialog extends BaseDialog {

  public ProfileEventDialog(Context context) {
    super(context);
    setContentView(R.layout.dialog_profile_event);
    ButterKnife.bind(this, findViewById(R.id.rlDialogContent));
    bindHints();
  }

  /**
   * Builds, centers and shows the dialog. A tap outside also dismisses it, and the returned
   * instance lets the caller close it.
   */
  public static ProfileEventDialog show(Context context) {
    ProfileEventDialog dialog = new ProfileEventDialog(context);
    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
    layoutParams.gravity = Gravity.CENTER;
    dialog.getWindow().setAttributes(layoutParams);
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
    return dialog;
  }

  @BindView(R.id.tvHint1) TextView m_tvHint1;
  @BindView(R.id.tvHint2) TextView m_tvHint2;
  @BindView(R.id.tvHint3) TextView m_tvHint3;
  @BindView(R.id.btDontShowToday) Button m_btDontShowToday;

  /**
   * Flipped by the don't-show-today button and read only when the dialog detaches.
   */
  boolean dontShowToday = false;

  @Override
  protected void onStart() {
    super.onStart();
    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
  }

  void bindHints(){
    MyApplication app = (MyApplication)getContext().getApplicationContext();

    // The text language follows the server_lang string resource, not the device locale. Only the
    // exact value korean selects the Korean text; any other value gets English. Both branches
    // build rich text with SpanUtils, where each setter styles the segment appended just before
    // it, and font sizes are converted from dp to pixels.
    if(getContext().getString(R.string.server_lang).equals("korean")) {
      // The point amount comes from app.myInfo.profileEventPointId and is formatted with %d, so
      // it must be an integer type.
      m_tvHint1.setText(new SpanUtils()
          .append("지금 ").setForegroundColor(Color.WHITE).setFontSize(SizeUtils.dp2px(20))
          .append("프로필 사진").setBold().setForegroundColor(Color.WHITE).setFontSize(SizeUtils.dp2px(20))
          .append("을 ").setForegroundColor(Color.WHITE).setFontSize(SizeUtils.dp2px(20))
          .append("등록").setForegroundColor(Color.WHITE).setBold().setFontSize(SizeUtils.dp2px(20))
          .append("하면").setForegroundColor(Color.WHITE).setFontSize(SizeUtils.dp2px(20))
          .appendLine().append( String.format("%d포인트 적립!" , app.myInfo.profileEventPointId) )
          .setForegroundColor(Color.WHITE).setBold().setFontSize(SizeUtils.dp2px(30))
          .create());
      m_tvHint2.setText(new SpanUtils()
          .append("LUCKY! 찬스").setFontSize(SizeUtils.dp2px(20)).setBold()
          .append("를 놓치지 마세요").setFontSize(SizeUtils.dp2px(20))
          .create());
      m_tvHint3.setText(new SpanUtils()
          .appendLine("사진 업로드 후 잠시만 기다려주세요")
          .setFontSize(SizeUtils.dp2px(12))
          .append("사진은 ").setFontSize(SizeUtils.dp2px(12))
          .append("승인 완료시에만 포인트가 적립").setFontSize(SizeUtils.dp2px(12)).setBold()
          .append("됩니다.").setFontSize(SizeUtils.dp2px(12))
          .create());
    }else{
      // The English headline segments keep the TextView's own font size; only the point line is
      // set to 30 dp.
      m_tvHint1.setText(new SpanUtils()
          .append("If you ").setForegroundColor(Color.WHITE)
          .append("sign up for a profile photo").setBold().setForegroundColor(Color.WHITE)
          .append(" now").setForegroundColor(Color.WHITE)
          .appendLine().append( String.format("%d POINT!" , app.myInfo.profileEventPointId) )
          .setForegroundColor(Color.WHITE).setBold().setFontSize(SizeUtils.dp2px(30))
          .create());
      m_tvHint2.setText(new SpanUtils()
          .append("Don't miss your ").setFontSize(SizeUtils.dp2px(20))
          .append("LUCK!").setFontSize(SizeUtils.dp2px(20)).setBold()
          .create());
      m_tvHint3.setText(new SpanUtils()
          .appendLine("Please wait a moment after signing up for your photos.")
          .setFontSize(SizeUtils.dp2px(12))
          .append("After completing the approval, it will be accumulated.").setFontSize(SizeUtils.dp2px(12))
          .create());
    }
  }

  @OnClick({
      R.id.btGotoProfile
  })
  void onGotoProfile(){
    dismiss();
    EventBus.getDefault().post(new AppEvents.ProfileRequestEvent());
  }

  @OnClick({
      R.id.btDontShowToday
  })
  void onDontShowToday(){
    // Each press flips the flag and swaps the right-hand drawable to match, so the check icon
    // reflects dontShowToday after every press.
    dontShowToday = !dontShowToday;

    m_btDontShowToday.setCompoundDrawablesWithIntrinsicBounds(
        0, 0,
        dontShowToday ? R.drawable.ic_check_rect_on : R.drawable.ic_check_rect_off,
        0);
  }

  @Override
  public void onDetachedFromWindow() {

    // Writes to the profile_event_dialog preferences file, separate from the notice file, a time
    // 24 hours from now (now + 86,400,000 ms). Commit finishes the write before detaching
    // continues.
    if(dontShowToday){
      SharedPreferences prefs = getContext().getSharedPreferences("profile_event_dialog", Context.MODE_PRIVATE);
      long dayAfter = Calendar.getInstance().getTimeInMillis() + 24*60*60*1000;

      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong("day_after", dayAfter);
      editor.commit();
    }
    super.onDetachedFromWindow();
  }
}
