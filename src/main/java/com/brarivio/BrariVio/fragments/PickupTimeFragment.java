/*
 * Lets the user pick a pickup time for today within the store's opening hours, using a slider
 * whose range comes from the configured hours in the store's time zone. onViewCreated wires the
 * views and listeners, then calls refreshView. refreshView fills in the location name, styles the
 * Continue button and sets requestedPickupTimeStartUTC and requestedPickupTimeEndUTC. The slider
 * listener maps its progress into that range and stores requestedPickupTimeUTC, which Continue
 * adds to the incoming argument map before opening a checkout fragment chosen by the payment
 * processor constant. All times are kept as epoch milliseconds and formatted for display in the
 * zone named by sTimeZoneId.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickupTimeFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach; refreshView reads resources through it, so
     * refreshView must only run while the fragment is attached.
     */
    Context context;

    FrameLayout frameLayout;
    TextView pickupLocationText;
    TextView textPickupDateLocal;
    TextView textPickupTimeLocal;
    TextView textInformationMessage;
    SeekBar seekBarPickupTime;
    TextView textPickupTimeLocalStart;
    TextView textPickupTimeLocalEnd;
    Button continueButton;

    /**
     * Store time zone id from the appContent contact object, read in onViewCreated before the
     * first refreshView; every formatter uses it, so the day name, date and times follow the
     * store's zone rather than the device's.
     */
    String sTimeZoneId;
    /**
     * Starts false, so Continue stays disabled until the user first moves the slider; nothing in
     * this class sets it back to false.
     */
    boolean continueButtonEnabled = false;
    /**
     * Chosen pickup instant in epoch milliseconds; it stays 0 until the slider reports a change.
     */
    long requestedPickupTimeUTC = 0;
    /**
     * Bounds of the slider range, written by refreshView and read by the slider listener on every
     * progress change.
     */
    long requestedPickupTimeStartUTC;
    long requestedPickupTimeEndUTC;

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PickupTimeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PickupTimeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    // This should be Called from Either onAttach Method from Above
    private void onAttachToContext(Context context) {
        // Both onAttach overloads end here, so the context is stored whichever overload the
        // platform version calls.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PickupTimeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PickupTimeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pickup_time, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PickupTimeFragment onViewCreated...");
        // This argument map is handed back unchanged by Back and extended with the pickup time by
        // Continue; the cast relies on the caller storing a HashMap of strings under this key.
        final HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Background Frame Layout of the Pickup Time Fragment
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_pickup_time_container);
        // Picasso loads into an ImageView that is never added to the layout; the callback then
        // copies its drawable onto the frame background, so on failure the frame keeps no image.
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage,
                new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        final String backgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                        // Blurs when the style flag is empty or exactly "Y"; any other value uses
                        // the image as loaded.
                        if (backgroundImageBlur.isEmpty() || (!backgroundImageBlur.isEmpty() && backgroundImageBlur.equals("Y"))) {
                            // Blurred Background Image
                            try {
                                final Bitmap originalBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                // Blurs a quarter-size copy and scales it back up by 4, so a
                                // 1000x800 image becomes 250x200, is blurred, and returns as
                                // 1000x800; int truncation can lose pixels, since 1001 wide gives
                                // 250 and then 1000.
                                final Bitmap downscaledBitmap = Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * 0.25), (int) (originalBitmap.getHeight() * 0.25), false);
                                final Bitmap blurredBitmap = AppManager.getInstance().blurImage(downscaledBitmap);
                                final Bitmap upscaledblurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);
                                backgroundImage.setImageBitmap(upscaledblurredBitmap);

                                frameLayout.setBackground(backgroundImage.getDrawable());
                            } catch (OutOfMemoryError error) {
                                // On OutOfMemoryError the frame still gets whatever drawable the
                                // ImageView holds, which is the unblurred image unless
                                // setImageBitmap already ran.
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

        sTimeZoneId = AppManager.getInstance().appContent.optJSONObject("contact").optString("timeZoneId");

        // Title
        final TextView titleText = (TextView) view.findViewById(R.id.top_toolbar_pickup_time_title);
        titleText.setText(getArguments().getString("MENU_ITEM_TITLE"));

        // Back
        final ImageView backImage = (ImageView) view.findViewById(R.id.img_pickup_time_back_button);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment(
                        "ShoppingCart", "My Basket", true, bundleParametersMap);
            }
        });
        // The back arrow appears only when the INCLUDE_BACK_BUTTON argument is true; otherwise it
        // takes no layout space.
        backImage.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true ? View.VISIBLE : View.GONE);

        // Pickup Location
        final RelativeLayout pickupLocationButton = (RelativeLayout) view.findViewById(R.id.button_pickup_location);
        pickupLocationText = (TextView) view.findViewById(R.id.text_pickup_location);
        final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        pickupLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed PICKUP LOCATION");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // A new map, separate from the checkout map, records this fragment's id, title and
                // back-button flag as "Y" or "N" so that ConfirmLocation can reopen PickupTime
                // with the same setup.
                HashMap<String, String> bundleParametersMap = new HashMap<String, String>();
                bundleParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "PickupTime");
                bundleParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                bundleParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", currentIncludeBackButton == true ? "Y" : "N");

                ((TabsActivity) getActivity()).displayFragment(
                        "ConfirmLocation", "Confirm Location", true, bundleParametersMap);
            }
        });

        // Date/Time
        textPickupDateLocal = (TextView) view.findViewById(R.id.text_pickup_date_local);
        textPickupTimeLocal = (TextView) view.findViewById(R.id.text_pickup_time_local);
        textInformationMessage = (TextView) view.findViewById(R.id.text_pickup_time_information_message);

        // SeekBar
        seekBarPickupTime = (SeekBar) view.findViewById(R.id.seekbar_pickup_time);
        // Set before the listener is attached, so it fires no callback and leaves Continue
        // disabled.
        seekBarPickupTime.setProgress(0);
        seekBarPickupTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                Log.i("INFO", "Current Progress [" + progressValue + "]");

                // Only the first change enables Continue and calls refreshView to restyle the
                // button, which also recomputes the range from the current time; later changes
                // skip the refresh.
                if (continueButtonEnabled == false) {
                    continueButtonEnabled = true;
                    refreshView();
                }

                // Progress is divided by 100, so the range is covered end to end when the bar's
                // maximum is 100. For example, with start 09:00:30 and end 17:58 the interval is
                // 32,250,000 ms, and progress 50 adds 16,125,000 ms to give 13:29:15, shown as
                // "1:29 PM".
                double percentage = ((double) progressValue) / 100.0;

                long interval = requestedPickupTimeEndUTC - requestedPickupTimeStartUTC;

                requestedPickupTimeUTC = requestedPickupTimeStartUTC + (long) (percentage * (double) interval);

                // Formats in the store's zone; no Locale is given, so the AM/PM marker follows the
                // device's default locale.
                final SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
                sdf.setTimeZone(TimeZone.getTimeZone(sTimeZoneId));

                String textPickupTime = sdf.format(new Date(requestedPickupTimeUTC));
                textPickupTimeLocal.setText(textPickupTime);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Start/End Times
        textPickupTimeLocalStart = (TextView) view.findViewById(R.id.text_pickup_time_local_start);
        textPickupTimeLocalEnd = (TextView) view.findViewById(R.id.text_pickup_time_local_end);

        // Continue
        continueButton = (Button) view.findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Stored as the decimal string of epoch milliseconds in the map received through
                // the arguments, so the checkout fragment gets the original entries plus the time.
                bundleParametersMap.put("com.brarivio.BrariVio.KEY_REQUESTED_PICKUP_TIME_UTC", String.valueOf(requestedPickupTimeUTC));

                // REALEX selects CheckoutRealex and MONERIS selects CheckoutMoneris; any other
                // processor value falls through to CheckoutStripe.
                String menuItemFragmentID = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX ? "CheckoutRealex" : "CheckoutStripe");
                menuItemFragmentID = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS ? "CheckoutMoneris" : menuItemFragmentID);

                ((TabsActivity) getActivity()).displayFragment(
                        menuItemFragmentID, "Confirm Order", true, bundleParametersMap);
            }
        });

        // Runs last because refreshView touches every view and listener field assigned above.
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside PickupTimeFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside PickupTimeFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PickupTimeFragment onDetach...");
        super.onDetach();
        // refreshView must not run after this point, because it reads resources through context.
        context = null;
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View");

        final String currentPickupLocationName = AppManager.getInstance().getFavoriteLocationName();
        // An empty favorite location name is shown as "[...]" so the row never appears blank.
        final String pickupLocationName = (currentPickupLocationName.equals("") ? "[...]" : currentPickupLocationName);
        pickupLocationText.setText(pickupLocationName);

        final Resources resources = context.getResources();
        // Starts with the disabled drawable. When Continue is enabled, this becomes the enabled
        // drawable, which a gradient then replaces if both style colors pass the check below.
        Drawable convertedDrawable = resources.getDrawable(R.drawable.button_process_payment_disabled, null);
        if (continueButtonEnabled == true) {
            convertedDrawable = context.getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            final String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            final String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // A color counts as valid only if it is non-null, is not the literal "null", is
            // non-empty and contains "rgb"; if either color fails, the plain enabled drawable
            // resource is kept.
            final boolean topLeftColorIsValid = (null != buttonEnabledBackgroundColorTopLeft && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
            final boolean bottomRightColorIsValid = (null != buttonEnabledBackgroundColorBottomRight && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);
            if (topLeftColorIsValid && bottomRightColorIsValid) {
                final int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                final int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
                final int[] colors = {topLeftColor, bottomRightColor};

                // The TopLeft color sits at the top and the BottomRight color at the bottom, with
                // corners rounded by 8 dp converted to pixels.
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);

                convertedDrawable =  gradient;
            }
        }
        continueButton.setEnabled(continueButtonEnabled);
        continueButton.setBackground(convertedDrawable);

        // sdf gives the date prefix and sdf2 parses that prefix plus a time. sdf3 gives the US
        // English weekday name to match against dayId, sdf4 gives the heading date and sdf5 gives
        // the range labels. All of them use the store zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
        final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy.MM.dd hh:mm a", Locale.US);
        final SimpleDateFormat sdf3 = new SimpleDateFormat("EEEE", Locale.US);
        final SimpleDateFormat sdf4 = new SimpleDateFormat("EEEE, MMMM d, yyyy");
        final SimpleDateFormat sdf5 = new SimpleDateFormat("h:mm a");
        sdf.setTimeZone(TimeZone.getTimeZone(sTimeZoneId));
        sdf2.setTimeZone(TimeZone.getTimeZone(sTimeZoneId));
        sdf3.setTimeZone(TimeZone.getTimeZone(sTimeZoneId));
        sdf4.setTimeZone(TimeZone.getTimeZone(sTimeZoneId));
        sdf5.setTimeZone(TimeZone.getTimeZone(sTimeZoneId));

        final Date now = new Date();
        final String currentDateLocal = sdf4.format(now);
        textPickupDateLocal.setText(currentDateLocal);

        final String currentDayName = sdf3.format(now);
        String openingTime = "";
        String closingTime = "";

        JSONArray hours = AppManager.getInstance().appContent.optJSONArray("hours");

        // Find the Current Day of the Week in Opening Hours List
        for (int iParse = 0; iParse < hours.length(); iParse++) {
            JSONObject hoursObject = hours.optJSONObject(iParse);
            if (hoursObject.optString("dayId").equals(currentDayName)) {
                openingTime = hoursObject.optString("openingTime");
                closingTime = hoursObject.optString("closingTime");
                break;
            }
        }

        final String currentDateLocalPrefix = sdf.format(now);
        // The combined string is the "yyyy.MM.dd" prefix, a space and the configured time, so the
        // hours data must follow "hh:mm a", such as "09:00 AM", for sdf2 to parse it.
        final String todaysCompleteOpeningDateTimeStr = currentDateLocalPrefix + " " + openingTime;
        final String todaysCompleteClosingDateTimeStr = currentDateLocalPrefix + " " + closingTime;

        Log.i("INFO", "Time Zone ID [" + sTimeZoneId + "], Opening Date/Time [" + todaysCompleteOpeningDateTimeStr + "], Closing Date/Time [" + todaysCompleteClosingDateTimeStr + "]");

        // Convert Date/Time Strings to Date Objects
        Date dateStartLocal = null;
        Date dateEndLocal = null;
        try {
            // Parsing in the store zone means getTime yields the real instant, directly comparable
            // with the current epoch time.
            dateStartLocal = sdf2.parse(todaysCompleteOpeningDateTimeStr);
            dateEndLocal = sdf2.parse(todaysCompleteClosingDateTimeStr);
        } catch (ParseException pe) {
            Log.e("ERROR", "Exception [" + pe.getClass().getSimpleName() + "] Occurred... Message [" + pe.getMessage() + "]");
        }

        // Check Opening and Closing Times Loaded Properly to Date Objects
        if (null != dateStartLocal && null != dateEndLocal) {
            final String todaysOpeningDateTimeStr = String.valueOf(dateStartLocal.getTime());
            final String todaysClosingDateTimeStr = String.valueOf(dateEndLocal.getTime());

            // We Add 30 Seconds to the Current Time and Use That to Determine Whether or Not the Store Has Already Closed
            final Calendar calendarStartLocal = Calendar.getInstance();
            calendarStartLocal.setTime(now);
            // The Calendar's own zone does not matter here, because only its epoch milliseconds
            // are used.
            calendarStartLocal.add(Calendar.SECOND, 30);
            final long dateStartLocalUTC = calendarStartLocal.getTimeInMillis();

            // A Given Time is Valid Only if It Is at Least 30 Seconds Ahead of Current Time and at Least 2 Minutes Before the End of the Shift
            requestedPickupTimeStartUTC = Long.valueOf(todaysOpeningDateTimeStr) + 30000;
            // The start becomes the later of opening plus 30 s and now plus 30 s. With opening at
            // 09:00 and a current time of 11:15, the range starts at 11:15:30.
            requestedPickupTimeStartUTC = (requestedPickupTimeStartUTC < dateStartLocalUTC ? dateStartLocalUTC : requestedPickupTimeStartUTC);

            // The end is closing minus 2 minutes, so 18:00 closing gives 17:58.
            requestedPickupTimeEndUTC = Long.valueOf(todaysClosingDateTimeStr) - 120000;

            // Display the "Store Closed" Message If We Are Past the Latest Allowable Request Time
            if (requestedPickupTimeStartUTC > requestedPickupTimeEndUTC) {
                textInformationMessage.setVisibility(View.VISIBLE);
                seekBarPickupTime.setVisibility(View.GONE);
                textPickupTimeLocalStart.setVisibility(View.GONE);
                textPickupTimeLocalEnd.setVisibility(View.GONE);
            }

            // Otherwise, Display the Seekbar, Start and End Times as Usual
            else {
                textInformationMessage.setVisibility(View.GONE);
                seekBarPickupTime.setVisibility(View.VISIBLE);
                textPickupTimeLocalStart.setVisibility(View.VISIBLE);
                textPickupTimeLocalEnd.setVisibility(View.VISIBLE);

                // The labels show the adjusted bounds, not the raw opening and closing times, so
                // they match the slider's ends.
                final String todaysOpeningTimeStr = sdf5.format(new Date(requestedPickupTimeStartUTC));
                final String todaysClosingTimeStr = sdf5.format(new Date(requestedPickupTimeEndUTC));

                textPickupTimeLocalStart.setText(todaysOpeningTimeStr);
                textPickupTimeLocalEnd.setText(todaysClosingTimeStr);
            }
        }

        // Otherwise, Show an Error Message
        else {
            // Reached when either parse failed, including when no hours entry matched today; this
            // is the only branch that sets the message text.
            textInformationMessage.setVisibility(View.VISIBLE);
            seekBarPickupTime.setVisibility(View.GONE);
            textPickupTimeLocalStart.setVisibility(View.GONE);
            textPickupTimeLocalEnd.setVisibility(View.GONE);

            textInformationMessage.setText("Error loading the opening and closing times for this location. Please contact support to resolve this issue.");
        }
    }
}
