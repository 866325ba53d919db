/*
 * Shows, in an embedded WebView with JavaScript enabled, the URL passed in the
 * "BUNDLE_PARAMETERS_MAP" argument, with a loading overlay that hides when a page finishes
 * loading. onViewCreated looks up the views, wires the back and forward buttons and a
 * WebViewClient, and then starts the load. refreshView recolours and enables the two buttons from
 * the WebView's history after every finished page and every button press. Both buttons are set to
 * GONE at setup, and nothing in this file makes them visible again.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;

/**
 * Fragment for Dynamic Links.
 *
 */
public class DynamicLinkFragment extends Fragment {

    /**
     * Stored on attach and cleared on detach; nothing in this class reads it.
     */
    Context context;
    /**
     * Kept in fields so the click listeners and refreshView can reach the same views.
     */
    WebView webView;
    Button backButtonWebView;
    Button forwardButtonWebView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside DynamicLinkFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this overload, so both attach routes store the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside DynamicLinkFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside DynamicLinkFragment onCreate...");
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {

        Log.i("INFO", "Inside DynamicLinkFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_dynamic_link, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside DynamicLinkFragment onViewCreated...");

        // Set up the Tap-to-Continue message.
        final TextView textViewContinueMessage = (TextView) view.findViewById(R.id.text_dynamiclink_continue_message);
        final RelativeLayout loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_dynamiclink);

        textViewContinueMessage.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_TAP_HERE_TO_CONTINUE"));

        webView = (WebView) view.findViewById(R.id.webview_dynamiclink);
        backButtonWebView = (Button) view.findViewById(R.id.back_button_webview_dynamiclink);
        forwardButtonWebView = (Button) view.findViewById(R.id.forward_button_webview_dynamiclink);

        // Initial state: the continue message and navigation buttons are hidden, and the overlay
        // covers the page until onPageFinished.
        textViewContinueMessage.setVisibility(View.GONE);
        loadingOverlay.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        backButtonWebView.setVisibility(View.GONE);
        forwardButtonWebView.setVisibility(View.GONE);

        backButtonWebView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed BACK!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // refreshView runs at once, and onPageFinished refreshes again after the previous
                // page has loaded.
                webView.goBack();
                refreshView();
            }
        });

        forwardButtonWebView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed FORWARD!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Mirrors the back handler; onPageFinished updates the buttons again once the page
                // loads.
                webView.goForward();
                refreshView();
            }
        });

        // Unchecked cast; the caller must pass this map, and a missing URL key yields null here.
        HashMap<String, String> dynamicLinkMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String dynamicLinkUrl = dynamicLinkMap.get("com.brarivio.BrariVio.KEY_DYNAMIC_LINK_URL");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(false); // Disable native zoom controls that appear at the bottom of the screen.

        // Set a WebViewClient to handle web page loading; this also keeps links opening inside the WebView.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {

                Log.i("INFO", "Web Page Finished Loading");

                // Runs for every finished page, including later in-page navigations, so the
                // overlay is hidden from the first load onward.
                loadingOverlay.setVisibility(View.GONE);

                refreshView();
            }
        });

        // Load the Web URL in the WebView.
        webView.loadUrl(dynamicLinkUrl);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside DynamicLinkFragment onDetach...");

        super.onDetach();
        context = null;
    }

    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // Blue marks a button that can navigate, and grey marks one that cannot.
        Integer buttonEnabledTextColorValue = Color.rgb(0, 122, 255);
        Integer buttonDisabledTextColorValue = Color.rgb(150, 150, 150);

        Integer backButtonTextColor = webView.canGoBack() ? buttonEnabledTextColorValue : buttonDisabledTextColorValue;
        Integer forwardButtonTextColor = webView.canGoForward() ? buttonEnabledTextColorValue : buttonDisabledTextColorValue;

        backButtonWebView.setTextColor(backButtonTextColor);
        forwardButtonWebView.setTextColor(forwardButtonTextColor);

        // The enabled state follows the same history checks as the colours, so a grey button never
        // responds to taps.
        backButtonWebView.setEnabled(webView.canGoBack());
        forwardButtonWebView.setEnabled(webView.canGoForward());
    }
}
