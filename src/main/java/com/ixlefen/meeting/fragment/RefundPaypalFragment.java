/*
 * Requests a PayPal refund of a chosen point amount, sent to an email address that has been
 * verified. The email field is pre-filled from the "paypal" key of the "refund_email" preferences,
 * the same file the gift screen uses under a different key. Verification ends in
 * saveVerifiedEmail, reached through EmailVerifyDialog's callback or through server error 100, and
 * only that sets verifiedEmail. submitPaypalRefund refuses to go on while verifiedEmail is empty.
 * On confirmation the checked radio button picks the amount, and a success replaces the user's
 * point and cash and refreshes the activity's title.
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

public class RefundPaypalFragment extends Fragment {
    /**
     * Assigned in onCreateView and used for the network calls and the user's id, point and cash.
     */
    MyApplication app;

    private EditText emailInput;
    private TextView verifyButton;
    private RadioButton paypalOption1;
    private RadioButton paypalOption2;
    private RadioButton paypalOption3;
    private RadioButton paypalOption4;
    private RadioButton paypalOption5;

    /**
     * Null until saveVerifiedEmail runs in this instance. The pre-filled address does not set it,
     * so every new fragment instance needs verifying again.
     */
    private String verifiedEmail;

    public static RefundPaypalFragment newInstance() {
        RefundPaypalFragment fragment = new RefundPaypalFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RefundPaypalFragment() {
    }

    /**
     * Checks only that the field is non-empty and that an address has been verified; the request
     * carries verifiedEmail, not the field text.
     */
    private void submitPaypalRefund() {
        String email = emailInput.getText().toString();

        if (StringUtils.isEmpty(email)) {
            Toast.makeText(getContext(), R.string.refund_paypal_05, Toast.LENGTH_SHORT).show();
            return;
        }

        if (StringUtils.isEmpty(verifiedEmail)) {
            Toast.makeText(getContext(), R.string.refund_paypal_08, Toast.LENGTH_SHORT).show();
            return;
        }

        MessageDialog.createFromResIds(getContext(), R.string.refund_paypal_09,
            R.string.refund_paypal_10, R.string.refund_paypal_11, R.string.refund_paypal_12,
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Buttons are tested in order and the first checked one wins: 100000, 300000,
                    // 500000 or 1000000 points for the first four options; otherwise point stays
                    // 0.
                    int point = 0;
                    if (paypalOption1.isChecked()) {
                        point = 100000;
                    } else if (paypalOption2.isChecked()) {
                        point = 300000;
                    } else if (paypalOption3.isChecked()) {
                        point = 500000;
                    } else if (paypalOption4.isChecked()) {
                        point = 1000000;
                    }

                    app.net.refundPaypal(getContext(), app.myInfo.userId, verifiedEmail, point, new Net.ResultCallback() {
                        @Override
                        public void onError(int errno, String errtxt) {
                            // The reply can arrive after the screen was left.
                            if (getContext() == null) return;
                            Toast.makeText(getContext(), errtxt, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResult(Net.ApiResult result) {
                            // The shared user's point and cash are replaced before the activity
                            // check, so the totals update even if the screen has gone.
                            Net.PointCashResult res = (Net.PointCashResult) result;
                            app.myInfo.point = res.point;
                            app.myInfo.cash = res.cash;
                            // The screen may have been left before the reply.
                            if (getActivity() == null) return;
                            ((RefundActivity) getActivity()).updatePointTitle();
                            Toast.makeText(getContext(), R.string.refund_paypal_13, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
    }

    private void initViews(View rootView) {
        // The layout reuses the btGift ids, so these lookups must match the ids in
        // fragment_refund_paypal.
        paypalOption1 = (RadioButton) rootView.findViewById(R.id.btGift01);
        paypalOption2 = (RadioButton) rootView.findViewById(R.id.btGift02);
        paypalOption3 = (RadioButton) rootView.findViewById(R.id.btGift03);
        paypalOption4 = (RadioButton) rootView.findViewById(R.id.btGift04);
        paypalOption5 = (RadioButton) rootView.findViewById(R.id.btGift05);

        emailInput = (EditText) rootView.findViewById(R.id.etEmail);
        // Only pre-fills the field; verifiedEmail stays null until verification succeeds.
        SharedPreferences refundInfoPref = getContext().getSharedPreferences("refund_email", Context.MODE_PRIVATE);
        String email = refundInfoPref.getString("paypal", "");
        emailInput.setText(email);

        verifyButton = (TextView) rootView.findViewById(R.id.tvEmailVerify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(getActivity());
                sendVerification(emailInput.getText().toString());
            }
        });

        rootView.findViewById(R.id.btRefundPaypal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPaypalRefund();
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
     * the address, and a normal result opens EmailVerifyDialog for it.
     */
    private void sendVerification(String email) {
        if (StringUtils.isEmpty(email)) {
            Toast.makeText(getContext(), R.string.refund_paypal_05, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!AppUtils.isValidEmail(email)) {
            Toast.makeText(getContext(), R.string.refund_paypal_06, Toast.LENGTH_SHORT).show();
            return;
        }

        app.net.verifyEmail(getContext(), app.myInfo.userId, email, new Net.ResultCallback() {
            @Override
            public void onError(int errno, String errtxt) {
                // The reply can arrive after the screen was left.
                if (getContext() == null) return;
                // 100: the address is already verified
                if (errno == 100) {
                    // Locks the address without the dialog; the server's text is still shown by
                    // the next line.
                    saveVerifiedEmail(email);
                }
                Toast.makeText(getContext(), errtxt, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onResult(Net.ApiResult result) {
                // With no context the dialog is not shown, and the address stays unverified.
                if (getContext() == null) return;
                new EmailVerifyDialog(getContext(), email, verifyCallback).show();
            }
        });
    }

    /**
     * Sets verifiedEmail and disables both the field and the button, then commits the address
     * synchronously under "paypal" in "refund_email"; this needs an attached context.
     */
    private void saveVerifiedEmail(String email) {
        verifiedEmail = email;

        emailInput.setEnabled(false);
        verifyButton.setText(R.string.refund_paypal_07);
        verifyButton.setEnabled(false);

        SharedPreferences refundInfoPref = getContext().getSharedPreferences("refund_email", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = refundInfoPref.edit();
        editor.putString("paypal", email);
        editor.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_refund_paypal, container, false);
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
