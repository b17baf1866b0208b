/*
 * Collects a category from the spinner plus a title and a body, checks that both texts are
 * non-empty, and posts them through app.net.createSupport for the logged-in user. On a server
 * error, a long toast shows the message and the form stays open. On success, a short toast shows
 * and the screen closes.
 */
package com.ixlefen.meeting.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.ixlefen.meeting.utils.StringUtils;

/**
 * The drawer's Q&A: a question with a category and a title, sent with Net.createSupport.
 */
public class SupportActivity extends BaseActivity {
    private MyApplication app;

    private Spinner categorySpinner;
    private EditText titleEdit;
    private EditText descEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        app = (MyApplication) getApplicationContext();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.main_nav_qna);

        categorySpinner = (Spinner) findViewById(R.id.spinner);
        titleEdit = (EditText) findViewById(R.id.etTitle);
        descEdit = (EditText) findViewById(R.id.etDesc);

        findViewById(R.id.btSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSupport();
            }
        });
    }

    private void sendSupport() {
        // The keyboard is hidden even when validation then fails.
        KeyboardUtils.hideKeyboard(this);

        String title = titleEdit.getText().toString();
        String desc = descEdit.getText().toString();
        // A blank title or body stops here with a toast, and nothing is sent.
        if (StringUtils.isEmpty(title) || StringUtils.isEmpty(desc)) {
            Toast.makeText(this, R.string.support_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // The spinner's adapter must hold Strings, or this cast throws ClassCastException.
        app.net.createSupport(this, app.myInfo.userId, (String) categorySpinner.getSelectedItem(),
                title, "", desc, new Net.ResultCallback() {
                    @Override
                    public void onError(int code, String message) {
                        // The message text comes from the server; the form keeps its contents so
                        // the user can send again.
                        Toast.makeText(SupportActivity.this, message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResult(Net.ApiResult result) {
                        Toast.makeText(SupportActivity.this, R.string.support_completed, Toast.LENGTH_SHORT).show();
                        // Finishing only on success keeps the typed text when sending fails.
                        finish();
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts as Back and closes the form.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
