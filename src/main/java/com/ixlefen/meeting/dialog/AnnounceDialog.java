/*
 * Pages through a list of announcements one at a time inside a dialog, showing date, title, text
 * and an optional image that Universal Image Loader loads asynchronously. The constructor inflates
 * the layout and calls setupViews, which wires the buttons and shows page 0. Every later page
 * change goes through showPage, which also updates currentIndex. When the dialog leaves the window
 * and the day box is checked, a timestamp one day ahead is stored in shared preferences.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.Announcement;
import com.ixlefen.meeting.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;

public class AnnounceDialog extends BaseDialog implements View.OnClickListener
{
  TextView tvPageNo, tvPageCount;
  TextView tvDate, tvTitle, tvDesc;
  ImageView ivImage;
  CheckBox cbDay;
  ProgressBar pbLoading;

  /**
   * Shown in list order. The list must hold at least one item, because setupViews opens index 0
   * and showPage reads it without a bounds check.
   */
  ArrayList<Announcement> announcements;
  /**
   * Zero-based index of the page on screen; the displayed page number is this plus one.
   */
  int currentIndex = 0;

  MyApplication app;

  public AnnounceDialog(Context context, ArrayList<Announcement> announcements) {
    super(context);
    setContentView(R.layout.dialog_announce_popup);
    app = (MyApplication)getContext().getApplicationContext();

    this.announcements = announcements;

    setupViews();
  }

  private void setupViews() {
    findViewById(R.id.btBack).setOnClickListener(this);
    findViewById(R.id.tvPrev).setOnClickListener(this);
    findViewById(R.id.tvNext).setOnClickListener(this);

    tvDate = (TextView)findViewById(R.id.tvDate);
    tvTitle = (TextView)findViewById(R.id.tvTitle);
    tvDesc = (TextView)findViewById(R.id.tvDesc);
    ivImage = (ImageView)findViewById(R.id.ivImage);

    tvPageNo = (TextView)findViewById(R.id.tvPageNo);
    tvPageCount = (TextView)findViewById(R.id.tvPageCount);
    tvPageCount.setText(String.valueOf(announcements.size()));

    cbDay = (CheckBox)findViewById(R.id.cbDay);

    pbLoading = (ProgressBar)findViewById(R.id.pbLoading);
    pbLoading.setVisibility(View.GONE);

    showPage(0);
  }

  private void showPage(int pageNo) {
    currentIndex = pageNo;
    Announcement one = announcements.get(pageNo);

    tvDate.setText(one.date);
    tvTitle.setText(one.title);
    tvDesc.setText(one.desc);

    // Hide the previous page's image and cancel its load, so it does not show under the new page.
    ivImage.setVisibility(View.GONE);
    ImageLoader.getInstance().cancelDisplayTask(ivImage);
    if (!StringUtils.isEmpty(one.imageUrl)) {
      pbLoading.setVisibility(View.VISIBLE);
      // The spinner stays visible until one of the callbacks below hides it. The image view is
      // made visible only when a bitmap arrives, so a failed load leaves the image area blank.
      ImageLoader.getInstance().displayImage(one.imageUrl, ivImage, new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          ivImage.setVisibility(View.VISIBLE);
          pbLoading.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
          pbLoading.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
          pbLoading.setVisibility(View.GONE);
        }
      });
    }
    tvPageNo.setText(String.valueOf(pageNo + 1));
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      // The back button also acts as next. It advances while pages remain and dismisses only on
      // the last page; for example, with 3 items, index 2 closes the dialog.
      case R.id.btBack:
        if (currentIndex < announcements.size() - 1) {
          showPage(currentIndex + 1);
        } else {
          dismiss();
        }
        break;
      case R.id.tvPrev:
        if (currentIndex > 0) {
          showPage(currentIndex - 1);
        }
        break;
      // Next stops at the last page instead of closing, and prev likewise stops at index 0.
      case R.id.tvNext:
        if (currentIndex < announcements.size() - 1) {
          showPage(currentIndex + 1);
        }
        break;
    }
  }

  @Override
  public void onDetachedFromWindow() {
    // The value is written only if the box is checked when the dialog detaches, so unchecking it
    // before closing writes nothing. The stored time is now plus 86,400,000 ms, and commit
    // finishes the write before detaching continues.
    if(cbDay.isChecked()){
      SharedPreferences prefs = getContext().getSharedPreferences("notice", Context.MODE_PRIVATE);
      long dayAfter = Calendar.getInstance().getTimeInMillis() + 24*60*60*1000;

      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong("day_after", dayAfter);
      editor.commit();
    }
    super.onDetachedFromWindow();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }
}
