/*
 * Shows a chart page bundled in the app's assets inside a WebView with JavaScript turned on, and
 * reports the screen to analytics on each resume. onCreate clears the WebView cache before loading
 * the local page, and the Up button returns through onBackPressed.
 */
package com.garrania.weighttracker;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrania.weighttracker.util.AnalyticsTracker;

/**
 * Displays the chart page from the app's assets in a WebView.
 */
public class ActivityGraph extends ThemedActivity {

    WebView webView;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        context = this;
        webView = (WebView) findViewById(R.id.webView);
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // A WebViewClient keeps links that the page opens inside this WebView instead of handing
        // them to an external browser. The WebChromeClient lets the page's JavaScript dialogs and
        // progress events be handled.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("file:///android_asset/graph/graph.html");

        // Enable the Up button
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(AnalyticsTracker.Screen.CHARTv1);
    }
}
