/*
 * A two-button confirmation dialog on the dialog_gift layout, filled with the title, message and
 * button texts given at construction. The static create methods build, centre and show it. They
 * also copy the hosting activity's system UI visibility onto the dialog window, so the dialog
 * matches the activity's bar state. Button presses reach onClick, which runs the matching caller
 * listener and then dismisses. Cancelling by back or an outside touch runs the cancel listener
 * with a null view.
 */
package com.ixlefen.meeting.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.utils.StringUtils;

public class GiftConfirmDialog extends BaseDialog implements View.OnClickListener {

    private String titleText;
    private String messageText;
    private String okText;
    private String cancelText;
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;


    public GiftConfirmDialog(Context context, String titleText, String messageText, String okText,
                             String cancelText, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(context);
        setContentView(R.layout.dialog_gift);
        assignFields(titleText, messageText, okText, cancelText, okListener, cancelListener);
        bindViews();
    }

    /**
     * Resolves four string resources and delegates with no cancel listener, so cancelling by back
     * or an outside touch gets no callback.
     */
    public static GiftConfirmDialog createFromResIds(Context context, int titleId, int messageId, int okTextId,
                                                     int cancelTextId, View.OnClickListener okListener) {
        return create(context, context.getString(titleId), context.getString(messageId),
                context.getString(okTextId), context.getString(cancelTextId), okListener, null);

    }

    /**
     * context must be an Activity, because it is cast to reach its window's decor view; an
     * application context would throw ClassCastException.
     */
    public static GiftConfirmDialog create(Context context, String titleText, String messageText,
                                           String okText, String cancelText, View.OnClickListener okListener,
                                           final View.OnClickListener cancelListener) {

        GiftConfirmDialog dialog = new GiftConfirmDialog(context, titleText, messageText, okText, cancelText,
                okListener, cancelListener);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
        // Not focusable while showing, so the activity's system UI visibility can be copied before focus is taken
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.setCanceledOnTouchOutside(true);
        // Cancel by back or an outside touch passes null as the view, so a cancel listener must
        // not dereference its argument. dismiss() from the buttons does not fire onCancel, so the
        // listener is not called twice.
        if (cancelListener != null) {
            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelListener.onClick(null);
                }
            });
        }
        dialog.show();
        // This has to run after show(), when the dialog's decor view exists, and before the
        // not-focusable flag is cleared.
        dialog.getWindow().getDecorView().setSystemUiVisibility(((Activity) context).getWindow().getDecorView().getSystemUiVisibility());
        // Restores focusability so the dialog's buttons and keys receive input again.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return dialog;
    }

    /**
     * Called from the constructor after assignFields, because it reads the fields that method
     * sets.
     */
    private void bindViews() {
        TextView titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(titleText);

        TextView messageView = (TextView) findViewById(R.id.tvMsg);
        messageView.setText(messageText);

        Button okButton = (Button) findViewById(R.id.btOk);
        okButton.setText(okText);
        okButton.setOnClickListener(this);

        Button cancelButton = (Button) findViewById(R.id.btCancel);
        // Empty cancel text gives a one-button dialog. The cancel button is hidden and the OK
        // button gets a different background.
        if (StringUtils.isEmpty(cancelText)) {
            cancelButton.setVisibility(View.GONE);
            okButton.setBackgroundResource(R.drawable.round_button_selector_save);
        } else {
            cancelButton.setText(cancelText);
            cancelButton.setOnClickListener(this);
        }
    }


    private void assignFields(String titleText, String messageText, String okText,
                              String cancelText, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        this.titleText = titleText;
        this.messageText = messageText;
        this.okText = okText;
        this.cancelText = cancelText;
        this.okListener = okListener;
        this.cancelListener = cancelListener;
    }

    @Override
    public void onClick(View view) {
        // Each branch runs the caller's listener before dismissing, so the listener runs while the
        // dialog is still showing.
        switch (view.getId()) {
            case R.id.btCancel: {
                if (cancelListener != null)
                    cancelListener.onClick(view);
                dismiss();
            }
            break;
            case R.id.btOk: {
                if (okListener != null)
                    okListener.onClick(view);
                dismiss();
            }
            break;
        }
    }
}
