/*
 * Shows the menu's categories, read from the shared app content JSON, along with a blurred
 * background image, a title bar, an optional back button, a shopping cart badge and a pickup
 * location button. onViewCreated finds the views and sets up the click handlers, then calls
 * refreshView, which rebuilds menuCategories from the "menu" array and sets a new
 * MenuCategoryArrayAdapter on the list. MenuFragmentReceiver is registered in onStart and
 * unregistered in onStop, and it runs the same refresh when a content broadcast arrives whose
 * source is the menu refresh. Picking a category, or having exactly one, passes its ID to
 * TabsActivity.displayFragment to open "MenuItems". The title and back-button flag come from the
 * fragment arguments and are sent on in string maps so the next screens can come back here.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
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

/**
 * The fragment expects arguments holding "MENU_ITEM_TITLE" and "INCLUDE_BACK_BUTTON", because
 * onViewCreated and processMenuCategorySelection read getArguments() without a null check.
 */
public class MenuFragment extends Fragment {

	// =================================
	// FIELDS
	// =================================

	Context context;
	/**
	 * These views are looked up in onViewCreated, so refreshView, which writes to them, must not
	 * run before that.
	 */
	ListView listView;
	TextView shoppingCartItemCountLabel;
	TextView pickupLocationText;

	FrameLayout frameLayout;

    /**
     * A single list instance that refreshView clears and refills and that the adapter and the item
     * click handler share by reference, so a list position always indexes the category shown at
     * that row.
     */
    ArrayList<MenuCategory> menuCategories = new ArrayList<MenuCategory>();

	/**
	 * A new receiver is made in each onStart and the same instance is unregistered in the matching
	 * onStop.
	 */
	BroadcastReceiver broadcastReceiver;

	
	// =================================
	// METHODS - PUBLIC
	// =================================
		
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Log.i("INFO", String.format("Inside MenuFragment onAttach(Context)..."));

