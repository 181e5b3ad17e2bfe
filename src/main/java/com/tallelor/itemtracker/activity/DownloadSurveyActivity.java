/*
 * Shows a web form in a WebView, with an animated loading overlay in front until the page is
 * ready. Two flags coordinate the animation: windowHasFocus records the current focus and
 * webViewHasLoaded records a page that finished while unfocused. Whichever of onPageFinished and
 * onWindowFocusChanged runs second stops the animation and fades the overlay out. The activity
 * closes itself once a loaded URL contains the submit address, and leaving slides it off toward
 * the bottom.
 */
package com.tallelor.itemtracker.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.tallelor.itemtracker.R;

public class DownloadSurveyActivity extends AppCompatActivity {

    /**
     * Starting page of the form.
     */
    private static final String GOOGLE_FORM_URL = "https://forms.example/survey";
    /**
     * Matched as a substring of each finished URL to detect a submitted form.
     */
    private static final String SUBMIT_FORM_URL = "https://forms.example/survey/formResponse";
    private ConstraintLayout constraintLayoutLoading;
    private AnimationDrawable loadingAnimation;

    private boolean windowHasFocus = false;
    private boolean webViewHasLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        constraintLayoutLoading = findViewById(R.id.constraintlayout_loading);
        ImageView loadingImage = findViewById(R.id.imageview);
        loadingImage.setBackgroundResource(R.drawable.trackr_loading_animation);
        // The cast requires the background resource to inflate to an AnimationDrawable.
        loadingAnimation = (AnimationDrawable) loadingImage.getBackground();

        //Must set JavaScript to enabled before the content loads in onCreate
        webView.getSettings().setJavaScriptEnabled(true);

        //Start loading the html page.
        webView.loadUrl(GOOGLE_FORM_URL);

        //Detect when the form is submitted so that we can exit this screen
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // With focus, the page is ready and the overlay is removed at once. Without focus,
                // only the flag is set, and the focus callback then hides the overlay rather than
                // starting the animation.
                if (windowHasFocus) {
                    if (loadingAnimation.isRunning()) {
                        loadingAnimation.stop();
                    }
                    // Fades the overlay to fully transparent and then sets it GONE, so it no
                    // longer covers the web view.
                    constraintLayoutLoading.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            constraintLayoutLoading.setVisibility(View.GONE);
                        }
                    });
                } else {
                    webViewHasLoaded = true;
                }

                // Any finished URL containing the submit address closes the screen, including one
                // with extra path or query parts.
                if (url.contains(SUBMIT_FORM_URL)) {
                    finish();
                }
            }
        });
    }

    /**
     * Runs the loading animation while the page has not loaded yet and the window has focus.
     * Otherwise the animation is stopped and the loading layout fades out and is set to gone.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        windowHasFocus = hasFocus;

        // The animation starts only when focus is gained before a page has finished. A loss of
        // focus also takes the else branch and fades the overlay, whether or not the page has
        // loaded.
        if(!webViewHasLoaded && hasFocus) {
            loadingAnimation.start();
        } else {
            loadingAnimation.stop();
            constraintLayoutLoading.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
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

        if(item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed so it also uses the slide-out exit. The super
            // call still runs afterwards.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        finish();
        // No enter animation is applied to the screen returned to, and this screen exits with
        // slide_to_bottom.
        overridePendingTransition(0,R.anim.slide_to_bottom);
    }
}
