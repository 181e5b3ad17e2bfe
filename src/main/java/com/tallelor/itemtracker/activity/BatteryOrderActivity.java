/*
 * Shows a web page, from the URL passed in the launching intent, in a WebView that runs JavaScript
 * and accepts cookies, under a loading overlay with a frame animation. Two flags coordinate the
 * page-finished callback and onWindowFocusChanged, since either event can come first. Between them
 * they decide when the animation runs and when the overlay fades out and is removed. When a
 * finished page's URL contains the thank-you label, an order event is sent to analytics. Back and
 * the toolbar home button both close the screen with a slide-down exit animation.
 */
package com.tallelor.itemtracker.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.itemtracker.R;
import com.tallelor.utility.analytics.AnalyticsHelper;

import javax.inject.Inject;

public class BatteryOrderActivity extends AppCompatActivity {
    /**
     * Intent extra key for the page URL. When the extra is absent, url stays null and is still
     * passed to loadUrl.
     */
    public static final String EXTRA_URL = "URL";
    private final static String THANK_YOU_LABEL = "thank_you";
    private String url;
    private AnimationDrawable loadingAnimation;
    private ConstraintLayout constraintLayoutLoading;
    /**
     * Set by onWindowFocusChanged and read by onPageFinished, so the overlay is faded only while
     * the window can show it.
     */
    private boolean windowHasFocus = false;
    /**
     * Records a page finish that happened before focus arrived, so the next focus change hides the
     * overlay instead of starting the animation.
     */
    private boolean webViewHasLoaded = false;

    @Inject
    AnalyticsHelper analyticsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaggerAndroid.inject(this);
        setContentView(R.layout.activity_battery_order);

        if (getIntent() != null && getIntent().hasExtra(EXTRA_URL)) {
            url = getIntent().getStringExtra(EXTRA_URL);
        }

        WebView webView = (WebView) findViewById(R.id.webview);
        constraintLayoutLoading = findViewById(R.id.constraintlayout_loading);

        ImageView imageView = findViewById(R.id.imageview);
        imageView.setBackgroundResource(R.drawable.trackr_loading_animation);
        // The cast relies on the background resource inflating to an AnimationDrawable. It is
        // started only from onWindowFocusChanged, once the window has focus.
        loadingAnimation = (AnimationDrawable) imageView.getBackground();

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
        // From API 21 third-party cookies are enabled for this WebView. Older versions only get
        // the global accept-cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The overlay is faded to alpha 0 and then set GONE in the end listener, so it
                // stops covering the WebView and taking touches.
                if (windowHasFocus) {
                    if (loadingAnimation.isRunning()) {
                        loadingAnimation.stop();
                    }

                    constraintLayoutLoading.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            constraintLayoutLoading.setVisibility(View.GONE);
                        }
                    });
                } else {
                    webViewHasLoaded = true;
                }

                // Runs for every finished page, including redirects and reloads. For example, a
                // URL ending "/order/thank_you" logs the event each time it finishes.
                if(url.contains(THANK_YOU_LABEL)) {
                    analyticsHelper.addEvent("Battery Metrics", "Battery Replacement", "Ordered");
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowHasFocus = hasFocus;

        // The animation starts only when focus is gained before the page has finished. Losing
        // focus, or gaining it after the load, stops the animation and fades the overlay.
        if (!webViewHasLoaded && hasFocus) {
            loadingAnimation.start();
        } else {
            loadingAnimation.stop();

            constraintLayoutLoading.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    constraintLayoutLoading.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is routed through onBackPressed, so both exits share the same finish and
        // transition.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        // 0 gives no enter animation for the screen beneath; slide_to_bottom is this activity's
        // exit.
        overridePendingTransition(0, R.anim.slide_to_bottom);
    }
}
