/*
 * Shows the configured Instagram profile, either in an embedded WebView or by sending the profile
 * URL to the device browser, chosen by a styles flag in AppManager's JSON. onViewCreated sets a
 * blurred background, the toolbar title and a back-to-More button from the fragment arguments,
 * then picks one mode. In WebView mode, the page-finished callback and the back and forward
 * buttons all call refreshView, which enables and colors those buttons from the WebView's history.
 * The webView and button fields are assigned in onViewCreated before any listener that calls
 * refreshView can fire. launchBrowser rebuilds the profile URL and starts a view intent.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import org.json.JSONException;

public class InstagramFragment extends Fragment {
    /**
     * Captured on attach and cleared on detach. It is used for the back button and toolbar styling
     * calls.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Assigned in onViewCreated and read by refreshView and the navigation listeners.
     */
    WebView webView;
    Button backButtonWebView;
    Button forwardButtonWebView;

    public InstagramFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside InstagramFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside InstagramFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside InstagramFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside InstagramFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_instagram, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside InstagramFragment onViewCreated...");

        try {
            // Set Background Image
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = view.findViewById(R.id.fragment_instagram_container);
            // The background is loaded into an off-screen ImageView. On success its drawable,
            // blurred or not, becomes the container's background.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Set Background Image View (blurred unless blur is explicitly turned off)
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur applies when the setting is missing (optString gives "") or exactly
                    // "Y". A value such as "N" keeps the image sharp.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        try {
                            ImageView bkImage = backgroundImage;
                            Bitmap bitmap = ((BitmapDrawable) bkImage.getDrawable()).getBitmap();
                            // Quarter-size downscale, blur, then times four without filtering.
                            // Example: 800x600 becomes 200x150 and returns to 800x600. Odd sizes
                            // can lose a few pixels to integer truncation.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4, false);
                            bkImage.setImageBitmap(bitmap);

                            frameLayout.setBackground(bkImage.getDrawable());
                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Handle Top Toolbar Title
            String titleText = getArguments().getString("MENU_ITEM_TITLE");
            TextView topToolbarInstagramTitle = view.findViewById(R.id.top_toolbar_instagram_title);
            topToolbarInstagramTitle.setText(titleText);

            // Handle Back Button
            ImageView backButtonImage = view.findViewById(R.id.img_instagram_back_button);
            backButtonImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");

                    // Play Sound Effect (Click)
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Prepare to Move to More Fragment
                    ((TabsActivity) InstagramFragment.this.getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // getBoolean yields false when INCLUDE_BACK_BUTTON is absent, so the button is hidden
            // unless the caller sets it to true.
            backButtonImage.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true ? View.VISIBLE : View.GONE);

            // Configure Back Button Image Styling
            AppManager.getInstance().configureBackButtonImage(context, backButtonImage);

            // Get Continue Text View
            final TextView continueMessageTextView = (TextView) view.findViewById(R.id.text_instagram_continue_message);

            // Get Top Toolbar
            RelativeLayout topToolbarInstagram = (RelativeLayout) view.findViewById(R.id.top_toolbar_instagram);
            // Styling runs after the title text and back-button visibility are set, and uses the
            // same views.
            AppManager.getInstance().configureNavigationBarAppearance(context, topToolbarInstagram, topToolbarInstagramTitle, backButtonImage);

            // Set Up Web View
            webView = (WebView) view.findViewById(R.id.webview_instagram);
            final RelativeLayout loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_instagram);
            // The overlay is shown up front. Only onPageFinished in WebView mode, or the browser
            // branch, hides it.
            loadingOverlay.setVisibility(View.VISIBLE);

            // Set Up Back Button for Web View
            backButtonWebView = (Button) view.findViewById(R.id.back_button_webview_instagram);
            backButtonWebView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK!");

                    // Play Sound Effect (Click)
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Go Back
                    webView.goBack();
                    // refreshView runs immediately after goBack. onPageFinished calls it again
                    // once the new page loads, so the button states end up matching the final
                    // history.
                    refreshView();
                }
            });

            // Set Up Forward Button for Web View
            forwardButtonWebView = (Button) view.findViewById(R.id.forward_button_webview_instagram);
            forwardButtonWebView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed FORWARD!");

                    // Play Sound Effect (Click)
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Go Forward
                    webView.goForward();
                    refreshView();
                }
            });

            // Get Instagram Page Embedded Web View Setting
            String enableInstagramPageEmbeddedWebView = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableInstagramPageEmbeddedWebView");
            // Only an exact "Y" enables the embedded WebView. A missing, empty or other value
            // takes the browser branch.
            if (!enableInstagramPageEmbeddedWebView.isEmpty() && enableInstagramPageEmbeddedWebView.equals("Y")) {
                // Display Web View
                webView.setVisibility(View.VISIBLE);
                backButtonWebView.setVisibility(View.VISIBLE);
                forwardButtonWebView.setVisibility(View.VISIBLE);
                continueMessageTextView.setVisibility(View.GONE);

                // Get Instagram Username
                String instagramUsername = AppManager.getInstance().appContent.getJSONObject("instagram").getString("instagramUsername");
                String instagramUrl = "https://www.instagram.com/" + instagramUsername;

                // Web View Settings
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDisplayZoomControls(false);

                // Web View Client
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.i("INFO", "Web Page Finished Loading... URL [" + url + "]");

                        // Hide Loading Overlay
                        loadingOverlay.setVisibility(View.GONE);

                        // Refresh View
                        refreshView();
                    }
                });

                // Load Instagram in the Web View
                webView.loadUrl(instagramUrl);
            } else {
                // Hide Web View
                webView.setVisibility(View.GONE);
                // In browser mode the WebView and its navigation controls are hidden, and only the
                // continue message stays visible.
                backButtonWebView.setVisibility(View.GONE);
                forwardButtonWebView.setVisibility(View.GONE);
                loadingOverlay.setVisibility(View.GONE);
                continueMessageTextView.setVisibility(View.VISIBLE);

                // Handle Continue Message
                continueMessageTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed LAUNCH WEB BROWSER!");
                        // Tapping the message relaunches the browser, so the user can return to
                        // the profile after coming back to the app.
                        launchBrowser();
                    }
                });

                // Launch the Browser
                launchBrowser();
            }
        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside InstagramFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Each button is blue (0,122,255) and enabled when the WebView can move in that direction, and
     * gray (150,150,150) and disabled otherwise. Example: on the first loaded page canGoBack is
     * false, so Back is gray and disabled.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Activate/Deactivate Back Button
        Integer backColor = (webView.canGoBack() ? Color.rgb(0, 122, 255) : Color.rgb(150, 150, 150));
        backButtonWebView.setTextColor(backColor);
        backButtonWebView.setEnabled(webView.canGoBack());

        // Activate/Deactivate Forward Button
        Integer forwardColor = (webView.canGoForward() ? Color.rgb(0, 122, 255) : Color.rgb(150, 150, 150));
        forwardButtonWebView.setTextColor(forwardColor);
        forwardButtonWebView.setEnabled(webView.canGoForward());
    }

    private void launchBrowser() {
        Log.i("INFO", "Launch Browser");
        String instagramUsername = AppManager.getInstance().appContent.optJSONObject("instagram").optString("instagramUsername");
        String url = "https://www.instagram.com/" + instagramUsername;
        Log.i("INFO", "Open Browser to Web Address [" + url + "]");

        // Open Web Address Via Device's Web Browser
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        // Opens the URL with ACTION_VIEW, which the system routes to an app that can view web
        // links.
        startActivity(browserIntent);
    }
}
