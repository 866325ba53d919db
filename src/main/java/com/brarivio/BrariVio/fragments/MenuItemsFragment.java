/*
 * Shows the items of one menu category as a list over a background image that Picasso fetches and
 * may blur, under a toolbar with back, shopping cart and pickup location controls. onViewCreated
 * reads the fragment arguments and the shared AppManager content, collects the items whose menu
 * entry matches the selected category into menuItems, and hands that list to
 * MenuItemsArrayAdapter, which builds each row. Row taps and toolbar buttons build parameter maps
 * and ask the hosting TabsActivity to display another fragment. refreshView runs last, because it
 * writes into labels that onViewCreated looks up first.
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
import android.widget.RelativeLayout;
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

public class MenuItemsFragment extends Fragment {
	/**
	 * Set on attach and cleared on detach; the adapter is built with it in onViewCreated, so it
	 * must still be attached then.
	 */
	Context context;
	FrameLayout frameLayout;
    /**
     * The adapter holds this same list and the row click listener reads it by position, so list
     * index and row position always refer to the same item.
     */
    ArrayList<MenuItem> menuItems = new ArrayList<>();
    TextView shoppingCartItemCountLabel;
    TextView pickupLocationText;
    /**
     * Matched against each menu entry's categoryId; optString never returns null, so a null id
     * here matches nothing and leaves the list empty.
     */
    String sSelectedMenuCategoryId = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside MenuItemsFragment onAttach(Context)...");

        // Both attach overloads route here, so the context is stored whichever one the platform
        // calls; running twice only repeats the same assignment.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside MenuItemsFragment onAttach(Activity)...");

        //
        // Deprecated, but still called on older API levels instead of onAttach(Context)...
        //

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside MenuItemsFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside MenuItemsFragment onCreateView...");
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_menu_items, container, false);
		return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MenuItemsFragment onViewCreated...");

        try {
            // getJSONObject and getString throw JSONException when styles or this key is absent,
            // which jumps to the catch and skips all the setup below, including the listeners and
            // the list.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            final ImageView backgroundImage = new ImageView(view.getContext());

            // Looked up before the asynchronous load so the Picasso callback can set the
            // background on it.
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_menu_items_container);

            // The ImageView is not placed in the layout; it only receives the loaded image so its
            // drawable can become the frame's background.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    //
                    // Background Image Blur
                    //

                    String value = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blurs when the key is missing, because optString then returns an empty
                    // string, or when it is "Y"; any other value such as "N" uses the unblurred
                    // image.
                    if (value.isEmpty() || (!value.isEmpty() && value.equals("Y"))) {
                        try {
                            //
                            // NOTE: Blur a downscaled copy of the image, then scale the result back up...
                            //

                            Bitmap originalBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Example: a 1000x800 bitmap shrinks to 250x200 before blurring, then
                            // the next line scales it by 4 back to 1000x800; the int casts
                            // truncate, so a 1001-wide image comes back 1000 wide.
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * 0.25), (int) (originalBitmap.getHeight() * 0.25), false));
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);

                            backgroundImage.setImageBitmap(scaledBitmap);

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError error) {
                            // If memory runs out before setImageBitmap, the view still holds the
                            // unblurred image, so that becomes the background instead.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");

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

            // Holds the selected category id, which the list filter, the cart button and the
            // pickup button all use.
            final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            TextView titleLabel = (TextView)view.findViewById(R.id.top_toolbar_menu_items_title);
            titleLabel.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView backButton = (ImageView)view.findViewById(R.id.img_menu_items_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    //
                    // Retrieve the feature name of the "menu" item in the main menu...
                    //

                    String menuFeatureName = "Menu";

                    // Keeps the featureName of the last entry whose id is "menu"; with no such
                    // entry the title stays "Menu".
                    JSONArray menuItems = AppManager.getInstance().menuItems;

                    for (int index = 0; index < menuItems.length(); index++) {
                        JSONObject menuItem = menuItems.optJSONObject(index);

                        String itemId = menuItem.optString("id");

                        if (itemId.equals("menu")) {
                            menuFeatureName = menuItem.optString("featureName");
                        }
                    }

                    ((TabsActivity) getActivity()).displayFragment("Menu", menuFeatureName, false, null);
                }
            });

            //
            // Display the Back button if there are multiple Menu levels...
            //

            JSONArray menuLevels = AppManager.getInstance().appContent.optJSONArray("menu");

            // Back is shown only when the content's menu array has more than one entry.
            backButton.setVisibility(menuLevels.length() > 1 ? View.VISIBLE : View.GONE);

            RelativeLayout shoppingCartContainer = (RelativeLayout)view.findViewById(R.id.container_menu_items_shopping_cart);

            // Captured so the cart and pickup screens receive enough to rebuild this screen when
            // returning.
            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            shoppingCartItemCountLabel = (TextView)view.findViewById(R.id.text_shopping_cart_item_count);

            ImageView shoppingCartButton = (ImageView)view.findViewById(R.id.img_menu_items_shopping_cart);
            shoppingCartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SHOPPING CART");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap fragmentParametersMap = new HashMap();

                    fragmentParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_FRAGMENT_ID", "MenuItems");
                    fragmentParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_MENU_ITEM_TITLE", currentMenuItemTitle);
                    // The boolean travels as the string "Y" or "N" in the parameter map.
                    fragmentParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", (currentIncludeBackButton) ? "Y" : "N");
                    fragmentParametersMap.put("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID", (String)parametersMap.get("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID"));

                    ((TabsActivity) getActivity()).displayFragment("ShoppingCart", "My Basket", true, fragmentParametersMap);
                }
            });

            // The cart is shown only when the publishable key is non-empty.
            shoppingCartContainer.setVisibility((!AppManager.getInstance().getStripePublishableKey().isEmpty()) ? View.VISIBLE : View.GONE);

            RelativeLayout pickupLocationButton = (RelativeLayout)view.findViewById(R.id.button_pickup_location);
            pickupLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed PICKUP LOCATION");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap fragmentParametersMap = new HashMap();

                    fragmentParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "MenuItems");
                    fragmentParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                    fragmentParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", (currentIncludeBackButton) ? "Y" : "N");
                    fragmentParametersMap.put("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID", (String)parametersMap.get("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID"));

                    ((TabsActivity) getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, fragmentParametersMap);
                }
            });

            pickupLocationText = (TextView)view.findViewById(R.id.text_pickup_location);

            sSelectedMenuCategoryId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID");

            ListView listView = (ListView)view.findViewById(R.id.listview_menu_items);

            // The field outlives the view, so without clearing, a recreated view would list each
            // item twice.
            menuItems.clear();

            JSONArray menus = AppManager.getInstance().appContent.getJSONArray("menu");

            for (int index = 0; index < menus.length(); index++) {
                JSONObject menu = menus.getJSONObject(index);

                String categoryId = menu.optString("categoryId");

                if (categoryId.equals(sSelectedMenuCategoryId)) {
                    // Every menu entry with a matching categoryId adds its items, so two entries
                    // with the same id are concatenated; a missing menuItems array throws and ends
                    // setup.
                    JSONArray menuItems = menu.getJSONArray("menuItems");

                    for (int itemsIndex = 0; itemsIndex < menuItems.length(); itemsIndex++) {
                        JSONObject menuItem = menuItems.getJSONObject(itemsIndex);

                        // The category id comes from the item object itself rather than from the
                        // enclosing menu entry.
                        MenuItem item = new MenuItem(menuItem.optString("categoryId"), menuItem.optString("itemId"), menuItem.optString("title"), menuItem.optString("imageUrl"));

                        // Qualified because the local JSONArray named menuItems hides the field
                        // inside this loop.
                        MenuItemsFragment.this.menuItems.add(item);
                    }
                }
            }

            // The adapter wraps the same list that was just filled.
            final MenuItemsArrayAdapter adapter = new MenuItemsArrayAdapter(context, R.layout.list_row_menu_item, menuItems);
            listView.setAdapter(adapter);

            //
            // On item click...
            //

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Outside the loop, menuItems is again the field, so position indexes the
                    // items the adapter is showing.
                    Log.i("INFO", "Selected Item [" + position + "], Item ID [" + menuItems.get(position).getItemId() + "], Menu Item Title [" + menuItems.get(position).getTitle() + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    String menuItemTitle = menuItems.get(position).getTitle();
                    String menuCategoryId = menuItems.get(position).getCategoryId();
                    String menuItemId = menuItems.get(position).getItemId();

                    HashMap parametersMap = new HashMap();

                    parametersMap.put("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID", menuCategoryId);
                    parametersMap.put("com.brarivio.BrariVio.KEY_MENU_ITEM_ID", menuItemId);
                    // The title passed on is this screen's MENU_ITEM_TITLE argument, not the
                    // tapped item's title.
                    parametersMap.put("com.brarivio.BrariVio.KEY_MENU_ITEM_TITLE", getArguments().getString("MENU_ITEM_TITLE"));

                    ((TabsActivity)getActivity()).displayFragment("MenuItemDetails", "Item Details", true, parametersMap);
                }
            });

            // Runs after shoppingCartItemCountLabel and pickupLocationText are assigned; called
            // earlier, it would hit null labels.
            refreshView();
        } catch (JSONException jsonException) {
            Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MenuItemsFragment onDetach...");

        super.onDetach();
        // Cleared so the detached fragment does not hold on to the activity.
        context = null;
    }

	//
	// Implementation functions...
	//

    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Example: three cart items show the label "3"; zero hides the label, although its text is
        // still set to "0".
        int shoppingCartItemCountLabelVisibility = (AppManager.getInstance().shoppingCartItems.size() > 0) ?  View.VISIBLE : View.GONE;

        shoppingCartItemCountLabel.setText(String.valueOf(AppManager.getInstance().shoppingCartItems.size()));
        shoppingCartItemCountLabel.setVisibility(shoppingCartItemCountLabelVisibility);

        String pickupLocation = AppManager.getInstance().getFavoriteLocationName();

        // An empty favorite name is shown as "[...]".
        pickupLocation = (pickupLocation.equals("")) ? "[...]" : pickupLocation; // Placeholder when no favorite location is set...

        pickupLocationText.setText(pickupLocation);
    }

    /**
     * Immutable holder for one list row's data, filled from a menu item's JSON fields.
     */
    public class MenuItem {
        private String itemId;
        private String categoryId;
        private String title;
        private String imageUrl;

        public MenuItem(String categoryId, String itemId, String title, String imageUrl) {
            this.categoryId = categoryId;
            this.itemId = itemId;
            this.title = title;
            this.imageUrl = imageUrl;
        }

        public String getItemId() {
            return itemId;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * Builds each row from the shared menu item list; it keeps its own reference to that list for
     * lookups by position.
     */
    public class MenuItemsArrayAdapter extends ArrayAdapter<MenuItem> {
        private final Context context;
        private final int resourceId;
        private final List<MenuItem> values;

        public MenuItemsArrayAdapter(Context context, int resourceId, List<MenuItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so every call inflates a new row and attaches its own layout
            // listener.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resourceId, parent, false);

            MenuItem item = values.get(position);

            final String menuItemTitle = item.getTitle();

            String imageUrl = null;

            // Treats the literal string "null" as no image, because optString returns "null" for a
            // JSON null value.
            if (item.getImageUrl() != null && !"null".equals(item.getImageUrl())) {
                imageUrl = item.getImageUrl();
            }

            final ImageView menuItemImage = (ImageView)rowView.findViewById(R.id.img_menu_item_icon);

            if (imageUrl != null) {
                menuItemImage.setVisibility(View.VISIBLE);

                menuItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Rounds the image corners by 5dp and keeps it rectangular.
                Transformation transformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(5)
                        .oval(false)
                        .build();

                // Loads asynchronously; the row is returned before the image arrives.
                Picasso.with(getContext()).load(imageUrl).transform(transformation).into(menuItemImage);
            } else {
                menuItemImage.setVisibility(View.GONE);
            }

            TextView titleLabel = (TextView)rowView.findViewById(R.id.text_menu_item_title);
            titleLabel.setText(menuItemTitle);

            ImageView chevronImage = (ImageView)rowView.findViewById(R.id.img_menu_item_chevron);
            // Tints the chevron a fixed mid gray.
            chevronImage.setColorFilter(Color.rgb(160, 160, 160));

            //
            // Once the row is laid out, size the image as a square a quarter of the row width...
            //

            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Example: a row 1080 pixels wide gets a 270x270 image; a hidden image is left
                    // unchanged.
                    if (menuItemImage.getVisibility() == View.VISIBLE) {
                        int imageSize = (int) (rowView.getWidth() * 0.25);

                        Log.i("INFO", "Setting Image Dimensions... Width [" + imageSize + "], Height [" + imageSize + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");

                        menuItemImage.getLayoutParams().width = imageSize;
                        menuItemImage.getLayoutParams().height = imageSize;
                    }

                    // Removed after the first layout pass, whether or not the image was resized,
                    // so it runs once per row.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }
}
