/*
 * Gates the app behind a consent stored in the "terms" preferences. Three boxes are required and
 * operator access is optional, and an agree-all box is tied to all four. The handlers keep
 * agree-all and the four boxes in step through the updating flag, and each change re-evaluates the
 * Start button. Start saves the consent and the optional choice, then replaces this screen with
 * MainActivity.
 */
package com.ixlefen.meeting.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import com.everytalk.v01.R;
import com.ixlefen.meeting.dialog.TermsAgreementViewFragment;
import com.ixlefen.meeting.net.Net;

/**
 * The launcher. The first start shows the agreements; Start, with the required boxes on, keeps the
 * consent and opens MainActivity. A later start goes straight on.
 */
public class TermsPermissionActivity extends BaseActivity {

    CheckBox m_cbAgreeAll;
    CheckBox m_cbUsageAgreement;
    CheckBox m_cbPrivacyPolicy;
    CheckBox m_cbLocationService;
    CheckBox m_cbOperatorAccess;
    Button m_btStart;

    /** Set while one box's handler changes the others, so their handlers do not answer back. */
    private boolean updating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning right after openMain skips the layout and binding, because this screen is
        // already finishing.
        if (getSharedPreferences("terms", MODE_PRIVATE).getBoolean("agreed", false)) {
            openMain();
            return;
        }

        setContentView(R.layout.activity_terms_permission);
        // Binds the m_ fields, which every handler below needs.
        ButterKnife.bind(this);
    }

    /**
     * Copies agree-all's state to all four boxes; unchecking it also clears the optional box, and
     * Start then turns off.
     */
    void onAgreeAll() {
        if (updating) {
            return;
        }
        updating = true;
        boolean checked = m_cbAgreeAll.isChecked();
        m_cbUsageAgreement.setChecked(checked);
        m_cbPrivacyPolicy.setChecked(checked);
        m_cbLocationService.setChecked(checked);
        m_cbOperatorAccess.setChecked(checked);
        updating = false;
        updateStartButton();
    }

    void onCheckChanged() {
        if (updating) {
            return;
        }
        updating = true;
        // Agree-all is on only when all four boxes are. With the three required boxes on and
        // operator access off, agree-all turns off while Start stays enabled, and the flag stops
        // agree-all's handler from then clearing every box.
        m_cbAgreeAll.setChecked(isRequiredChecked() && m_cbOperatorAccess.isChecked());
        updating = false;
        updateStartButton();
    }

    void onStartClick() {
        // Nothing is saved unless all three required boxes are checked; the optional box never
        // blocks.
        if (!isRequiredChecked()) {
            return;
        }

        SharedPreferences.Editor editor = getSharedPreferences("terms", MODE_PRIVATE).edit();
        editor.putBoolean("agreed", true);
        editor.putBoolean("operator_access", m_cbOperatorAccess.isChecked());
        // commit writes synchronously, so the agreed flag is stored before this screen closes and
        // the next start skips it.
        editor.commit();

        openMain();
    }

    void onShowAgreement(Button button) {
        showAgreement(this, button.getId());
    }

    /** Opens the terms page that belongs to one of the four "view" buttons. */
    static void showAgreement(Activity activity, int buttonId) {
        int titleId;
        int pageId;
        switch (buttonId) {
            case R.id.btPrivacyPolicy:
                titleId = R.string.terms_privacy_policy;
                pageId = R.string.terms_privacy_policy_page;
                break;
            case R.id.btLocationService:
                titleId = R.string.terms_location_service;
                pageId = R.string.terms_location_service_page;
                break;
            case R.id.btOperatorAccess:
                titleId = R.string.terms_operator_access;
                pageId = R.string.terms_operator_access_page;
                break;
            default:
                titleId = R.string.terms_usage_agreement;
                pageId = R.string.terms_usage_agreement_page;
                break;
        }
        // The page URL is Net.adminUrl plus the page string, so the everytalk.api setting in
        // MyApplication also moves these pages.
        TermsAgreementViewFragment.newInstance(activity.getString(titleId), Net.adminUrl + activity.getString(pageId))
                .show(activity.getFragmentManager(), "terms_agreement");
    }

    private boolean isRequiredChecked() {
        return m_cbUsageAgreement.isChecked() && m_cbPrivacyPolicy.isChecked() && m_cbLocationService.isChecked();
    }

    private void updateStartButton() {
        m_btStart.setEnabled(isRequiredChecked());
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
}
