/*
 * Shows a PDF inside an embedded WebView by passing its address from the shared app content to the
 * Google Docs viewer. onViewCreated loads the background image with Picasso and, unless the blur
 * setting says otherwise, blurs it before making it the container background. It then fills the
 * title and optional back button from the arguments. A loading overlay stays up until the WebView
 * reports that the page has finished.
 */
package com.brarivio.BrariVio.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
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

public class PdfFragment extends Fragment {

    /**
     * Holds the host only between attach and detach.
     */
    Context context;
    FrameLayout frameLayout;

    public PdfFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PdfFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Whichever overload the platform calls, or both, the host ends up in context.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PdfFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PdfFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PdfFragment onCreateView...");
        // Inflated unattached, because the fragment manager inserts the view into container
        // itself.
        return inflater.inflate(R.layout.fragment_pdf, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PdfFragment onViewCreated...");
        // A missing styles or pdf section, or a missing key in them, throws JSONException and
        // leaves the rest of the screen unset apart from the log line.
        try {
            // Background Image
            JSONObject styles = AppManager.getInstance().appContent.getJSONObject("styles");
            final String backgroundImageUrl = styles.getString("viewBackgroundImageUrl");
            // Off-screen holder for the loaded image; only its drawable is used, as the container
            // background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_pdf_container);
            // The callback runs on the main thread once loading finishes, which is after
            // onViewCreated has returned.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // Blur Background Image (if Blur Setting is Empty or "Y")
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // An absent blur setting reads as an empty string, so blurring is the default.
                    if (viewBackgroundImageBlur.isEmpty() || viewBackgroundImageBlur.equals("Y")) {
                        try {
                            ImageView image = backgroundImage;
                            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                            // The image is blurred at a quarter of each side and scaled back by 4,
                            // so an 800x600 image is blurred at 200x150, about one sixteenth of
                            // the pixels.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                            Bitmap scaledBitmap2 = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);
                            backgroundImage.setImageBitmap(scaledBitmap2);
                            // image is backgroundImage, so its drawable is now the blurred copy.
                            frameLayout.setBackground(image.getDrawable());
                        } catch (OutOfMemoryError e) {
                            // Falls back to the original drawable when the blurred copies can't be
                            // allocated.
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
            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_pdf_title);
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
            // Back Button
            ImageView backButton = (ImageView) view.findViewById(R.id.img_pdf_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Back hands control to the host, which must be a TabsActivity for this cast,
                    // and that host shows the More screen.
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // INCLUDE_BACK_BUTTON reads as false when absent, which hides the button.
            backButton.setVisibility((getArguments().getBoolean("INCLUDE_BACK_BUTTON")?View.VISIBLE:View.GONE));

            // Setup WebView
            WebView webView = (WebView) view.findViewById(R.id.webview_pdf);
            final RelativeLayout loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_pdf);
            // Visible from the start of loading until onPageFinished hides it.
            loadingOverlay.setVisibility(View.VISIBLE);
            // The encoded PDF address is appended directly after url=, so it becomes that
            // parameter's whole value; for example a.pdf?p=1&q=2 is appended as
            // a.pdf%3Fp%3D1%26q%3D2.
            String pdfViewerUrl = "https://docs.google.com/gview?embedded=true&url=";
            JSONObject pdfObject = AppManager.getInstance().appContent.getJSONObject("pdf");
            String pdfUrl = pdfObject.getString("pdfUrl");
            // The PDF address is URL encoded, so any '&' in it stays part of the address.
            pdfViewerUrl += Uri.encode(pdfUrl);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDisplayZoomControls(false);
            // Setting a WebViewClient keeps link navigation inside this WebView rather than
            // handing it to another app; its onPageFinished only hides the overlay, since this
            // screen has no history buttons.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.i("INFO", "Web Page Finished Loading");
                    loadingOverlay.setVisibility(View.GONE);
                }
            });
            Log.i("INFO", "Preparing to Load PDF URL [" + pdfViewerUrl + "]");
            webView.loadUrl(pdfViewerUrl);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PdfFragment onDetach...");
        super.onDetach();
        // Releases the host reference once the fragment is detached.
        context = null;
    }

}
