/*
 * Shows a terms and privacy page in a WebView with JavaScript turned off. The page URL comes from
 * the app content's styles when one is configured, and a built-in default is used otherwise. A
 * close handler leaves the screen through normal back handling.
 */
package com.brarivio.BrariVio.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.utilities.AppManager;

import org.json.JSONObject;

public class TermsPrivacyActivity extends BaseActivity {

    WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_privacy);

        Log.i("", "Inside TermsPrivacyActivity onCreate...");

        JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");

        String url = "https://www.terms-host.example/terms/app-terms-privacy.html";
        String termsPrivacyUrl = styles.optString("termsPrivacyUrl");

        // The configured value replaces the default only when it is non-empty and contains "http"
        // somewhere, so a bare host name without a scheme is ignored.
        if (!termsPrivacyUrl.isEmpty()) {
            if (termsPrivacyUrl.indexOf("http") >= 0) {
                url = termsPrivacyUrl;
            }
        }

        // Set up Web View
        webView = (WebView) findViewById(R.id.webview_terms_privacy);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setDisplayZoomControls(false);


        webView.loadUrl(url);

        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser; the callback itself only logs.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                Log.i("INFO", "Finished Loading URL [" + url + "]");
            }
        });
    }


    /**
     * Plays the click sound, then defers to back handling, so closing behaves like the system back
     * key.
     */
    public void closeButtonPressed(View view) {

        Log.i("INFO", "Pressed CLOSE!");
        view.playSoundEffect(SoundEffectConstants.CLICK);
        this.onBackPressed();
    }
}
