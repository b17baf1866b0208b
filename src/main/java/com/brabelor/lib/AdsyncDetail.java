/*
 * Shows the offerwall page in a WebView built in code, with no layout file. onCreate builds the
 * page URL from Intent extras and the app's title_bar_color meta-data, sets up the WebView and
 * loads it. WebViewExtend shows a progress dialog while a page loads, and the chrome client turns
 * JavaScript alerts and confirms into native dialogs and grants location only to the offerwall's
 * own origin. The Back key steps back through WebView history, and onDestroy dismisses any dialog
 * still open and destroys the WebView.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class AdsyncDetail extends Activity {
	private WebView mWebView;
	private Utils utils;
	private ProgressDialog progress = null;
	private Dialog dialog = null;
	private LinearLayout mRootView;
	private final String HOME_HOST = "https://partner.";

	private class WebViewExtend extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if(progress != null && progress.isShowing()) progress.dismiss();
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (view == null) {
				return;
			}
			// A new dialog is shown only when none is visible, so redirects that fire several
			// onPageStarted calls don't stack dialogs.
			if(progress == null) {
				progress = ProgressDialog.show(view.getContext(),"로딩 중","잠시만 기다려주세요.");				
			} else {
				if(!progress.isShowing()) {
					progress = ProgressDialog.show(view.getContext(),"로딩 중","잠시만 기다려주세요.");
				}
			}

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Without this, a failed load might never reach onPageFinished and the spinner would
			// stay up.
			if(progress != null && progress.isShowing()) progress.dismiss();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the URL here keeps every link inside this WebView
			// instead of passing it to a browser app.
			view.loadUrl(url);
			return true;
		}
	}


	@Override
	public void onBackPressed() {
	    String url = mWebView.getUrl();
        // Leaves the Activity when there is no history, or when the current page's URL contains
        // cpn_detail.php, even if history exists.
        if(!mWebView.canGoBack() || url.indexOf("cpn_detail.php") >= 0){
            super.onBackPressed();
        }else{
            mWebView.goBack();
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which comes later in this
		// method.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		mRootView = new LinearLayout(this);
		mRootView.setOrientation(LinearLayout.VERTICAL);
		mRootView.setBackgroundColor(Color.WHITE);
		mRootView.setLayoutParams(params);

		mWebView = new WebView(this);
		mRootView.addView(mWebView);

		setContentView(mRootView);

		utils = new Utils(this, getPackageManager(), mWebView);
		String titleBarColor = "";
		// If the app has no meta-data bundle, the NullPointerException is caught and the color
		// stays an empty string.
		try {
			titleBarColor = getPackageManager()
					.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("title_bar_color");
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e("Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			LogUtil.e("Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		Intent intent = getIntent();
		// Extras are URL-encoded, so a cust_id of "a b" is sent as a%20b; a missing ad_no extra is
		// sent as 0.
		String url = HOME_HOST + "rewardhub.example/partner/api_main.php?partner_id="+Uri.encode(intent.getStringExtra("com.brabelor.partner_no"))+"&cust_id="
				+ Uri.encode(intent.getStringExtra("com.brabelor.cust_id")) + "&market=" + Uri.encode(intent.getStringExtra("com.brabelor.market"))
				+ "&sdk_ver=5.1.8" + "&sdk_os=A" + "&ad_no="
				+ intent.getIntExtra("com.brabelor.ad_no", 0) + "&title_bar_color=" + titleBarColor;

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setGeolocationEnabled(true);
		// A cached copy is shown whenever one exists, even if stale, and the network is used only
		// on a cache miss.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setHorizontalScrollBarEnabled(false);
		// Location permissions are stored in an app-private directory named geolocation.
		webSettings.setGeolocationDatabasePath(getApplicationContext().getDir("geolocation", MODE_PRIVATE).getPath());
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Only the offerwall's own pages get the location, not the sites they link to.
				Uri home = Uri.parse(url), asking = Uri.parse(origin);
				callback.invoke(origin, home.getScheme().equals(asking.getScheme()) && home.getAuthority().equals(asking.getAuthority()), false);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Messages that Utils recognizes as app commands go to Utils.doAlert with no
				// dialog, and the alert is confirmed at once so the page's script can go on.
				if (utils.isAppCommand(message)) {
					utils.doAlert();
					result.confirm();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					builder.setTitle("알림")
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							})
							.setCancelable(false);
					// Kept in a field so onDestroy can dismiss it. It can't be cancelled, so the
					// JsResult is always settled by a button and the page's script is never left
					// waiting.
					AdsyncDetail.this.dialog = builder.create();
					
					AdsyncDetail.this.dialog.show();
				}

				return true;

			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setTitle("알림")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						}).setCancelable(false);
				// Same as the alert: OK confirms and Cancel cancels, and the dialog is stored for
				// onDestroy.
				AdsyncDetail.this.dialog = builder.create();
				
				AdsyncDetail.this.dialog.show();
				return true;
			}
		});

		mWebView.setWebViewClient(new WebViewExtend());

		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.loadUrl(url);

	}

	@Override
	protected void onDestroy() {
		if(progress != null) {
			progress.dismiss();
			progress = null;
		}
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (mWebView != null) {
			// The WebView is taken out of the layout before destroy so that it is no longer
			// attached when it is torn down.
			mRootView.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
		}
		super.onDestroy();
	}

}
