/*
 * Hosts the app's main screen: a bottom bar of tab buttons built from the loaded app content and
 * menu items, and one fragment container whose content is swapped by class name. refreshView
 * either sends the user to LoadingActivity when AppManager has no content or menu items, or builds
 * Home, up to three configured items and More, then shows the initial fragment through
 * displayFragment. Tab clicks, push-notification resumes and a broadcast receiver registered
 * between onStart and onStop all lead into displayFragment, highlightSelectedTab or refreshView.
 * selectedTabIndex is the shared state that decides which button is colored. Back presses,
 * activity results and left swipes are forwarded to the current fragment by reflection when it has
 * a matching public method.
 */
package com.brarivio.BrariVio.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabsActivity extends BaseActivity
{
	/**
	 * Button index of the highlighted tab; getMenuButton compares each new button's index to it,
	 * so it must be set before buttons are built. Home is 0 and configured items start at 1.
	 */
	Integer selectedTabIndex = 0;
	LinearLayout bottomButtonBar;
	View separatorLine;
	BroadcastReceiver broadcastReceiver;
	/**
	 * X positions of the last down and up touch events, kept between dispatchTouchEvent calls to
	 * measure a horizontal swipe.
	 */
	private float touchDownX, touchUpX;

	/**
	 * Tint for the selected button's icon filter and label; notSelectedColor is used for every
	 * other button.
	 */
	int selectedColor = Color.rgb(150, 0, 0);
	int notSelectedColor = Color.rgb(80, 80, 80);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);

		Log.i("", "Inside TabsActivity onCreate... savedInstanceState is null [" + (savedInstanceState == null) + "]");

		// A non-null state means the activity is being recreated, possibly after AppManager lost
		// its data, so the cached JSON in shared preferences is parsed back. Values already in
		// memory are kept and empty strings are skipped. A parse error is only logged, and
		// refreshView then redirects to loading if anything is still null.
		if (savedInstanceState != null)
		{
			try
			{
				SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
				String jsonAppContent = sharedPreferences.getString("JSON_APP_CONTENT", "");
				String jsonMenuItems = sharedPreferences.getString("JSON_MENU_ITEMS", "");

				if (AppManager.getInstance().appContent == null && ! jsonAppContent.isEmpty())
					AppManager.getInstance().appContent = new JSONObject(jsonAppContent);

				if (AppManager.getInstance().menuItems == null && ! jsonMenuItems.isEmpty())
					AppManager.getInstance().menuItems = new JSONArray(jsonMenuItems);
			}
			catch(JSONException ex)
			{
				Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
			}
		}

		bottomButtonBar = findViewById(R.id.bottom_tabs_container);
		separatorLine = findViewById(R.id.separator_line_bottom_tabs);

		// Runs after the views are looked up because refreshView adds buttons to bottomButtonBar
		// and toggles separatorLine.
		refreshView();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.i("", "Inside TabsActivity onStart...");

		// Registered here and unregistered in onStop, so menu-item broadcasts only rebuild the
		// tabs while the activity is started; a new receiver is created on every start.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_MENU_ITEMS_RECEIVED");
		broadcastReceiver = new TabsActivityReceiver(this);
		// From Android 13 an export flag can be passed; RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(broadcastReceiver, intentFilter);

		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String currentAppId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_APP_ID", "");
		String currentLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
		Log.i("", "Network App... Current App ID [" + currentAppId + "], Current Location ID [" + currentLocationId + "]");

		// Runs on every start, but the one-hour limit inside checkAppVersion keeps the prompt from
		// reappearing on each return to the screen.
		checkAppVersion();
	}

	@Override
	protected void onStop()
	{
		Log.i("", "Inside TabsActivity onStop...");

		// Must pair with the registration in onStart; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(broadcastReceiver);

		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.i("INFO", "Inside TabsActivity onPause...");

		// Cleared on each pause so that onResume redirects to Messages only once per time the flag
		// is set.
		AppManager.getInstance().openedPushNotification = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		Log.i("INFO", "Inside TabsActivity onRestart...");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i("INFO", "Inside TabsActivity onResume...");

		// When the flag is set, Messages replaces the current fragment with a back button, and
		// highlightSelectedTab("more") marks the More button.
		if (AppManager.getInstance().openedPushNotification)
		{
			Log.i("INFO", "Navigate to Messages View Since Push Notification Was Opened");

			displayFragment("Messages", AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_MENU_ITEM_MESSAGES"), true, null);
			highlightSelectedTab("more");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// Only the fragment currently in the container receives the result.
		Fragment fragmentInView = getFragmentManager().findFragmentById(R.id.fragment_container);
		Log.i("INFO", "Inside TabsActivity onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode +
				"], Current Fragment [" + fragmentInView.toString() + "]");

		try
		{
			// getMethod finds only public methods, inherited ones included; any lookup or
			// invocation failure is caught and logged, so the result is dropped instead of
			// crashing.
			Method method = fragmentInView.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
			Log.i("INFO", "Found Method [" + method.toString() + "]... Invoking It...");

			method.invoke(fragmentInView, requestCode, resultCode, intent);
		}
		catch(Exception ex)
		{
			Log.e("ERROR", "Unable to Find Method [onActivityResult]");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.i("INFO", "Inside TabsActivity onSaveInstanceState...]");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		Log.i("INFO", "Inside TabsActivity onRestoreInstanceState...");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent touchevent)
	{
		// Only X coordinates are tracked; a gesture counts as a swipe when the down and up points
		// are more than 200 pixels apart horizontally.
		if (touchevent.getAction() == MotionEvent.ACTION_DOWN)
			touchDownX = touchevent.getX();
		else if (touchevent.getAction() == MotionEvent.ACTION_UP)
		{
			touchUpX = touchevent.getX();

			float deltaX = touchDownX - touchUpX;
			if (Math.abs(deltaX) > 200)
			{
				// left or right
				if (deltaX > 0) // right to left swipe
				{
					// Example: down at x=700 and up at x=400 gives deltaX 300, over the threshold
					// and positive, so the fragment's public swipeLeft method runs if it has one.
					// Left-to-right swipes (negative deltaX) are not handled.
					Fragment fragmentInView = getFragmentManager().findFragmentById(R.id.fragment_container);
					if (fragmentInView != null)
					{
						Log.i("INFO", "Swipe Left Detected... Current Fragment [" + fragmentInView.toString() + "], Delta X [" + deltaX + "]");

						try
						{
							Method method = fragmentInView.getClass().getMethod("swipeLeft");
							method.invoke(fragmentInView);
						}
						catch(Exception ex)
						{
							Log.e("ERROR", "Unable to Find Method [swipeLeft]");
						}
					}
				}
			}
		}

		// The event is always passed on, so the views below still get every touch, swipes
		// included.
		return super.dispatchTouchEvent(touchevent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Log.i("INFO", "Inside TabsActivity onConfigurationChanged... Orientation [" + newConfig.orientation + "] (ORIENTATION_LANDSCAPE = 2, ORIENTATION_PORTRAIT = 1)");
	}

	@Override
	public void onBackPressed()
	{
		Log.i("INFO", "Inside TabsActivity onBackPressed...");

		// Let the current fragment handle the back press if it provides an onBackPressed method
		Fragment currentFragmentInView = getFragmentManager().findFragmentById(R.id.fragment_container);
		// Set only when the fragment's public onBackPressed was found and ran without throwing;
		// then the fragment owns the back action and the activity does nothing more.
		boolean backPressHandled = false;

		if (currentFragmentInView != null)
		{
			Log.i("INFO", "Current Fragment [" + currentFragmentInView.getClass().getSimpleName() + "]");

			try
			{
				Method method = currentFragmentInView.getClass().getMethod("onBackPressed");
				method.invoke(currentFragmentInView);

				backPressHandled = true;
			}
			catch(Exception ex)
			{
				Log.e("ERROR", "Unable to Find Method [onBackPressed]");
			}
		}

		if (! backPressHandled)
		{
			// displayFragment never adds to the back stack, so the default handling has no
			// fragment to pop and finishes the activity.
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i("INFO", "Inside TabsActivity onDestroy...");
	}

	/**
	 * Lets other code reach the tab buttons built by refreshView.
	 */
	public LinearLayout getBottomButtonBar()
	{
		return bottomButtonBar;
	}

	/**
	 * Compares the hard-coded version 2.1.0 with app.androidVersion from the loaded content and,
	 * when the latter is higher and more than an hour has passed since the last prompt, shows a
	 * dialog whose OK button opens the store page. Nothing happens until app content is loaded.
	 */
	private void checkAppVersion()
	{
		Log.i("", "Check App Version");

		Context applicationContext = getApplicationContext();
		boolean versionOutdated = false;

		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		boolean appContentLoaded = (AppManager.getInstance().appContent != null);

		if (appContentLoaded)
		{
			String latestAndroidVersion = AppManager.getInstance().appContent.optJSONObject("app").optString("androidVersion");

			// Dots are removed and the longer digit string is cut to the shorter one's length
			// before comparing as integers. Example: latest 2.2 gives 22, current 210 becomes 21,
			// and 21 < 22 marks the app outdated; latest 2.1 gives 21, equal, so no prompt.
			String currentVersion = "2.1.0".replace(".", "");
			String latestVersion = latestAndroidVersion.replace(".", "");
			if (currentVersion.length() > latestVersion.length())  // truncate to equal length for comparison
				currentVersion = currentVersion.substring(0, latestVersion.length());
			if (latestVersion.length() > currentVersion.length())  // truncate to equal length for comparison
				latestVersion = latestVersion.substring(0, currentVersion.length());

			// Integer.valueOf throws NumberFormatException for an empty or non-numeric string.
			// A missing latest version leaves versionOutdated false.
			if (! latestVersion.isEmpty())
			{
				int intCurrentVersion = Integer.valueOf(currentVersion).intValue();
				int intLatestVersion = Integer.valueOf(latestVersion).intValue();

				if (intCurrentVersion < intLatestVersion)
					versionOutdated = true;
			}

			String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

			// Defaults to 0 when no prompt was ever shown, so the first outdated check passes the
			// hour test.
			Long lastTimeUpdatePromptDisplayed = sharedPreferences.getLong("com.brarivio.BrariVio.KEY_TIMESTAMP_OF_LAST_UPDATE_PROMPT", 0);
			Long currentTimestamp = new Date().getTime();

			Log.i("", "Current App Version [" + currentVersion + "], Latest App Version [" + latestVersion + "], Milliseconds Since Last Prompt [" + (currentTimestamp-lastTimeUpdatePromptDisplayed) + "], Version Outdated [" + versionOutdated + "]");
			if (versionOutdated && (currentTimestamp - lastTimeUpdatePromptDisplayed) > (60 * 60 * 1000))  // more than an hour since last time prompt was displayed
			{
				AlertDialog alertDialog = new AlertDialog.Builder(TabsActivity.this).create();

				alertDialog.setTitle("\"" + appName + "\" Is Out of Date");
				alertDialog.setMessage("You are currently running version 2.1.0" +
						" and the latest version is " + AppManager.getInstance().appContent.optJSONObject("app").optString("androidVersion") + ", so your app may not function as expected.\n\nPlease go to the Google Play Store and click the Update button.");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								displayGooglePlayStoreAppPage();
							}
						});
				alertDialog.show();

				// The time is stored when the dialog is shown, not when it is dismissed; commit
				// writes synchronously, so a quick restart already sees it.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putLong("com.brarivio.BrariVio.KEY_TIMESTAMP_OF_LAST_UPDATE_PROMPT", currentTimestamp);
				editor.commit();
			}
		}
	}

	/**
	 * Opens googlePlayStoreUrl from app content with a VIEW intent, leaving the system to choose
	 * the app that handles the link.
	 */
	private void displayGooglePlayStoreAppPage()
	{
		String googlePlayStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");
		Log.i("", "Display Google Play Store App Page... URL [" + googlePlayStoreUrl + "]");

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(googlePlayStoreUrl));
		startActivity(intent);
	}

	/**
	 * Rebuilds the whole tab bar and shows the initial fragment; called from onCreate and again by
	 * the receiver when menu items are refreshed.
	 */
	private void refreshView()
	{
		boolean appContentLoaded = (AppManager.getInstance().appContent != null);
		boolean menuItemsLoaded = (AppManager.getInstance().menuItems != null);

		Log.i("", "Tab Activity Refresh View... App Content Loaded [" + appContentLoaded + "], Menu Items Loaded [" + menuItemsLoaded + "]");

		if (! appContentLoaded || ! menuItemsLoaded)
		{
			// Nothing is built in this branch: the tab bar stays empty and this activity remains
			// underneath LoadingActivity.
			Intent intent = new Intent(this, LoadingActivity.class);
			startActivity(intent);
		}
		else
		{
			// Shared by every button: the clicked button's MenuItem tag supplies its index and
			// fragment id, each button is recolored by comparing its position in the bar to that
			// index, and the fragment is shown without a back button.
			View.OnClickListener tabClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					selectedTabIndex = ((MenuItem) view.getTag()).getButtonIndex();
					String menuItemName = ((MenuItem) view.getTag()).getMenuItemName();
					String menuItemFragmentId = ((MenuItem) view.getTag()).getFragmentId();
					Log.i("INFO", "Clicked Menu Item [" + selectedTabIndex + "], ID [" +
							((MenuItem) view.getTag()).getMenuItemId() + "], Fragment ID [" + menuItemFragmentId + "]");

					view.playSoundEffect(SoundEffectConstants.CLICK);

					LinearLayout buttonBar = findViewById(R.id.bottom_tabs_container);
					for (int i = 0; i < buttonBar.getChildCount(); i++)
					{
						LinearLayout menuItemButton = (LinearLayout) buttonBar.getChildAt(i);

						int color = (selectedTabIndex == i ? selectedColor : notSelectedColor);
						ImageView iv = (ImageView) menuItemButton.getChildAt(0);
						iv.setColorFilter(color);
						TextView tv = (TextView) menuItemButton.getChildAt(1);
						tv.setTextColor(color);
					}

					displayFragment(menuItemFragmentId, menuItemName, false, null);
				}
			};

			// Clears buttons from an earlier build so a refresh from the receiver doesn't
			// duplicate them.
			bottomButtonBar.removeAllViews();

			// defaultFeatureId picks which configured item opens first; homeFragmentId names the
			// Home tab's fragment and falls back to HomeDashboard when empty.
			String appDefaultFeatureId = AppManager.getInstance().appContent.optJSONObject("styles").optString("defaultFeatureId");
			String appHomeNavFragmentId = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeFragmentId");
			if (appHomeNavFragmentId == null || appHomeNavFragmentId.isEmpty())
				appHomeNavFragmentId = "HomeDashboard";
			String initialFragmentId = appHomeNavFragmentId;

			JSONArray customMenuItems = AppManager.getInstance().menuItems;

			// Determine the default tab before any buttons are created so it is highlighted
			for (int i=0; i < customMenuItems.length() && i < 3; i++)
			{
				// Only the first three records are scanned, the same ones that get buttons. A
				// match sets selectedTabIndex to i + 1 because index 0 is Home; for example a
				// defaultFeatureId equal to the second record's id selects index 2 and its
				// fragment. With no match selectedTabIndex keeps its current value, 0 on the first
				// build.
				JSONObject menuItemRecord = customMenuItems.optJSONObject(i);
				String fragmentId = menuItemRecord.optString("fragmentId");
				// Contact is mapped the same way as in the button loop below, so the initial
				// fragment matches the one its button opens.
				if (fragmentId.equals("Contact"))
				{
					if (AppManager.getInstance().getLocationGroupCount() > 1)
						fragmentId = "LocationGroups";
					else
						fragmentId = "Locations";
				}

				if (appDefaultFeatureId != null && ! appDefaultFeatureId.isEmpty())
				{
					if (appDefaultFeatureId.equals(menuItemRecord.optString("id")))
					{
						selectedTabIndex = i + 1;
						initialFragmentId = fragmentId;
					}
				}
			}

			boolean appMenuTitleShowAllCaps = false;
			// Only the exact value Y turns on upper-case titles, and only for Home and More;
			// configured titles are used as given.
			String appMenuItemTitleAllCaps = AppManager.getInstance().appContent.optJSONObject("styles").optString("menuItemTitleAllCaps");
			if (appMenuItemTitleAllCaps != null && "Y".equals(appMenuItemTitleAllCaps))
				appMenuTitleShowAllCaps = true;

			// Create the Home Button Menu Item
			int menuItemIndex = 0;
			String menuItemTitle = (appMenuTitleShowAllCaps ? "HOME" : "Home");
			// Home always takes index 0 and the id home, which also names its drawable icon.
			MenuItem menuItem = new MenuItem(menuItemIndex, "home", menuItemTitle, appHomeNavFragmentId, null);
			LinearLayout menuItemButton = getMenuButton(menuItem);
			menuItemButton.setTag(menuItem);
			menuItemButton.setOnClickListener(tabClickListener);
			bottomButtonBar.addView(menuItemButton);

			for (int i=0; i < customMenuItems.length() && i < 3; i++)
			{
				JSONObject menuItemRecord = customMenuItems.optJSONObject(i);
				menuItemIndex++;

				Log.i("", "Menu Item... ID [" + menuItemRecord.optString("id") + "], NAME [" + menuItemRecord.optString("featureName") +
						"], FRAGMENT ID [" + menuItemRecord.optString("fragmentId") + "], IMAGE URL [" + menuItemRecord.optString("imageUrl") + "]");
				String fragmentId = menuItemRecord.optString("fragmentId");
				if (fragmentId.equals("Contact"))
				{
					// Contact View is being phased out, use LocationGroups or Locations instead
					if (AppManager.getInstance().getLocationGroupCount() > 1)
						fragmentId = "LocationGroups";
					else
						fragmentId = "Locations";
				}
				// The three payment-related ids get the configured payment processor's name
				// appended, so each processor has its own fragment class; at most one of these
				// four checks matches.
				if ("Balance".equals(fragmentId))
				{
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE)
						fragmentId += "Stripe";
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX)
						fragmentId += "Realex";
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS)
						fragmentId += "Moneris";
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.OPENEDGE)
						fragmentId += "OpenEdge";
				}
				if ("GiftCard".equals(fragmentId))
				{
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE)
						fragmentId += "Stripe";
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX)
						fragmentId += "Realex";
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS)
						fragmentId += "Moneris";
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.OPENEDGE)
						fragmentId += "OpenEdge";
				}
				if ("NayaxMachines".equals(fragmentId))
				{
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE)
						fragmentId += "Stripe";
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX)
						fragmentId += "Realex";
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS)
						fragmentId += "Moneris";
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.OPENEDGE)
						fragmentId += "OpenEdge";
				}
				// Class.forName only checks that the fragment class exists. A missing class skips
				// the record without a button, but menuItemIndex was already incremented, so that
				// index is not reused.
				String className = getPackageName() + ".fragments." + fragmentId + "Fragment";
				try
				{
					Class.forName(className);

					// The stored fragment id already carries any suffix; displayFragment's suffix
					// checks compare for exact equality, so nothing is appended twice.
					menuItem = new MenuItem(menuItemIndex, menuItemRecord.optString("id"), menuItemRecord.optString("featureName"),
						fragmentId, menuItemRecord.optString("imageUrl"));
				}
				catch(Exception ex)
				{
					Log.e("ERROR", "-----------------------\nMissing Fragment Class [" + className + "]\n-----------------------");
					continue;
				}

				menuItemButton = getMenuButton(menuItem);
				menuItemButton.setTag(menuItem);
				menuItemButton.setOnClickListener(tabClickListener);
				bottomButtonBar.addView(menuItemButton);
			}

			// Create the More Button Menu Item
			menuItemIndex++;
			// More takes the index after the last configured record and the id more, which
			// highlightSelectedTab falls back to.
			menuItemTitle = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_MENU_ITEM_MORE");
			menuItemTitle = (appMenuTitleShowAllCaps ? menuItemTitle.toUpperCase() : menuItemTitle);
			menuItem = new MenuItem(menuItemIndex, "more", menuItemTitle, "More", null);
			menuItemButton = getMenuButton(menuItem);
			menuItemButton.setTag(menuItem);
			menuItemButton.setOnClickListener(tabClickListener);
			bottomButtonBar.addView(menuItemButton);

			// The initial fragment gets an empty title and no back button.
			String currentFragmentId = initialFragmentId;
			String menuTitle = "";

			displayFragment(currentFragmentId, menuTitle, false, null);
		}
	}

	/**
	 * Matches the given value against each button's menu item id (home, more or a configured id),
	 * not its fragment id. The matching button is colored and its position stored in
	 * selectedTabIndex; if no button before More matches, More is highlighted instead. Example:
	 * both "more" and an id with no tab select the last button.
	 */
	public void highlightSelectedTab(String menuItemFragmentId)
	{
		Log.i("INFO", "Highlight Selected Tab... Menu Item ID [" + menuItemFragmentId + "]");

		boolean foundMenuItem = false;

		// Reset the visual state of the button bar
		int buttonBarCount = bottomButtonBar.getChildCount();

		for (int i = 0; i < buttonBarCount; i++)
		{
			LinearLayout menuItemButton = (LinearLayout) bottomButtonBar.getChildAt(i);
			MenuItem menuItem = (MenuItem) menuItemButton.getTag();
			String fragmentId = menuItem.getMenuItemId();

			int color = notSelectedColor;
			if (menuItemFragmentId.equals(fragmentId))  // highlight current button
			{
				color = selectedColor;
				selectedTabIndex = i;
				foundMenuItem = true;
			}
			else if (! foundMenuItem && fragmentId.equals("more"))
			{
				color = selectedColor;
				selectedTabIndex = i;
				foundMenuItem = true;
			}

			ImageView iv = (ImageView) menuItemButton.getChildAt(0);
			iv.setColorFilter(color);
			TextView tv = (TextView) menuItemButton.getChildAt(1);
			tv.setTextColor(color);
		}
	}

	/**
	 * Replaces the container's fragment with a new instance of <package>.fragments.<id>Fragment,
	 * created through its public no-argument constructor, and passes the id, title, back-button
	 * flag and parameter map as arguments. Ids ending in FullScreen hide the tab bar and
	 * separator; any other id shows them again.
	 */
	public void displayFragment(String fragmentId, String menuItemTitle, boolean includeBackButton, HashMap parameters)
	{
		Log.i("INFO", "Display Fragment [" + fragmentId + "], Title [" + menuItemTitle + "], Include Back Button [" + includeBackButton + "]");

		// Checked before any suffix is added, so visibility follows the id as passed in.
		boolean showSeparatorLine = ! fragmentId.endsWith("FullScreen");
		int visibility = (showSeparatorLine ? View.VISIBLE : View.GONE);
		separatorLine.setVisibility(visibility);
		bottomButtonBar.setVisibility(visibility);

		if ("Balance".equals(fragmentId))
		{
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE)
				fragmentId += "Stripe";
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX)
				fragmentId += "Realex";
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS)
				fragmentId += "Moneris";
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.OPENEDGE)
				fragmentId += "OpenEdge";
		}
		if ("GiftCard".equals(fragmentId))
		{
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE)
				fragmentId += "Stripe";
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX)
				fragmentId += "Realex";
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS)
				fragmentId += "Moneris";
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.OPENEDGE)
				fragmentId += "OpenEdge";
		}
		if ("NayaxMachines".equals(fragmentId))
		{
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE)
				fragmentId += "Stripe";
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX)
				fragmentId += "Realex";
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS)
				fragmentId += "Moneris";
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.OPENEDGE)
				fragmentId += "OpenEdge";
		}
		// Example: Balance with one of the four listed processors configured becomes Balance plus
		// that processor's name, giving <package>.fragments.Balance<name>Fragment; any other
		// processor leaves Balance unchanged.
		String className = getPackageName() + ".fragments." + fragmentId + "Fragment";
		try
		{
			Bundle bundle = new Bundle();
			bundle.putString("FRAGMENT_ID", fragmentId);
			bundle.putString("MENU_ITEM_TITLE", menuItemTitle);
			bundle.putBoolean("INCLUDE_BACK_BUTTON", includeBackButton);
			// A null map is stored as null.
			bundle.putSerializable("BUNDLE_PARAMETERS_MAP", parameters);

			// Any failure here, such as an unknown class or one that isn't a Fragment, is caught
			// and logged, leaving the current fragment shown but the visibility change above
			// already applied.
			Fragment fragment = (Fragment) Class.forName(className).newInstance();
			fragment.setArguments(bundle);

			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, fragment);
			// The transaction isn't added to the back stack, so each call removes the previous
			// fragment.
			fragmentTransaction.commit();
		}
		catch (Exception ex)
		{
			Log.e("ERROR", "Error Creating Class Instance for [" + menuItemTitle + "], Error [" + ex.getLocalizedMessage() + "], Class Name [" + className + "]");
		}
	}

	/**
	 * Builds one tab as a vertical layout with an icon above a single-line label, both tinted by
	 * whether the item's index equals selectedTabIndex. Zero width with a weight of 1 makes all
	 * buttons share the bar's width evenly.
	 */
	public LinearLayout getMenuButton(MenuItem menuItem)
	{
		int tabColor;

		if (menuItem.getButtonIndex() == selectedTabIndex)
			tabColor = selectedColor;
		else
			tabColor = notSelectedColor;

		int horizontalMargin = AppManager.getInstance().getPixelValueFromDpValue(3);
		int verticalMargin = AppManager.getInstance().getPixelValueFromDpValue(4);
		int iconSize = AppManager.getInstance().getPixelValueFromDpValue(30);

		LinearLayout menuItemLayout = new LinearLayout(this);
		menuItemLayout.setOrientation(LinearLayout.VERTICAL);
		menuItemLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		menuItemLayout.setBackgroundColor(Color.argb(204, 230, 230, 230));
		menuItemLayout.setPadding(horizontalMargin, verticalMargin * 2, horizontalMargin, verticalMargin);
		menuItemLayout.setClickable(true);
		menuItemLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		ImageView ivIcon = new ImageView(this);
		// An image URL containing http is loaded asynchronously by Picasso; otherwise a drawable
		// named after the menu item id is looked up, and 0 means none exists, leaving the icon
		// blank. The tint applies in both cases.
		if (menuItem.getImageUrl() != null && menuItem.getImageUrl().indexOf("http") >= 0)  // custom image provided, display that
		{
			ivIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Picasso.with(this).load(menuItem.getImageUrl()).into(ivIcon);
		}
		else
		{
			int resourceId = getResources().getIdentifier(menuItem.getMenuItemId(), "drawable", this.getPackageName());
			if (resourceId != 0)
				ivIcon.setImageResource(resourceId);
		}
		ivIcon.setColorFilter(tabColor);
		ivIcon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize, 3));

		TextView textView = new TextView(this);
		textView.setText(menuItem.getMenuItemName());
		textView.setPadding(0, verticalMargin, 0, 0);
		textView.setAllCaps(false);
		textView.setGravity(Gravity.CENTER);
		textView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		// Long names are cut to one line with an ellipsis at the end.
		textView.setMaxLines(1);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setTextColor(tabColor);
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

		menuItemLayout.addView(ivIcon);
		menuItemLayout.addView(textView);

		return menuItemLayout;
	}

	//#################### Inner Classes #########################################################################################
	public class TabsActivityReceiver extends BroadcastReceiver
	{
		/**
		 * Held so a broadcast can rebuild that activity's tabs.
		 */
		private TabsActivity activity;

		public TabsActivityReceiver(TabsActivity tabsActivity)
		{
			this.activity = tabsActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String source = intent.getStringExtra("com.brarivio.BrariVio.SOURCE");
			Log.i("", "TabsActivityReceiver Got Intent Action [" + intent.getAction() + "], Source [" + source + "]");

			// Only the location-refresh source triggers a rebuild; other sources of the same
			// action are logged and ignored.
			if ("com.brarivio.BrariVio.WEB_SERVICE_MENU_ITEMS_RECEIVED".equals(intent.getAction()))
			{
				if ("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_REFRESH".equals(source))
					activity.refreshView();
			}
		}
	}

	/**
	 * Describes one tab and is stored as the button's tag, so click handling and highlighting read
	 * it back from the view.
	 */
	public class MenuItem
	{
		/**
		 * Order value used for coloring: Home 0, configured items from 1, More after them.
		 */
		private int buttonIndex;
		/**
		 * Id such as home or more; also the drawable name for the icon and the key
		 * highlightSelectedTab matches.
		 */
		private String menuItemId;
		private String menuItemName;
		private String fragmentId;
		private String imageUrl;

		public MenuItem(int index, String menuItemId, String menuItemName, String menuItemFragmentId, String imageUrl)
		{
			this.buttonIndex = index;
			this.menuItemId = menuItemId;
			this.menuItemName = menuItemName;
			this.fragmentId = menuItemFragmentId;
			this.imageUrl = imageUrl;
		}

		//<== Getters
		public int getButtonIndex() { return this.buttonIndex; }
		public String getMenuItemId() { return this.menuItemId; }
		public String getMenuItemName() { return this.menuItemName; }
		public String getFragmentId() { return this.fragmentId; }
		public String getImageUrl() { return this.imageUrl; }
	}
}
