/*
 * Shows a simple centered alert whose only button closes it.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.everytalk.v01.R;

public class CheckinAlertDialog extends BaseDialog implements View.OnClickListener
{

  public CheckinAlertDialog(Context context) {
    super(context);
    setContentView(R.layout.dialog_checkin_alert);
    findViewById(R.id.btOk).setOnClickListener(this);
  }

  /**
   * Builds, centers and shows the dialog in one call, and returns it so the caller can dismiss it
   * early. A tap outside the dialog also closes it.
   */
  public static CheckinAlertDialog show(Context context) {
    CheckinAlertDialog dialog = new CheckinAlertDialog(context);
    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
    layoutParams.gravity = Gravity.CENTER;
    dialog.getWindow().setAttributes(layoutParams);
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
    return dialog;
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.btOk){
      dismiss();
    }
  }
}
