/*
 * Edits the signed-in user's own profile, which is held in app.myInfo. On creation the fields are
 * filled from the cached myInfo, and then fetchProfile overwrites myInfo from the server, saves it
 * and fills the fields again. Email, birth year and country are chosen from list dialogs; the
 * other fields are typed or toggled. The register button validates three text fields and sends
 * everything through updateMyInfo. The response is copied back into myInfo and saved before the
 * screen closes.
 */
package com.ixlefen.meeting.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.AppEvents;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.ixlefen.meeting.utils.StringUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the click listener for the pickers and buttons wired in initListeners.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    private MyApplication app;
    /**
     * Bound by ButterKnife in onCreate, so none of these fields can be used before
     * ButterKnife.bind runs.
     */
    @BindView(R.id.etNickname) EditText etNickname;
    @BindView(R.id.tvMail) TextView tvMail;
    @BindView(R.id.tvAge) TextView tvAge;
    @BindView(R.id.tvCountry) TextView tvCountry;
    @BindView(R.id.tvMotto) EditText tvMotto;
    @BindView(R.id.tvPoint) TextView tvPoint;
    @BindView(R.id.tvCash) TextView tvCash;
    @BindView(R.id.btSexMale) RadioButton btSexMale;
    @BindView(R.id.btSexFemale) RadioButton btSexFemale;
    @BindView(R.id.swSound) Switch swSound;
    @BindView(R.id.swVibration) Switch swVibration;
    @BindView(R.id.btAlarmVideoOn) RadioButton btAlarmVideoOn;
    @BindView(R.id.btAlarmVideoOff) RadioButton btAlarmVideoOff;
    @BindView(R.id.btWaitingOn) RadioButton btWaitingOn;
    @BindView(R.id.btWaitingOff) RadioButton btWaitingOff;
    /**
     * Birth year choices, filled once in initListeners.
     */
    ArrayList<String> ages = new ArrayList<>();

    /**
     * Routes taps to onClick and fills ages with the years 2000 down to 1950. That gives 51
     * entries, newest first, each year followed by the common_year text.
     */
    private void initListeners() {
        tvMail.setOnClickListener(this);
        tvAge.setOnClickListener(this);
        tvCountry.setOnClickListener(this);

        findViewById(R.id.btCharge).setOnClickListener(this);
        findViewById(R.id.btWithdraw).setOnClickListener(this);
        findViewById(R.id.btRegister).setOnClickListener(this);

        for (int y = 2000; y >= 1950; y--) {
            ages.add(String.format("%d%s", y, getString(R.string.common_year)));
        }
    }

    /**
     * Copies myInfo into the widgets. It is called with cached data in onCreate and again after
     * fetchProfile succeeds.
     */
    private void populateFields() {
        // Populate values
        tvMail.setText(app.myInfo.email);
        etNickname.setText(app.myInfo.nickname);
        tvMotto.setText(app.myInfo.motto);
        // The age field shows the birth year plus the common_year suffix. The year picker produces
        // the same format, and submitProfile strips the suffix to parse the number.
        tvAge.setText(app.myInfo.birth + getString(R.string.common_year));
        // sex 0 checks the male button and 1 the female one; any other value leaves both
        // unchecked.
        btSexMale.setChecked(app.myInfo.sex == 0);
        btSexFemale.setChecked(app.myInfo.sex == 1);

        tvCountry.setText(app.myInfo.countryName);
        // The country code is kept as the view's tag while the text shows the name; submitProfile
        // sends the tag.
        tvCountry.setTag(app.myInfo.country);
        // The flag icon is a drawable resource named after the country code. getIdentifier returns
        // 0 when no such resource exists, and then no icon is set.
        tvCountry.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getIdentifier(app.myInfo.country, "drawable", getPackageName()), 0, 0, 0);

        swSound.setChecked(app.myInfo.sound);
        swVibration.setChecked(app.myInfo.vibration);
        btAlarmVideoOn.setChecked(app.myInfo.alarmVideo);
        btAlarmVideoOff.setChecked(!app.myInfo.alarmVideo);
        btWaitingOn.setChecked(app.myInfo.waiting);
        btWaitingOff.setChecked(!app.myInfo.waiting);

        // Point and cash use the default locale's number grouping, e.g. 12345 may show as 12,345.
        tvPoint.setText(NumberFormat.getNumberInstance().format(app.myInfo.point));
        tvCash.setText(NumberFormat.getNumberInstance().format(app.myInfo.cash));
    }

    /**
     * Refreshes myInfo from the server using the user id and the device id. Errors are ignored, so
     * the cached values stay on screen.
     */
    private void fetchProfile() {
        app.net.getMyInfo(this, app.myInfo.userId, AppUtils.getDeviceId(this),
                new Net.ResultCallback() {
                    @Override
                    public void onError(final int code, final String message) {
                        // Do nothing
                    }

                    @Override
                    public void onResult(final Net.ApiResult response) {
                        Net.MyInfoResult r = (Net.MyInfoResult) response;
                        // Each listed field is copied, then myInfo is saved and the widgets are
                        // filled again, so anything typed before the response arrives is
                        // overwritten.
                        app.myInfo.userNo = r.myInfo.userNo;
                        app.myInfo.nickname = r.myInfo.nickname;
                        app.myInfo.email = r.myInfo.email;
                        app.myInfo.motto = r.myInfo.motto;
                        app.myInfo.sex = r.myInfo.sex;
                        app.myInfo.birth = r.myInfo.birth;
                        app.myInfo.country = r.myInfo.country;
                        app.myInfo.countryName = r.myInfo.countryName;
                        app.myInfo.sound = r.myInfo.sound;
                        app.myInfo.vibration = r.myInfo.vibration;
                        app.myInfo.alarmVideo = r.myInfo.alarmVideo;
                        app.myInfo.waiting = r.myInfo.waiting;
                        app.myInfo.point = r.myInfo.point;
                        app.myInfo.cash = r.myInfo.cash;
                        app.myInfo.bonusPoint = r.myInfo.bonusPoint;
                        app.myInfo.save(ProfileActivity.this);
                        populateFields();
                    }
                });
    }

    /**
     * Lists the account emails returned by AppUtils.getGoogleAccountEmails. Picking one only
     * changes tvMail's text, which is sent on submit; an outside touch or back dismisses the
     * dialog without a change.
     */
    private void showAccountPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);

        builder.setTitle(R.string.common_select_account);
        final List<String> accounts = AppUtils.getGoogleAccountEmails(this);
        builder.setItems(accounts.toArray(new String[accounts.size()]), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int position) {
                tvMail.setText(accounts.get(position));
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Shows the ages list. The chosen entry, a year plus the suffix, replaces the age text.
     */
    private void showYearPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);

        builder.setTitle(R.string.common_select_year);
        builder.setItems(ages.toArray(new String[ages.size()]),
                new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int position) {
                tvAge.setText(ages.get(position));
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Shows the country_name array and reads the same position from country_code, so the two
     * arrays must keep the same length and order.
     */
    private void showCountryPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);

        builder.setTitle(R.string.common_select_country);
        builder.setItems(R.array.country_name, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int position) {
                final String names[] = getResources().getStringArray(R.array.country_name);
                final String countryCodes[] = getResources().getStringArray(R.array.country_code);
                tvCountry.setText(names[position]);
                tvCountry.setTag(countryCodes[position]);
                tvCountry.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getIdentifier(countryCodes[position], "drawable", getPackageName()),
                        0, 0, 0);
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Checks nickname, age and motto in that order. The first empty one shows its message and
     * stops; if none is empty, submitProfile runs.
     */
    private void validateAndSubmit() {
        if (StringUtils.isEmpty(etNickname.getText().toString())) {
            Toast.makeText(this, R.string.profile_nickname_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(tvAge.getText().toString())) {
            Toast.makeText(this, R.string.profile_birth_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(tvMotto.getText().toString())) {
            Toast.makeText(this, R.string.profile_motto_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        submitProfile();
    }

    /**
     * Sends the edited profile. Sex is 0 when male is checked and 1 otherwise, and the profile
     * image is passed on from myInfo unchanged. The birth year is the age text with the
     * common_year suffix removed, e.g. 1990 plus the suffix parses as 1990; the remaining text
     * must be digits for parseInt to succeed.
     */
    private void submitProfile() {
        app.net.updateMyInfo(this,
                app.myInfo.userId,
                app.myInfo.profileImage,
                tvMail.getText().toString(),
                etNickname.getText().toString(),
                btSexMale.isChecked() ? 0 : 1,
                Integer.parseInt(tvAge.getText().toString().replace(getString(R.string.common_year), "")),
                tvMotto.getText().toString(),
                false,
                btAlarmVideoOn.isChecked(),
                swSound.isChecked(),
                swVibration.isChecked(),
                btWaitingOn.isChecked(),
                (String)tvCountry.getTag(), new Net.ResultCallback() {
            @Override public void onError(int code, String message) {
                // On failure the message is shown and the screen stays open with the edits in
                // place.
                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override public void onResult(Net.ApiResult response) {
                // On success, the server's copy of the profile replaces the same fields in myInfo
                // and is saved, as in fetchProfile, before the screen closes.
                Net.MyInfoResult r = (Net.MyInfoResult) response;
                app.myInfo.userNo = r.myInfo.userNo;
                app.myInfo.nickname = r.myInfo.nickname;
                app.myInfo.email = r.myInfo.email;
                app.myInfo.motto = r.myInfo.motto;
                app.myInfo.sex = r.myInfo.sex;
                app.myInfo.birth = r.myInfo.birth;
                app.myInfo.country = r.myInfo.country;
                app.myInfo.countryName = r.myInfo.countryName;
                app.myInfo.sound = r.myInfo.sound;
                app.myInfo.vibration = r.myInfo.vibration;
                app.myInfo.alarmVideo = r.myInfo.alarmVideo;
                app.myInfo.waiting = r.myInfo.waiting;
                app.myInfo.point = r.myInfo.point;
                app.myInfo.cash = r.myInfo.cash;
                app.myInfo.bonusPoint = r.myInfo.bonusPoint;
                app.myInfo.save(ProfileActivity.this);

                Toast.makeText(ProfileActivity.this,
                        R.string.profile_update_completed, Toast.LENGTH_LONG).show();

                finish(); // Back to previous activity
            }
        });
    }

    @Override public void onClick(View v) {
        // Every click first hides the keyboard, using the nickname field's window.
        KeyboardUtils.hideKeyboardFrom(this, etNickname);

        switch (v.getId()) {
            case R.id.tvMail:
                showAccountPicker();
                break;
            case R.id.tvAge:
                showYearPicker();
                break;
            case R.id.tvCountry:
                showCountryPicker();
                break;
            case R.id.btRegister:
                validateAndSubmit();
                break;
            case R.id.btCharge:
                // Charge closes this screen and posts a ChargeRequestEvent on the default
                // EventBus.
                finish();
                EventBus.getDefault().post(new AppEvents.ChargeRequestEvent());
                break;
            case R.id.btWithdraw:
                // Withdraw opens RefundActivity and keeps this screen on the stack.
                startActivity(new Intent(this, RefundActivity.class));
                break;
        }
    }

    /**
     * Android lifecycle
     */

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Binding must happen before initListeners and populateFields use the bound fields.
        ButterKnife.bind(this);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // app is set before populateFields and fetchProfile, which both read myInfo from it.
        app = (MyApplication) getApplicationContext();
        initListeners();
        populateFields();
        fetchProfile();
    }

    /**
     * The up arrow falls back to normal back handling.
     */
    @Override public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
