/*
 * Builds the car wash restrictions screen, which asks whether the vehicle has accessories and
 * records the answer before moving to program selection. The screen is set up in onViewCreated
 * from the shared app content JSON held by AppManager. That setup loads a background image,
 * blurred unless turned off, plus the logo and an optional restrictions image, all through
 * Picasso. It styles the question text and the two answer buttons, and attaches a help dialog and
 * the answer handlers. Yes and No each write "Y" or "N" into the parameters map from the fragment
 * arguments and hand that map to TabsActivity.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;

public class CarWashServicesRestrictionsFragment extends Fragment {
	
	/**
	 * Holds the host context from attach until onDetach, where it is cleared. The logo load, the
	 * help dialog and the animations all read this field rather than the view's context.
	 */
	Context context;
	FrameLayout frameLayout;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}
	
	
	/**
	 * Both onAttach overloads route here, so the field ends up set whichever one the platform
	 * calls; running it twice stores the same value.
	 */
	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onCreateView...");
		// Passes false for attachToRoot because the fragment framework adds the returned view to
		// the container itself.
		return inflater.inflate(R.layout.fragment_car_wash_services_restrictions, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onViewCreated...");

		try {
			// getJSONObject and getString throw JSONException when "styles" or the key is missing.
			// That ends the whole setup, so no button gets a listener.
			String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");	 
			// Never added to the layout; it only receives the downloaded bitmap so its drawable
			// can become the frame background.
			final ImageView backgroundImage = new ImageView(view.getContext());
			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_restrictions_container);

			Picasso.with(view.getContext())
			.load(backgroundImageUrl)
			.into(backgroundImage, new Callback() {

				@Override
				public void onSuccess() {
					Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

					String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
					// Blur runs when the flag is absent or empty, or exactly "Y"; any other value,
					// for example "N", uses the image as downloaded.
					if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

						try {
							// Create bitmap so we can manipulate it before setting to ImageView
							BitmapDrawable bitmapDrawable = (BitmapDrawable) backgroundImage.getDrawable();
							Bitmap background = bitmapDrawable.getBitmap();

							// Example: a 1080x1920 image shrinks to 270x480, and the later
							// multiply by 0.25*16 = 4 brings it back to 1080x1920. Casts truncate,
							// so a width of 1081 becomes 270 and then 1080.
							double scaleFactor = 0.25f;

							// Scale the background down to reduce how hard the blur algorithm has to work
							Bitmap shrunkenBackground = Bitmap.createScaledBitmap(background, (int)(background.getWidth() * scaleFactor), (int)(background.getHeight() * scaleFactor), false);

							// Blur the shrunken image
							Bitmap blurredBackground = AppManager.getInstance().blurImage(shrunkenBackground);

							// Expand the shrunken/blurred image to cover the entire background
							Bitmap resizedBlurImage = Bitmap.createScaledBitmap(blurredBackground, (int)(blurredBackground.getWidth() * (0.25 * 16)), (int)(blurredBackground.getHeight() * (0.25 * 16)), false);

							// Set the resized/blurred image as the background
							backgroundImage.setImageBitmap(resizedBlurImage);
							frameLayout.setBackground(backgroundImage.getDrawable());	
						}
						catch (OutOfMemoryError error) {
							// Falls back to whatever drawable the ImageView holds at this point,
							// normally the unblurred download.
							Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
							frameLayout.setBackground(backgroundImage.getDrawable());
						}

					}
					else
						frameLayout.setBackground(backgroundImage.getDrawable());						
				}

				@Override
				public void onError() {
					// On failure the frame keeps the background from its layout.
					Log.i("INFO", "Failed to Load Background Image with Picasso...");
				}
			});


			// Unlike the optional images below, a missing "carwashservices" object or logo key
			// throws and aborts the setup.
			String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
			final ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo); 
			Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImage);

			String carWashRestrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");
			// Requires a non-empty value containing "http" anywhere; otherwise the layout's own
			// restrictions image stays.
			if (!carWashRestrictionsImageUrl.isEmpty() && carWashRestrictionsImageUrl.indexOf("http") >= 0) {
				Log.i("INFO", "Got Car Wash Restrictions Image URL [" + carWashRestrictionsImageUrl + "]");

				ImageView carWashRestrictionsImage = (ImageView) view.findViewById(R.id.img_car_wash_services_restrictions); 
				carWashRestrictionsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// NO_CACHE skips Picasso's memory cache lookup, so this image is fetched again
				// each time the screen loads.
				Picasso.with(view.getContext()).load(carWashRestrictionsImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(carWashRestrictionsImage);	
			}


			TextView carWashSelectionText = (TextView) view.findViewById(R.id.text_car_wash_services_restrictions_help); 


			carWashSelectionText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed CLICK FOR HELP...");	


					// AppManager's instance is used as the Context here, while the dialog itself
					// uses the fragment's context field.
					ImageView imageView = new ImageView(AppManager.getInstance());
					imageView.setImageResource(R.drawable.ruler_6_inches);									

					// Needs context to be non-null, which holds only while the fragment is
					// attached.
					AlertDialog dialog = new AlertDialog.Builder(context).create();
					dialog.setTitle("Vehicle Accessories Warning");
					dialog.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, wide mirrors, truck hitches, are at risk.\n\nWhen in doubt, leave it out, otherwise you may be liable for damage to our wash equipment caused by vehicle accessories.");
					dialog.setView(imageView);
					
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

						}
					});

					dialog.show();					
				}
			});


			final Button yesButton = (Button) view.findViewById(R.id.button_car_wash_services_restrictions_yes);
			yesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed YES...");

					view.playSoundEffect(SoundEffectConstants.CLICK);

					// Expects the arguments bundle to carry a serializable HashMap under
					// "BUNDLE_PARAMETERS_MAP"; missing arguments or a missing map raises a
					// NullPointerException here.
					@SuppressWarnings("unchecked")
					HashMap<String, String> parameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
					// The stored "Y" is the only difference from the No handler, which stores "N"
					// under the same key.
					parameters.put("com.brarivio.BrariVio.KEY_CAR_WASH_SERVICES_HAS_RESTRICTIONS", "Y");

					TabsActivity activity = (TabsActivity) getActivity();
					// Casts the host to TabsActivity, so this fragment only works inside that
					// activity.
					activity.displayFragment("CarWashServicesSelectProgram", "", false, parameters);
				}
			});


			final Button noButton = (Button) view.findViewById(R.id.button_car_wash_services_restrictions_no);
			noButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed NO...");

					view.playSoundEffect(SoundEffectConstants.CLICK);

					@SuppressWarnings("unchecked")
					HashMap<String, String> parameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
					parameters.put("com.brarivio.BrariVio.KEY_CAR_WASH_SERVICES_HAS_RESTRICTIONS", "N");

					TabsActivity activity = (TabsActivity) getActivity();
					activity.displayFragment("CarWashServicesSelectProgram", "", false, parameters);
				}
			});



			// Set restrictions question text color
			TextView text = (TextView) view.findViewById(R.id.text_car_wash_services_restrictions_question);
			// optJSONObject cannot return null here, because "styles" was already required above.
			// The button color read here is used only as the fallback below.
			String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
			String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

			// Colors apply only when the string contains "rgb"; getColorWithRGB turns that text
			// into a color int.
			if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
				text.setTextColor(AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor));
			}


			String topLeftColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
			String bottomRightColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

			// Android's optString returns the text "null" for a JSON null value, so that literal
			// is rejected along with missing or non-rgb values.
			boolean hasTopLeftColor = topLeftColor != null && !"null".equals(topLeftColor) && !topLeftColor.isEmpty() && topLeftColor.indexOf("rgb") >= 0;
			boolean hasBottomRightColor = bottomRightColor != null && !"null".equals(bottomRightColor) && !bottomRightColor.isEmpty() && bottomRightColor.indexOf("rgb") >= 0;

			// Set customized top-left and bottom-right colors if set
			if (hasTopLeftColor && hasBottomRightColor) {								
				int[] gradientColors = new int[2];
				gradientColors[0] = AppManager.getInstance().getColorWithRGB(topLeftColor);
				gradientColors[1] = AppManager.getInstance().getColorWithRGB(bottomRightColor);


				// Despite the key names, the gradient runs top to bottom: the first color at the
				// top, the second at the bottom.
				GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
				// The 8dp corner radius is converted to pixels, since GradientDrawable takes pixel
				// values.
				drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				drawable.setShape(GradientDrawable.RECTANGLE);

				// One drawable instance serves both buttons, so a change to it shows on both.
				yesButton.setBackground(drawable);
				noButton.setBackground(drawable);
			}
			else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
				int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);



				GradientDrawable drawable = new GradientDrawable();    						
				drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));     
				drawable.setShape(GradientDrawable.RECTANGLE);  
				drawable.setColor(buttonColor);

				yesButton.setBackground(drawable);
				noButton.setBackground(drawable);
			}


			// Animate views on Fragment load
			Animation topAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
			Animation leftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
			Animation bottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

			// Looked up here whether or not a restrictions URL was set, so it animates either way.
			ImageView restrictionsImage = (ImageView) view.findViewById(R.id.img_car_wash_services_restrictions); 
			
			appLogoImage.startAnimation(topAnimation);
			text.startAnimation(leftAnimation);
			// The same Animation object drives three views, which therefore slide in together.
			restrictionsImage.startAnimation(leftAnimation);
			carWashSelectionText.startAnimation(leftAnimation);
			yesButton.startAnimation(bottomAnimation);
			noButton.startAnimation(bottomAnimation);

		} 
		catch (JSONException e) {
			Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
		}
	}
	
	
	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onDetach...");
		super.onDetach();
		// Cleared after super.onDetach; a handler that reads context after this point gets null.
		context = null;
	}
}
