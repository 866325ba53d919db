/*
 * Shows one menu item: it looks up the item's title, description, price, image and assigned
 * options in AppManager's shared appContent JSON, using the category and item ids from the
 * fragment's argument map, then builds one tappable row per option listing the values already
 * chosen. The argument map, including a serialized list of chosen option values, is carried along
 * when the user goes back, opens the cart, opens the pickup location screen or opens an option, so
 * the choices survive moving between these screens. Add to cart first checks that every required
 * option has a chosen value, then appends a cart item to AppManager's shared cart list and
 * refreshes the cart badge. An optional comment, edited in a dialog, is kept in a field and copied
 * into the cart item. onViewCreated must assign the badge and location views before refreshView
 * runs.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.MenuItemOptionValue;
import com.brarivio.BrariVio.utilities.ShoppingCartItem;
import com.brarivio.BrariVio.utilities.ShoppingCartItemOptionValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu Item Details Fragment
 */

public class MenuItemDetailsFragment extends Fragment {
    /**
     * Host context, set by either onAttach overload and cleared in onDetach. Dialogs, row views,
     * Picasso and the vibrator all use it, so those paths assume the fragment is still attached.
     */
    Context context;

    /**
     * One option assigned to the displayed item. It is joined to the selected category and item
     * ids, so it can be matched against chosen option values by that triple of ids.
     */
    public class MenuItemOption {
        private String categoryId;
        private String itemId;
        private String optionId;
        private String title;
        /**
         * Flag text taken as-is from the option JSON. Add to cart treats an option as required
         * only when this equals "Y" exactly.
         */
        private String required;
        private String multiSelect;

        public MenuItemOption(String categoryId, String itemId, String optionId, String title, String required, String multiSelect) {
            this.categoryId = categoryId;
            this.itemId = itemId;
            this.optionId = optionId;
            this.title = title;
            this.required = required;
            this.multiSelect = multiSelect;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getItemId() {
            return itemId;
        }

        public String getOptionId() {
            return optionId;
        }

        public String getTitle() {
            return title;
        }

        public String getRequired() {
            return required;
        }

        public String getMultiSelect() {
            return multiSelect;
        }
    }

    /**
     * Options of the displayed item, in the order of the item's assignedOptions array. The Add to
     * cart listener reads this list after onViewCreated has filled it.
     */
    ArrayList<MenuItemOption> menuItemOptions = new ArrayList<>();
    /**
     * Ids taken from the argument map. The menu lookup compares them with each category's
     * categoryId and each item's itemId.
     */
    String sSelectedMenuCategoryId = null;
    String sSelectedMenuItemId = null;

    /**
     * Cart badge. refreshView shows it only while the shared cart list is non-empty.
     */
    TextView shoppingCartItemCountLabel;
    TextView pickupLocationText;
    /**
     * Comment saved from the edit dialog. It stays null until Done is pressed with non-blank text,
     * and it lives on the fragment instance, so it survives a rebuilt view.
     */
    String sVerifiedOrderComments = null;

    /**
     * Kept as a field so the dialog's Done handler can update the shown comment without searching
     * the view again.
     */
    TextView textViewComments;
    /**
     * Root container whose background is replaced by the loaded, and possibly blurred, image in
     * the Picasso callback.
     */
    FrameLayout frameLayout;

    /**
     * Option values chosen so far, rebuilt from the serialized string in the argument map. Each
     * one is matched to an option by category, item and option id.
     */
    ArrayList<MenuItemOptionValue> selectedMenuItemOptionValues = new ArrayList<>();

