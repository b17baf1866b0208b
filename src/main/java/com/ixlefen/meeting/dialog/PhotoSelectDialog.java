/*
 * Offers a choice between camera and gallery in a dialog. Each button forwards the click to the
 * caller's listener, passing the pressed button so the listener can tell them apart, and then
 * dismisses. Views and click methods are wired by ButterKnife.bind against the content frame.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.everytalk.v01.R;

public class PhotoSelectDialog extends BaseDialog {
  public PhotoSelectDialog(Context context, boolean placeButtonsToCenter, View.OnClickListener listener) {
    super(context);

    setContentView(R.layout.dialog_photo_select);
    ButterKnife.bind(this, findViewById(R.id.flDialogContent));

    // Centers the button row in its frame. This must come after ButterKnife.bind, which is what
    // assigns m_llButtons.
    if (placeButtonsToCenter) {
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)m_llButtons.getLayoutParams();
      layoutParams.gravity = Gravity.CENTER;
    }

    this.listener = listener;
  }

  /**
   * Builds, centers and shows the dialog; tapping outside the window also dismisses it.
   */
  public static PhotoSelectDialog show(Context context, boolean placeButtonsToCenter, View.OnClickListener listener){
    PhotoSelectDialog dialog = new PhotoSelectDialog(context, placeButtonsToCenter, listener);
    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
    layoutParams.gravity = Gravity.CENTER;
    dialog.getWindow().setAttributes(layoutParams);
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
    return dialog;
  }

  @BindView(R.id.llButtons) LinearLayout m_llButtons;
  @BindView(R.id.btCamera) ImageButton m_btCamera;
  @BindView(R.id.btGallary) ImageButton m_btGallary;

  View.OnClickListener listener;

  @OnClick({
      R.id.btCamera
  })
  void onCamera(){
    // The listener may be null, and the dialog still closes either way.
    if (listener != null) {
      listener.onClick(m_btCamera);
    }
    dismiss();
  }

  @OnClick({
      R.id.btGallary
  })
  void onGallary(){
    if (listener != null) {
      listener.onClick(m_btGallary);
    }

    dismiss();
  }

  @Override
  protected void onStart() {
    super.onStart();
    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
  }

  /**
   * A tap on the content frame outside the buttons closes the dialog without calling the listener.
   */
  @OnClick({
      R.id.flDialogContent
  })
  void onViewClick(){
    dismiss();
  }

}
