/*
 * Lets the user pick one of four fixed point amounts and send it as a gift to another user.
 * amounts, icons and amountButtons are parallel arrays indexed by selectedIndex. selectAmount
 * restyles the buttons, swaps the icon and rewrites the hint for that index. sendGift reads the
 * same index for the balance check, the request and the local deduction. A successful send runs
 * the caller's callback.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.SpanUtils;
import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.net.Net;

public class MomentGiftDialog extends BaseDialog{

    /**
     * Parallel to icons and amountButtons: index i is the same choice in each, so all three must
     * keep four entries in the same order.
     */
    static int [] amounts = new int[] {100, 300, 500, 1000};
    static int [] icons = new int[] {R.drawable.ic_popup_100p, R.drawable.ic_popup_300p, R.drawable.ic_popup_500p, R.drawable.ic_popup_1000p};

    /**
     * Default of 1 means 300 points. bindViews selects index 1 explicitly so the styling matches
     * this default.
     */
    int selectedIndex = 1;

    ImageView giftIcon;
    TextView hintText;
    Button [] amountButtons;
    Button button100, button300, button500, button1000;
    int targetUserId;
    String targetName;
    View.OnClickListener callback;

    public MomentGiftDialog(Context context, int targetUserId, String targetName, View.OnClickListener callback) {
        super(context);
        setContentView(R.layout.dialog_moment_gift);

        this.targetUserId = targetUserId;
        this.targetName = targetName;
        this.callback = callback;

        bindViews();
    }

    void bindViews() {
        // Tapping the flDialog view closes without sending.
        findViewById(R.id.flDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.btSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendGift only starts the request and returns, so its callback may run after this
                // dismiss.
                sendGift();
                dismiss();
            }
        });

        giftIcon = (ImageView) findViewById(R.id.ivGiftPoint);

        hintText = (TextView) findViewById(R.id.tvHint);
        button100 = (Button) findViewById(R.id.bt100p);
        button300 = (Button) findViewById(R.id.bt300p);
        button500 = (Button) findViewById(R.id.bt500p);
        button1000 = (Button) findViewById(R.id.bt1000p);

        amountButtons = new Button[] {button100, button300, button500, button1000};

        for(int i = 0; i < amountButtons.length; i++) {
            final int index = i;
            amountButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectAmount(index);
                }
            });
        }

        // Applies the initial colours, icon and hint text, which the layout alone does not set.
        selectAmount(1);
    }

    void selectAmount(int index) {
        selectedIndex = index;
        for(int i = 0; i < amountButtons.length; i++) {
            // The selected button gets the primary colour and a green border; every other button
            // gets the gray style.
            amountButtons[i].setTextColor(ContextCompat.getColor(getContext(),
                    selectedIndex == i ? com.brabelor.R.color.colorPrimary : R.color.sub_text_color));
            amountButtons[i].setBackgroundResource(selectedIndex == i ?
                    R.drawable.round_button_selector_green_border : R.drawable.round_button_selector_gray_border);
        }
        giftIcon.setImageResource(icons[selectedIndex]);

        // The server_lang string resource picks the wording: "korean" gives a Korean sentence with
        // the name first, anything else gives English. Both take the amount text from the selected
        // button's label rather than from amounts.
        if(getContext().getString(R.string.server_lang).equals("korean")) {
            hintText.setText(new SpanUtils()
                    .append(String.format("%s", targetName)).setForegroundColor(Color.BLACK).setBold()
                    .append("님에게 ").setForegroundColor(Color.BLACK)
                    .append(amountButtons[selectedIndex].getText().toString()).setForegroundColor(ContextCompat.getColor(getContext(), com.brabelor.R.color.colorPrimary)).setBold()
                    .append("를\n선물하시겠습니까?").setForegroundColor(Color.BLACK)
                    .create());
        }else{
            hintText.setText(new SpanUtils()
                    .append("Are you sure to give ").setForegroundColor(Color.BLACK)
                    .append(amountButtons[selectedIndex].getText().toString()).setForegroundColor(ContextCompat.getColor(getContext(), com.brabelor.R.color.colorPrimary))
                    .append(" to").setForegroundColor(Color.BLACK)
                    .append(String.format(" %s", targetName)).setForegroundColor(Color.BLACK).setBold()
                    .append(" as a gift?").setForegroundColor(Color.BLACK)
                    .create());
        }
    }

    void sendGift() {
        final MyApplication app = (MyApplication) getContext().getApplicationContext();
        // Example: balance 250 with selectedIndex 1 gives 250 < 300, so a toast is shown and no
        // request is sent.
        if(app.myInfo.point < amounts[selectedIndex]) {
            Toast.makeText(getContext(), R.string.moment_unenough_point_for_gift, Toast.LENGTH_SHORT).show();
            return;
        }

        app.net.sendMomentGift(getContext(), app.myInfo.userId, targetUserId, amounts[selectedIndex], new Net.ResultCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(Net.ApiResult result) {
                // Deducts locally instead of reading a balance from the reply: 1000 minus 500
                // leaves 500.
                app.myInfo.point -= amounts[selectedIndex];
                Toast.makeText(getContext(), amounts[selectedIndex] + context.getString(R.string.moment_sent_gift_point), Toast.LENGTH_SHORT).show();
                // The caller's listener receives a null view.
                if(callback != null)
                    callback.onClick(null);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
        lpWindow.height = WindowManager.LayoutParams.MATCH_PARENT;
    }
}