    /**
     * Both attach overloads store the same context, so it does not matter which one the platform
     * calls, or whether both run.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MenuItemDetailsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Kept for platform versions that only deliver the Activity form of onAttach.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside MenuItemDetailsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where the context field is assigned, shared by both attach paths.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside MenuItemDetailsFragment onCreate...");
    }

    /**
     * attachToRoot is false because the fragment machinery adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MenuItemDetailsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_menu_item_details, container, false);
    }

    /**
     * Does all of the screen's setup. A JSONException from any getJSONObject, getString or
     * getJSONArray jumps to the catch at the end, and every step after the failing one is skipped,
     * including the final refreshView.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MenuItemDetailsFragment onViewCreated...");

        try {
            // getJSONObject and getString throw when "styles" or the URL key is missing, which
            // ends setup through the catch below.
            String backgroundImageUrl =
                    AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Off-screen ImageView used only as the Picasso target. Its drawable is read back as a
            // bitmap and then moved onto the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            // Assigned before the Picasso request starts, because the asynchronous callback writes
            // to this field.
            frameLayout = view.findViewById(R.id.fragment_menu_item_details_container);

            // Loading is asynchronous. The rest of onViewCreated carries on, and the background
            // changes later in onSuccess, or stays unchanged in onError.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // A missing flag comes back from optString as an empty string, and that case
                    // still leads to blurring.
                    String sBlurEnabled =
                            AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur runs when the flag is empty or exactly "Y". Any other value, such as
                    // "N", uses the image as loaded.
                    if (sBlurEnabled.isEmpty() || (!sBlurEnabled.isEmpty() && sBlurEnabled.equals("Y"))) {
                        // Blur the background image
                        try {
                            // Reads the loaded image back as a bitmap. The cast expects Picasso to
                            // have set a BitmapDrawable.
                            Bitmap originalBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Shrinks to a quarter of each side before blurring, so the blur works
                            // on one sixteenth of the pixels. For example, 1200x800 becomes
                            // 300x200, and int truncation drops fractions, so a width of 1001
                            // gives 250.
                            Bitmap scaleDownImage =
                                    Bitmap.createScaledBitmap(originalBitmap,
                                            (int) ((double)originalBitmap.getWidth() * 0.25),
                                            (int) ((double)originalBitmap.getHeight() * 0.25),
                                            false
                                    );
                            Bitmap blurredBitmapImage = AppManager.getInstance().blurImage(scaleDownImage);
                            // Scales the blurred bitmap's own size by 4. A 300x200 result returns
                            // to 1200x800, so the blur spreads over the full-size background.
                            Bitmap scaledUpBlurredImage =
                                    Bitmap.createScaledBitmap(blurredBitmapImage,
                                            (int) ((double)blurredBitmapImage.getWidth() * 4),
                                            (int) ((double)blurredBitmapImage.getHeight() * 4),
                                            false
                                    );
                            backgroundImage.setImageBitmap(scaledUpBlurredImage);

                            // The container takes the ImageView's current drawable, which now
                            // wraps the blurred bitmap.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError error) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        // Do not blur the background image
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // Only logs. The container keeps its layout-defined background.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Every setup step below expects a BUNDLE_PARAMETERS_MAP argument holding this string
            // map. The same map object is captured by several listeners and passed on to other
            // fragments.
            @SuppressWarnings("unchecked") final HashMap<String, String> bundleParametersMap =
                    (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            sSelectedMenuCategoryId = bundleParametersMap.get("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID");
            sSelectedMenuItemId = bundleParametersMap.get("com.brarivio.BrariVio.KEY_MENU_ITEM_ID");

            // A missing serialized value is replaced with an empty string before deserializing,
            // and the same default is used in every listener below.
            String serializedMenuItemOptionValues = "";
            if (bundleParametersMap.get("com.brarivio.BrariVio.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES") != null) {
                serializedMenuItemOptionValues =
                        bundleParametersMap.get("com.brarivio.BrariVio.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES");
            }
            Log.i("INFO", "Serialized Menu Item Option Values [" + serializedMenuItemOptionValues + "]");

            // Replaces the field's list with the values deserialized from the string, so the
            // option rows and the required-option check use only what the argument map carries.
            selectedMenuItemOptionValues = AppManager.getInstance().deserializeMenuItemOptionValues(serializedMenuItemOptionValues);

            // Title and back-button flag are copied into final locals so the listeners below can
            // pass them on.
            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            TextView titleTextView = view.findViewById(R.id.top_toolbar_menu_item_details_title);
            titleTextView.setText(currentMenuItemTitle);

            ImageView backImage = view.findViewById(R.id.img_menu_item_details_back_button);
            // Back returns to the MenuItems screen with the same argument map, including any
            // option values serialized into it.
            backImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.i("INFO", "Pressed BACK");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity)getActivity()).displayFragment("MenuItems",
                            bundleParametersMap.get("com.brarivio.BrariVio.KEY_MENU_ITEM_TITLE"), true, bundleParametersMap);
                }
            });
            // Hides the back control entirely, not just its image, when the caller asked for no
            // back button.
            backImage.setVisibility(currentIncludeBackButton ? View.VISIBLE : View.GONE);

            RelativeLayout containerMenuItemDetailsShoppingCartCategory =
                    view.findViewById(R.id.container_menu_item_details_shopping_cart);

            shoppingCartItemCountLabel =
                    view.findViewById(R.id.text_shopping_cart_item_count);
            ImageView shoppingCartImageIcon =
                    view.findViewById(R.id.img_menu_item_details_shopping_cart);
            // Opens the cart with a new map. The PREVIOUS keys let the cart screen return to this
            // item with the same title, back-button state, ids and chosen values.
            shoppingCartImageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SHOPPING CART");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String, String> shoppingCartBundleParametersMap = new HashMap<>();

                    shoppingCartBundleParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_FRAGMENT_ID", "MenuItemDetails");
                    shoppingCartBundleParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_MENU_ITEM_TITLE", currentMenuItemTitle);
                    shoppingCartBundleParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_INCLUDE_BACK_BUTTON",
                            (currentIncludeBackButton ? "Y" : "N"));
                    shoppingCartBundleParametersMap.put("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID",
                            bundleParametersMap.get("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID"));
                    shoppingCartBundleParametersMap.put("com.brarivio.BrariVio.KEY_MENU_ITEM_ID",
                            bundleParametersMap.get("com.brarivio.BrariVio.KEY_MENU_ITEM_ID"));
                    shoppingCartBundleParametersMap.put("com.brarivio.BrariVio.KEY_MENU_ITEM_TITLE",
                            bundleParametersMap.get("com.brarivio.BrariVio.KEY_MENU_ITEM_TITLE"));
                    String serializedMenuItemOptionValues = "";
                    if (bundleParametersMap.get("com.brarivio.BrariVio.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES") != null) {
                        serializedMenuItemOptionValues =
                                bundleParametersMap.get("com.brarivio.BrariVio.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES");
                    }
                    shoppingCartBundleParametersMap.put("com.brarivio.BrariVio.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES", serializedMenuItemOptionValues);

                    ((TabsActivity)getActivity()).displayFragment("ShoppingCart", "My Basket", true, shoppingCartBundleParametersMap);
                }
            });

            // The whole cart area, both icon and badge, is hidden when AppManager's publishable
            // key string is empty.
            containerMenuItemDetailsShoppingCartCategory.setVisibility(
                    (AppManager.getInstance().getStripePublishableKey().isEmpty() ? View.GONE : View.VISIBLE));

            RelativeLayout pickupLocationButtonContainer =
                    view.findViewById(R.id.button_pickup_location);
            pickupLocationText =
                            view.findViewById(R.id.text_pickup_location);
            // Opens the location confirmation screen. It passes the same ids and chosen values as
            // the cart button, but under PREVIOUS_CONFIRM_LOCATION key names.
            pickupLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed PICKUP LOCATION");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String, String> confirmLocationBundleParametersMap = new HashMap<>();

                    confirmLocationBundleParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "MenuItemDetails");
                    confirmLocationBundleParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                    confirmLocationBundleParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON",
                            (currentIncludeBackButton ? "Y" : "N"));
                    confirmLocationBundleParametersMap.put("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID",
                            bundleParametersMap.get("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID"));
                    confirmLocationBundleParametersMap.put("com.brarivio.BrariVio.KEY_MENU_ITEM_ID",
                            bundleParametersMap.get("com.brarivio.BrariVio.KEY_MENU_ITEM_ID"));
                    confirmLocationBundleParametersMap.put("com.brarivio.BrariVio.KEY_MENU_ITEM_TITLE",
                            bundleParametersMap.get("com.brarivio.BrariVio.KEY_MENU_ITEM_TITLE"));
                    String serializedMenuItemOptionValues = "";
                    if (bundleParametersMap.get("com.brarivio.BrariVio.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES") != null) {
                        serializedMenuItemOptionValues =
                                bundleParametersMap.get("com.brarivio.BrariVio.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES");
                    }
                    confirmLocationBundleParametersMap.put("com.brarivio.BrariVio.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES", serializedMenuItemOptionValues);

                    ((TabsActivity)getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, confirmLocationBundleParametersMap);
                }
            });

            // The fragment instance and this list can outlive a view, so clearing stops options
            // from being added twice when onViewCreated runs again.
            menuItemOptions.clear();

            // These stay null, and comments stay off, when no category and item match the selected
            // ids.
            String menuItemImageUrl = null;
            String menuItemTitle = null;
            String menuItemDescription = null;
            String menuItemPrice = null;
            boolean commentsEnabled = false;
            JSONArray jsonMenuContent =
                    AppManager.getInstance().appContent.getJSONArray("menu");
            // Searches the menu in four nested levels: category, then item, then each assigned
            // option id, then the global menuOptions list for that id.
            for (int i=0; i<jsonMenuContent.length(); i++) {
                JSONObject menuCategoryJSONObject = jsonMenuContent.getJSONObject(i);
                // optString gives an empty string for a missing categoryId, so such a category
                // never matches a non-empty selected id.
                String sMenuCategoryId = menuCategoryJSONObject.optString("categoryId");
                if (sMenuCategoryId.equals(sSelectedMenuCategoryId)) {
                    // getJSONArray throws if the matched category has no menuItems array, which
                    // ends setup through the catch.
                    JSONArray sMenuCategoryItemsJSONArray = menuCategoryJSONObject.getJSONArray("menuItems");
                    for (int i2=0; i2<sMenuCategoryItemsJSONArray.length(); i2++) {
                        JSONObject menuItemJSONObject = sMenuCategoryItemsJSONArray.getJSONObject(i2);
                        String sMenuItemId = menuItemJSONObject.optString("itemId");
                        // If several items match, the last one's fields win, and each adds its
                        // options to the list.
                        if (sMenuItemId.equals(sSelectedMenuItemId)) {
                            menuItemImageUrl = menuItemJSONObject.optString("imageUrl");
                            menuItemTitle = menuItemJSONObject.optString("title");
                            menuItemDescription = menuItemJSONObject.optString("description");
                            menuItemPrice = menuItemJSONObject.optString("price");
                            // Comments are enabled only when the flag is exactly "Y".
                            commentsEnabled =
                                (menuItemJSONObject.optString("commentsEnabled").equals("Y") ? true : false);
                            // The matched item must have an assignedOptions array, even an empty
                            // one, or setup ends through the catch.
                            JSONArray sMenuItemAssignedOptionsJSONArray = menuItemJSONObject.getJSONArray("assignedOptions");
                            for (int i3=0; i3<sMenuItemAssignedOptionsJSONArray.length(); i3++) {
                                String sMenuItemAssignedOptionsId = sMenuItemAssignedOptionsJSONArray.getString(i3);
                                JSONArray jsonMenuOptionsContent = AppManager.getInstance().appContent.getJSONArray("menuOptions");
                                for (int i4=0; i4<jsonMenuOptionsContent.length(); i4++) {
                                    JSONObject menuOptionJSONObject = jsonMenuOptionsContent.getJSONObject(i4);
                                    String sMenuOptionId = menuOptionJSONObject.optString("optionId");
                                    // Every menuOptions entry with this id is added, so a
                                    // duplicated id in menuOptions yields duplicate rows.
                                    if (sMenuOptionId.equals(sMenuItemAssignedOptionsId)) {
                                        MenuItemOption menuItemOption =
                                                new MenuItemOption(sSelectedMenuCategoryId,
                                                        sSelectedMenuItemId,
                                                        menuOptionJSONObject.optString("optionId"),
                                                        menuOptionJSONObject.optString("title"),
                                                        menuOptionJSONObject.optString("required"),
                                                        menuOptionJSONObject.optString("multiSelect"));
                                        menuItemOptions.add(menuItemOption);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Symbol placed directly before the raw price text. For example "$" and "4.50" show as
            // "$4.50".
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();

            ImageView imageView = view.findViewById(R.id.img_menu_item_icon);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Rounds the item image's corners by 5dp without making it oval.
            Transformation transformation =
                    new RoundedTransformationBuilder()
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();
            Picasso.with(context)
                    .load(menuItemImageUrl)
                    .transform(transformation)
                    .into(imageView);

            TextView textView = view.findViewById(R.id.text_menu_item_title);
            textView.setText(menuItemTitle);

            textView = view.findViewById(R.id.text_menu_item_description);
            textView.setText(menuItemDescription);

            textView = view.findViewById(R.id.text_menu_item_price);
            textView.setText(currencySymbol + menuItemPrice);
            // The price row is shown only when the price parses to more than zero. For example
            // "4.50" is shown and "0" is hidden.
            textView.setVisibility((menuItemPrice != null && Double.parseDouble(menuItemPrice) > 0 ? View.VISIBLE : View.GONE));

            // The separator, options title and options list are all tied to whether the item has
            // any assigned options.
            view.findViewById(R.id.separator_line_options).setVisibility((menuItemOptions.isEmpty() ? View.GONE : View.VISIBLE));

            textView = view.findViewById(R.id.text_menu_item_options_title);
            textView.setVisibility((menuItemOptions.isEmpty() ? View.GONE : View.VISIBLE));

            LinearLayout containerOptions = view.findViewById(R.id.container_options_list);
            containerOptions.setVisibility((menuItemOptions.isEmpty() ? View.GONE : View.VISIBLE));

            if (menuItemOptions.size() > 0) {
                // Clears earlier rows so a rebuilt view does not repeat them.
                containerOptions.removeAllViews();

                // Each option gets a RelativeLayout row: the title at top left, the chosen values
                // below it, and a chevron at the right, centred vertically.
                for(final MenuItemOption menuItemOption : menuItemOptions) {
                    RelativeLayout menuItemOptionContainer = new RelativeLayout(context);

                    Drawable menuItemOptionBackground =
                            AppManager.getInstance().getResources().getDrawable(R.drawable.background_menu_item_option, null);

                    // Converts dp to pixels through AppManager: 12dp padding, 6dp vertical margins
                    // and a 25dp chevron.
                    int viewPaddingLarge = AppManager.getInstance().getPixelValueFromDpValue(12);
                    int topBottomMarginsSmall = AppManager.getInstance().getPixelValueFromDpValue(6);
                    int chevronImageSize = AppManager.getInstance().getPixelValueFromDpValue(25);

                    // Width fills the list. Height 0 with weight 1 lets the parent LinearLayout
                    // size the row by weight.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
                    layoutParams.setMargins(0, topBottomMarginsSmall, 0, topBottomMarginsSmall);

                    menuItemOptionContainer.setLayoutParams(layoutParams);

                    menuItemOptionContainer.setBackground(menuItemOptionBackground);

                    menuItemOptionContainer.setPadding(viewPaddingLarge, viewPaddingLarge, viewPaddingLarge, viewPaddingLarge);

                    // Tapping a row opens the option's value screen, titled with the option title.
                    menuItemOptionContainer.setClickable(true);
                    menuItemOptionContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.playSoundEffect(SoundEffectConstants.CLICK);
                            String sActionBarTitle = menuItemOption.getTitle();

                            // Writes the tapped option's id into the shared argument map, so the
                            // options screen knows which option to edit. The map now also keeps
                            // this key for later uses.
                            bundleParametersMap.put("com.brarivio.BrariVio.KEY_MENU_ITEM_OPTION_ID", menuItemOption.getOptionId());

                            String serializedMenuItemOptionValues = "";
                            if (bundleParametersMap.get("com.brarivio.BrariVio.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES") != null) {
                                serializedMenuItemOptionValues =
                                        bundleParametersMap.get("com.brarivio.BrariVio.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES");
                            }
                            // Makes sure the serialized-values key holds a string, an empty one at
                            // the least, before the map is passed on.
                            bundleParametersMap.put("com.brarivio.BrariVio.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES", serializedMenuItemOptionValues);

                            Log.i("INFO", "Selected Option ID [" + menuItemOption.getOptionId() +
                                "], Option Title [" + menuItemOption.getTitle() + "], Serialized Option Values [" + serializedMenuItemOptionValues + "]");

                            ((TabsActivity)getActivity()).displayFragment("MenuItemOptions", sActionBarTitle, true, bundleParametersMap);
                        }
                    });

                    // A generated id lets the values TextView be placed BELOW the title inside the
                    // RelativeLayout.
                    int menuOptionContainerTitleId = View.generateViewId();

                    TextView menuItemOptionTitleTextView = new TextView(context);
                    menuItemOptionTitleTextView.setText(menuItemOption.getTitle());
                    menuItemOptionTitleTextView.setPadding(0, 0, 0, 0);
                    menuItemOptionTitleTextView.setAllCaps(false);
                    menuItemOptionTitleTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                    menuItemOptionTitleTextView.setTextSize(18);
                    menuItemOptionTitleTextView.setTextColor(Color.rgb(50, 50, 50));
                    menuItemOptionTitleTextView.setBackgroundColor(0);
                    RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    menuItemOptionTitleTextView.setLayoutParams(textViewParams);
                    menuItemOptionTitleTextView.setId(menuOptionContainerTitleId);

                    List<String> listOfOptionValues = new ArrayList<>();

                    // Collects the chosen values that belong to this row's option by matching
                    // category, item and option id.
                    for (MenuItemOptionValue menuItemOptionValue : selectedMenuItemOptionValues) {
                        Log.i("INFO", "Option Value Title [" + menuItemOptionValue.getTitle() + "]");
                        if (menuItemOption.getCategoryId().equals(menuItemOptionValue.getCategoryId()) &&
                            menuItemOption.getItemId().equals(menuItemOptionValue.getItemId()) &&
                            menuItemOption.getOptionId().equals(menuItemOptionValue.getOptionId())) {
                            // Each match becomes a bulleted line. For example "Cheese" and "Bacon"
                            // join into "• Cheese" and "• Bacon" on two lines.
                            listOfOptionValues.add("\u2022 " + menuItemOptionValue.getTitle());
                        }
                    }

                    // Shown when no chosen value matches this option.
                    String optionValues = "No extras";

                    if (!listOfOptionValues.isEmpty()) {
                        optionValues =
                                TextUtils.join("\n", listOfOptionValues);
                    }

                    TextView menuItemOptionValueTextView = new TextView(context);
                    menuItemOptionValueTextView.setText(optionValues);
                    menuItemOptionValueTextView.setPadding(0, 0, 0, 0);
                    menuItemOptionValueTextView.setAllCaps(false);
                    menuItemOptionValueTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                    menuItemOptionValueTextView.setTextSize(15);
                    menuItemOptionValueTextView.setTextColor(Color.rgb(150, 0, 0));
                    menuItemOptionValueTextView.setBackgroundColor(0);
                    RelativeLayout.LayoutParams menuItemOptionValueTextViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    menuItemOptionValueTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    // Places the values under the title, with a 3dp gap above.
                    menuItemOptionValueTextViewParams.addRule(RelativeLayout.BELOW, menuOptionContainerTitleId);
                    int topMarginSmall = AppManager.getInstance().getPixelValueFromDpValue(3);
                    menuItemOptionValueTextViewParams.setMargins(0, topMarginSmall, 0, 0);
                    menuItemOptionValueTextView.setLayoutParams(menuItemOptionValueTextViewParams);

                    ImageView chevronImageView = new ImageView(context);
                    chevronImageView.setImageDrawable(AppManager.getInstance().getResources().getDrawable(R.drawable.chevron_forward, null));
                    chevronImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    chevronImageView.setColorFilter(Color.rgb(50, 50, 50));
                    // The chevron is a fixed 25dp square pinned to the row's right edge.
                    RelativeLayout.LayoutParams chevronImageParams = new RelativeLayout.LayoutParams(chevronImageSize, chevronImageSize);
                    chevronImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    chevronImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    chevronImageView.setLayoutParams(chevronImageParams);

                    // Order of adding does not change placement, because the RelativeLayout rules
                    // position each child.
                    menuItemOptionContainer.addView(menuItemOptionTitleTextView);
                    menuItemOptionContainer.addView(menuItemOptionValueTextView);

                    menuItemOptionContainer.addView(chevronImageView);

                    containerOptions.addView(menuItemOptionContainer);
                }
            }

            // Copies into locals that are never reassigned, because the originals are reassigned
            // inside the lookup loop and so cannot be captured by the listener below.
            boolean bCommentsEnabled = commentsEnabled;
            String sCopyMenuItemImageUrl = menuItemImageUrl;
            final String sCopyMenuItemTitle = menuItemTitle;
            final String sCopyMenuItemDescription = menuItemDescription;
            final String sCopyMenuItemPrice = menuItemPrice;

            // One visibility value drives the separator, title, edit button and text of the
            // comments area.
            int visibleCommentsUI = (bCommentsEnabled ? View.VISIBLE : View.GONE);

            view.findViewById(R.id.separator_line_menu_item_comments).setVisibility(visibleCommentsUI);

            TextView textViewCommentsTitle = view.findViewById(R.id.text_menu_item_comments_title);
            textViewCommentsTitle.setVisibility(visibleCommentsUI);

            TextView textViewEditButton = view.findViewById(R.id.text_menu_item_comments_edit_button);
            textViewEditButton.setVisibility(visibleCommentsUI);
            textViewEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed EDIT COMMENTS Button");
                    displayEditOrderCommentsDialog();
                }
            });

            textViewComments = view.findViewById(R.id.text_menu_item_comments);
            textViewComments.setVisibility(visibleCommentsUI);

            // Shows a comment saved earlier on this fragment instance, for example after the view
            // was rebuilt.
            String commentsContent = (sVerifiedOrderComments == null ? "No comments added" : sVerifiedOrderComments);
            textViewComments.setText(commentsContent);

            Button addToCartButton = view.findViewById(R.id.button_add_to_cart);
            // Top-left and bottom-right colour strings from styles can replace the button's
            // background with a gradient.
            String keyButtonEnabledBackgroundColorTopLeft =
                    AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String keyButtonEnabledBackgroundColorBottomRight =
                    AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            boolean bUseCustomRGBTopLeft = false;
            boolean bUseCustomRGBBottomRight = false;

            // A colour counts only if it is non-empty, is not the text "null" (how a JSON null can
            // come back from optString) and contains "rgb".
            if (keyButtonEnabledBackgroundColorTopLeft != null &&
                    !("null".equals(keyButtonEnabledBackgroundColorTopLeft)) &&
                    !keyButtonEnabledBackgroundColorTopLeft.isEmpty() &&
                    keyButtonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {
                bUseCustomRGBTopLeft = true;
            }

            if (keyButtonEnabledBackgroundColorBottomRight != null &&
                    !("null".equals(keyButtonEnabledBackgroundColorBottomRight)) &&
                    !keyButtonEnabledBackgroundColorBottomRight.isEmpty() &&
                    keyButtonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
                bUseCustomRGBBottomRight = true;
            }

            // Both colours must qualify; otherwise the button keeps its layout background.
            if (bUseCustomRGBTopLeft && bUseCustomRGBBottomRight) {
                GradientDrawable gradientDrawable;
                int[] colors = {AppManager.getInstance().getColorWithRGB(keyButtonEnabledBackgroundColorTopLeft),
                        AppManager.getInstance().getColorWithRGB(keyButtonEnabledBackgroundColorBottomRight)};
                // The two colours run top to bottom, with 8dp rounded corners.
                gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                addToCartButton.setBackground(gradientDrawable);
            }

            final String fSCopyMenuItemImageUrl = sCopyMenuItemImageUrl;

            addToCartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed ADD TO CART Button");

                    // Finds the first required option that has no chosen value with matching ids.
                    // The loop stops there, so only that option's title is reported.
                    boolean isRequiredOptionMissing = false;
                    String requiredMenuItemOptionsStillNeedingSelectingTitle = "";
                    for (MenuItemOption menuItemOption : menuItemOptions) {
                        if (menuItemOption.getRequired().equals("Y")) {
                            boolean isRequiredOptionSelected = false;
                            for (MenuItemOptionValue menuItemOptionValue : selectedMenuItemOptionValues) {
                                if (menuItemOptionValue.getCategoryId().equals(menuItemOption.getCategoryId()) &&
                                    menuItemOptionValue.getItemId().equals(menuItemOption.getItemId()) &&
                                    menuItemOptionValue.getOptionId().equals(menuItemOption.getOptionId())) {
                                    isRequiredOptionSelected = true;
                                }
                            }
                            // One missing required option is enough to block adding the item.
                            if (!isRequiredOptionSelected) {
                                requiredMenuItemOptionsStillNeedingSelectingTitle = menuItemOption.getTitle();
                                isRequiredOptionMissing = true;
                                break;
                            }
                        }
                    }

                    // Shows a dialog naming the missing option and adds nothing to the cart.
                    if (isRequiredOptionMissing) {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Oops!");
                        alertDialog.setMessage("You first need to select a \"" + requiredMenuItemOptionsStillNeedingSelectingTitle +
                                "\" before you can add this item to your basket :)");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    } else {
                        // Copies each chosen value's title and price into the cart item's own list
                        // of option values.
                        ArrayList<ShoppingCartItemOptionValue> shoppingCartItemOptionValues = new ArrayList<>();
                        for (MenuItemOptionValue menuItemOptionValue : selectedMenuItemOptionValues) {
                            ShoppingCartItemOptionValue shoppingCartItemOptionValue =
                                    new ShoppingCartItemOptionValue(
                                            menuItemOptionValue.getTitle(), menuItemOptionValue.getPrice()
                                    );
                            shoppingCartItemOptionValues.add(shoppingCartItemOptionValue);
                        }

                        // A cart item with no saved comment gets an empty string rather than null.
                        String sCommentsAddedToOrder = "";
                        if (sVerifiedOrderComments != null) {
                            sCommentsAddedToOrder = sVerifiedOrderComments;
                        }

                        // Built from the copies made after the menu lookup, so it holds the same
                        // image URL, title, description and price shown on screen.
                        ShoppingCartItem shoppingCartItem =
                                new ShoppingCartItem(
                                        fSCopyMenuItemImageUrl, sCopyMenuItemTitle, sCopyMenuItemDescription,
                                        sCopyMenuItemPrice, sCommentsAddedToOrder, shoppingCartItemOptionValues
                                );
                        // Appends to the cart list shared through AppManager. Pressing again adds
                        // another separate entry.
                        AppManager.getInstance().shoppingCartItems.add(shoppingCartItem);

                        // Updates the badge count right away.
                        refreshView();

                        // Vibrates for 200 ms to confirm the add. Below API 26 the older
                        // millisecond call is used, and from 26 on a one-shot VibrationEffect at
                        // default strength.
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                            // deprecated in API 26
                            vibrator.vibrate(200);
                        } else {
                            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                        }
                    }
                }
            });

            refreshView();

        } catch (JSONException e) {
            // Only logs. The parts of the screen set up before the failure stay as they are.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * Clears the context after detaching, so the fragment no longer holds its host.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MenuItemDetailsFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Syncs the cart badge and pickup location text with AppManager's state. Both label fields
     * must already be assigned by onViewCreated.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // The badge is hidden when the cart is empty. Otherwise it shows the item count, for
        // example "3".
        shoppingCartItemCountLabel.setVisibility((AppManager.getInstance().shoppingCartItems.size() > 0 ? View.VISIBLE : View.GONE));
        shoppingCartItemCountLabel.setText(String.valueOf(AppManager.getInstance().shoppingCartItems.size()));

        String sFavoriteLocationName = AppManager.getInstance().getFavoriteLocationName();

        // An empty favourite location name is shown as "[...]".
        if (sFavoriteLocationName.equals("")) {
            sFavoriteLocationName = "[...]";
        }

        pickupLocationText.setText(sFavoriteLocationName);
    }

    /**
     * Opens a dialog with a text box for the order comment, filled in with any comment saved
     * before.
     */
    private void displayEditOrderCommentsDialog() {
        Log.i("INFO", "Display Edit Order Comments Dialog");

        // Uses the fragment's view for the click sound, so this expects the view to still exist.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // A null parent is used because the AlertDialog hosts the inflated content itself.
        final View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.dialog_menu_item_comments, null);

