package com.brabelor.lib;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The ad detail web screen that AdSyncList opens: the page at the com.brabelor.det_url extra, under
 * the com.brabelor.title extra. Links the page opens (the ad's store page) go to the system.
 */
public class FreePangPang extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("com.brabelor.title"));
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("com.brabelor.det_url"));
    }
}
