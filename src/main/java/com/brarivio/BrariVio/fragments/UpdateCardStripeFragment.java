/*
 * Lets the user see the card on file and replace it, using whichever processor the app content
 * names under "payments" and "paymentProcessor". onViewCreated builds the screen. onStart
 * registers a receiver and asks for the Stripe customer and the CardConnect default account, and
 * each broadcast reply runs refreshView, which recomputes the stored-card label and whether the
 * update button is enabled. A new card is entered in Stripe's CardInputWidget or picked in the
 * CardConnect accounts activity, whose choice returns through onActivityResult. Pressing update
 * either tokenizes the Stripe card and posts the token, or posts the chosen CardConnect account id
 * to an endpoint picked by memberPosType, reporting the outcome in a dialog while the fragment is
 * attached.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bolt.consumersdk.domain.CCConsumerAccount;
import com.bolt.consumersdk.views.payment.accounts.PaymentAccountsActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.CardConnectApiBridge;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields below are filled in onViewCreated and then read by refreshView and the click handlers, so
 * refreshView relies on the view already existing because it dereferences stripeCardInputWidget,
 * updateCardButton and storedCardName.
 */
public class UpdateCardStripeFragment extends Fragment {
	
	/**
	 * A new receiver is created in each onStart and unregistered in the matching onStop.
	 */
	BroadcastReceiver broadcastReceiver;
	/**
	 * Set on attach and cleared in onDetach; the dialog helpers return early when it is null,
	 * which covers web service replies that arrive after the fragment has left its activity.
	 */
	Context context;

	FrameLayout frameLayout;
	/**
	 * Made visible while a card update request is in flight and hidden again by every success,
	 * parse-failure and network-error path.
	 */
	RelativeLayout processingOverlay;
	
	TextView storedCardName;
	/**
	 * Styled as a link; a tap opens either the inline Stripe widget container or the CardConnect
	 * accounts screen, depending on the processor.
	 */
	TextView addNewCardDetailsButton;
	RelativeLayout stripeCardInputWidgetContainer;
	CardInputWidget stripeCardInputWidget;
	/**
	 * Its label switches between "Save Card" and "Cancel" according to whether the widget holds a
	 * complete card, but a tap closes the container in both cases.
	 */
	TextView stripeCardInputCompleteButton;
	/**
	 * Enabled only when refreshView finds card details for the current processor, and also
	 * disabled for the duration of each update request.
	 */
	Button updateCardButton;
	
