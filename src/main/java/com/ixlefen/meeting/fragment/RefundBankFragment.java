/*
 * Collects bank-transfer refund details, lets the user pick a cash amount from a fixed list, and
 * sends the request through the shared `MyApplication`'s `net`. onCreateView casts the application
 * object, then initViews binds the widgets, wires the bank picker, the amount picker and the
 * submit button, and last restores the previously saved form from the "refund_info" preferences.
 * The chosen amount lives as an Integer in withdrawCashText's tag, and the derived payout lives in
 * withdrawMoneyText's tag. restoreRefundInfo sets both tags before any click can happen.
 * submitRefund validates the form, saves it, asks for confirmation, and on success replaces the
 * user's point and cash and refreshes the activity's title.
 */
package com.ixlefen.meeting.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.SPUtils;
import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.RefundActivity;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.StringUtils;

import java.text.NumberFormat;

public class RefundBankFragment extends Fragment {
    /**
     * Assigned in onCreateView. Every network call and the user's id, point and cash come through
     * it, so the click handlers depend on the view having been created first.
     */
    MyApplication app;

    private EditText bankHolderInput;
    private EditText phoneInput;
    private EditText citizenIdInput;
    private EditText addressInput;
    private EditText accountInput;

    private TextView bankText;
    private TextView withdrawCashText;
    private TextView withdrawMoneyText;

