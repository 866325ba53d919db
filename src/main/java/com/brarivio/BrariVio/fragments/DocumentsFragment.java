/*
 * Shows a list of documents from the shared app content JSON over a background image that Picasso
 * fetches and, when the blur style flag is empty or "Y", blurs by shrinking, blurring and
 * enlarging it again. onViewCreated does all the setup once the layout is inflated: it starts the
 * image load, sets the toolbar title and back button from the fragment arguments, rebuilds
 * documentsList from the "documents" array and hands that list to DocumentArrayAdapter. Tapping a
 * row puts this screen's title, its back-button flag and the row's PDF URL into a map and asks
 * TabsActivity to show the "Document" fragment. The back button asks TabsActivity for "More"
 * instead. The context kept from onAttach until onDetach is the one the adapter inflates its rows
 * with.
 */
package com.brarivio.BrariVio.fragments;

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
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for Documents.
 *
 */
public class DocumentsFragment extends Fragment {

    /**
     * Set by onAttachToContext and cleared in onDetach, and passed to the adapter in
     * onViewCreated, so the adapter depends on the fragment being attached while it builds its
     * rows.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * The same list instance is shared by the adapter and the row click listener, so a clicked
     * position indexes the document shown in that row.
     */
    ArrayList<Document> documentsList = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside DocumentsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this overload, so both attach routes store the host through
     * onAttachToContext.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside DocumentsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside DocumentsFragment onCreate...");
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {

        Log.i("INFO", "Inside DocumentsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_documents, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside DocumentsFragment onViewCreated...");

        // A missing "styles" object, "viewBackgroundImageUrl" or "documents" array throws here and
        // jumps to the catch below, which skips all remaining setup, including the toolbar and the
        // list.
        try {
            // Load background image with Picasso.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout; it only serves as Picasso's target so
            // the loaded bitmap can be read back from its drawable.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_documents_container);

            // The load is asynchronous, so the callback runs after the rest of this method has
            // already set up the toolbar and the list.
            Picasso.with(view.getContext()).load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {

                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            // optString returns an empty string when the key is missing, so an
                            // absent flag blurs just as "Y" does, and any other value shows the
                            // image unblurred.
                            String styleBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            if (styleBlur.isEmpty() || (!styleBlur.isEmpty() && styleBlur.equals("Y"))) {

                                try {
                                    // Assumes Picasso left a BitmapDrawable in the target view.
                                    Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                                    // Blurring a quarter-size copy keeps blurImage's work small;
                                    // for example, 1080x1920 becomes 270x480 before the blur.
                                    double scaleFactor = 0.25;
                                    int width = (int) (bitmap.getWidth() * scaleFactor);
                                    int height = (int) (bitmap.getHeight() * scaleFactor);
                                    Bitmap blurImageBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                                    blurImageBitmap = AppManager.getInstance().blurImage(blurImageBitmap);

                                    // Scaling by 4 restores roughly the original size, but int
                                    // truncation can lose up to three pixels, for example 1083 to
                                    // 270 to 1080.
                                    scaleFactor = 4.0;
                                    width = (int) (blurImageBitmap.getWidth() * scaleFactor);
                                    height = (int) (blurImageBitmap.getHeight() * scaleFactor);
                                    // Scaling without filtering keeps the enlarged pixels blocky,
                                    // and the blur softens that.
                                    blurImageBitmap = Bitmap.createScaledBitmap(blurImageBitmap, width, height, false);
                                    backgroundImage.setImageBitmap(blurImageBitmap);

                                    // Now set the background Image.
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                                catch (OutOfMemoryError ex) {
                                    // If memory runs out before setImageBitmap, the view still
                                    // holds the unblurred bitmap, so that image is used as the
                                    // fallback.
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ex.getMessage() + "]");

                                    // Show the original Background Image with no blur effect.
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                            else {
                                // Show the original Background Image with no blur effect.
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        @Override
                        public void onError() {

                            // On failure no background is set, and the container keeps whatever
                            // its layout gives it.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            // Configure the top toolbar.
            TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_documents_title);
            // Relies on the caller supplying arguments that hold MENU_ITEM_TITLE and
            // INCLUDE_BACK_BUTTON.
            topToolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView imageViewBackButton = (ImageView) view.findViewById(R.id.img_documents_back_button);
            // Going back always targets the "More" screen, with false and no parameter map.
            imageViewBackButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {

                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // getBoolean defaults to false for a missing key, so the button stays hidden unless
            // the caller asks for it.
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            if (includeBackButton) {
                imageViewBackButton.setVisibility(View.VISIBLE);
            }
            else {
                imageViewBackButton.setVisibility(View.GONE);
            }

            // COnfigure the ListView.
            ListView listViewDocuments = (ListView) view.findViewById(R.id.listview_documents);

            // Clearing first stops a re-created view from appending a second copy of every
            // document.
            documentsList.clear();

            JSONArray documentsJSONArray = AppManager.getInstance().appContent.getJSONArray("documents");
            for (int x = 0; x < documentsJSONArray.length(); ++x) {

                JSONObject documentJSONObject = documentsJSONArray.getJSONObject(x);
                // optString gives an empty string for a missing field, so an incomplete entry
                // still gets a row, with a blank title or URL.
                Document documentItem = new Document(documentJSONObject.optString("documentTitle").toString(), documentJSONObject.optString("pdfUrl").toString());

                documentsList.add(documentItem);
            }

            // Uses the context captured in onAttach, not the view's own context.
            DocumentArrayAdapter documentAdapter = new DocumentArrayAdapter(context, R.layout.list_row_document_item, documentsList);
            listViewDocuments.setAdapter(documentAdapter);
            listViewDocuments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Log.i("INFO", "Selected Item [" + position + "], Document Title [" + documentsList.get(position).getDocumentTitle() + "], PDF URL [" + documentsList.get(position).getPdfUrl() + "]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The title becomes the next screen's title, and the URL travels in the map.
                    String documentTitle = documentsList.get(position).getDocumentTitle();
                    String pdfUrl = documentsList.get(position).getPdfUrl();

                    // Build the bundle of Map parameters to be sent to the Document Fragment.
                    HashMap<String, String> documentsMap = new HashMap<String, String>();
                    documentsMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_MENU_ITEM_TITLE", getArguments().getString("MENU_ITEM_TITLE"));
                    // The map holds only strings, so the boolean flag is encoded as "Y" or "N".
                    documentsMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? "Y" : "N");
                    documentsMap.put("com.brarivio.BrariVio.KEY_PDF_URL", pdfUrl);

                    // Navigate to the Document Fragment.
                    ((TabsActivity) getActivity()).displayFragment("Document", documentTitle, true, documentsMap);
                }
            });
        }
        catch (JSONException ex) {

            // Only the log records the failure, and the screen stays partly set up.
            Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside DocumentsFragment onDetach...");

        super.onDetach();
        // Dropping the reference after detaching stops the fragment from holding its host.
        context = null;
    }

    // Custom class for Document Item.
    // Receives the following fields as parameters:
    // - Document Title
    // - Document PDF URL.
    public class Document {

        /**
         * Plain immutable pair read by the adapter and the click listener; either value may be an
         * empty string.
         */
        private String documentTitle;
        private String pdfUrl;

        public Document(String documentTitle, String pdfUrl) {
            this.documentTitle = documentTitle;
            this.pdfUrl = pdfUrl;
        }

        public String getDocumentTitle() {
            return documentTitle;
        }

        public String getPdfUrl() {
            return pdfUrl;
        }
    }

    // Custom Array Adapter to display the Document items, icon and title.
    public class DocumentArrayAdapter extends ArrayAdapter<Document> {

        private final Context context;
        private final int resourceId;
        /**
         * This is the fragment's documentsList itself, so positions match between the adapter and
         * the click handler.
         */
        private final List<Document> values;

        public DocumentArrayAdapter(Context context, int resourceId, List<Document> values) {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * A new row is inflated on every call and convertView is ignored, so no recycled row
         * carries over an old icon size or listener.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(resourceId, parent, false);

            final Document documentItem = values.get(position);
            ((TextView) rowView.findViewById(R.id.text_document_title)).setText(documentItem.getDocumentTitle());

            // Set up the chevron.
            ImageView imgChevron = (ImageView) rowView.findViewById(R.id.img_document_chevron);
            // Tints the chevron a fixed mid grey regardless of the drawable's own colours.
            imgChevron.setColorFilter(Color.rgb(160, 160, 160));

            final ImageView imgDocumentIcon = (ImageView) rowView.findViewById(R.id.img_document_icon);
            // CENTER_CROP fills the square icon bounds set below, cropping rather than distorting.
            imgDocumentIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Size the icon relative to the row width once the row has been laid out.
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            // The row width is only known after layout, so the icon is sized here,
                            // at 8% of that width; for example, a 1080 px row gives 86 px (86.4
                            // truncated).
                            if (imgDocumentIcon.getVisibility() == View.VISIBLE) {
                                double resizeFactor = 0.08;
                                int calculatedImageSize = (int) (rowView.getWidth() * resizeFactor);
                                Log.i("INFO", "Setting Image Dimensions... Width [" + calculatedImageSize + "], Height [" + calculatedImageSize + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                                imgDocumentIcon.getLayoutParams().width = calculatedImageSize;
                                imgDocumentIcon.getLayoutParams().height = calculatedImageSize;
                            }

                            // Removing the listener makes the sizing run once per row instead of
                            // on every later layout pass.
                            rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
            );

            return rowView;
        }
    }
}