        alertDialog.setView(dialogContent);

        final EditText orderCommentsEntry = dialogContent.findViewById(R.id.input_menu_item_comments);
        if (sVerifiedOrderComments != null) {
            orderCommentsEntry.setText(sVerifiedOrderComments);
        }

        // This first listener goes on the cancel button. It closes the dialog without saving
        // anything.
        Button doneButton = dialogContent.findViewById(R.id.button_menu_item_comments_cancel);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        // The same local is reused for the Done button.
        doneButton = dialogContent.findViewById(R.id.button_menu_item_comments_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is trimmed, so input made only of spaces counts as empty.
                String sOrderEntryText = orderCommentsEntry.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Order Comments [" + sOrderEntryText + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Empty text shows a warning and leaves the edit dialog open, so a saved comment
                // can't be replaced by an empty one.
                if (sOrderEntryText.isEmpty()) {
                    displayInvalidOrderCommentsAlert();
                } else {
                    alertDialog.dismiss();
                    // The saved value feeds later dialog openings, the comments text on a rebuilt
                    // view and the next cart item.
                    sVerifiedOrderComments = sOrderEntryText;
                    // UI Refresh
                    textViewComments.setText(sOrderEntryText);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Warning shown on top of the still-open edit dialog when Done is pressed with blank text.
     */
    private void displayInvalidOrderCommentsAlert() {
        Log.i("INFO", "Display Invalid Order Comments Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a brief, clear request for this order in order to save it.");
        // The single OK button only closes this warning. The user then returns to the edit dialog
        // underneath.
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

}
