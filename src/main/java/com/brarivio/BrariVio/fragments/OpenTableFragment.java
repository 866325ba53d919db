/*
 * Shows a restaurant's booking page in an embedded WebView, built from the restaurantId in the
 * shared app content. onViewCreated loads the background image with Picasso and blurs it when the
 * style setting allows. It fills the title and optional back button from the arguments, then
 * starts the page load behind a loading overlay. refreshView keeps the in-page Back and Forward
 * buttons matched to the WebView history, and it runs after each button press and each finished
 * page.
 */
package com.brarivio.BrariVio.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import org.json.JSONObject;

public class OpenTableFragment extends Fragment {

    /**
     * Set by whichever onAttach overload runs and nulled in onDetach, so it refers to the host
     * only while the fragment is attached.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * The WebView and both navigation buttons are fields because the click listeners and
     * refreshView use them after onViewCreated returns, so refreshView must not run before they
     * are assigned.
     */
    Button backButtonWebView;
    Button forwardButtonWebView;
    WebView webView;

    public OpenTableFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside OpenTableFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Depending on the platform level one or both overloads are called, and each only stores the
     * host through onAttachToContext.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside OpenTableFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside OpenTableFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside OpenTableFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_open_table, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside OpenTableFragment onViewCreated...");
        // Any getJSONObject or getString lookup here throws on a missing key, which skips every
        // later step and only logs the message.
        try {
            // Background Image
            JSONObject styles = AppManager.getInstance().appContent.getJSONObject("styles");
            final String backgroundImageUrl = styles.getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout; it only holds the loaded image so its
            // drawable can become the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_opentable_container);
            // Picasso fetches and decodes off the main thread and runs this callback on it later,
            // after onViewCreated has returned.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // Blur Background Image (if Blur Setting is Empty or "Y")
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // optString gives an empty string when the key is absent, so a missing setting
                    // also turns blur on.
                    if (viewBackgroundImageBlur.isEmpty() || viewBackgroundImageBlur.equals("Y")) {
                        try {
                            ImageView image = backgroundImage;
                            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy keeps the work small: a 1080x1920 image
                            // is blurred at 270x480 and scaled back by 4 to 1080x1920, while a
                            // 1001-pixel width truncates to 250 and returns as 1000.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                            Bitmap scaledBitmap2 = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);
                            backgroundImage.setImageBitmap(scaledBitmap2);
                            // image and backgroundImage are the same view, so this picks up the
                            // blurred bitmap that was just set.
                            frameLayout.setBackground(image.getDrawable());
                        } catch (OutOfMemoryError e) {
                            // If a bitmap can't be allocated, the unblurred image becomes the
                            // background instead.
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
            // Page Title
            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_opentable_title);
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
            // Back Button
            ImageView backButton = (ImageView) view.findViewById(R.id.img_opentable_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    // The host must be a TabsActivity, because pressing back casts to it and asks
                    // it to show the More screen.
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // A missing INCLUDE_BACK_BUTTON argument reads as false, so the back button is hidden
            // unless it is asked for.
            backButton.setVisibility((getArguments().getBoolean("INCLUDE_BACK_BUTTON")?View.VISIBLE:View.GONE));

            // Setup WebView
            webView = (WebView) view.findViewById(R.id.webview_opentable);
            final RelativeLayout loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_opentable);
            // The overlay covers the page from the start until onPageFinished hides it.
            loadingOverlay.setVisibility(View.VISIBLE);

            // WebView Back/Forward Button
            backButtonWebView = (Button) view.findViewById(R.id.back_button_webview_opentable);
            backButtonWebView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK!");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    webView.goBack();
                    // refreshView also runs from onPageFinished, so the buttons are brought up to
                    // date again once the new page has loaded.
                    refreshView();
                }
            });
            forwardButtonWebView = (Button) view.findViewById(R.id.forward_button_webview_opentable);
            forwardButtonWebView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed FORWARD!");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    webView.goForward();
                    refreshView();
                }
            });

            // Generate OpenTable URL
            JSONObject openTableObject = AppManager.getInstance().appContent.getJSONObject("opentable");
            final String restaurantId = openTableObject.getString("restaurantId");
            String openTableUrl = "http://www.opentable.com/single.aspx?rid=" + restaurantId + "&restref=" + restaurantId;
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDisplayZoomControls(false);
            // onPageFinished runs after each load, including pages reached inside the WebView, so
            // it keeps the navigation buttons current; hiding an already hidden overlay changes
            // nothing.
            webView.setWebViewClient(new WebViewClient() { // Prevent Opening OpenTable in Browser Application
                @Override
                public void onPageFinished(WebView webView, String url) {
                    Log.i("INFO", "Web Page Finished Loading");
                    loadingOverlay.setVisibility(View.GONE);
                    refreshView();
                }
            });
            webView.loadUrl(openTableUrl);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside OpenTableFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Each button is blue and enabled when the WebView has history in its direction, and grey and
     * disabled otherwise; on the first page both are grey, and after one followed link only Back
     * turns blue.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        Integer webViewBackButtonColor = webView.canGoBack()?Color.rgb(0, 122, 255):Color.rgb(150, 150, 150);
        Integer webViewForwardButtonColor = webView.canGoForward()?Color.rgb(0, 122, 255):Color.rgb(150, 150, 150);
        backButtonWebView.setTextColor(webViewBackButtonColor);
        forwardButtonWebView.setTextColor(webViewForwardButtonColor);
        backButtonWebView.setEnabled(webView.canGoBack());
        forwardButtonWebView.setEnabled(webView.canGoForward());
    }

}