	// For CardConnect Integration.
	CardConnectApiBridge cardConnectApiBridge;
	/**
	 * Assigned only from the CardConnect accounts activity result; refreshView counts a non-null
	 * value as card details, and both DRB update methods read its account id.
	 */
	CCConsumerAccount cardConnectSelectedPaymentMethod = null;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside UpdateCardStripeFragment onAttach(Context)...");
		onAttachToContext(context);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside UpdateCardStripeFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}
	
	/**
	 * Both onAttach overloads end here; android.app.Fragment's onAttach(Context) also calls
	 * onAttach(Activity) when an activity hosts it, so this can run twice per attach with the same
	 * host, which just rewrites the field.
	 */
	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside UpdateCardStripeFragment onCreate...");
    }
	
	@Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
		Log.i("INFO", "Inside UpdateCardStripeFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = paramLayoutInflater.inflate(R.layout.fragment_update_card_stripe, paramViewGroup, false);
        return view;
    }
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside UpdateCardStripeFragment onViewCreated...");
		// A JSONException from a missing "styles" object or "viewBackgroundImageUrl" string jumps
		// straight to the catch, so every later step, including the listeners and the first
		// refreshView, is skipped.
		try {
			String actionLinkColor;
			JSONObject appContentStyles = AppManager.getInstance().appContent.getJSONObject("styles");
			final String backgroundImageUrl = appContentStyles.getString("viewBackgroundImageUrl");
			// This ImageView is never added to the layout; it only receives Picasso's image so the
			// drawable can be copied onto the frame layout's background.
			final ImageView backgroundImage = new ImageView(view.getContext());
            
			// Get Background Image from URL.
			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_update_card_container);
			
			// Loading is asynchronous and Picasso runs the callback on the main thread, so the
			// background appears after the rest of onViewCreated has already finished.
			Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
				@Override
				public void onSuccess() {
					Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
					// Apply Blur.
					String blurBackgroundImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
					// Blurring is the default: a missing setting (optString gives "") or "Y"
					// blurs, while any other value such as "N" uses the image as loaded.
					if(blurBackgroundImage.isEmpty() || (!blurBackgroundImage.isEmpty() && blurBackgroundImage.equals("Y")))
					{
						try {
							// The cast relies on the drawable Picasso placed in the view being a
							// BitmapDrawable.
							Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

							// Scale down then scale back up to achieve "blur" effect.
							bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 0.25), (int)(bitmap.getHeight() * 0.25), false);
							// The image is blurred at a quarter of its size and then scaled up by
							// four. For example, 1080x1920 becomes 270x480 and then 1080x1920
							// again. Int truncation can drop pixels: a width of 1001 gives 250 and
							// then 1000.
							bitmap = AppManager.getInstance().blurImage(bitmap);
							bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 4.0), (int)(bitmap.getHeight() * 4.0), false);
						
							// Putting the result back into the ImageView lets the next line read
							// it through the same getDrawable call that the other branches use.
							backgroundImage.setImageBitmap(bitmap);
							frameLayout.setBackground(backgroundImage.getDrawable());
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
					// On failure the container keeps its layout background and the rest of the
					// screen works as normal.
					Log.i("INFO", "Failed to Load Background Image with Picasso...");
				}
			});
			
			/* Configure Top Toolbar.
			 * Top Toolbar Overrides to Android "Action Bar" (and all the defined styles).
			 */
			final TextView titleTextView = (TextView) view.findViewById(R.id.top_toolbar_update_card_title);
			titleTextView.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_UPDATE_CARD"));
			
			ImageView imageView = (ImageView) view.findViewById(R.id.img_update_card_back_button);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed BACK");
					// The host must be a TabsActivity; back swaps in the Settings fragment through
					// displayFragment rather than popping a back stack.
					view.playSoundEffect(SoundEffectConstants.CLICK);
					// Return to Settings.
					((TabsActivity)getActivity()).displayFragment("Settings", "Settings", true, null);
				}
			});
			
			Bundle fragmentArgs = getArguments();
        	// getBoolean returns false when the key is absent, so callers that pass no flag get a
        	// hidden back button; the arguments Bundle itself must be set before this line runs.
        	boolean includeBackButton = fragmentArgs.getBoolean("INCLUDE_BACK_BUTTON");
            imageView.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);
			
			// Configure Toolbar Style and Back Button.
			AppManager.getInstance().configureBackButtonImage(context, imageView);
			
			RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.top_toolbar_update_card);
			AppManager.getInstance().configureNavigationBarAppearance(context, relativeLayout, titleTextView, imageView);
			
			// Display Current Stored Card Info. Will Update During refreshView() Below.
			TextView textView = (TextView) view.findViewById(R.id.text_current_stored_card_title);
			textView.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CURRENT_STORED_CARD"));
			
			processingOverlay = (RelativeLayout) view.findViewById(R.id.processing_overlay_update_card);
			// Starts hidden; only the three update-request methods show it.
			processingOverlay.setVisibility(View.GONE);
			storedCardName = (TextView) view.findViewById(R.id.text_current_stored_card_name);
			
			/* Configure TextView for Stripe Card Entry and Provide Button to
			 * Toggle The Stripe Card Input Widget Container and Process Card Update.
			 */
			actionLinkColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionLinkColor");
			// Empty string ("") or string null ("null") is not valid for color. If invalid will default to yellow.
			int actionLinkTextColor;
			// The value must contain "rgb" to be handed to getColorWithRGB. For example,
			// "rgb(0,122,255)" is parsed there, while "#007AFF", an empty string, or the "null"
			// text optString yields for a JSON null all fall back to yellow.
			if(actionLinkColor == null || "null".equals(actionLinkColor) || actionLinkColor.isEmpty() || actionLinkColor.indexOf("rgb") < 0) {
				actionLinkTextColor = Color.rgb(255, 255, 0); // Default to yellow.
			} else {
				actionLinkTextColor = AppManager.getInstance().getColorWithRGB(actionLinkColor);
			}
			
			addNewCardDetailsButton = (TextView) view.findViewById(R.id.text_enter_new_card_details);
			addNewCardDetailsButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ADD_NEW_CARD_DETAILS"));
			addNewCardDetailsButton.setTextColor(actionLinkTextColor);
			addNewCardDetailsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed ADD NEW CARD DETAILS");
					view.playSoundEffect(SoundEffectConstants.CLICK);
					// What opens depends on the processor; see displayCreditCardInputForm.
					displayCreditCardInputForm();
				}
			});
			
			stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
			// Starts collapsed; only toggleStripeCardInputContainer and the DONE handler change
			// its visibility.
			stripeCardInputWidgetContainer.setVisibility(View.GONE);
			
			stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
			// Every widget event recomputes the DONE label, so it reads "Save Card" once getCard
			// yields a complete card and returns to "Cancel" when a later event finds the card
			// incomplete.
			stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
				@Override
				public void onFocusChange(String str) {
					Log.i("INFO", "Stripe Focus Change on Field [" + str + "]");
					updateStripeCardInputCompleteButton();
				}
				@Override
				public void onCardComplete() {
					Log.i("INFO", "Stripe Card Number Complete");
					updateStripeCardInputCompleteButton();
				}
				@Override
				public void onExpirationComplete() {
					Log.i("INFO", "Stripe Expiration Date Complete");
					updateStripeCardInputCompleteButton();
				}
				@Override
				public void onCvcComplete() {
					Log.i("INFO", "Stripe CVC Complete");
					updateStripeCardInputCompleteButton();
				}
			});
			
			stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
			stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed DONE");
					// Hide Keyboard.
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (getActivity() != null && getActivity().getCurrentFocus() != null) {
						imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					}
					// Hide Stripe Input Widget Container and Refresh View.
					stripeCardInputWidgetContainer.setVisibility(View.GONE);
					// This refresh is what enables the update button once a complete card has been
					// entered; the card stays in the widget until a successful update clears it.
					refreshView();
				}
			});
			
			// Set/Update "DONE" button.
			updateStripeCardInputCompleteButton();
			
			// Display Update Card Button.
			updateCardButton = (Button) view.findViewById(R.id.button_update_card);
			updateCardButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_UPDATE_CARD"));
			// The handler does not check any state itself; the setEnabled calls in refreshView and
			// the request methods are what keep taps out while no card is chosen or a request is
			// running.
			updateCardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed UPDATE CARD");
					view.playSoundEffect(SoundEffectConstants.CLICK);
					// Update can be either the StripeCard or CardConnect implementation.
					getCreditCardToken();
				}
			});
			
			// Configure Action Button Style.
			AppManager.getInstance().configureActionButtonFont(context, updateCardButton);
			
			// First refresh. The Stripe label shows whatever AppManager already holds, and on
			// first creation the CardConnect label reads "None" because the bridge is only created
			// in onStart.
			refreshView();
			
		} catch (JSONException e) {
			Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
		} 
	}
	
	@Override
	public void onStart() {
		Log.i("INFO", "Inside UpdateCardStripeFragment onStart...");
		super.onStart();
        // Configure Broadcast Receiver for Stripe and CardConnect Web Service Events.
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_CARDCONNECT_DEFAULT_ACCOUNT_RECEIVED");
        // The receiver holds this fragment and calls refreshView directly, so it must stop
        // receiving before the view goes away; onStop unregisters it for that reason.
        broadcastReceiver = new UpdateCardStripeFragmentReceiver(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // From API 33 on, a runtime-registered receiver must declare whether it is exported.
            // The app sends both broadcasts itself, so this one is not exported.
            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
        	getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }
		
        // Get Stripe associated to user account, if it exists.
        ((BaseActivity) getActivity()).stripeGetCustomer();
        
        // Configure CardConnect..
        cardConnectApiBridge = new CardConnectApiBridge();
        // A new bridge replaces the old one on every start; refreshView queries this instance
        // through the no-argument getDefaultAccount. The cast assumes the stored context is the
        // host activity, which both onAttach overloads provide.
        cardConnectApiBridge.getDefaultAccount((Activity)context);
	}
	
	@Override
	public void onStop() {
		Log.i("INFO", "Inside UpdateCardStripeFragment onStop...");
		super.onStop();
		// Matches the registration in onStart; unregistering a receiver that is not registered
		// throws IllegalArgumentException, so the two calls must stay in paired callbacks.
		getActivity().unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onDetach() {
		Log.i("INFO", "Inside UpdateCardStripeFragment onDetach...");
		super.onDetach();
		// From here on, the dialog helpers and processSuccessfulCardUpdate return without showing
		// anything.
		this.context = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    Log.i("INFO", "Inside UpdateCardStripeFragment onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");
	    
	    // Request code 3 is the CardConnect payment accounts screen.
	    if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
	        // A non-null selection here is what refreshView treats as card details for
	        // CardConnect.
	        CCConsumerAccount updateAccount = (CCConsumerAccount) data.getParcelableExtra("payment_activity_account_selected");
	        cardConnectSelectedPaymentMethod = updateAccount;
	        Log.i("INFO", "Selected CardConnect Account: " + updateAccount.getAccountType().toString() + " " + updateAccount.getLast4());
	        // With the account stored, this refresh enables the update button when the processor
	        // is "cardconnect".
	        refreshView();
	    }
	}
	
	
	/**
	 * Recomputes two things from the current state: whether the update button is enabled, with its
	 * background, and the stored-card label. It is called from view setup, the DONE and toggle
	 * actions, activity results, failed updates and both broadcasts.
	 */
	private void refreshView() {
		Log.i("INFO", "Refresh View...");
		
		Drawable drawable;
		
		// Compared exactly against "stripe" and "cardconnect"; any other value leaves the button
		// disabled and the label "None".
		String paymentProcessor = AppManager.getInstance().appContent.optJSONObject("payments").optString("paymentProcessor");
	
		// Configure Update Card Button and Stored Card Information.
		boolean hasCardDetails = false;
		
		// Check if there are card details, dependent on payment processor.
		if((paymentProcessor.equals("stripe") && stripeCardInputWidget.getCard() != null) || (paymentProcessor.equals("cardconnect") && cardConnectSelectedPaymentMethod != null)) {
			hasCardDetails = true;
		}
		
		Resources resources = AppManager.getInstance().getResources();
		// The disabled look is the default and is replaced only when card details exist.
		drawable = resources.getDrawable(R.drawable.button_process_payment_disabled, null);

        boolean hasColorTop = false;
        boolean hasColorBottom = false;
		String _colorTop,_colorBottom;
		if(hasCardDetails) {
			// Update Button Background with Stylized Enabled Gradient.
			_colorTop = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
			_colorBottom = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // Empty string ("") or string null ("null") is not valid for color. RGB colors must be specified.
            hasColorTop = _colorTop != null && !"null".equals(_colorTop) && !_colorTop.isEmpty() && _colorTop.indexOf("rgb") >= 0;
            hasColorBottom = _colorBottom != null && !"null".equals(_colorBottom) && !_colorBottom.isEmpty() && _colorBottom.indexOf("rgb") >= 0;

            if(hasColorTop && hasColorBottom) {
                int[] colors = new int[] {
                        AppManager.getInstance().getColorWithRGB(_colorTop),
                        AppManager.getInstance().getColorWithRGB(_colorBottom)
                };
                // The gradient runs vertically from the first color to the second, with corners
                // rounded by 8 dp converted to pixels.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                drawable = gradientDrawable;
            } else {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
		}
		
        // Stays as the label when the processor is unknown or no card data has arrived yet.
        String cardName = "None";
        boolean isStripe = paymentProcessor.equals("stripe");
        if(isStripe) {
			// Stripe - get the stripe customer info.
			if(AppManager.getInstance().stripeCustomer != null) {
				// optString gives "" when the customer has no default source, so no id matches and
				// the loop below ends on the last source.
				String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
			
				if(AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
					JSONArray sourcesData = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
					String brand = null;
					String last4 = null;
					// brand and last4 keep the values of the last source visited: the default
					// source when its id matches, otherwise the final entry. For example, sources
					// a (Visa, 4242) and b (MasterCard, 4444) with default_source "a" give "Visa
					// (**** 4242)", and with no match give "MasterCard (**** 4444)".
					for(int i=0; i<sourcesData.length(); i++) {
						JSONObject source = sourcesData.optJSONObject(i);
						brand = source.optString("brand");
						last4 = source.optString("last4");
						// Stop at the default source.
						if(source.optString("id") != null && source.optString("id").equals(defaultSource)) {
							break;
						}
					}
					// Both stay null only when the data array is empty; optString never returns
					// null, so any visited source produces a label even if its brand or last4 is
					// blank.
					if(brand != null && last4 != null) {
						cardName = brand + " (**** " + last4 + ")";
					}
				}
			}
		} else {
			if(paymentProcessor.equals("cardconnect")) {
				// CardConnect - get card info from API bridge.
				if(cardConnectApiBridge != null && cardConnectApiBridge.getDefaultAccount() != null) {
					// Builds the same "TYPE (**** last4)" shape as the Stripe label, from the
					// default account's type and last four digits.
					cardName = cardConnectApiBridge.getDefaultAccount().getAccountType().toString() + " (**** " + cardConnectApiBridge.getDefaultAccount().getLast4() + ")";
				} else {
					cardName = "None";
				}
			}
		}
		
		// A disabled button receives no clicks, so this gate is what stops getCreditCardToken from
		// running without a card.
		updateCardButton.setEnabled(hasCardDetails);
		updateCardButton.setBackground(drawable);
		
		storedCardName.setText(cardName);
	}
	
	private void toggleStripeCardInputContainer() {
		// Only GONE counts as hidden; both VISIBLE and INVISIBLE collapse to GONE.
		int visibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
				
		stripeCardInputWidgetContainer.setVisibility(visibility);
		
		// The refresh keeps the button state in step with the widget each time the container opens
		// or closes.
		refreshView();
		
	}
	
	private void updateStripeCardInputCompleteButton() {
		// CardInputWidget.getCard returns null until the number, expiry and CVC form a valid card,
		// so the label reads "Cancel" during entry.
		String titleText = (stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel");
		int titleTextColor = (stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150));
		
		stripeCardInputCompleteButton.setText(titleText);
		stripeCardInputCompleteButton.setTextColor(titleTextColor);
	}
	
	private void displayCreditCardInputForm() {
		// The Add Card Details Action can be either the StripeCard or CardConnect implementation.
		String paymentProcessor = AppManager.getInstance().appContent.optJSONObject("payments").optString("paymentProcessor");
		Log.i("INFO", "Display Credit Card Input Form... Payment Processor [" + paymentProcessor + "]");
		
		// For Stripe the link toggles the inline widget, so a second tap hides it again.
		if(paymentProcessor.equals("stripe")) {
			toggleStripeCardInputContainer();
			
		} else if(paymentProcessor.equals("cardconnect")) {
			// Using CardConnect SDK implementation. Show Card Input Form.
			CardConnectApiBridge apiBridge = new CardConnectApiBridge();

			Intent intent = new Intent(getActivity(), PaymentAccountsActivity.class);
			intent.putExtra("api_bridge_implementation_key", apiBridge);
			// Request code 3 is the value onActivityResult checks to pick up the chosen account.
			startActivityForResult(intent, 3);
		}
	}
	
	/**
	 * Routes the update. The "stripe" processor goes through tokenization; otherwise memberPosType
	 * picks the endpoint that receives the chosen CardConnect account id. Any other combination
	 * does nothing.
	 */
	private void getCreditCardToken() {
		// The update can be either the StripeCard or CardConnect implementation.
		String paymentProcessor = AppManager.getInstance().appContent.optJSONObject("payments").optString("paymentProcessor");
        String memberPosType = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberPosType");
		Log.i("INFO", "Get Credit Card Token... Payment Processor [" + paymentProcessor + "], Member POS Type [" + memberPosType + "]");
		
		if(paymentProcessor.equals("stripe")) {
			getStripePaymentToken();
			
		} else if (memberPosType.equals("drb_sitewatch")) {
			drbSiteWatchUpdateCard();
        } else if (memberPosType.equals("drb_patheon")) {
            drbPatheonUpdateCard();
        }
	}

	private void getStripePaymentToken() {
		Log.i("INFO", "Get Stripe Payment Token");
		// Create Stripe Card Instance.
		Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
		
		// Create Token - Returned as Stripe Token Object. Extract Token ID.
		stripe.createToken(
			stripeCardInputWidget.getCard(),
			new TokenCallback() {
				@Override
				public void onSuccess(Token token) {
					// Only the token id is passed on to the web service call.
					String stripeTokenId = token.getId();
					// Call Web Service to Update Card.
					updateCardStripe(stripeTokenId);
				}
				@Override
				public void onError(Exception error) {
					String errorMsg = "An unexpected error occurred when updating your card. Please try again or contact support if the error continues.";
					// Tokenization failures show the generic message; the exception itself is
					// neither logged nor shown.
					displayCardUpdateError(errorMsg);
				}
			}
		);
	}

    /**
     * Reached only when a web service reply has "error" set to false.
     */
    private void processSuccessfulCardUpdate() {
        Log.i("INFO", "Process Successful Card Update...");
        // A reply after detach finds no context, so returning here also skips clearing the widget
        // and requesting fresh card data.
        if (context == null) {
            return;
        }
        // Get updated customer details and clear input.
        String paymentProcessor = AppManager.getInstance().appContent.optJSONObject("payments").optString("paymentProcessor");
        if(paymentProcessor.equals("stripe")) {
            // Clearing makes getCard return null, so the next refresh disables the button until a
            // new card is entered; stripeGetCustomer then fetches the customer, and its broadcast
            // refreshes the label.
            stripeCardInputWidget.clear();
            ((BaseActivity) getActivity()).stripeGetCustomer();
        } else {
            if(paymentProcessor.equals("cardconnect")) {
                // Asks the bridge for the default account again, so that its broadcast refreshes
                // the label with the new card.
                cardConnectApiBridge.getDefaultAccount((Activity)context);
            }
        }

        // The dialog appears while those requests are still running, so the label can show the old
        // card until the broadcast arrives.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Card Update Complete!");
        alertDialog.setMessage("Thank you for updating your default card on file.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
	
	/**
	 * Shared by tokenization failures, server-reported errors, unparseable replies and network
	 * failures.
	 */
	private void displayCardUpdateError(String error) {
		Log.i("INFO", "Display Card Update Error... Message [" + error + "]");
		if (context == null) {
			return;
		}
		// Display Error Message.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Error");
		alertDialog.setMessage(error);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		alertDialog.show();
		return;
	}
	
	private void updateCardStripe(String token) {
		Log.i("INFO", "Update Card Stripe... Token ID [" + token + "]");
        // Disabled before sending so a second tap cannot post the same update; the success,
        // parse-failure and network-error paths all enable it again.
        updateCardButton.setEnabled(false);

		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// Missing preferences become empty strings and are posted as they are.
		String email = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
		String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

		// Invoke Web Service to Update Card.
		String webServiceUrl = "https://www.carwash-services.example/ws/mobile/stripeupdatecard.php";
		// The body carries the app id, location id, email and the Stripe token under "source".
		Map<String, Object> params = new HashMap<String, Object>();
        params.put("appid", AppManager.getInstance().getAppId());
		params.put("locationid", locationId);
		params.put("email", email);
		params.put("source", token);

		processingOverlay.setVisibility(View.VISIBLE);

		// Using Volley JSON Object Request.
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Update Card) = [" + response.toString() + "]");
				processingOverlay.setVisibility(View.GONE);
                updateCardButton.setEnabled(true);
				try {
					// getBoolean throws when "error" is missing or not a boolean value, and
					// getString throws on an error reply without "errorMessage"; both land in the
					// catch with the generic message.
					boolean error = response.getBoolean("error");
					if(error) {
						String errorMessage = response.getString("errorMessage");
						String errorMsg = errorMessage;
						displayCardUpdateError(errorMsg);
						// The widget was not cleared, so this refresh keeps the button enabled
						// while the entered card is still complete.
						refreshView();
					} else {
                        processSuccessfulCardUpdate();
                    }
				} catch (JSONException e) {
					Log.i("INFO", "Error Parsing JSON (Update Card)... Message [" + e.getMessage() + "]");
					String errorMsg = "An unexpected error occurred when updating your card. Please try again or contact support if the error continues.";
					displayCardUpdateError(errorMsg);
					refreshView();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Status code and raw body are logged when a network response exists; the user
				// sees the generic message either way.
				if(error != null) {
					Log.i("INFO", "Error in Web Service Response (Update Card)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "none") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");

				}
                processingOverlay.setVisibility(View.GONE);
                updateCardButton.setEnabled(true);
                String errorMsg = "An unexpected error occurred when updating your card. Please try again or contact support if the error continues.";
                displayCardUpdateError(errorMsg);
            }
		};
		// Volley sends a POST when a JSON body is supplied, with the params map serialized as that
		// body.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(params), listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Override Request Headers - Add Access Token Header.
				Map<String, String> headers = new HashMap<>();
				// The access token is read from AppManager when Volley asks for headers, so the
				// request carries whatever token is current at that moment.
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headers;
			}
		};
		// Responses are never stored in Volley's cache, so repeat requests get no cached reply.
		jsonObjectRequest.setShouldCache(false);
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
				0, 
				-1, 
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Volley delivers both listeners on the main thread, which is why they can update views
		// directly.
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

		// Logger.
		String postParametersDebugString = params.toString();
		Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParametersDebugString + "]");
	}

    /**
     * Follows the same request flow as updateCardStripe, but the body carries the device id and
     * the CardConnect account id instead of a Stripe token. The account must already be chosen;
     * with the "cardconnect" processor, refreshView enables the button only once it is.
     */
    private void drbSiteWatchUpdateCard() {
        Log.i("INFO", "DRB SiteWatch Update Card");
        updateCardButton.setEnabled(false);
        // Get Email Address and Location ID from Share Preferences.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        // Invoke Web Service to Update Card.
        String webServiceUrl = "https://www.carwash-services.example/ws/drb/sitewatchupdatecard.php";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", email);
        params.put("deviceid", AppManager.getInstance().getAppDeviceId());
        // getAccountId comes from the account returned by the accounts activity in
        // onActivityResult.
        params.put("acctid", cardConnectSelectedPaymentMethod.getAccountId());

        processingOverlay.setVisibility(View.VISIBLE);

        // Using Volley JSON Object Request.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (DRB SiteWatch Update Card) = [" + response.toString() + "]");
                processingOverlay.setVisibility(View.GONE);
                updateCardButton.setEnabled(true);
                try {
                    boolean error = response.getBoolean("error");
                    if(error) {
                        String errorMessage = response.getString("errorMessage");
                        String errorMsg = errorMessage;
                        displayCardUpdateError(errorMsg);
                        refreshView();
                    } else {
                        processSuccessfulCardUpdate();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (DRB SiteWatch Update Card)... Message [" + e.getMessage() + "]");
                    String errorMsg = "An unexpected error occurred when updating your card. Please try again or contact support if the error continues.";
                    displayCardUpdateError(errorMsg);
                    refreshView();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error != null) {
                    Log.i("INFO", "Error in Web Service Response (DRB SiteWatch Update Card)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "none") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");

                }
                processingOverlay.setVisibility(View.GONE);
                updateCardButton.setEnabled(true);
                String errorMsg = "An unexpected error occurred when updating your card. Please try again or contact support if the error continues.";
                displayCardUpdateError(errorMsg);
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(params), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Override Request Headers - Add Access Token Header.
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Logger.
        String postParametersDebugString = params.toString();
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParametersDebugString + "]");
    }

    /**
     * Matches drbSiteWatchUpdateCard in every step except the endpoint and the log labels, so a
     * change to the request shape in one has a twin here.
     */
    private void drbPatheonUpdateCard() {
        Log.i("INFO", "DRB Patheon Update Card");
        updateCardButton.setEnabled(false);
        // Get Email Address and Location ID from Share Preferences.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        // Invoke Web Service to Update Card.
        String webServiceUrl = "https://www.carwash-services.example/ws/drb/patheonupdatecard.php";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", email);
        params.put("deviceid", AppManager.getInstance().getAppDeviceId());
        params.put("acctid", cardConnectSelectedPaymentMethod.getAccountId());

        processingOverlay.setVisibility(View.VISIBLE);

        // Using Volley JSON Object Request.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (DRB Patheon Update Card) = [" + response.toString() + "]");
                processingOverlay.setVisibility(View.GONE);
                updateCardButton.setEnabled(true);
                try {
                    boolean error = response.getBoolean("error");
                    if(error) {
                        String errorMessage = response.getString("errorMessage");
                        String errorMsg = errorMessage;
                        displayCardUpdateError(errorMsg);
                        refreshView();
                    } else {
                        processSuccessfulCardUpdate();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (DRB Patheon Update Card)... Message [" + e.getMessage() + "]");
                    String errorMsg = "An unexpected error occurred when updating your card. Please try again or contact support if the error continues.";
                    displayCardUpdateError(errorMsg);
                    refreshView();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error != null) {
                    Log.i("INFO", "Error in Web Service Response (DRB Patheon Update Card)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "none") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");

                }
                processingOverlay.setVisibility(View.GONE);
                updateCardButton.setEnabled(true);
                String errorMsg = "An unexpected error occurred when updating your card. Please try again or contact support if the error continues.";
                displayCardUpdateError(errorMsg);
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(params), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Override Request Headers - Add Access Token Header.
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Logger.
        String postParametersDebugString = params.toString();
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParametersDebugString + "]");
    }
	
	/**
	 * Keeps an explicit fragment reference and routes both actions to refreshView, which reads
	 * whichever processor is configured, so either reply updates the label and button.
	 */
	public class UpdateCardStripeFragmentReceiver extends BroadcastReceiver {
        private UpdateCardStripeFragment fragment;
        public UpdateCardStripeFragmentReceiver(UpdateCardStripeFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "UpdateCardStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // The intent filter admits only the two registered actions, so getAction is set
            // whenever this runs.
            if(intent.getAction().equals("com.brarivio.BrariVio.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
				fragment.refreshView();
			}
            if(intent.getAction().equals("com.brarivio.BrariVio.WEB_SERVICE_CARDCONNECT_DEFAULT_ACCOUNT_RECEIVED")) {
				fragment.refreshView();
			}
        }
    }
}
