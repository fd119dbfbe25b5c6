/*
 * Displays a web page in a WebView. A URL given as the intent's data takes precedence; otherwise a
 * file from the app's assets, named by the extra, is loaded. The WebViewClient shows the progress
 * view while each page loads and hides it when the page finishes. Because a client is set, links
 * followed from the page also open inside this WebView.
 */
package com.velteza.coursecritic.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velteza.coursecritic.R;

/**
 * Shows the intent's data URL, or the asset page named by the "filename" extra when there is no
 * data.
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_web);

        final View progress = findViewById(R.id.web_progress);
        WebView webView = (WebView) findViewById(R.id.web_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });

        Uri data = getIntent().getData();
        if (data != null) {
            webView.loadUrl(data.toString());
        } else {
            webView.loadUrl("file:///android_asset/" + getIntent().getStringExtra("filename"));
        }
    }
}
