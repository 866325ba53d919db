/*
 * Shows the user's vehicle, fetches the car wash membership plans offered for the chosen location,
 * and lets the user pick a different plan before continuing to billing. The plan fetch runs
 * through Volley. Its response is turned into MembershipPlan objects in loadMembershipPlans, and
 * MembershipPlanArrayAdapter draws each one as a row. Tapping a row writes the plan into the
 * selectedPlan* fields, then refreshMembershipPlans redraws the list and enables the continue
 * button only for a plan other than the current one. Continue adds the selection to the arguments
 * map and opens the billing fragment. The cancel button either opens a cancel fragment or composes
 * a cancellation email, depending on configuration.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubUpdatePlanFragment extends Fragment {

	/**
	 * Host context, set by whichever onAttach overload runs and cleared in onDetach; callers fall
	 * back to the AppManager application object when it is null.
	 */
	Context context;

	TextView infoMessage;
	FrameLayout frameLayout;
	/**
	 * Rebuilt on every call to loadMembershipPlans, always wrapping the same membershipPlans list.
	 */
	MembershipPlanArrayAdapter membershipPlanArrayAdapter;
	ListView listView;
	Button continueButton;
	
	/**
	 * Raw plan array from the web service; the response listener stores it before calling
	 * loadMembershipPlans, which reads it.
	 */
	JSONArray jsonCarWashMembershipPlans;
	
	/**
	 * Cleared and refilled on each load rather than replaced, so the list instance held by the
	 * adapter stays the one that is updated.
	 */
	ArrayList<MembershipPlan> membershipPlans = new ArrayList<MembershipPlan>();
	
	/**
	 * Null until the user taps a row. While null, rows highlight the current plan id from the
	 * arguments and the continue button stays disabled.
	 */
	String selectedPlanId = null;
	/**
	 * These four are set together with selectedPlanId in the row click handler and are only read
	 * by the continue button, which copies them into the arguments map.
	 */
	String selectedPlanName = null;
	String selectedPlanMonthlyPrice = null;
	String selectedPlanBillingFrequency = null;
	String selectedPlanApplySalesTax = null;
	
	/**
	 * Either overload may be called depending on platform level; both go through
	 * onAttachToContext, so the context field is set whichever one runs.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Context)...");
		
		onAttachToContext(context);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Activity)...");
		
		onAttachToContext(activity);
	}
	
	/**
	 * Both attach overloads share this one store, so the context field has a single assignment
	 * path.
	 */
	private void onAttachToContext(Context context) {

		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

		Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreateView...");

		return layoutInflater.inflate(R.layout.fragment_car_wash_member_club_update_plan, container, false);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {

		Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onViewCreated...");
		
		// Requires arguments that hold a serializable HashMap under this key. The map is final
		// because the cancel click listener reads the selected plan name from it later.
		final HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		
		String sVehicleMake = (String)parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_MAKE");
		String sVehicleModel = (String)parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_MODEL");
		String sVehicleColor = (String)parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_COLOR");
		String sLicensePlateNumber = (String)parametersMap.get("com.brarivio.BrariVio.KEY_LICENSE_PLATE_NUMBER");
		
		// The background is loaded asynchronously into an ImageView that is never added to the
		// layout. It only holds the decoded image until the callback copies its drawable onto
		// frameLayout.
		final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
		final ImageView backgroundImage = new ImageView(view.getContext());

		// Assigned before the Picasso call because the success callback reads this field.
		frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_member_club_update_plan_container);

		Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

			@Override
			public void onSuccess() {

				Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
				frameLayout.setBackground(backgroundImage.getDrawable());
			}

			@Override
			public void onError() {

				// On failure the container keeps whatever background its layout defines.
				Log.i("INFO", "Failed to Load Background Image with Picasso...");

				// Do Nothing
			}
		});
		
		// For Body Text Color
		String bodyTextColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
		// The configured colour is used only if it contains "rgb"; a value such as "blue" or an
		// empty string falls back to black.
		int bodyTextColor = (!bodyTextColorString.isEmpty() && bodyTextColorString.indexOf("rgb") >= 0) ? AppManager.getInstance().getColorWithRGB(bodyTextColorString) : Constants.COLOR_BLACK;

		// Goes straight back to the summary fragment without passing any parameters.
		ImageView backButton = (ImageView)view.findViewById(R.id.img_car_wash_member_club_update_plan_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				Log.i("INFO", "Pressed BACK");

				view.playSoundEffect(SoundEffectConstants.CLICK);
				((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
			}
		});
		
		// Example: make "Honda", model "Civic", colour "Blue" and an empty plate give "Honda Civic
		// Blue"; plate "ABC123" gives "Honda Civic Blue (ABC123)".
		String sVehicleDescription = "";
		
		if (sLicensePlateNumber.isEmpty())
			sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
		else
			sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
		
		TextView vehicleInfo = (TextView)view.findViewById(R.id.text_car_wash_member_club_vehicle_description);
		vehicleInfo.setText(sVehicleDescription);
		vehicleInfo.setTextColor(bodyTextColor);
		
		infoMessage = (TextView)view.findViewById(R.id.text_car_wash_member_club_info_message);		
		listView = (ListView)view.findViewById(R.id.listview_membership_plans);
		
		// Called before continueButton is assigned below. The response path ends in
		// refreshMembershipPlans, which uses continueButton, so this relies on Volley delivering
		// the response after onViewCreated has returned.
		getCarWashMemberPlans();
		
		continueButton = (Button)view.findViewById(R.id.button_update_plan_continue);
		continueButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE"));
		continueButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				Log.i("INFO", "Pressed CONTINUE!");

				view.playSoundEffect(SoundEffectConstants.CLICK);

				// Add Parameters to Bundle
				HashMap<String, Object> bundleParameters = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
				
				bundleParameters.put("com.brarivio.BrariVio.KEY_UPDATED_PLAN_ID", selectedPlanId);
				bundleParameters.put("com.brarivio.BrariVio.KEY_UPDATED_PLAN_NAME", selectedPlanName);
				bundleParameters.put("com.brarivio.BrariVio.KEY_UPDATED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);
				bundleParameters.put("com.brarivio.BrariVio.KEY_UPDATED_PLAN_BILLING_FREQUENCY", selectedPlanBillingFrequency);
				bundleParameters.put("com.brarivio.BrariVio.KEY_UPDATED_PLAN_APPLY_SALES_TAX", selectedPlanApplySalesTax);
				
				((TabsActivity)getActivity()).displayFragment("CarWashMemberClubUpdateBillingStripe", "", true, bundleParameters);
			}
		});
		
		String enableCancelMembership = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableCancelMembership");
		// A missing or empty setting is treated as "N", so the cancel button is hidden unless the
		// value is exactly "Y".
		if (enableCancelMembership == null || enableCancelMembership.isEmpty()) enableCancelMembership = "N";
		
		int enableCancelMembershipInt = (enableCancelMembership.equals("Y")) ? View.VISIBLE : View.GONE;
		String cancelMembershipTextString = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN");
		
		Button cancelMembershipButton = (Button)view.findViewById(R.id.button_cancel_plan);
		cancelMembershipButton.setVisibility(enableCancelMembershipInt);
		cancelMembershipButton.setText(cancelMembershipTextString);
		cancelMembershipButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				Log.i("INFO", "Pressed CANCEL PLAN!");

				view.playSoundEffect(SoundEffectConstants.CLICK);
				
				// Read at click time rather than at view creation. Any value other than exactly
				// "email", including an empty one, takes the in-app cancel path.
				String cancelMembershipMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("cancelMembershipMethod");
				Log.i("INFO", "Cancel Membership Method [" + cancelMembershipMethod + "]");
				
				if (cancelMembershipMethod.isEmpty() || !cancelMembershipMethod.equals("email")) {

					// Get Parameters from Bundle
					HashMap<String, Object> bundleParameters = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
					
					((TabsActivity)getActivity()).displayFragment("CarWashMemberClubCancelPlan", "", true, bundleParameters);
				}
				
				else {

					// The recipient comes from the app content's contact section. User details
					// come from shared preferences, defaulting to empty strings and "App User" for
					// the first name.
					String appMarketingCompanyEmailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
					
					SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
					String sEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
					String sPhoneNumber = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_PHONE_NUMBER", "");
					String sFirstName = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "App User");
					
					String sVehicleDescription = "";
					
					if (sLicensePlateNumber.isEmpty())
						sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
					else
						sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
					
					// Reads the plan name of the membership currently held, from the arguments,
					// not the row the user may have tapped on this screen.
					String appName = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_NAME");
					
					String subject = "Cancellation Request from " + sFirstName;
							
					// The body is built as HTML. Html.fromHtml below turns the bold labels and
					// line breaks into styled text for EXTRA_TEXT.
					String body = "Please cancel my wash club membership which has the following information:<br /><br />"
									+ "<strong>Plan Name</strong>: " + appName + "<br /><br />"
									+ "<strong>Vehicle</strong>: " + sVehicleDescription + "<br /><br />"
									+ "<strong>Email</strong>: " + sEmailAddress + "<br /><br />"
									+ "<strong>Phone Number</strong>: " + sPhoneNumber + "<br /><br />"
									+ "Thank you,<br />" + sFirstName;
					
					// When no phone number is stored, the body is rebuilt without the phone line,
					// so the email never shows an empty phone field.
					if (sPhoneNumber.isEmpty())
						body = "Please cancel my wash club membership which has the following information:<br /><br />"
								+ "<strong>Plan Name</strong>: " + appName + "<br /><br />"
								+ "<strong>Vehicle</strong>: " + sVehicleDescription + "<br /><br />"
								+ "<strong>Email</strong>: " + sEmailAddress + "<br /><br />"
								+ "Thank you,<br />" + sFirstName;
									
	                Intent emailIntent = new Intent(Intent.ACTION_SEND);
	 
	                // Set Email Type to MIME Type
	                emailIntent.setType("text/email");
	                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { appMarketingCompanyEmailAddress });
	 
	                // Set Subject
	                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
	 
	                // Invoke Email Application
	                startActivity(Intent.createChooser(emailIntent, "Send Email"));
				}	                
			}
		});	
		
		TextView titleTextView = (TextView)view.findViewById(R.id.top_toolbar_car_wash_member_club_update_plan_title);
		String defaultTitleText = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN");
		String titleText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubUpdatePlanToolbarTitle");
		// A non-empty toolbar title from the app content overrides the localized default.
		titleTextView.setText((!titleText.isEmpty()) ? titleText : defaultTitleText);
	}
	
	@Override
	public void onStart() {

		Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStart...");
		
		super.onStart();
	}

	@Override
	public void onStop() {

		Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStop...");
		
		super.onStop();
	}
	
	@Override
	public void onDetach() {

		Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onDetach...");
		
		super.onDetach();
		
		// Cleared so later adapter and list code falls back to the activity or the AppManager
		// application object instead of a detached context.
		this.context = null;
	}
	
	/**
	 * Rebuilds the plan list from jsonCarWashMembershipPlans, attaches a fresh adapter while
	 * keeping the scroll position, then updates the continue button. optString returns an empty
	 * string for any missing key, so a plan lacking a field still produces a row.
	 */
	private void loadMembershipPlans() {
		
		Log.i("INFO", "Load Membership Plans...");

		// Clear Membership Plans
		membershipPlans.clear();
		
		JSONObject jsonCarWashMembershipPlan = null;
		
		for (int i = 0 ; i < jsonCarWashMembershipPlans.length() ; ++i) {
			
			// Get JSON object from array
			jsonCarWashMembershipPlan = jsonCarWashMembershipPlans.optJSONObject(i);
			
			// Car Wash Membership Plan Information
			String sPlanId = jsonCarWashMembershipPlan.optString("planId");
			String sPlanName = jsonCarWashMembershipPlan.optString("planName");
			String sPlanMonthlyPrice = jsonCarWashMembershipPlan.optString("planMonthlyPrice");
			String sPlanDescription = jsonCarWashMembershipPlan.optString("planDescription");
			String sGradientTopColor = jsonCarWashMembershipPlan.optString("gradientTopColor");
			String sGradientBottomColor = jsonCarWashMembershipPlan.optString("gradientBottomColor");
			String sTextColor = jsonCarWashMembershipPlan.optString("textColor");
			String sApplySalesTax = jsonCarWashMembershipPlan.optString("applySalesTax");
			String sFrequency = jsonCarWashMembershipPlan.optString("frequency");
			String sImageUrl = jsonCarWashMembershipPlan.optString("imageUrl");
			
			membershipPlans.add(new MembershipPlan(sPlanId, sPlanName, sPlanMonthlyPrice, sPlanDescription, sGradientTopColor, sGradientBottomColor, sTextColor, sApplySalesTax, sFrequency, sImageUrl));				
		}
		
		// Set list view to stay in place after making the following changes:
		
		int index = listView.getFirstVisiblePosition();   

		// Captures the first visible row and its offset so the list can be put back in the same
		// place. Example: row 3 first visible and scrolled 40 px above the top padding gives index
		// 3 and top -40.
		View v = listView.getChildAt(0);
		int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

		// Set Membership Plans to ListView
		membershipPlanArrayAdapter = new MembershipPlanArrayAdapter((context != null) ? context : AppManager.getInstance(), R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
		listView.setAdapter(membershipPlanArrayAdapter);
		
		membershipPlanArrayAdapter.notifyDataSetChanged();
		
		// Refresh list position to make list view stay in place after making changes
		listView.setSelectionFromTop(index, top);
		
		// The response listener made the list visible before calling here, so an empty result has
		// to hide it again and show the message in its place.
		if (membershipPlans.isEmpty()) {
			
			listView.setVisibility(View.GONE);
			
			infoMessage.setVisibility(View.VISIBLE);
			infoMessage.setText("No Plans Available");
		}
		
		// Runs on every load so the continue button's state and look are set even if the user has
		// not tapped anything yet.
		refreshMembershipPlans();
	}
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void refreshMembershipPlans() {
		
		Log.i("INFO", "Refresh Membership Plans...");

		// Call notifyDataSetChanged to re-render list view content
		membershipPlanArrayAdapter.notifyDataSetChanged();
		
		// Get Parameters from Bundle
		final HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		
		String sSelectedPlanId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID");
		
		boolean enableContinuationButton = false;
		
		if (selectedPlanId != null && !selectedPlanId.equals(sSelectedPlanId)) enableContinuationButton = true;
		
		// Disabled Continue Button
		Drawable disabledButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
		
		Drawable buttonDrawable = disabledButtonDrawable;
		
		// If the user has selected a Different Plan, then enable the Continue Button
		if (enableContinuationButton) {

			Drawable enabledButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
			
			buttonDrawable = enabledButtonDrawable;
			
			// Check if Custom Gradient Colors for Enabled Button 
			String gradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
			String gradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
				
			// The custom gradient is used only if both colours are non-empty, contain "rgb" and
			// are not the literal text "null"; otherwise the enabled drawable resource is kept.
			boolean gradientTopColorExists = (gradientTopColor != null && !"null".equals(gradientTopColor) && !gradientTopColor.isEmpty() && gradientTopColor.indexOf("rgb") >= 0);
			boolean gradientBottomColorExists = (gradientBottomColor != null && !"null".equals(gradientBottomColor) && !gradientBottomColor.isEmpty() && gradientBottomColor.indexOf("rgb") >= 0);
			
			if (gradientTopColorExists && gradientBottomColorExists) {
			
				int enabledGradientTopColor = AppManager.getInstance().getColorWithRGB(gradientTopColor);
				int enabledGradientBottomColor = AppManager.getInstance().getColorWithRGB(gradientBottomColor);
				
				int[] buttonColors = new int[] {
				    enabledGradientTopColor, 
				    enabledGradientBottomColor
				};
				
				// Top-to-bottom gradient with 8 dp corners, matching the rounded plan rows.
				GradientDrawable enabledButtonColorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonColors);
				enabledButtonColorDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				enabledButtonColorDrawable.setShape(GradientDrawable.RECTANGLE);
				
				buttonDrawable = enabledButtonColorDrawable;
			}
		}
		
		// Update Continue Button
		continueButton.setEnabled(enableContinuationButton);
		continueButton.setBackground(buttonDrawable);
	}
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void getCarWashMemberPlans() {
		
		Log.i("INFO", "Get Car Wash Membership Plans...");
		
		listView.setVisibility(View.GONE);
		
		infoMessage.setVisibility(View.VISIBLE);
		infoMessage.setText("Loading...");
		
		// Get E-Mail Address from Shared Preferences
		AppManager appManager = AppManager.getInstance();
		SharedPreferences prefs = appManager.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sEmailAddress = prefs.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
		
		// Get Parameters from Bundle
		HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		
		String sDiscountedPlans = (String)parametersMap.get("com.brarivio.BrariVio.KEY_DISCOUNTED_PLANS");
		String sLocationId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_LOCATION_ID");
		
		// URL
		String url = "https://api.washclub.example/ws/getcarwashmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmailAddress) + "&discount=" + sDiscountedPlans + "&groupid=";
		
		// Response Listener
    	Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
    		
			@Override
			public void onResponse(JSONArray jsonCarWashMembershipPlansParameter) {

				Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + jsonCarWashMembershipPlansParameter.toString() +"]");
				
				jsonCarWashMembershipPlans = jsonCarWashMembershipPlansParameter;

				listView.setVisibility(View.VISIBLE);
				
				infoMessage.setVisibility(View.GONE);
				
				loadMembershipPlans();				
			}
		};
		
		// Error Listener
		Response.ErrorListener errorListener = new Response.ErrorListener() {
		
			@Override
			public void onErrorResponse(VolleyError error) {

				Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() +"]");
				
				infoMessage.setText("Error Retrieving\nCar Wash Services");
			}
		};
		
		// Configure JSON Request 
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Method.GET, url, null, responseListener, errorListener) {
            
            // Every request carries the access token held by AppManager in this header.
            public Map<String, String> getHeaders() throws AuthFailureError {
            	
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				
				return headers;
			}
		};
		
		// Caching is off, so each time this fragment is shown the plans are fetched again.
		jsonArrayRequest.setShouldCache(false);	// Do Not Cache Web Service Response
		jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0,
				-1 /* no retries */, 
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        
		// Add JSON GET Request to Request Queue
		AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
	
	// Adapter Class for List View
	public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {
		
		private final Context context;
		private final int resourceId;
		private final List<MembershipPlan> values;

		public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) {
			
			super(context, resourceId, values);
			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}

		@SuppressWarnings({ "unchecked", "deprecation" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Prefers the adapter's context, then the fragment's activity, then the application
			// object, so rows can still be inflated after the fragment has detached.
			Context contextToUse;
			
			if (context != null)
				contextToUse = context;
			
			else {
				// Fall back to the activity, or to the application when there is no activity
				
				if (getActivity() == null)
					contextToUse = AppManager.getInstance();
				
				else
					contextToUse = getActivity();
			}
			
			LayoutInflater inflater = (LayoutInflater)contextToUse.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(resourceId, parent, false);
			
			MembershipPlan membershipPlan = values.get(position);

			// Car Wash Membership Plan Information
			String sPlanId = membershipPlan.getPlanId();
			String sPlanName = membershipPlan.getPlanName();
			String sPlanMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
			String sPlanDescription = membershipPlan.getPlanDescription();
			String sGradientTopColor = membershipPlan.getGradientTopColor();
			String sGradientBottomColor = membershipPlan.getGradientBottomColor();
			String sTextColor = membershipPlan.getTextColor();
			String sApplySalesTax = membershipPlan.getApplySalesTax();
			String sFrequency = membershipPlan.getFrequency();
			String sImageUrl = membershipPlan.getImageUrl();
			
			Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");
			
			// For Text Color
			int textColor = Color.rgb(255, 255, 255);
			// Row text defaults to white and takes the plan's own colour only if that value
			// contains "rgb" and is not empty or the literal "null".
			boolean textColorExists = (sTextColor != null && !"null".equals(sTextColor) && !sTextColor.isEmpty() && sTextColor.indexOf("rgb") >= 0);
			
			if (textColorExists)
				textColor = AppManager.getInstance().getColorWithRGB(sTextColor);
			
			RelativeLayout containerTextView = (RelativeLayout)rowView.findViewById(R.id.container_car_wash_program_cell_text);
			ImageView containerImageView = (ImageView)rowView.findViewById(R.id.container_car_wash_program_cell_image);
			
			// Get Parameters from Bundle
			HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

			// For Selected Plan Id
			String selectedPlanIdToUse = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID");
			
			boolean forceToUseSelectedPlanId = false;
			
			// Highlights the tapped plan when one exists; otherwise highlights the plan whose id
			// matches the current plan id in the arguments. Example: nothing tapped and current
			// "P1" highlights P1; after tapping P2, only P2 is highlighted.
			if ((selectedPlanId != null && sPlanId.equals(selectedPlanId)) || (selectedPlanId == null && selectedPlanIdToUse.equals(sPlanId)))
				forceToUseSelectedPlanId = true;
			
			GradientDrawable drawable;
			Drawable d = null;
			
			// A plan with an image URL containing "http" is shown as the image alone, and its text
			// block is hidden. It gets a transparent rounded background so a selection stroke can
			// still be drawn.
			if (!sImageUrl.isEmpty() && sImageUrl.indexOf("http") >= 0) {
				
				containerImageView.setVisibility(View.VISIBLE);
				containerTextView.setVisibility(View.GONE);
				
				containerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Picasso.with(context).load(sImageUrl).into(containerImageView);
				
				drawable = new GradientDrawable();
				drawable.setShape(GradientDrawable.RECTANGLE);
				drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				drawable.setColor(Color.TRANSPARENT);
				
				d = drawable;				
			}
			
			else {
				
				containerImageView.setVisibility(View.GONE);
				containerTextView.setVisibility(View.VISIBLE);
 			
				// Car Wash Membership Plan Name
				TextView nameTextView = (TextView)rowView.findViewById(R.id.text_car_wash_program_name);
				nameTextView.setText(sPlanName);
				nameTextView.setTextColor(textColor);

				// Car Wash Membership Plan Price Per Month
				String currencySymbol = AppManager.getInstance().getCurrencySymbol();

				TextView priceTextView = (TextView)rowView.findViewById(R.id.text_car_wash_member_price);
				// Removes ".00" so whole prices read cleanly: "25.00" shows as "25", while "25.50"
				// is unchanged.
				priceTextView.setText(currencySymbol + sPlanMonthlyPrice.replace(".00", ""));
				priceTextView.setTextColor(textColor);
				
				// Car Wash Membership Plan Frequency
				TextView frequencyTextView = (TextView)rowView.findViewById(R.id.text_car_wash_member_per_month);
				frequencyTextView.setTextColor(textColor);
				frequencyTextView.setText(sFrequency);
				
				// Car Wash Membership Plan Description
				TextView descriptionTextView = (TextView)rowView.findViewById(R.id.text_car_wash_program_description);
				descriptionTextView.setText(sPlanDescription);
				descriptionTextView.setTextColor(textColor);
 
				// For Button Color
				String buttonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
				
				// The background is chosen in this order: the plan's own gradient pair, then the
				// app-wide membership button colour, then the layered resource drawable.
				boolean gradientTopColorExists = (sGradientTopColor != null && !"null".equals(sGradientTopColor) && !sGradientTopColor.isEmpty() && sGradientTopColor.indexOf("rgb") >= 0);
				boolean gradientBottomColorExists = (sGradientBottomColor != null && !"null".equals(sGradientBottomColor) && !sGradientBottomColor.isEmpty() && sGradientBottomColor.indexOf("rgb") >= 0);
				
				if (gradientTopColorExists && gradientBottomColorExists) {
					
					int gradientTopColor = AppManager.getInstance().getColorWithRGB(sGradientTopColor);
					int gradientBottomColor = AppManager.getInstance().getColorWithRGB(sGradientBottomColor);
					
					int[] buttonColors = new int[] {
					    gradientTopColor, 
					    gradientBottomColor
					};
		
					GradientDrawable buttonColorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonColors);
					buttonColorDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
					buttonColorDrawable.setShape(GradientDrawable.RECTANGLE);

					drawable = buttonColorDrawable;
					d = buttonColorDrawable;
				}
				
				else if (!buttonBackgroundColor.isEmpty() && buttonBackgroundColor.indexOf("rgb") >= 0) {
					
					int buttonBackgroundColorInt = AppManager.getInstance().getColorWithRGB(buttonBackgroundColor);
					
					drawable = new GradientDrawable();
					drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
					drawable.setShape(GradientDrawable.RECTANGLE);
					drawable.setColor(buttonBackgroundColorInt);
					
					d = drawable;
				}
				
				else {
					
					// Transparent Drawable
					drawable = new GradientDrawable();
					drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
					
					// Stacks an empty rounded drawable over the resource background so the
					// selection stroke added below has a layer to be drawn on.
					d = new LayerDrawable(new Drawable[] { ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item), drawable });
				}
			}
			
			if (forceToUseSelectedPlanId) {
				
				// The selected border defaults to black and is 5 dp wide; the app content can
				// override the colour with an "rgb" value.
				int selectedBorderColorToUse = Color.rgb(0, 0, 0);
				String selectedBorderColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSelectedPlanBorderColor");
				
				boolean selectedBorderColorExists = (selectedBorderColor != null && !"null".equals(selectedBorderColor) && !selectedBorderColor.isEmpty() && selectedBorderColor.indexOf("rgb") >= 0);
				
				if (selectedBorderColorExists)					
					selectedBorderColorToUse = AppManager.getInstance().getColorWithRGB(selectedBorderColor);
				
				// The stroke is added to "drawable". In the fallback branch, "d" layers that
				// drawable over the resource drawable, so the stroke is drawn there too.
				drawable.setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), selectedBorderColorToUse);
			}
			
			rowView.setBackground(d);
 
			// Copies the row's plan into the fragment's selection fields, then refreshes so the
			// highlight and the continue button reflect the tap.
			rowView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");
					
					// Update Selected Plan ID
					selectedPlanId = sPlanId;
					selectedPlanName = sPlanName;
					selectedPlanMonthlyPrice = sPlanMonthlyPrice;
					selectedPlanApplySalesTax = sApplySalesTax;
					selectedPlanBillingFrequency = sFrequency;
					
					refreshMembershipPlans();
				}
			});
			
			return rowView;
		}
	}
	
	/**
	 * Holds one plan's fields exactly as strings from the JSON, including the price and colour
	 * values; nothing is parsed until a row is drawn.
	 */
	public class MembershipPlan {

		private String planId;
		private String planName;
		private String planMonthlyPrice;
		private String planDescription;
		private String gradientTopColor;
		private String gradientBottomColor;
		private String textColor;
		private String applySalesTax;
		private String frequency;
		private String imageUrl;
		
		public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription, String gradientTopColor, String gradientBottomColor, String textColor, String applySalesTax, String frequency, String imageUrl) {
			
			this.planId = planId;
			this.planName = planName;
			this.planMonthlyPrice = planMonthlyPrice;
			this. planDescription = planDescription;
			this.gradientTopColor = gradientTopColor;
			this.gradientBottomColor = gradientBottomColor;
			this.textColor = textColor;
			this.applySalesTax = applySalesTax;
			this.frequency = frequency;
			this.imageUrl = imageUrl;
		}

		public String getPlanId() { return planId; }
		
		public String getPlanName() { return planName; }
		
		public String getPlanMonthlyPrice() { return planMonthlyPrice; }
		
		public String getPlanDescription() { return planDescription; }
		
		public String getGradientTopColor() { return gradientTopColor; }
		
		public String getGradientBottomColor() { return gradientBottomColor; }
		
		public String getTextColor() { return textColor; }
		
		public String getApplySalesTax() { return applySalesTax; }
		
		public String getFrequency() { return frequency; }
	
		public String getImageUrl() { return imageUrl; }
	}
}