    /**
     * Attaches an empty argument bundle; onCreate checks for arguments but reads nothing from
     * them.
     */
    public static RefundBankFragment newInstance() {
        RefundBankFragment fragment = new RefundBankFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RefundBankFragment() {
    }

    /**
     * Shows the R.array.withdraw_cash list and turns the tapped index into a cash amount, then
     * writes the amount and its payout into both the labels and their tags.
     */
    private void showWithdrawCashDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("신청캐시 선택");
        builder.setItems(R.array.withdraw_cash, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Indexes 0 to 4 give 30000, 50000, 100000, 500000 and 1000000; any other index
                // leaves 0, which submitRefund then rejects as no amount chosen.
                int cash = 0;
                if (which==0){
                    cash = 30000;
                } else if (which == 1) {
                    cash = 50000;
                } else if (which == 2) {
                    cash = 100000;
                } else if (which == 3) {
                    cash = 500000;
                } else if (which == 4) {
                    cash = 1000000;
                }

                // The payout is 96.7% of the cash, truncated toward zero: 30000 gives 30000 * 96.7
                // / 100 = 29010, and 1000000 gives 967000. restoreRefundInfo repeats the same
                // formula, so change both together.
                int money = (int)(cash * 96.7 / 100.0);

                withdrawCashText.setText(NumberFormat.getNumberInstance().format(cash) + "캐시");
                // submitRefund validates this tag, refundBank sends it and saveRefundInfo stores
                // it; none of them parse the label text, so label and tag must be written
                // together.
                withdrawCashText.setTag(cash);
                withdrawMoneyText.setText(NumberFormat.getNumberInstance().format(money) + "원");
                withdrawMoneyText.setTag(money);

                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        // Back or a touch outside closes the list without changing the previously picked amount.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Reads the six form values and stops at the first empty one with a toast naming that field,
     * in form order, so one tap shows at most one message; a zero amount tag is checked last.
     */
    private void submitRefund() {
        String bankHolder = bankHolderInput.getText().toString();
        String phoneNumber = phoneInput.getText().toString();
        String citizenId = citizenIdInput.getText().toString();
        String address = addressInput.getText().toString();
        String bank = bankText.getText().toString();
        String accountNumber = accountInput.getText().toString();

        if (StringUtils.isEmpty(bankHolder)) {
            Toast.makeText(getContext(), "예금주명을 입력해주세요", Toast.LENGTH_SHORT).show();
            return;
        } else if (StringUtils.isEmpty(phoneNumber)) {
            Toast.makeText(getContext(), "휴대폰번호를 입력 해주세요", Toast.LENGTH_SHORT).show();
            return;
        } else if (StringUtils.isEmpty(citizenId)) {
            Toast.makeText(getContext(), "주민번호를 입력 해주세요", Toast.LENGTH_SHORT).show();
            return;
        } else if (StringUtils.isEmpty(address)) {
            Toast.makeText(getContext(), "주소를 입력 해주세요", Toast.LENGTH_SHORT).show();
            return;
        } else if (StringUtils.isEmpty(bank)) {
            Toast.makeText(getContext(), "은행명을 선택 해주세요", Toast.LENGTH_SHORT).show();
            return;
        } else if (StringUtils.isEmpty(accountNumber)) {
            Toast.makeText(getContext(), "계좌번호를 입력 해주세요", Toast.LENGTH_SHORT).show();
            return;
        } else if ((Integer) withdrawCashText.getTag() == 0) {
            // The label always holds text (restore writes "0캐시"), so the picked amount is read
            // from the tag.
            Toast.makeText(getContext(), "신청캐시를 선택 해주세요", Toast.LENGTH_SHORT).show();
            return;
        }

        // The form is stored before the confirmation dialog, so the entered details survive even
        // if the user answers no or the request fails.
        saveRefundInfo();

        MessageDialog.create(getContext(), "환급신청", "환급신청하시겠습니까?", "예", "아니오", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The values are read again when "yes" is tapped rather than taken from the outer
                // locals, so the request carries what is on screen at confirmation time.
                String bankHolder = bankHolderInput.getText().toString();
                String phoneNumber = phoneInput.getText().toString();
                String citizenId = citizenIdInput.getText().toString();
                String address = addressInput.getText().toString();
                String bank = bankText.getText().toString();
                String accountNumber = accountInput.getText().toString();
                int withdrawCash = (Integer)withdrawCashText.getTag();

                app.net.refundBank(getContext(), app.myInfo.userId, bankHolder, phoneNumber,
                        citizenId, address, bank, accountNumber, withdrawCash, new Net.ResultCallback() {
                            @Override
                            public void onError(int errno, String errtxt) {
                                // The reply can arrive after the screen was left.
                                if (getContext() == null) return;
                                Toast.makeText(getContext(), errtxt, Toast.LENGTH_SHORT).show();
                            }
                             @Override
                            public void onResult(Net.ApiResult result) {
                            // A successful reply is cast to PointCashResult; the shared user's
                            // point and cash take its values before any view or activity access.
                            Net.PointCashResult res = (Net.PointCashResult) result;
                            app.myInfo.point = res.point;
                            app.myInfo.cash = res.cash;

                            // Stores the form again after success, with the same amount tag, so
                            // the next visit opens with the submitted details.
                            saveRefundInfo();

                            // The screen may have been left before the reply.
                            if (getActivity() == null) return;
                            ((RefundActivity) getActivity()).updatePointTitle();

                            // Uses the same success string resource as the PayPal refund screen.
                            Toast.makeText(getContext(), R.string.refund_paypal_13, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
    }

    /**
     * Writes each form value under its own key in the "refund_info" SPUtils file; the amount is
     * unboxed from the tag, so restoreRefundInfo or the amount picker must have set it.
     */
    private void saveRefundInfo() {
        SPUtils spUtils = SPUtils.getInstance("refund_info");

        String bankHolder = bankHolderInput.getText().toString();
        String phoneNumber = phoneInput.getText().toString();
        String citizenId = citizenIdInput.getText().toString();
        String address = addressInput.getText().toString();
        String bank = bankText.getText().toString();
        String accountNumber = accountInput.getText().toString();
        int withdrawCash = (Integer)withdrawCashText.getTag();

        spUtils.put("bank_holder", bankHolder);
        spUtils.put("phone_number", phoneNumber);
        spUtils.put("citizen_id", citizenId);
        spUtils.put("address", address);
        spUtils.put("bank", bank);
        spUtils.put("account_number", accountNumber);
        spUtils.put("withdraw_cash", withdrawCash);
    }

    /**
     * Fills the form from "refund_info". A missing amount reads as 0, which shows "0캐시" and "0원"
     * and sets the tag to 0, the value submitRefund treats as no amount chosen.
     */
    private void restoreRefundInfo() {
        SPUtils spUtils = SPUtils.getInstance("refund_info");
        bankHolderInput.setText(spUtils.getString("bank_holder"));
        phoneInput.setText(spUtils.getString("phone_number"));
        citizenIdInput.setText(spUtils.getString("citizen_id"));
        addressInput.setText(spUtils.getString("address"));
        bankText.setText(spUtils.getString("bank"));
        accountInput.setText(spUtils.getString("account_number"));
        int withdrawCash = spUtils.getInt("withdraw_cash", 0);
        // Same 96.7% truncation as the picker; a stored 50000 shows 48350원.
        int money = (int)(withdrawCash * 96.7 / 100.0);
        withdrawCashText.setText(NumberFormat.getNumberInstance().format(withdrawCash) + "캐시");
        withdrawCashText.setTag(withdrawCash);
        withdrawMoneyText.setText(NumberFormat.getNumberInstance().format(money) + "원");
        withdrawMoneyText.setTag(money);
    }

    /**
     * Shows the R.array.withdraw_bank list and copies the tapped name into bankText. The array is
     * fetched again inside the handler to turn the index into text, and submitRefund only checks
     * that this text is non-empty.
     */
    private void showBankDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("은행 선택");
        builder.setItems(R.array.withdraw_bank, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String[] banks = getResources().getStringArray(R.array.withdraw_bank);
                bankText.setText(banks[which]);
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Finds every view by id and wires the three click handlers. restoreRefundInfo must run last
     * because it writes into the views found here and sets the amount tag that the submit path
     * unboxes.
     */
    private void initViews(View rootView) {
        // user input
        bankHolderInput = (EditText) rootView.findViewById(R.id.etBankHolder);
        phoneInput = (EditText) rootView.findViewById(R.id.etPhoneNumber);
        citizenIdInput = (EditText) rootView.findViewById(R.id.etCitizenId);
        addressInput = (EditText) rootView.findViewById(R.id.etAddress);
        accountInput = (EditText) rootView.findViewById(R.id.etAccountNumber);
        bankText = (TextView) rootView.findViewById(R.id.tvBank);
        bankText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBankDialog();
            }
        });

        withdrawCashText = (TextView) rootView.findViewById(R.id.tvWithdrawCash);
        withdrawCashText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWithdrawCashDialog();
            }
        });

        withdrawMoneyText = (TextView) rootView.findViewById(R.id.tvWithdrawMoney);

        rootView.findViewById(R.id.btRefund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRefund();
            }
        });

        restoreRefundInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_refund_bank, container, false);
        // Assumes the application object is MyApplication; it supplies `net` and `myInfo`.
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
