/*
 * Asks the user to confirm quitting and collects two checkbox choices. OK reads both checkboxes,
 * passes them to the QuitConfirmListener and then dismisses. Cancel, back or an outside touch just
 * close without calling the listener.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.everytalk.v01.R;

public class QuitAlertDialog extends BaseDialog implements View.OnClickListener {

    private QuitConfirmListener listener;

    public QuitAlertDialog(Context context, QuitConfirmListener listener) {
        super(context);
        setContentView(R.layout.dialog_quit_alert);
        this.listener = listener;
        bindViews();
    }

    public static QuitAlertDialog create(Context context, QuitConfirmListener listener) {
        QuitAlertDialog dialog = new QuitAlertDialog(context, listener);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    private void bindViews() {
        findViewById(R.id.btCancel).setOnClickListener(this);
        findViewById(R.id.btOk).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btCancel:
                dismiss();
                break;
            case R.id.btOk: {
                // The checkboxes are read only at the moment OK is pressed. A null listener just
                // dismisses.
                if (listener != null) {
                    CheckBox video_notify = (CheckBox) findViewById(R.id.cbVideoNotify);
                    CheckBox change_mode = (CheckBox) findViewById(R.id.cbMode);
                    listener.onConfirm(video_notify.isChecked(), change_mode.isChecked());
                }
                dismiss();
            }
            break;
        }
    }

    /**
     * The first argument comes from cbVideoNotify and the second from cbMode.
     */
    public interface QuitConfirmListener {
        void onConfirm(boolean isVideoNotify, boolean isChangeMode);
    }
}
