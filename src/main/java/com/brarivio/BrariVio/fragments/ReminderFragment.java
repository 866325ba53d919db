/*
 * Shows a signed-in user's appointment reminders, lets them add, reschedule or delete one, and
 * sends each change to a remote web service through the Volley queue held by AppManager. When the
 * view is created, it either hands off to the AccountOverview screen (if the stored logged-in flag
 * is false) or loads the background, wires the toolbar and Add button, and calls getAppointments.
 * The JSON array reply is stored in jsonAppointments, and refreshAppointments turns it into
 * ReminderItem rows drawn by ReminderItemArrayAdapter, whose Edit and Delete links call back into
 * the fragment. Add and Edit both pass through displayDateTimePicker and selectedDateTime, and
 * every write, whether it succeeds or fails, ends by reloading the list with getAppointments.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderFragment extends Fragment {

    /**
     * Set on attach and cleared to null in onDetach; the date/time dialogs, the confirmation
     * alerts and the list adapter are all built from it, so they need the fragment to be attached.
     */
    Context context;
    /**
     * Shown while getAppointments waits for the server and hidden again by either of its
     * callbacks; assigned in onViewCreated before the first load.
     */
    RelativeLayout loadingOverlay;
    /**
     * Shared by the load-failure path, the empty-list case and JSON parse errors; getAppointments
     * hides it at the start of each load so a stale message does not stay on screen.
     */
    TextView errorMessage;
    /**
     * Assigned before the Picasso request starts because the image callback sets this layout's
     * background.
     */
    FrameLayout frameLayout;
    /**
     * Reused across reloads: refreshAppointments clears it and refills it from jsonAppointments,
     * and the adapter is handed this same list.
     */
    ArrayList<ReminderItem> appointmentList = new ArrayList();
    /**
     * Last array returned by the get-appointments service; refreshAppointments reads it, so it
     * must be set before that method runs.
     */
    JSONArray jsonAppointments;
    /**
     * Integer text read from the "reminder" section of the app content in onViewCreated;
     * selectedDateTime parses it to move the send time back by that many days.
     */
    String sDaysPrior;

    /**
     * Both onAttach overrides call onAttachToContext, so context is set whichever variant the
     * platform calls; if both run, the same object is stored twice.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ReminderFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ReminderFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Single place where context is stored, shared by both attach paths.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ReminderFragment onCreate...");
    }

    /**
     * Only inflates the layout; all lookups and listeners are attached in onViewCreated, once the
     * view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReminderFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_reminder, container, false);
        return view;
    }

    /**
     * Branches on the stored logged-in flag: signed-out users are sent to the account screen and
     * nothing else in this view is set up; signed-in users get the full reminder screen and an
     * immediate fetch of their appointments.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReminderFragment onViewCreated...");

        // Any JSONException from the app content (for example a missing "styles" or "reminder"
        // object) jumps straight to the catch, so the setup steps after the failing lookup,
        // possibly including getAppointments and the Add button, are skipped.
        try {

            // Determine if the user is logged in
            AppManager appManager = AppManager.getInstance();
            // The flag defaults to false, so a user with no stored value is treated as logged out.
            SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);
            if (!userLoggedIn) {

                // User is not logged in, so display Account Overview fragment for user to log in first...
                String fragmentId = getArguments().getString("FRAGMENT_ID");
                String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
                boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
                HashMap<String,String> parameters = new HashMap();
                parameters.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                parameters.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The map holds only strings, so the boolean is encoded as "Y" or "N".
                parameters.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
                parameters.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", "Never Forget an Appointment");
                parameters.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our automatic reminder system\nto enter your future appointments\nand always get a reminder.");
                parameters.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Your Reminders");
                parameters.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below to\nkeep your appointments secure.");
                parameters.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your reminders.");
                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);
            } else {

                // getJSONObject/getString throw if the key is absent, which lands in the outer
                // catch; the image callback later uses opt* lookups, which return null or ""
                // instead of throwing.
                final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                final ImageView backgroundImage = new ImageView(view.getContext());
                // Must be assigned before load() runs, because onSuccess writes to frameLayout.
                frameLayout = view.findViewById(R.id.fragment_reminder_container);
                // Picasso loads the image into an ImageView that is never added to the layout; the
                // callback then reads the loaded drawable from it and uses it as the container
                // background.
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                    @Override
                    public void onSuccess() {

                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        // Blur the background image unless blurring is switched off
                        String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                        // An empty value (key missing) or "Y" turns blurring on; any other value,
                        // such as "N", uses the image unblurred.
                        if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {

                            // Blur the image
                            try {

                                // Assumes the drawable Picasso placed is a BitmapDrawable so its
                                // pixels can be read.
                                Bitmap bmp = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                                // Blurs a quarter-size copy, then scales it back up by 4. A
                                // 1080x1920 image is blurred at 270x480 and returned to 1080x1920;
                                // odd sizes lose a pixel to the int cast (1081 becomes 270, then
                                // 1080).
                                bmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth ()*0.25), (int)(bmp.getHeight()*0.25), false);
                                bmp = AppManager.getInstance().blurImage(bmp);
                                // Scaling back up with filtering off reverses the earlier shrink,
                                // leaving the blurred image at roughly its original size.
                                bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth ()*4, bmp.getHeight()*4, false);
                                backgroundImage.setImageBitmap(bmp);
                                frameLayout.setBackground(backgroundImage.getDrawable());

                            } catch (OutOfMemoryError oome) {

                                // If memory runs out while scaling or blurring, the image Picasso
                                // loaded is used unblurred instead, so the screen still gets a
                                // background.
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        } else {
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }

                    @Override
                    public void onError() {
                        // On failure the container keeps whatever background its layout gives it.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                // The toolbar title comes from the caller's arguments rather than fixed text.
                TextView tvTitle = view.findViewById(R.id.top_toolbar_reminder_title);
                String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
                tvTitle.setText(menuItemTitle);

                ImageView imgBackButton = view.findViewById(R.id.img_reminder_back_button);
                // Back always opens the More fragment, without a back button, whichever screen
                // opened this one.
                imgBackButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed BACK");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Display More fragment
                        ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                    }
                });
                // The back arrow is hidden entirely (GONE) when the caller did not ask for it, so
                // it takes up no space.
                boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
                imgBackButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);

                // Both views must be assigned before getAppointments runs, because it changes
                // their visibility straight away.
                errorMessage = view.findViewById(R.id.text_reminder_error_message);
                loadingOverlay = view.findViewById(R.id.loading_overlay_reminder);
                // Sent before sDaysPrior is read, which is fine because sDaysPrior is used only
                // after the user confirms a date in the picker.
                getAppointments();

                Button buttonAddAppointment = view.findViewById(R.id.button_add_appointment);
                // Add opens the picker at the current moment, passed as epoch milliseconds in text
                // form, the same form used for existing appointments, with edit mode off.
                buttonAddAppointment.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed ADD APPOINTMENT");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Display date time picker
                        String sInitialAppointmentDateTimeUTC = String.valueOf(new Date().getTime());
                        displayDateTimePicker(sInitialAppointmentDateTimeUTC, false);
                    }
                });

                // Number of days before the appointment that the reminder is sent
                sDaysPrior = AppManager.getInstance().appContent.getJSONObject("reminder").getString("daysPrior");
            }
        } catch (JSONException jsone) {
            Log.e("ERROR", "Exception Occurred... Message [" + jsone.getMessage() + "]");
        }
    }

    /**
     * Clearing context stops dialogs and adapters from being built with a context that has been
     * detached.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ReminderFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Fetches all appointments for the stored email and application id; on success
     * refreshAppointments rebuilds the list, and on failure an error message is shown. Caller must
     * have assigned loadingOverlay and errorMessage first.
     */
    public void getAppointments() {
        Log.i("INFO", "Get Appointments");

        // Display loading overlay, hide error message
        loadingOverlay.setVisibility(View.VISIBLE);
        // Hidden first so a stale message from an earlier load does not stay visible.
        errorMessage.setVisibility(View.GONE);

        // Invoke web service
        String sEmail = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        // The email is URI-encoded because it can contain characters such as '+' or '@'; if no
        // email is stored, an empty value is sent.
        String url = "https://reminders.example/ws/mobile/getappointments.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + android.net.Uri.encode(sEmail);
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Appointments) = [" + response.toString() + "]");

                // Stored before the view check so the data is kept even if the view is already
                // gone.
                jsonAppointments = response;
                loadingOverlay.setVisibility(View.GONE);
                // refreshAppointments calls getView(), so if the reply arrives after the view was
                // destroyed, the list update is skipped.
                if (getView() == null) {
                    return;
                }
                refreshAppointments();
            }
        };
        // Failure only shows a message; jsonAppointments and the current list stay as they were.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Appointments)... Error Message [" + error.getMessage() + "]");

                loadingOverlay.setVisibility(View.GONE);
                displayReminderErrorMessage("Error Retrieving\nAppointment Reminders");
            }
        };
        // GET with no body; the reply must parse as a JSON array, otherwise Volley reports it
        // through errorListener.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener);
        // Caching is off so each reload asks the server and a change made just before is not
        // hidden by a stored copy.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager appManager = AppManager.getInstance();
        appManager.httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Sends a new appointment to the server, with its display date and time, its epoch-millisecond
     * moment and the moment the reminder should be sent, plus the stored email and location id.
     */
    public void addAppointment(String sAppointmentDate, String sAppointmentTime, String sAppointmentDateTimeUTC, String sTransmitDateTimeUTC) {
        Log.i("INFO", "Add Appointment... Date [" + sAppointmentDate + "], Time [" + sAppointmentTime + "], Appointment Date/Time UTC [" + sAppointmentDateTimeUTC + "], Transmit Date/Time UTC [" + sTransmitDateTimeUTC + "]");

        // Invoke web service
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = preferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = preferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        // Display strings and the email are URI-encoded because they hold spaces or symbols (for
        // example "9:30 AM"); the millisecond values are plain digits and are added as they are.
        String url = "https://reminders.example/ws/mobile/addappointment.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + android.net.Uri.encode(sEmail) + "&appointmentdate=" + android.net.Uri.encode(sAppointmentDate) + "&appointmenttime=" + android.net.Uri.encode(sAppointmentTime) + "&appointmentdatetimeutc=" + sAppointmentDateTimeUTC + "&transmitdatetimeutc=" + sTransmitDateTimeUTC + "&locationid=" + sLocationId;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Add Appointment) = [" + response.toString() + "]");

                // The reply body is only logged; the list is refreshed from the server rather than
                // updated locally.
                getAppointments();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Add Appointment)... Error Message [" + error.getMessage() + "]");

                // The list is reloaded on failure as well, so the screen always shows what the
                // server actually holds.
                getAppointments();
            }
        };
        // A JSON object is expected in reply; a reply that is not an object takes the error path,
        // which also reloads.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        request.setShouldCache(false);
        AppManager appManager = AppManager.getInstance();
        appManager.httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Moves an existing appointment: sInitialAppointmentDateTimeUTC is the appointment's old
     * millisecond value, which names it to the server, and the other values describe the new
     * moment.
     */
    public void editAppointment(String sAppointmentDate, String sAppointmentTime, String sAppointmentDateTimeUTC, String sInitialAppointmentDateTimeUTC, String sTransmitDateTimeUTC) {
        Log.i("INFO", "Edit Appointment... Date [" + sAppointmentDate + "], Time [" + sAppointmentTime + "], Appointment Date/Time UTC [" + sAppointmentDateTimeUTC + ", Initial Appointment Date/Time UTC [" + sInitialAppointmentDateTimeUTC + "], Transmit Date/Time UTC [" + sTransmitDateTimeUTC + "]");

        // Invoke web service
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = preferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = preferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        // The old and new millisecond values and the new send time go as plain digits; the display
        // date, time and email are URI-encoded.
        String url = "https://reminders.example/ws/mobile/editappointment.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + android.net.Uri.encode(sEmail) + "&initialappointmentdatetimeutc=" + sInitialAppointmentDateTimeUTC + "&transmitdatetimeutc=" + sTransmitDateTimeUTC +"&appointmentdatetimeutc=" + sAppointmentDateTimeUTC + "&appointmentdate=" + android.net.Uri.encode(sAppointmentDate) + "&appointmenttime=" + android.net.Uri.encode(sAppointmentTime) + "&locationid=" + sLocationId;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Edit Appointment) = [" + response.toString() + "]");

                // Success and failure both reload, as with add.
                getAppointments();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Edit Appointment)... Error Message [" + error.getMessage() + "]");

                getAppointments();
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        request.setShouldCache(false);
        AppManager appManager = AppManager.getInstance();
        appManager.httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Only the appointment's millisecond string, the email (sent under the name "userid") and the
     * location id identify what to delete.
     */
    public void deleteAppointment(String sAppointmentDateTimeUTC) {
        Log.i("INFO", "Delete Appointment... Date/Time UTC [" + sAppointmentDateTimeUTC + "]");

        // Invoke web service
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = preferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = preferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        // The millisecond value is sent exactly as it came from the server's list, so it matches
        // the stored appointment.
        String url = "https://reminders.example/ws/mobile/deleteappointment.php?appid=" + AppManager.getInstance().getAppId() + "&userid=" + android.net.Uri.encode(sEmail) + "&datetimeutc=" + sAppointmentDateTimeUTC + "&locationid=" + sLocationId;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Delete Appointment) = [" + response.toString() + "]");

                // Success and failure both reload the list, so a failed delete leaves the row
                // visible.
                getAppointments();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Delete Appointment)... Error Message [" + error.getMessage() + "]");

                getAppointments();
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        request.setShouldCache(false);
        AppManager appManager = AppManager.getInstance();
        appManager.httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Rebuilds the list from jsonAppointments and attaches a new adapter each time; uses
     * getView(), so callers must make sure the view still exists.
     */
    public void refreshAppointments() {
        Log.i("INFO", "Refresh Appointments");

        try {
            // Cleared first so repeated reloads replace the rows instead of adding to them.
            appointmentList.clear();
            for (int i = 0; i < jsonAppointments.length(); i++) {
                JSONObject jsonAppointmentInfo = jsonAppointments.getJSONObject(i);
                // optString returns "" for a missing key, so an entry missing a field still
                // becomes a row, with a blank value in that field.
                String sAppointmentDate = jsonAppointmentInfo.optString("appointmentDate");
                String sAppointmentTime = jsonAppointmentInfo.optString("appointmentTime");
                String sAppointmentDateTimeUTC = jsonAppointmentInfo.optString("appointmentDateTimeUTC");
                appointmentList.add(new ReminderItem(sAppointmentDate, sAppointmentTime, sAppointmentDateTimeUTC));
            }

            // A new adapter is set on every refresh instead of notifying the old one.
            ListView listView = getView().findViewById(R.id.listview_reminder);
            ArrayAdapter<ReminderItem> arrayAdapter = new ReminderItemArrayAdapter(context, R.layout.list_row_reminder_item, appointmentList);
            listView.setAdapter(arrayAdapter);

            // Finally, if there are no reminders then display that fact...
            if (appointmentList.isEmpty()) {
                // The empty list stays visible, with this message shown in the shared error view.
                displayReminderErrorMessage("No Appointments\nEntered");
            }
        } catch (JSONException jsone) {
            // Thrown when an array element is not a JSON object; rows added before the bad element
            // are not shown, because the adapter is attached only after the loop.
            Log.e("ERROR", "Exception Occurred... Message [" + jsone.getMessage() + "]");

            displayReminderErrorMessage("Error Retrieving\nAppointment Reminders");
        }
    }

    /**
     * Used for load failures, parse errors and the empty state; the message is hidden again only
     * when getAppointments starts the next load.
     */
    public void displayReminderErrorMessage(String sError) {
        Log.i("INFO", "Display Reminder Error Message [" + sError + "]");

        // Display error message
        errorMessage.setText(sError);
        errorMessage.setVisibility(View.VISIBLE);
    }

    // Note the sInitialAppointmentDateTimeUTC supports both add and edit
    public void displayDateTimePicker(final String sInitialAppointmentDateTimeUTC, final boolean editMode) {
        // sInitialAppointmentDateTimeUTC must be epoch milliseconds as text: the current time for
        // Add, or the row's stored value for Edit, in which case it is also passed on as the old
        // value to replace.
        Log.i("INFO", "Display Date Time Picker... Initial Date [" + sInitialAppointmentDateTimeUTC + "], Edit Mode [" + editMode + "]");

        // Prepare the dialog
        final AlertDialog dateTimePickerDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the dialog supplies its own container once setView is
        // called.
        View dialogView = inflater.inflate(R.layout.dialog_date_time_picker, null);
        dateTimePickerDialog.setView(dialogView);

        // Set current values
        Calendar calendar = Calendar.getInstance();
        // Long.valueOf throws on text that is not a number; the Calendar turns the instant into
        // local year, month, day, hour and minute for the pickers.
        calendar.setTime(new Date(Long.valueOf(sInitialAppointmentDateTimeUTC)));
        final DatePicker datePicker = dialogView.findViewById(R.id.date_time_picker_date);
        // Calendar months and DatePicker months both count from 0, so the month passes across
        // unchanged.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        final TimePicker timePicker = dialogView.findViewById(R.id.date_time_picker_time);
        // HOUR_OF_DAY gives 0 to 23, matching what the TimePicker expects whether it shows 12- or
        // 24-hour format.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        // Action for Cancel button
        Button buttonCancel = dialogView.findViewById(R.id.button_date_time_picker_cancel);
        // Cancel only closes the dialog; nothing is sent.
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CANCEL");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Close dialog
                dateTimePickerDialog.dismiss();
            }
        });

        // Action for Done button
        Button buttonDone = dialogView.findViewById(R.id.button_date_time_picker_done);
        // Done builds the chosen local date and time, checks that it is later than now, and passes
        // it on to selectedDateTime.
        buttonDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed DONE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Extract the date and time
                Calendar calendar = Calendar.getInstance();
                // Starting from now and setting only these five fields leaves the current seconds
                // and milliseconds in place, so the stored moment carries them.
                calendar.set(Calendar.YEAR, datePicker.getYear());
                calendar.set(Calendar.MONTH, datePicker.getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                // Date.getTime gives epoch milliseconds, so the local picker values become a
                // time-zone-free number in text form.
                String sSelectedDateTimeUTC = String.valueOf(calendar.getTime().getTime());

                // Ensure the user has selected a date/time in the future
                Date currentDate = new Date();
                // The picker is dismissed before the check, so if the date is rejected the user
                // must open it again from Add or Edit.
                dateTimePickerDialog.dismiss();
                // Strictly greater-than: a moment earlier than now is rejected; picking the
                // current minute is usually rejected too, because now is measured a few
                // milliseconds after the selection was built.
                if (currentDate.getTime() > calendar.getTime().getTime()) {

                    // Selected date/time is in the past!
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Invalid Date");
                    alertDialog.setMessage("Appointment date must be in the future. Please enter the future appointment date.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                } else {

                    // Process the selected appointment date / time
                    selectedDateTime(sSelectedDateTimeUTC, sInitialAppointmentDateTimeUTC, editMode);
                }
            }
        });
        // Non-blocking; the result is handled entirely in the Done listener.
        dateTimePickerDialog.show();
    }

    // *********************************************************************************************
    // ******************************************* REMINDER METHODS ********************************
    // *********************************************************************************************
    public void selectedDateTime(String sSelectedDateTimeUTC, String sInitialDateTimeUTC, boolean editMode) {
        // Turns the checked selection into the display strings and the send time, then chooses
        // between add and edit.
        Log.i("INFO", "Selected Date/Time... Selected Date/Time [" + sSelectedDateTimeUTC + "], Initial Date/Time [" + sInitialDateTimeUTC + "], Edit Mode [" + editMode + "]");

        // Parsing the string back gives exactly the instant built in the Done handler.
        Date selectedDate = new Date(Long.valueOf(sSelectedDateTimeUTC));
        // Parsed on each call; sDaysPrior must hold integer text, which onViewCreated reads from
        // the "reminder" section of the app content.
        int daysPrior = Integer.valueOf(sDaysPrior);

        // Transmit date/time is the designated number of days before the appointment...
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        // Steps back whole calendar days at the same clock time: an appointment on the 10th at
        // 09:30 with daysPrior 2 gives a send time on the 8th at 09:30, and the 1st minus 2 days
        // falls in the previous month. A daysPrior of 0 sends on the appointment day itself.
        calendar.add(Calendar.DATE, -daysPrior);

        // Add or edit appointment...
        String sAppointmentDate = new SimpleDateFormat("d MMMM yyyy").format(selectedDate);
        // 12-hour clock with a marker, for example 09:30 gives "9:30 AM" and 21:05 gives "9:05
        // PM".
        String sAppointmentTime = new SimpleDateFormat("h:mm a").format(selectedDate);
        String sTransmitDateTimeUTC = String.valueOf(calendar.getTime().getTime());
        // Edit also sends the original moment so the server knows which appointment to replace.
        if (editMode) {
            editAppointment(sAppointmentDate, sAppointmentTime, sSelectedDateTimeUTC, sInitialDateTimeUTC, sTransmitDateTimeUTC);
        } else {
            addAppointment(sAppointmentDate, sAppointmentTime, sSelectedDateTimeUTC, sTransmitDateTimeUTC);
        }
    }

    // *********************************************************************************************
    // ****************************************** ARRAY ADAPTER*************************************
    // *********************************************************************************************
    public class ReminderItemArrayAdapter extends ArrayAdapter<ReminderItem> {

        /**
         * Keeps the inflation context, row layout id and the list it was given (appointmentList in
         * refreshAppointments) for use in getView.
         */
        private final Context context;
        private final int resourceId;
        private final List<ReminderItem> values;

        /**
         * The same list goes to the superclass, so the adapter's count follows that list.
         */
        public ReminderItemArrayAdapter(Context context, int resourceId, List<ReminderItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * A new row is inflated on each call; each row's Edit and Delete listeners capture that
         * appointment's values as final locals.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Create row view
            final View rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resourceId, parent, false);

            // Extract appointment information
            final ReminderItem reminderItem = values.get(position);
            final String sAppointmentDate = reminderItem.getAppointmentDate();
            final String sAppointmentTime = reminderItem.getAppointmentTime();
            final String sAppointmentDateTimeUTC = reminderItem.getAppointmentDateTimeUTC();

            // Display information
            Log.i("INFO", "Created Reminder Item Row... Appointment Date [" + sAppointmentDate + "], Appointment Time [" + sAppointmentTime + "], " +
                    "Appointment Date/Time UTC [" + sAppointmentDateTimeUTC + "]");
            // The date and time are shown exactly as the server returned them; no reformatting is
            // done here.
            TextView tvAppointmentDate = rowView.findViewById(R.id.text_reminder_appointment_date);
            tvAppointmentDate.setText(sAppointmentDate);
            TextView tvAppointmentTime = rowView.findViewById(R.id.text_reminder_appointment_time);
            tvAppointmentTime.setText(sAppointmentTime);

            // Action for edit button
            TextView tvEdit = rowView.findViewById(R.id.text_reminder_edit);
            // Edit opens the picker at this appointment's stored moment in edit mode, so the
            // chosen time replaces the one being edited.
            tvEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed EDIT");

                    // Display date time picker
                    String sInitialAppointmentDateTimeUTC = sAppointmentDateTimeUTC;
                    displayDateTimePicker(sInitialAppointmentDateTimeUTC, true);
                }
            });

            // Action for delete button
            TextView tvDelete = rowView.findViewById(R.id.text_reminder_delete);
            // Delete asks for confirmation first; the dialog names the appointment using its
            // display date and time.
            tvDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed DELETE");

                    // Prompt to confirm deletion...
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Confirm Deletion");
                    alertDialog.setMessage("Please confirm you would like to delete the reminder for your appointment on " + sAppointmentDate + " at " + sAppointmentTime);
                    // "No" only closes the dialog.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // "Yes" sends the delete, and the list reloads afterwards whether or not the
                    // server call succeeds.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is closed before the request starts, so the
                                    // loading overlay that the reload shows is not hidden behind
                                    // it.
                                    dialog.dismiss();

                                    // Delete the appointment...
                                    String sDateTimeUTC = sAppointmentDateTimeUTC;
                                    deleteAppointment(sDateTimeUTC);
                                }
                            });
                    alertDialog.show();
                }
            });
            // Returned as is; convertView is not reused.
            return rowView;
        }
    }

    // *********************************************************************************************
    // ******************************************** CONTENT ****************************************
    // *********************************************************************************************

    public class ReminderItem {

        /**
         * Three strings from one server entry: display date, display time and the
         * epoch-millisecond text that Edit and Delete send back to the server to name the
         * appointment.
         */
        private String appointmentDate;
        private String appointmentTime;
        private String appointmentDateTimeUTC;

        /**
         * Values are stored as given, including "" for fields the server did not send.
         */
        public ReminderItem(String appointmentDate, String appointmentTime, String appointmentDateTimeUTC) {
            this.appointmentDate = appointmentDate;
            this.appointmentTime = appointmentTime;
            this.appointmentDateTimeUTC = appointmentDateTimeUTC;
        }

        /**
         * Read-only getters; an item does not change after it is built.
         */
        public String getAppointmentDate() {
            return appointmentDate;
        }

        public String getAppointmentTime() {
            return appointmentTime;
        }

        public String getAppointmentDateTimeUTC() {
            return appointmentDateTimeUTC;
        }
    }
}
