/*
 * Requests a gift refund of a chosen point amount, sent to an email address that has been
 * verified. The email field is pre-filled from the "gift" key of the "refund_email" preferences.
 * The verify button checks the address locally and asks the server to verify it. Verification ends
 * in saveVerifiedEmail, either through EmailVerifyDialog's callback or through server error 100.
 * Only then is verifiedEmail set, and submitGiftRefund refuses to go on while it is empty. On
 * confirmation the checked radio button picks the amount, and a success replaces the user's point
 * and cash and refreshes the activity's title.
 */
package com.ixlefen.meeting.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.RefundActivity;
import com.ixlefen.meeting.dialog.EmailVerifyDialog;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.ixlefen.meeting.utils.StringUtils;

public class RefundGiftFragment extends Fragment {
    /**
     * Assigned in onCreateView and used for the network calls and the user's id, point and cash.
     */
    MyApplication app;

    private EditText emailInput;
    private TextView verifyButton;
    private RadioButton giftOption1;
    private RadioButton giftOption2;
    private RadioButton giftOption3;
    private RadioButton giftOption4;
    private RadioButton giftOption5;

    /**
     * Null until saveVerifiedEmail runs in this instance. The pre-filled address from preferences
     * does not set it, so each new fragment instance needs a fresh verification before a refund
     * can be sent.
     */
    private String verifiedEmail;

    public static RefundGiftFragment newInstance() {
        RefundGiftFragment fragment = new RefundGiftFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RefundGiftFragment() {
    }

    /**
     * Checks only that the field is non-empty and that some address has been verified; the request
     * sends verifiedEmail, not the field text.
     */
    private void submitGiftRefund() {
        String email = emailInput.getText().toString();

        if (StringUtils.isEmpty(email)) {
            Toast.makeText(getContext(), R.string.refund_gift_01, Toast.LENGTH_SHORT).show();
            return;
        }

        if (StringUtils.isEmpty(verifiedEmail)) {
            Toast.makeText(getContext(), R.string.refund_gift_04, Toast.LENGTH_SHORT).show();
            return;
        }

        MessageDialog.createFromResIds(getContext(), R.string.refund_gift_05,
                R.string.refund_gift_06, R.string.refund_gift_07, R.string.refund_gift_08,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Buttons are tested in order and the first checked one wins: 15000,
                        // 30000, 50000, 100000 or 150000 points. If none is checked, 0 is sent.
                        int point = 0;
                        if (giftOption1.isChecked()) {
                            point = 15000;
                        } else if (giftOption2.isChecked()) {
                            point = 30000;
                        } else if (giftOption3.isChecked()) {
                            point = 50000;
                        } else if (giftOption4.isChecked()) {
                            point = 100000;
                        } else if (giftOption5.isChecked()) {
                            point = 150000;
                        }

                        app.net.refundGift(getContext(), app.myInfo.userId, verifiedEmail, point, new Net.ResultCallback() {
                            @Override
                            public void onError(int errno, String errtxt) {
                                // The reply can arrive after the screen was left.
                                if (getContext() == null) return;
                                Toast.makeText(getContext(), errtxt, Toast.LENGTH_SHORT).show();
                            }
                            @Override
                            public void onResult(Net.ApiResult result) {
                                // The shared user's point and cash are replaced before the
                                // activity check, so the totals update even if the screen has
                                // gone.
                                Net.PointCashResult res = (Net.PointCashResult) result;
                                app.myInfo.point = res.point;
                                app.myInfo.cash = res.cash;
                                // The screen may have been left before the reply.
                                if (getActivity() == null) return;
                                ((RefundActivity) getActivity()).updatePointTitle();
                                Toast.makeText(getContext(), R.string.refund_gift_09, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    private void initViews(View rootView) {
        giftOption1 = (RadioButton) rootView.findViewById(R.id.btGift01);
        giftOption2 = (RadioButton) rootView.findViewById(R.id.btGift02);
        giftOption3 = (RadioButton) rootView.findViewById(R.id.btGift03);
        giftOption4 = (RadioButton) rootView.findViewById(R.id.btGift04);
        giftOption5 = (RadioButton) rootView.findViewById(R.id.btGift05);

        emailInput = (EditText) rootView.findViewById(R.id.etEmail);
        // Only pre-fills the field; the field stays editable and verifiedEmail stays null until
        // verification succeeds.
        SharedPreferences refundInfoPref = getContext().getSharedPreferences("refund_email", Context.MODE_PRIVATE);
        String email = refundInfoPref.getString("gift", "");
        emailInput.setText(email);

        verifyButton = (TextView) rootView.findViewById(R.id.tvEmailVerify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard, then passes the field's current text, which sendVerification
                // validates.
                KeyboardUtils.hideKeyboard(getActivity());
                sendVerification(emailInput.getText().toString());
            }
        });

        rootView.findViewById(R.id.btRefundGift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitGiftRefund();
            }
        });
    }

    /**
     * Called by EmailVerifyDialog when the user completes verification; it hands back the address
     * that is then locked in.
     */
    EmailVerifyDialog.OnVerifiedListener verifyCallback = new EmailVerifyDialog.OnVerifiedListener() {
        @Override
        public void onVerified(String email) {
            saveVerifiedEmail(email);
        }
    };
    /**
     * Rejects an empty or malformed address with a toast. Otherwise it asks the server to verify
     * the address: a normal result opens EmailVerifyDialog, while error code 100 skips the dialog
     * and locks the address directly.
     */
    private void sendVerification(String email) {
        if (StringUtils.isEmpty(email)) {
            Toast.makeText(getContext(), R.string.refund_gift_01, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!AppUtils.isValidEmail(email)) {
            Toast.makeText(getContext(), R.string.refund_gift_02, Toast.LENGTH_SHORT).show();
            return;
        }

        app.net.verifyEmail(getContext(), app.myInfo.userId, email, new Net.ResultCallback() {
            @Override
            public void onError(int errno, String errtxt) {
                // The reply can arrive after the screen was left.
                if (getContext() == null) return;
                // 100: the address is already verified
                if (errno == 100) {
                    saveVerifiedEmail(email);
                } else {
                    Toast.makeText(getContext(), errtxt, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onResult(Net.ApiResult result) {
                // With no context the dialog is simply not shown, and the address stays
                // unverified.
                if (getContext() == null) return;
                new EmailVerifyDialog(getContext(), email, verifyCallback).show();
            }
        });
    }

    /**
     * Sets verifiedEmail and disables both the field and the button, so the address can't change
     * after verification. It then commits the address synchronously under "gift" in "refund_email"
     * for the next pre-fill; this needs an attached context.
     */
    private void saveVerifiedEmail(String email) {
        verifiedEmail = email;

        emailInput.setEnabled(false);
        verifyButton.setText(R.string.refund_gift_03);
        verifyButton.setEnabled(false);

        SharedPreferences refundInfoPref = getContext().getSharedPreferences("refund_email", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = refundInfoPref.edit();
        editor.putString("gift", email);
        editor.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_refund_gift, container, false);
        // The cast requires the application class to be MyApplication, which supplies net and
        // myInfo.
        app = (MyApplication)getActivity().getApplicationContext();

        initViews(rootView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }
}
