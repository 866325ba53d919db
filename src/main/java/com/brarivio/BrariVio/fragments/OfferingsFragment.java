/*
 * Shows a list screen of offerings built from the shared app content that AppManager holds.
 * onViewCreated loads a background image with Picasso and may blur it before setting it on the
 * frame. It fills the toolbar title and back button from the fragment arguments, and shows the
 * cart button only when a publishable key is set. It then turns the "offerings" JSON array into
 * OfferingItem rows for OfferingArrayAdapter. The adapter builds each row, hides the parts whose
 * value counts as missing, and sizes the row image once layout has run.
 */
package com.brarivio.BrariVio.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferingsFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach. onViewCreated passes it to the
     * adapter, so the list must be built while the fragment is attached.
     */
    Context context;
    /**
     * Found in onViewCreated and read later by the Picasso callback, which sets the loaded
     * background on it after the download finishes.
     */
    FrameLayout frameLayout;
    /**
     * Backing list shared with the adapter. It is cleared and refilled each time the view is
     * built, so a rebuilt view does not append the same rows a second time.
     */
    ArrayList<OfferingItem> offerings = new ArrayList<OfferingItem>();

    /**
     * Called with a Context on newer platforms. Like the Activity overload below, it only records
     * the context through onAttachToContext.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside OfferingsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older entry point that receives the host Activity. It stores it the same way, so context is
     * set whichever overload the platform calls.
     */
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity){
        super.onAttach(activity);
        Log.i("INFO", "Inside OfferingsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where both attach paths write the context field, so the two overloads cannot
     * store different things.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside OfferingsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside OfferingsFragment onCreateView...");

        // Inflated with attachToRoot false, because the fragment machinery adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_offerings, container, false);
        return view;
    }

    //================================================================
    // When the view is created, the views are built.
    //================================================================

    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside OfferingsFragment onViewCreated...");

        // Every JSON lookup below sits in this one try. A missing "styles",
        // "viewBackgroundImageUrl" or "offerings" entry jumps straight to the catch, and every
        // step after the failing lookup is skipped. For example, a missing background URL leaves
        // the title, buttons and list unset.
        try {
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // This view is never added to the layout. It only serves as Picasso's target, so the
            // loaded drawable can be copied onto the frame as its background.
            ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = view.findViewById(R.id.fragment_offerings_container);

            //**************************************************************************************************************
            // Download the Image and Display it!
            //**************************************************************************************************************

            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            // A missing flag reads as an empty string through optString.
                            String blurEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                            // Only a non-empty flag other than "Y" takes this branch and uses the
                            // image as loaded. "Y" or an empty flag goes to the blur branch.
                            if ((!blurEnabled.isEmpty() && blurEnabled.isEmpty()) || (!blurEnabled.isEmpty() && !blurEnabled.equals("Y"))) {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            } else {
                                try {
                                    // Reuses the same ImageView, so after setImageBitmap its
                                    // drawable is the blurred bitmap that becomes the frame
                                    // background.
                                    ImageView blurringBgImage = backgroundImage;
                                    // The cast relies on Picasso having put a BitmapDrawable into
                                    // the view.
                                    Bitmap bitmapOriginal = ((BitmapDrawable) blurringBgImage.getDrawable()).getBitmap();
                                    // Shrinks to a quarter on each side before blurring to cut the
                                    // work and memory. A 1000x800 image becomes 250x200, and int
                                    // truncation means a 1001-wide image also gives 250.
                                    Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmapOriginal, (int) (bitmapOriginal.getWidth() * 0.25), (int) (bitmapOriginal.getHeight() * 0.25), false);
                                    Bitmap bitmapBlurred = AppManager.getInstance().blurImage(bitmapScaled);
                                    // Scales the blurred bitmap back up by four, so 250x200
                                    // returns to 1000x800. Pixels lost to truncation stay lost, so
                                    // a width of 1001 comes back as 1000. Filtering is off in both
                                    // scalings.
                                    bitmapScaled = Bitmap.createScaledBitmap(bitmapBlurred, (int) (bitmapBlurred.getWidth() * 4.0), (int) (bitmapBlurred.getHeight() * 4.0), false);
                                    blurringBgImage.setImageBitmap(bitmapScaled);
                                    frameLayout.setBackground(blurringBgImage.getDrawable());
                                } catch (OutOfMemoryError e) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                        }

                        @Override
                        public void onError() {
                            // On failure the frame keeps whatever background its layout gives it,
                            // and nothing else on the screen changes.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            //---------------------------------------------------------------------------------------------------------------------------------
            // Display the Title!
            //---------------------------------------------------------------------------------------------------------------------------------

            TextView title = view.findViewById(R.id.top_toolbar_offerings_title);
            // The arguments must carry "MENU_ITEM_TITLE". getArguments() is used without a null
            // check here and below.
            title.setText(getArguments().getString("MENU_ITEM_TITLE"));

            //---------------------------------------------------------------------------------------------------------------------------------
            // Display/Enable the Back Button
            //---------------------------------------------------------------------------------------------------------------------------------

            ImageView backButton = view.findViewById(R.id.img_offerings_back_button);
            // Back always returns to the "More" fragment with no parameters, whichever screen
            // opened this one. getActivity() must be a TabsActivity for the cast to hold.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // A missing flag reads as false, so the back button stays hidden unless the caller
            // asks for it.
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            backButton.setVisibility((includeBackButton) ? View.VISIBLE : View.GONE);

            //---------------------------------------------------------------------------------------------------------------------------------
            // Display/Enable the Shopping Cart Button
            //---------------------------------------------------------------------------------------------------------------------------------

            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            // Captured as finals so the cart listener can pass them to checkout when it fires,
            // after onViewCreated has returned.
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            ImageView shoppingCartButton = view.findViewById(R.id.img_offerings_shopping_cart);
            shoppingCartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SHOPPING CART");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The map hands checkout the title and back flag this screen was opened with.
                    // The flag travels as the text "Y" or "N", not as a boolean.
                    HashMap<String,Object> parameterMap = new HashMap<>();
                    parameterMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_MENU_ITEM_TITLE", currentMenuItemTitle);
                    parameterMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", ((currentIncludeBackButton) ? "Y" : "N"));
                    ((TabsActivity) getActivity()).displayFragment("CheckoutStripe", "Checkout", true, parameterMap);
                }
            });
            // The cart is offered only when a publishable key is configured. The same test decides
            // each row's add-to-cart button in getView.
            if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                shoppingCartButton.setVisibility(View.VISIBLE);
            } else {
                shoppingCartButton.setVisibility(View.GONE);
            }

            //**************************************************************************************************************
            // LIST VIEW OF OFFERINGS
            //**************************************************************************************************************

            ListView offeringsList = view.findViewById(R.id.listview_offerings);

            //---------------------------------------------------------------------------------------------------------------------------------
            // Process the Offerings JSON!
            //---------------------------------------------------------------------------------------------------------------------------------

            offerings.clear();
            // Each element must be a JSON object. Any other entry throws JSONException, and the
            // list is left with no adapter at all.
            JSONArray jsonArray = AppManager.getInstance().appContent.getJSONArray("offerings");
            for (int i = 0; i<jsonArray.length(); i++) {
                JSONObject offering = jsonArray.getJSONObject(i);
                // optString gives "" for an absent key and the text "null" for a JSON null.
                // getView later treats "null" as missing but shows "" as present.
                offerings.add(new OfferingItem(offering.optString("title").toString(), offering.optString("description").toString(), offering.optString("imageUrl").toString(), offering.optString("price").toString()));
            }
            // The adapter gets the offerings list itself, not a copy, so it shows exactly the rows
            // just added.
            offeringsList.setAdapter(new OfferingArrayAdapter(context, R.layout.list_row_offering_item, offerings));
        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    public void onDetach() {
        Log.i("INFO", "Inside OfferingsFragment onDetach...");
        super.onDetach();

        // Cleared so the fragment stops holding the context once detached. An adapter built
        // earlier still keeps its own reference.
        this.context = null;
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // CUSTOM ARRAY ADAPTER CLASS!
    //-------------------------------------------------------------------------------------------------------------------------------

    public class OfferingArrayAdapter extends ArrayAdapter<OfferingItem> {
        private final Context context;
        private final int resourceId;
        /**
         * The same list object the fragment fills, so later changes to that list are what getView
         * indexes into.
         */
        private final List<OfferingItem> values;

        public OfferingArrayAdapter(Context context, int resourceId, List<OfferingItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused. Each row
            // therefore starts from the layout's defaults, with no visibility left over from
            // another item.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(resourceId, parent, false);

            OfferingItem item = values.get(position);
            String title = item.getTitle();
            // A null or the literal text "null" counts as missing, and the matching view below is
            // hidden. An empty string still counts as present and is shown as empty.
            String imageUrl = null;
            if (item.getImageUrl() != null && !"null".equals(item.getImageUrl())) {
                imageUrl = item.getImageUrl();
            }
            String description = null;
            if (item.getDescription() != null && !"null".equals(item.getDescription())) {
                description = item.getDescription();
            }
            String price = null;
            if (item.getPrice() != null && !"null".equals(item.getPrice())) {
                price = item.getPrice();
            }

            // Offering Title
            TextView offeringTitle = rowView.findViewById(R.id.text_offering_title);
            // The title is set without the missing-value check the other three fields get.
            offeringTitle.setText(title);

            // Offering Image
            final ImageView offeringImage = rowView.findViewById(R.id.img_offering_icon);
            if (imageUrl != null) {
                offeringImage.setVisibility(View.VISIBLE);
                // CENTER_CROP fills the square that the layout listener below sets, cropping the
                // image rather than stretching it.
                offeringImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                //**************************************************************************************************************
                // Download the Image and Display it!
                //**************************************************************************************************************

                Transformation transformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(5)
                        .oval(false)
                        .build();

                // Picasso rounds the corners by 5dp while loading, and the rounded bitmap goes
                // straight into this row's image view. getContext() here is the adapter's context.
                Picasso.with(getContext()).load(imageUrl).transform(transformation).into(offeringImage);
            } else {
                offeringImage.setVisibility(View.GONE);
            }

            // Offering Description
            TextView offeringDescription = rowView.findViewById(R.id.text_offering_description);
            if (description != null) {
                offeringDescription.setVisibility(View.VISIBLE);
                offeringDescription.setText(description);
            } else {
                offeringDescription.setVisibility(View.GONE);
            }

            // Offering Price
            TextView offeringPrice = rowView.findViewById(R.id.text_offering_price);
            if (price != null) {
                offeringPrice.setVisibility(View.VISIBLE);
                // A stored price of "9.99" shows as "Price: $9.99". The prefix is added to the
                // stored text as is, with no number formatting.
                offeringPrice.setText("Price: $" + price);
            } else {
                offeringPrice.setVisibility(View.GONE);
            }

            // Add to Cart Button

            final Button button = rowView.findViewById(R.id.button_add_to_cart);
            // Uses the same publishable-key test as the toolbar cart button, so the two buttons
            // appear and disappear together.
            if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed ADD TO CART!");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                    }
                });
            } else {
                button.setVisibility(View.GONE);
            }

            //---------------------------------------------------------------------------------------------------------------------------------
            // Automatically Resize the Image Height and Width Based on the Row Width
            //---------------------------------------------------------------------------------------------------------------------------------

            ViewTreeObserver observer = rowView.getViewTreeObserver();
            // The row's width is only known after layout, so the image sizing waits for a global
            // layout pass.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (offeringImage.getVisibility() == View.VISIBLE) {
                        // The image becomes a square a quarter of the row width. An 800px row
                        // gives a 200x200 image, and an 801px row also gives 200 after truncation.
                        int width = (int)(rowView.getWidth() * 0.25);
                        int height = width;
                        Log.i("INFO", "Setting Image Dimensions... Width [" + width + "], Height [" + height + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        offeringImage.getLayoutParams().width = width;
                        offeringImage.getLayoutParams().height = height;
                    }
                    // Removed on the first call, whether or not the image was visible, so each
                    // row's size is set at most once.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    // Custom Class for Offering!
    //---------------------------------------------------------------------------------------------------------------------------------

    public class OfferingItem {
        /**
         * Plain value holder filled from one JSON offering. Any field may be "" or the text
         * "null", and getView decides what to show.
         */
        private String title;
        private String description;
        private String imageUrl;
        private String price;

        public OfferingItem(String title, String description, String imageUrl, String price) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.price = price;
        }
        public String getTitle() {
            return title;
        }
        public String getDescription() {
            return description;
        }
        public String getImageUrl() {
            return imageUrl;
        }
        public String getPrice() {
            return price;
        }
    }

}
