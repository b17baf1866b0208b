/*
 * Shows a Facebook mobile page inside a dialog and watches the WebView's outgoing requests to tell
 * whether the user liked or unliked it. The WebViewClient's request matching sets two flags,
 * actionDetected and liked, which last for the dialog's lifetime. When the dialog leaves the
 * window, those flags decide whether the server is told the final like state. The server's reply
 * then replaces the cached point balance and may show a toast.
 */
package com.ixlefen.meeting.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.everytalk.v01.R;
import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.net.Net;

public class FacebookLikeDialog extends BaseDialog {
    private ProgressBar progressBar;
    private MyApplication app;
    /**
     * Last observed state. It only means something once actionDetected is true, because its
     * default false looks the same as an unlike.
     */
    private boolean liked = false;
    /**
     * Set by any matched like or unlike request. It gates the server call in onDetachedFromWindow,
     * so closing without acting sends nothing.
     */
    private boolean actionDetected = false;

    public FacebookLikeDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_facebook);
        app = (MyApplication) context.getApplicationContext();
        bindViews();
    }

    /**
     * Builds, centres and shows the dialog in one call. A touch outside also closes it, and that
     * close still runs the detach-time report.
     */
    public static FacebookLikeDialog create(Context context) {
        FacebookLikeDialog dialog = new FacebookLikeDialog(context);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    private void bindViews() {
        progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        WebView webView = (WebView) findViewById(R.id.wv_content);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hidden when a page finishes loading, after being shown when that load started.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            // Watches the page's requests to detect like / unlike actions
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The checks are else-if in order, so each URL counts once. A later match
                // overwrites liked: a like followed by an unlike leaves actionDetected true and
                // liked false. The WebView calls this for every resource request, off the UI
                // thread.
                if (url.contains("https://m.facebook.com/a/profile.php?fan&id=000000000000000")) {
                    Log.i("AdDetailActivity", "Liked");
                    actionDetected = true;
                    liked = true;
                } else if (url.contains("https://m.facebook.com/a/profile.php?unfan&id=000000000000000")) {
                    Log.i("AdDetailActivity", "Unliked");
                    actionDetected = true;
                    liked = false;
                } else if (url.contains("https://m.facebook.com/a/like.php?ul&perm&ifab&ft_ent_identifier=000000000000000")) {
                    Log.i("AdDetailActivity", "Article Liked");
                    actionDetected = true;
                    liked = true;
                } else if (url.contains("https://m.facebook.com/a/like.php?ul=1&perm&ifab&ft_ent_identifier=000000000000000")) {
                    Log.i("AdDetailActivity", "Article Unliked");
                    actionDetected = true;
                    liked = false;
                }
                // Returning the default response lets every request load normally; this method
                // only observes requests.
                return super.shouldInterceptRequest(view, url);
            }
        });
        webView.loadUrl("https://m.facebook.com/000000000000000");
    }


    @Override
    protected void onStart() {
    }

    @Override
    public void onDetachedFromWindow() {
        if (actionDetected) {
            // Only the final state is reported, not each toggle made while the dialog was open.
            app.net.facebookLike(getContext(), app.myInfo.userId, liked, new Net.ResultCallback() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                }

                @Override
                public void onResult(Net.ApiResult result) {
                    Net.PointResult r = (Net.PointResult) result;
                    // The balance is replaced with the server's value rather than adjusted
                    // locally.
                    app.myInfo.point = r.point;
                    // A positive purchasedPoint shows facebook_01, a negative one shows
                    // facebook_02, and zero shows no toast.
                    if (r.purchasedPoint > 0) {
                        Toast.makeText(getContext(), String.format(getContext().getString(R.string.facebook_01), r.purchasedPoint),
                                Toast.LENGTH_SHORT).show();
                    } else if (r.purchasedPoint < 0) {
                        Toast.makeText(getContext(), String.format(getContext().getString(R.string.facebook_02), r.purchasedPoint),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        super.onDetachedFromWindow();
    }
}
