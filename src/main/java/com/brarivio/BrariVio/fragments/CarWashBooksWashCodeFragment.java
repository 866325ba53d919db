/*
 * Shows the user a single-use wash code for a chosen wash-book wash. It gathers the wash, program
 * and display settings from the fragment arguments and replaces them with values saved in shared
 * preferences when an earlier code is still stored. If no code is stored, it requests one from a
 * web service and saves the reply. refreshView draws the program name, the code, an optional
 * barcode image loaded from a remote URL, and the creation time, and it warns when that time is
 * more than six hours old. While the fragment is started it can raise screen brightness for
 * scanning, and onStop puts the brightness back. The Finished button asks for confirmation, then
 * clears the saved values and returns to the wash books screen.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashBooksWashCodeFragment extends Fragment {

    /**
     * Set by both onAttach overloads and set to null in onDetach. Picasso loads, the Finished and
     * old-code dialogs, and the animations use it.
     */
    Context context;
    Button finishedButton;
    
    /**
     * These values are shared by onViewCreated, refreshView and the web-service callback.
     * onViewCreated fills them in three passes: defaults, then arguments, then stored preferences.
     * The network reply later overwrites the code, the barcode value and the timestamp.
     */
    String sWashBookWashId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    String sWashCode;
    String sPosType;
    String sBarcodeType;
    
    /**
     * Kept as a decimal string and parsed with Double.valueOf only when the barcode image finishes
     * loading. The default "0.9" leaves the image at its layout size.
     */
    String sBarcodePercentWidth;
    
    /**
     * Epoch milliseconds taken from System.currentTimeMillis when a code arrives. A value of 0
     * means there is no timestamp yet, and refreshView then hides the timestamp label.
     */
    long washCodeTimestampUTC;   
    String sBarcodeValue;
    /**
     * The window brightness captured in onStart so that onStop can restore exactly that value
     * after the barcode screen forced full brightness.
     */
    float currentScreenBrightness;
    
    ImageView barcodeImageViewTopScreen;
    
    TextView programName;
    TextView thankYou;
    TextView washCodeValue;
    TextView washCodeTimestamp;


    /**
     * Newer platforms call this Context overload and older ones call the Activity overload below.
     * Both go through onAttachToContext, so the context field is set whichever one runs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
    	this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_books_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onViewCreated...");
    	
    	// optString returns an empty string for a missing key, so a missing logo URL reaches
    	// Picasso as an empty path.
    	String washBookLogoUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");
        ImageView washBookLogo = (ImageView) view.findViewById(R.id.img_car_wash_books_app_logo);
        Picasso.with(context).load(washBookLogoUrl).into(washBookLogo);		        
		        
        programName = (TextView) view.findViewById(R.id.text_car_wash_books_program_name);

        // Defaults first. The dotted placeholder stays on screen until a code arrives, and an
        // empty barcode value stops refreshView from requesting a barcode image.
        sWashCode = "....."; 
        sBarcodeValue = "";
        washCodeTimestampUTC = 0L;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // The arguments bundle must exist. When the map is present, missing POS type, barcode type
        // and width keys fall back to the same defaults set above. The wash id, program id and
        // program name are copied as they are and can be null.
        @SuppressWarnings("unchecked")
        HashMap<String, String> myMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if (myMap != null) {
        	sWashBookWashId = myMap.get("com.brarivio.BrariVio.KEY_SELECTED_WASH_BOOK_WASH_ID");
        	sCarWashProgramId = myMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        	sCarWashProgramName = myMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME");
        	sPosType = myMap.get("com.brarivio.BrariVio.KEY_POS_TYPE") == null ? "" : myMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
        	sBarcodeType = myMap.get("com.brarivio.BrariVio.KEY_BARCODE_TYPE") == null ? "code39" : myMap.get("com.brarivio.BrariVio.KEY_BARCODE_TYPE");
        	sBarcodePercentWidth = myMap.get("com.brarivio.BrariVio.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : myMap.get("com.brarivio.BrariVio.KEY_BARCODE_PERCENT_WIDTH");
        }           

        // A non-empty stored code means an earlier fetch succeeded and Finished was not yet
        // confirmed. In that case every field, including the ids and program name, is replaced by
        // the stored values, whatever the arguments said. For example, arguments naming wash A
        // while wash B's code is stored will show wash B.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sTempWashCode = prefs.getString("com.brarivio.BrariVio.KEY_WASH_CODE_WASH_BOOK", "");
		String sTempBarcodeValue = prefs.getString("com.brarivio.BrariVio.KEY_WASH_BARCODE_WASH_BOOK", "");
		long longTempWashCodeTimestamp = prefs.getLong("com.brarivio.BrariVio.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", 0);
		String sTempWashBookWashId = prefs.getString("com.brarivio.BrariVio.KEY_WASH_BOOK_WASH_ID", "");
		String sTempCarWashProgramId = prefs.getString("com.brarivio.BrariVio.KEY_WASH_BOOK_WASH_PROGRAM_ID", "");
		String sTempCarWashProgramName = prefs.getString("com.brarivio.BrariVio.KEY_WASH_BOOK_WASH_PACKAGE_NAME", "");
		String sTempPosType = prefs.getString("com.brarivio.BrariVio.KEY_WASH_BOOK_POS_TYPE", "");
		String sTempBarcodeType = prefs.getString("com.brarivio.BrariVio.KEY_WASH_BOOK_BARCODE_TYPE", "code39");
		String sTempBarcodePercentWidth = prefs.getString("com.brarivio.BrariVio.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH", "0.9");
		
		if (!sTempWashCode.isEmpty()) {
			
			Log.i("INFO", "Restoring Wash Code View... Wash Code [" + sTempWashCode + "], Wash Book Wash ID [" + sTempWashBookWashId + "], Program Name ["+ sTempCarWashProgramName + "]");
			
			sWashCode = sTempWashCode;
			sBarcodeValue = sTempBarcodeValue;
			washCodeTimestampUTC = longTempWashCodeTimestamp;
			sWashBookWashId = sTempWashBookWashId;
			sCarWashProgramId = sTempCarWashProgramId;
			sCarWashProgramName = sTempCarWashProgramName;
			sPosType = sTempPosType;
			sBarcodeType = sTempBarcodeType;
			sBarcodePercentWidth = sTempBarcodePercentWidth;
			
		}                
		
        thankYou = (TextView) view.findViewById(R.id.text_car_wash_books_thank_you);
        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_books_wash_code);
        washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_books_wash_code_timestamp);
        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_books_barcode_top_screen);
        
        // Only the exact string "Y" shows the barcode view. An empty or missing setting hides it
        // with GONE, so it takes no layout space.
        String displayWashBarcodeSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        int barcodeVisibility = (!displayWashBarcodeSetting.isEmpty() && displayWashBarcodeSetting.equals("Y")) ? View.VISIBLE : View.GONE;
        barcodeImageViewTopScreen.setVisibility(barcodeVisibility);
        
        // Set Instructions Text (POS Type Dependent)
        TextView washCodeInstructions = (TextView) view.findViewById(R.id.text_car_wash_books_instructions);
                
        // The POS type picks the instruction text. Each recognised type also sets the code text to
        // 30 through the helper, passed in pixel units. An empty or unrecognised type leaves the
        // layout's own instruction text and text size unchanged.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
        	
        	washCodeInstructions.setText("Scan or enter this wash code");
        	
        	// Set Wash Code TextSize
    		washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
    		
        } else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
        	// The ics branch is the only one whose text can be configured: a non-empty styles
        	// value replaces the built-in sentence.
        	String washCodeInstructionsIcs = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
    		washCodeInstructions.setText(washCodeInstructionsIcs.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : washCodeInstructionsIcs);
    		
    		// Set Wash Code TextSize
    		washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
    		
        } else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
        	
        	washCodeInstructions.setText("Scan barcode at top of screen or enter this wash code");
        	
        	// Set Wash Code TextSize
    		washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
    		
        } else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
        	
        	washCodeInstructions.setText("Scan barcode at top of screen");
        	
        	// Set Wash Code TextSize
    		washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
    		
        } else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
        	
        	washCodeInstructions.setText("Please scan or enter code at kiosk");
        	
        	// Set Wash Code TextSize
    		washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
    		
        }  
        
        // The Finished button plays a click sound, then builds a confirmation dialog. Its title
        // and message come from styles, with built-in defaults when those values are empty.
        finishedButton = (Button) view.findViewById(R.id.button_car_wash_books_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override                                                                                                  
            public void onClick(View v) {
            	Log.i("INFO", "Pressed FINISHED...");
                
                v.playSoundEffect(SoundEffectConstants.CLICK);     
                
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                String washCodeFinishedAlertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                washCodeFinishedAlertTitle = (washCodeFinishedAlertTitle.isEmpty() ? "Finished Your Wash?" : washCodeFinishedAlertTitle);
                alertDialog.setTitle(washCodeFinishedAlertTitle);
                String washCodeFinishedAlertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                washCodeFinishedAlertMessage = (washCodeFinishedAlertMessage.isEmpty() ? "Have you already entered your wash code on the kiosk? Tap \"Yes\" if your wash is complete and you have used your code." : washCodeFinishedAlertMessage);
                alertDialog.setMessage(washCodeFinishedAlertMessage);
                
                // "No" only closes the dialog. The stored code stays, so reopening this screen
                // restores it without a new request.
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                
                // "Yes" clears the stored code and navigates away, so the next visit fetches a
                // fresh code.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayNextView();
                    }
                });
                
                alertDialog.show();
                
            }               
        });
        
        // Refresh the View
        refreshView();
        
        // A request goes out only when nothing was restored. This is the only place this method
        // requests a new code, so a stored code is reused each time the view is recreated.
        if (sTempWashCode.isEmpty()) {
        	
        	// Call Web Service
            getCarWashCodeWashBook();
            
		}
        
		// This looks up the same view as the thankYou field. It is used below only to start an
		// animation.
		TextView thankYouText = (TextView) view.findViewById(R.id.text_car_wash_books_thank_you);
        TextView instructionsText = (TextView) view.findViewById(R.id.text_car_wash_books_instructions);
        
        int gradientColor1 = 0;
        int gradientColor2 = 0;
        boolean gradientColor1Set = false;
        boolean gradientColor2Set = false;
        
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // A color is accepted only when it is non-empty, is not the literal text "null", and
        // contains "rgb". getColorWithRGB then turns that text into a color int.
        if (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {
        	gradientColor1 = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
        	gradientColor1Set = true;
    	}
        
        if (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
			gradientColor2 = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
			gradientColor2Set = true;
    	}        
        
        // The gradient replaces the button background only when both colors parsed. Otherwise the
        // layout's background stays. The first color is drawn at the top and the second at the
        // bottom.
        if (gradientColor1Set && gradientColor2Set) {
        	
        	int[] colors = new int[] {gradientColor1, gradientColor2};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        	// The 8 dp corner radius goes through the same helper as the text sizes before it is
        	// handed to GradientDrawable.
        	gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
        	gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        	finishedButton.setBackground(gradientDrawable);    		    		
    		
    	} 
        
        // Set Logo, Thank You, Program Name, Instruction Text, and Finished Button Animation Effects
        Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // One slide-in-left Animation instance is shared by the thank-you text, program name and
        // instructions, so those three move together.
        Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        washBookLogo.startAnimation(slideInTopFadeIn);
        thankYouText.startAnimation(slideInLeftFadeIn);
        programName.startAnimation(slideInLeftFadeIn);       
        instructionsText.startAnimation(slideInLeftFadeIn);
        finishedButton.startAnimation(slideInBottomFadeIn);        
    }
    
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onStart...");        
        // The current brightness is saved before any change so onStop can restore it. Full
        // brightness, 1F, is applied only when the barcode is shown, because the barcode is meant
        // to be scanned from the screen.
        super.onStart();
        
        // Save Current Screen Brightness
        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        currentScreenBrightness = layout.screenBrightness;
        
        // Display Barcode?
        String displayWashBarcodeSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayWashBarcodeSetting.isEmpty() && displayWashBarcodeSetting.equals("Y")) {
        	
        	// Set Screen Brightness
            layout.screenBrightness = 1F;
            getActivity().getWindow().setAttributes(layout);
        }     
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onStop...");
        super.onStop();
        
        // Reset Screen Brightness
        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        // This runs on every stop, even when onStart left brightness unchanged. In that case it
        // writes back the same value it read.
        layout.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layout);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onDetach...");
        super.onDetach();
        context = null;
    }
    
    /**
     * Fills the labels from the fields, requests the barcode image, and shows the timestamp with
     * the old-code warning. It is called once from onViewCreated and again from the network reply
     * after the fields are updated.
     */
    private void refreshView() {
    	
    	Log.i("INFO", "Refresh View...");

    	programName.setText(sCarWashProgramName);
    	washCodeValue.setText(sWashCode);
    	
    	// Display Barcode?
		String displayWashBarcodeSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
		// The image is requested only when the setting is exactly "Y" and a barcode value exists.
		// That is why the empty placeholder value skips this block.
		if (!displayWashBarcodeSetting.isEmpty() && displayWashBarcodeSetting.equals("Y") && !sBarcodeValue.isEmpty()) {
		
			try {
				
				// The barcode value is URL-encoded as UTF-8 and sent with the barcode type as the
				// code type. The qrcode type switches to a second endpoint that takes the app id
				// and the raw value.
				String url = "https://www.barcode-host.example/lib/barcode/barcode.php?text=" + URLEncoder.encode(sBarcodeValue, "UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
				
				if (sBarcodeType.equals("qrcode")) {
					url = "https://www.barcode-host.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code="+ sBarcodeValue;
				}
				
				Log.i("INFO", "Barcode Image URL [" + url + "]");
				
				// Picasso shows the loading drawable until the image arrives. The callback then
				// runs after the image is placed, so the resizing below applies to the loaded
				// bitmap.
				Picasso.with(context).load(url)
						 			 .placeholder(R.drawable.barcode_image_loading)
						 			 .into(barcodeImageViewTopScreen, new Callback() {					
 
					@Override
					public void onSuccess() {						 					
						Log.i("INFO", "Barcode Image Load Callback Success");
						
						// Resizing happens only for fractions below 0.9. For example, 0.6 on a
						// 1080-pixel window gives a width of 648. A qrcode also gets a height of
						// 648 so it stays square. At 0.9 or above the layout's size is kept.
						if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) { // Update Barcode Image Width
							
							DisplayMetrics displayMetrics = new DisplayMetrics();
							getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);				
							int windowWidth = displayMetrics.widthPixels;				
							int fullScreenWidth = (int) (Double.valueOf(sBarcodePercentWidth) * windowWidth);

							Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + fullScreenWidth + "]");

							barcodeImageViewTopScreen.getLayoutParams().width = fullScreenWidth; // Update Width
							
							if (sBarcodeType.equals("qrcode")) { // Set Height to Match Width
								barcodeImageViewTopScreen.getLayoutParams().height = fullScreenWidth;
							}
							
							barcodeImageViewTopScreen.requestLayout();
							
						}
						
					}
					
					@Override
					public void onError() {
						Log.i("INFO", "Barcode Image Load Callback Error");
					}
				});
			        	
            } catch (Exception e) {
        	    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
			
		} 
        
        Log.i("INFO", "Display Barcode [" + displayWashBarcodeSetting + "], Barcode Value [" + sBarcodeValue +"]");
    	
        // A timestamp is present only after a successful fetch or a restore.
        if (washCodeTimestampUTC > 0) {
        	washCodeTimestamp.setVisibility(View.VISIBLE);
        	
	    	// Update Generated Timestamp UI
	    	
	    	SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
	    	String sTimestamp = sdf.format(new Date(Long.valueOf(washCodeTimestampUTC)));
	    	washCodeTimestamp.setText("Created on " + sTimestamp);
    	
	    	
	    	// Check Wash Code Timestamp
    		double currentTimeUTC = System.currentTimeMillis();
	    	// 6 * 60 * 60 * 1000 equals 21,600,000 ms, which fits in an int. A freshly fetched
	    	// code carries the current time, so only a restored code older than six hours triggers
	    	// this alert. It reappears each time the view is rebuilt.
	    	if (currentTimeUTC > (washCodeTimestampUTC + 6 * 60 * 60 * 1000)) { // 6 hours
	    		
	    		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle("Old Wash Code Alert");
				alertDialog.setMessage("The wash code displayed on this screen was generated on " + sTimestamp + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen to exit this screen.");
				
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				    }
				});
				
				alertDialog.show();
				
	    	}
	    	
	    	Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimeUTC + "]");
        	
        } else {
        	washCodeTimestamp.setVisibility(View.GONE);
        }
    }
    
    /**
     * Writes empty strings, or 0 for the timestamp, under all nine keys. The empty code key is
     * what makes the next onViewCreated fetch a new code. commit writes synchronously before the
     * caller navigates.
     */
    private void resetStoredParameters() {
    	Log.i("INFO", "Reset Stored Parameters");
    	
    	SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
    	editor.putString("com.brarivio.BrariVio.KEY_WASH_CODE_WASH_BOOK", "");
    	editor.putString("com.brarivio.BrariVio.KEY_WASH_BARCODE_WASH_BOOK", "");
    	editor.putLong("com.brarivio.BrariVio.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", 0);
    	editor.putString("com.brarivio.BrariVio.KEY_WASH_BOOK_WASH_ID", "");
    	editor.putString("com.brarivio.BrariVio.KEY_WASH_BOOK_WASH_PROGRAM_ID", "");
    	editor.putString("com.brarivio.BrariVio.KEY_WASH_BOOK_WASH_PACKAGE_NAME", "");
    	editor.putString("com.brarivio.BrariVio.KEY_WASH_BOOK_POS_TYPE", "");
    	editor.putString("com.brarivio.BrariVio.KEY_WASH_BOOK_BARCODE_TYPE", "");
    	editor.putString("com.brarivio.BrariVio.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH", "");
    	editor.commit();  
    }
    
    /**
     * Shown for server-reported errors and for network failures. Cancel moves to the rain check
     * screen and Contact Support starts contactSupport.
     */
    private void displayWashCodeErrorAlert(String message) {
    	Log.i("INFO", "Display Wash Code Error Alert [" + message + "]");

    	// The context is cleared in onDetach, yet the network reply can come later, so no alert
    	// is shown once the fragment has left its activity.
    	Context ctx = getActivity();
    	if (ctx == null) return;
    	AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setTitle("Oops!");
		alertDialog.setMessage(message);
		
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Navigate to Car Wash Rain Check Screen
				if (getActivity() != null) ((TabsActivity) getActivity()).displayFragment("CarWashRainCheck", "", false, null);
		    }
		});
		
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Contact Support",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				contactSupport();
		    }
		});
		
		alertDialog.show();
    }
    
    /**
     * Uses email only when the configured method is exactly "email". Any other value, including an
     * empty one, opens the dialer with the configured phone number. ACTION_DIAL only pre-fills the
     * number and places no call.
     */
    private void contactSupport() {
		
		String contactMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
		
		Log.i("INFO", "Contact Support [" + contactMethod + "]");
		
		if (!contactMethod.isEmpty() && contactMethod.equals("email")) {
			
			String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");			
			
			// The email body starts with blank lines for the user's message, followed by the
			// device maker, model and Android release to help with diagnosis.
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/email");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n\n" +
																	"\n\n\n\n" + 
																	"\n\n\n\n" + 
																	"-------------------------------------" + "\n" + 
																	"To help us debug issues:" + "\n" + 
																	Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v2.1.0");
			startActivity(Intent.createChooser(emailIntent, "Send Email"));
			
		} else {
			
			String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
			
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
		    phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
		    startActivity(phoneIntent);
		    
		}   	
		
	}
    
    /**
     * Clears the stored values before navigating so that a later visit starts without a restored
     * code.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View");    
        resetStoredParameters();
        ((TabsActivity) getActivity()).displayFragment("CarWashBooks", "", false, null);
    }
    
    /**
     * Sends the app id, location id, URL-encoded email, wash id and program id as query
     * parameters. Both email and location id default to empty when they are not stored. A reply
     * with "error" true shows the server's message. Any other reply applies the code, redraws the
     * view and persists every current field.
     */
    private void getCarWashCodeWashBook() {
    	Log.i("INFO", "Get Car Wash Code Wash Book... Wash Book Wash ID [" + sWashBookWashId + "]");

    	SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);    	
    	String email = prefs.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
		String locationId = prefs.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");		
    	String url = "https://www.barcode-host.example/ws/mobile/getcarwashcodewashbook.php?appid=" + AppManager.getInstance().getAppId() + 
    						   "&locationid=" + locationId +
    						   "&email=" + Uri.encode(email) +
    						   "&washid=" + sWashBookWashId +
    						   "&programid=" + sCarWashProgramId;
    	
        // With a null request body this Volley constructor issues a GET. Both listeners run later,
        // after onViewCreated has returned.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	Log.i("INFO", "Web Service Response (Get Car Wash Code Wash Book) = [" + response.toString() + "]");
                
                try {
                    
                    // A missing or malformed "error", "washCode" or "barcodeValue" field throws
                    // JSONException. The catch below only logs it, so the user sees no alert and
                    // the placeholder stays.
                    boolean error = response.getBoolean("error");

                    if (error) {
                    	
                    	String sErrorMessage = response.getString("errorMessage");

						// Display Error Alert
                    	displayWashCodeErrorAlert(sErrorMessage);
		                        	
		            } else {
		            	
		            	// Update Wash Code Value
		            	final String washCode = response.getString("washCode");
		            	final String barcodeValue = response.getString("barcodeValue");
		            	// When attached, the fields and view are updated through runOnUiThread.
		            	// When detached, they are set directly.
		            	if (getActivity() != null) {
		            		getActivity().runOnUiThread(new Runnable() {

				    			public void run() {
				    				Log.i("INFO", "Main UI Thread... Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue +"]");
		    		            	sWashCode = washCode;
		    		            	sBarcodeValue = barcodeValue;
		    		            	washCodeTimestampUTC = System.currentTimeMillis();
		    		            	refreshView();
		    				    }

		    				});
		            	} else { // Fragment not attached to activity. Update directly
		            		Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue +"]");
	    		            sWashCode = washCode;
	    		            sBarcodeValue = barcodeValue;
	    		            washCodeTimestampUTC = System.currentTimeMillis();
	    		            refreshView();
		            	}
		            	
		            	// Update Shared Preferences
		            	SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
		    	    	editor.putString("com.brarivio.BrariVio.KEY_WASH_CODE_WASH_BOOK", washCode);
		    	    	editor.putString("com.brarivio.BrariVio.KEY_WASH_BARCODE_WASH_BOOK", barcodeValue);
		    	    	editor.putLong("com.brarivio.BrariVio.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", washCodeTimestampUTC);
		    	    	editor.putString("com.brarivio.BrariVio.KEY_WASH_BOOK_WASH_ID", sWashBookWashId);
		    	    	editor.putString("com.brarivio.BrariVio.KEY_WASH_BOOK_WASH_PROGRAM_ID", sCarWashProgramId);
		    	    	editor.putString("com.brarivio.BrariVio.KEY_WASH_BOOK_WASH_PACKAGE_NAME", sCarWashProgramName);
		    	    	editor.putString("com.brarivio.BrariVio.KEY_WASH_BOOK_POS_TYPE", sPosType);
		    	    	editor.putString("com.brarivio.BrariVio.KEY_WASH_BOOK_BARCODE_TYPE", sBarcodeType);
		    	    	editor.putString("com.brarivio.BrariVio.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
		    	    	editor.commit();   
		            	
		            }
                    
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	// Any Volley failure, such as no connection, a timeout or an HTTP error status,
            	// leads to the same generic message with the Cancel and Contact Support options.
            	Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Wash Book)... Error Message [" + error.getMessage() + "]");
            	
            	displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Every request carries the app's access token in this header.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        
        // Set request to not cache
        jsObjRequest.setShouldCache(false); // Don't Cache Response
        // The initial timeout is 0 ms, the retry count is -1, and the backoff multiplier is
        // Volley's default.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The shared queue sends the request asynchronously, and the URL is logged right after the
        // request is queued.
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    	
    }
    
}
