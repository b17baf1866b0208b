/*
 * Lists the four agreements again after the first start; each button opens its page through
 * TermsPermissionActivity.showAgreement, keyed by the button's id.
 */
package com.ixlefen.meeting.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.everytalk.v01.R;

/**
 * The drawer's terms page: one button per agreement, each opening its page.
 */
public class TermsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.main_nav_terms);

        findViewById(R.id.btUsageAgreement).setOnClickListener(this);
        findViewById(R.id.btPrivacyPolicy).setOnClickListener(this);
        findViewById(R.id.btLocationService).setOnClickListener(this);
        findViewById(R.id.btOperatorAccess).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This works because these buttons share their ids with the ones showAgreement switches
        // on; an unknown id opens the usage agreement.
        TermsPermissionActivity.showAgreement(this, v.getId());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts as Back and closes the list.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