		onAttachToContext(context);
	}
	
	/**
	 * The Activity overload is deprecated, but the framework's onAttach(Context) can call it as
	 * well, so both overloads may run for one attach; each only stores the host, so running both
	 * is harmless.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Log.i("INFO", String.format("Inside MenuFragment onAttach(Activity)..."));

        onAttachToContext(activity);
	}

	/**
	 * Both attach paths end here, so the field holds the host no matter which overload the
	 * platform calls.
	 */
	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i("INFO", String.format("Inside MenuFragment onCreate..."));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.i("INFO", String.format("Inside MenuFragment onCreateView..."));

        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Log.i("INFO", String.format("Inside MenuFragment onViewCreated..."));

		// The whole setup sits in this try: if "styles" or "viewBackgroundImageUrl" is missing,
		// getJSONObject or getString throws before any click handler is attached or refreshView
		// runs, and the screen stays unpopulated.
		try{

			// **** Set the View Background Image ****

			final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

			// This ImageView is never added to the layout; it only serves as Picasso's target, and
			// its drawable then becomes the frame's background.
			final ImageView backgroundImage = new ImageView(view.getContext());
			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_menu_container);
			// Picasso loads the image asynchronously, so the background appears only when
			// onSuccess runs, after the rest of this method has finished.
			Picasso.with(view.getContext())
					.load(backgroundImageUrl)
					.into(backgroundImage, new Callback() {
						@Override
						public void onSuccess() {
							Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

							String blurEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
							// Blur is on by default: it applies when the option is absent or empty
							// or is "Y", and any other value such as "N" takes the plain branch.
							if (blurEnabled.isEmpty() || blurEnabled.equals("Y")) {
								// Blurring works on a quarter-size copy that is then scaled back
								// up by 4; for example, 1200x800 goes to 300x200 and back to
								// 1200x800, while a width of 1001 truncates to 250 and returns as
								// 1000.
								try {
									// Get Bitmap Object from ImageView
									Bitmap originalBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
									// Reduce Dimensions of the Image so we don't run out of memory during Blur processing
									originalBitmap = Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * 0.25), (int) (originalBitmap.getHeight() * 0.25), false);
									// Blur the Image
									Bitmap blurredBitmap = AppManager.getInstance().blurImage(originalBitmap);
									// Expand the blurred image back by the inverse of the scale above
									blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);
									// Set the blurred image as the ImageView Image
									backgroundImage.setImageBitmap(blurredBitmap);
									// Set the blurred image as the frameLayout Background
									frameLayout.setBackground(backgroundImage.getDrawable());
								} catch (OutOfMemoryError e) {
									// If the scaling or blur runs out of memory, the ImageView
									// still holds the unblurred download, and that image becomes
									// the background instead.
									Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

									// Just use the Background Image
									frameLayout.setBackground(backgroundImage.getDrawable());
								}
							} else {
								// Just use the Background Image
								frameLayout.setBackground(backgroundImage.getDrawable());
							}
						}

						@Override
						public void onError() {
							// When loading fails, no background is set, so the frame keeps
							// whatever background its layout gives it.
							Log.i("INFO", "Failed to Load Background Image with Picasso...");
						}
					});

			TextView topBarMenuTitle = (TextView) view.findViewById(R.id.top_toolbar_menu_title);
			topBarMenuTitle.setText(this.getArguments().getString("MENU_ITEM_TITLE"));

			ImageView btnBack = (ImageView) view.findViewById(R.id.img_menu_back_button);
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i("INFO", "Pressed BACK");
					v.playSoundEffect(SoundEffectConstants.CLICK);

					((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
				}
			});
			// getBoolean returns false for a missing key, so the back button is hidden unless the
			// caller asked for it.
			btnBack.setVisibility(this.getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

			RelativeLayout shoppingCartContainer = (RelativeLayout) view.findViewById(R.id.container_menu_shopping_cart);
			// These are captured as finals for the cart and location handlers, which pass them on
			// so the target screen can rebuild this menu with the same title and back-button state
			// when the user returns.
			final String currentMenuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
			final boolean currentIncludeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

			shoppingCartItemCountLabel = (TextView) view.findViewById(R.id.text_shopping_cart_item_count);

			ImageView btnShoppingCart = (ImageView) view.findViewById(R.id.img_menu_shopping_cart);
			btnShoppingCart.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i("INFO", "Pressed SHOPPING CART");
					v.playSoundEffect(SoundEffectConstants.CLICK);

					HashMap<String, String> receivedValues = new HashMap<>();
					// The map carries only strings, so the back-button flag is encoded as "Y" or
					// "N" and the target screen has to decode it the same way.
					receivedValues.put("com.brarivio.BrariVio.KEY_PREVIOUS_FRAGMENT_ID", "Menu");
					receivedValues.put("com.brarivio.BrariVio.KEY_PREVIOUS_MENU_ITEM_TITLE", currentMenuItemTitle);
					receivedValues.put("com.brarivio.BrariVio.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

					((TabsActivity) getActivity()).displayFragment("ShoppingCart", "My Basket", true, receivedValues);
				}
			});

			// Only show Shopping Cart if Stripe Publishable Key is present
			String stripePublishableKey = AppManager.getInstance().getStripePublishableKey();
			shoppingCartContainer.setVisibility(stripePublishableKey.isEmpty() ? View.GONE : View.VISIBLE);

			RelativeLayout pickupLocationButton = (RelativeLayout) view.findViewById(R.id.button_pickup_location);
			pickupLocationText = (TextView) view.findViewById(R.id.text_pickup_location);
			pickupLocationButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i("INFO", "Pressed PICKUP LOCATION");
					v.playSoundEffect(SoundEffectConstants.CLICK);

					HashMap<String, String> receivedValues = new HashMap<>();
					// The confirm-location screen gets its own set of return keys, separate from
					// the cart's, and uses the same "Y"/"N" encoding.
					receivedValues.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "Menu");
					receivedValues.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
					receivedValues.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

					((TabsActivity) getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, receivedValues);
				}
			});

			listView = (ListView) view.findViewById(R.id.listview_menu);

			// The position is used directly as an index into menuCategories, which is valid
			// because the adapter is built on that same list.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Log the selected item from ListView
					Log.i("INFO", "Selected Item [" + position + "], Category ID [" + MenuFragment.this.menuCategories.get(position).getCategoryId() + "], Menu Category Title [" + MenuFragment.this.menuCategories.get(position).getTitle() + "], Menu Category Image URL [" + MenuFragment.this.menuCategories.get(position).getImageUrl() + "]");

					view.playSoundEffect(SoundEffectConstants.CLICK);

					MenuCategory selectedMenuCategory = MenuFragment.this.menuCategories.get(position);
					processMenuCategorySelection(selectedMenuCategory);
				}
			});

			// This fills the list on first display, and when there is only one category it may
			// navigate away at once.
			refreshView();

		}
		catch(JSONException e)
		{
			Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		Log.i("INFO", String.format("Inside MenuFragment onStart..."));

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED");
		broadcastReceiver = new MenuFragmentReceiver(this);

		// From API 33, a receiver registered at runtime must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts sent from within the app.
		if(Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			getActivity().registerReceiver(broadcastReceiver, intentFilter);
		}
	}

	@Override
	public void onStop() {

		// Unregistering here pairs with the registration in onStart, so the receiver only
		// refreshes the view while the fragment is started.
		super.onStop();

		Log.i("INFO", String.format("Inside MenuFragment onStop..."));

		// Unregister Broadcast Receiver
		getActivity().unregisterReceiver(broadcastReceiver);
	}

    @Override
    public void onDetach() {

		Log.i("INFO", String.format("Inside MenuFragment onDetach..."));

        super.onDetach();

		// Drops the reference to the host so the detached fragment no longer holds on to it.
		context = null;
    }

	/**
	 * The receiver refreshes the fragment passed to its constructor.
	 */
	public class MenuFragmentReceiver extends BroadcastReceiver {

		private MenuFragment fragment;

		public MenuFragmentReceiver(MenuFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("", "MenuFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

			// Refresh the View when update is received from a webservice call
			if (intent.getAction().equals("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
				// The source extra identifies which request produced the content, and only the
				// menu-refresh source triggers a refresh; any other source is ignored.
				String source = intent.getExtras().getString("com.brarivio.BrariVio.SOURCE");
				if (source.equals("com.brarivio.BrariVio.SOURCE_MENU_REFRESH")) {
					// Refresh View
					fragment.refreshView();
				}
			}
		}
	}


	// =================================
	// METHODS - PRIVATE
	// =================================

	private void processMenuCategorySelection(MenuCategory selectedMenuCategory) {
		Log.i("INFO", "Process Menu Category Selection...");

		// Get the selected category's title and ID
		String menuCategoryTitle = selectedMenuCategory.getTitle();
		// The category title becomes the next screen's title, while the original menu title is
		// sent along under KEY_MENU_ITEM_TITLE.
		String menuCategoryId = selectedMenuCategory.getCategoryId();

		HashMap<String, String> receivedValues = new HashMap<>();
		receivedValues.put("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID", menuCategoryId);
		receivedValues.put("com.brarivio.BrariVio.KEY_MENU_ITEM_TITLE", this.getArguments().getString("MENU_ITEM_TITLE"));
		((TabsActivity) getActivity()).displayFragment("MenuItems", menuCategoryTitle, true, receivedValues);
	}

	private void refreshView() {

		Log.i("INFO", "Refresh View...");

		// The badge is shown only when the cart has items; for example, 3 items shows "3", and an
		// empty cart hides the label.
		boolean showShoppingCartLabel = AppManager.getInstance().shoppingCartItems.size() > 0;
		int labelVisibility = showShoppingCartLabel ? View.VISIBLE : View.GONE;
		shoppingCartItemCountLabel.setText(String.valueOf(AppManager.getInstance().shoppingCartItems.size()));
		shoppingCartItemCountLabel.setVisibility(labelVisibility);

		String pickupLocationTextValue = AppManager.getInstance().getFavoriteLocationName();
		// An empty favourite location name shows the placeholder "[...]" instead of a blank label.
		if (pickupLocationTextValue.equals("")) {
			pickupLocationTextValue = "[...]";
		}
		pickupLocationText.setText(pickupLocationTextValue);

		// Clearing first keeps repeated refreshes from adding the same categories twice.
		menuCategories.clear();
		JSONArray menuDetailsArray = AppManager.getInstance().appContent.optJSONArray("menu");

		// optString returns "" for a missing key, so a category missing a field gets an empty
		// value rather than an exception; a JSON null, however, comes back as the string "null".
		for (int i = 0; i < menuDetailsArray.length(); i++) {
			JSONObject menuDetailProperties = menuDetailsArray.optJSONObject(i);
			menuCategories.add(new MenuCategory(menuDetailProperties.optString("categoryId"), menuDetailProperties.optString("title"), menuDetailProperties.optString("imageUrl")));
		}

		// Populate ListView with Menu Categories
		MenuCategoryArrayAdapter adapter = new MenuCategoryArrayAdapter(context, R.layout.list_row_menu_category, menuCategories);
		// Each refresh sets a new adapter over the same list, so the rows are rebuilt from the
		// current categories.
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	
	    // Skip the Menu Page when there is only one category
	    if (menuCategories.size() == 1) {
            // This check runs on every refresh, including those triggered by the broadcast, so a
            // one-category menu opens its items each time the content reloads.
            processMenuCategorySelection(menuCategories.get(0));
        }
	}
	

	// =================================
	// INNER CLASSES
	// =================================

	public class MenuCategoryArrayAdapter extends ArrayAdapter<MenuCategory> {
		/**
		 * values is the fragment's menuCategories list itself, so a change made by refreshView
		 * shows on the next redraw.
		 */
		private final Context context;
		private final int resourceId;
		private final List<MenuCategory> values;

		public MenuCategoryArrayAdapter(Context context, int resource, List<MenuCategory> values) {
			super(context, resource, values);
			this.context = context;
			this.resourceId = resource;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call instead of reusing convertView, so each row gets
			// fresh views and its own layout listener.
			final View rowView = inflater.inflate(resourceId, parent, false);

			MenuCategory menuCategory = values.get(position);
			String menuCategoryTitle = menuCategory.getTitle();
			String menuCategoryImageUrl = null;
			// Both a Java null and the string "null", which optString produces for a JSON null,
			// count as having no image, and in that case the icon is hidden.
			if (menuCategory.getImageUrl() != null && !"null".equals(menuCategory.getImageUrl())) {
				menuCategoryImageUrl = menuCategory.getImageUrl();
			}

			final ImageView menuCategoryImage = (ImageView) rowView.findViewById(R.id.img_menu_category_icon);
			if (menuCategoryImageUrl != null) {
				menuCategoryImage.setVisibility(View.VISIBLE);
				menuCategoryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

				// The icon gets 5dp rounded corners rather than being cropped to an oval.
				Transformation modifier = new RoundedTransformationBuilder()
						.cornerRadiusDp(5)
						.oval(false)
						.build();

				Picasso.with(context)
						.load(menuCategoryImageUrl)
						.transform(modifier)
						.into(menuCategoryImage);
			} else {
				menuCategoryImage.setVisibility(View.GONE);
			}

			TextView menuCategoryTitleLabel = (TextView) rowView.findViewById(R.id.text_menu_category_title);
			menuCategoryTitleLabel.setText(menuCategoryTitle);

			ImageView menuCategoryChevron = (ImageView) rowView.findViewById(R.id.img_menu_category_chevron);
			// Tints the chevron a mid grey, with each of its red, green and blue channels set to
			// 0xa0.
			menuCategoryChevron.setColorFilter(Color.rgb(0xa0, 0xa0, 0xa0));

			// The thumbnail image will be a square with width equal to 1/4 of the parent
			ViewTreeObserver observer = rowView.getViewTreeObserver();
			// The row width is unknown until layout, so the icon size is set on the first layout
			// pass: a square a quarter of the row wide, for example 270x270 on a 1080 px row.
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {

					// Check if image is visible
					if(menuCategoryImage.getVisibility() == View.VISIBLE) {
						// Adjust Image Dimensions
						int parentWidth = rowView.getWidth();
						int parentHeight = rowView.getHeight();
						int widthToSet = (int) (parentWidth * 0.25);
						int heightToSet = widthToSet;
						Log.i("INFO", "Setting Image Dimensions... Width [" + widthToSet + "], Height [" + heightToSet + "]... Parent Width [" + parentWidth + "], Height [" + parentHeight + "]");

						menuCategoryImage.getLayoutParams().width = widthToSet;
						menuCategoryImage.getLayoutParams().height = heightToSet;
					}

					// The listener removes itself even when the icon is hidden, so it runs only
					// once for each inflated row.
					rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});

			return rowView;
		}
	}

	/**
	 * Holds one category's ID, title and image URL; when built by refreshView, none of these is
	 * null, since optString never returns null.
	 */
	public class MenuCategory {

		private String categoryId;
		private String title;
		private String imageUrl;

		public MenuCategory(String categoryId, String title, String imageUrl) {
			Log.i("INFO", "Creating Menu Category... Category ID [" + categoryId + "], Title [" + title + "], Image URL [" + imageUrl + "]");
			this.categoryId = categoryId;
			this.title = title;
			this.imageUrl = imageUrl;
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
}
