package com.tallelor.itemtracker.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.itemtracker.R;

/**
 * Opens the Nest authorization page, where the user signs in to Nest and is shown a PIN. Closing
 * this screen returns to NestPinActivity, which NestBenefitsActivity started underneath, to enter
 * that PIN.
 */
public class NestWebViewActivity extends AppCompatActivity {

    private static final String NEST_AUTHORIZATION_URL = "https://home.nest.com/login/oauth2"
            + "?client_id=YOUR_CLIENT_ID"
            + "&state=STATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        final View loading = findViewById(R.id.constraintlayout_loading);
        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages of the sign-in flow stay in this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }
            }
        });
        webView.loadUrl(NEST_AUTHORIZATION_URL);
    }
}
