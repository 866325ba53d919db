/*
 * Collects a vehicle's make, model and color, plus a license plate when the app's style settings
 * turn that field on, for a car wash membership sign-up, and then hands them to the billing
 * screen. On view creation it starts an asynchronous request for a JSON object that maps each make
 * name to an array of model names, reads the plan name from the shared parameters map and connects
 * the three selector labels to pick-list dialogs. Each dialog refills a reused list and shows it
 * through an inner adapter whose row clicks write the selection fields, call refreshView and
 * dismiss the dialog. refreshView is the one place that redraws the labels and decides whether
 * Continue is enabled, and Continue copies the selections into the same map that Back and Continue
 * both pass to TabsActivity.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubAddVehicleFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; every alert dialog and array adapter in this class
     * is built with it.
     */
    Context context;
    TextView vehicleMake;
    TextView vehicleModel;
    TextView vehicleColor;
    EditText licensePlateNumber;
    /**
     * Resolved once in onViewCreated to "Y" or the style value; only the exact value "Y" shows the
     * plate field and adds plate validation to refreshView.
     */
    String sIncludeLicensePlateNumberInput;
    /**
     * Holds the vehicle web service response, an object keyed by make name whose values are arrays
     * of model names; it stays null until a successful response arrives, and while it is null the
     * make selector shows a loading error instead of a dialog.
     */
    JSONObject jsonVehicles = null;
    Button continueButton;

    /**
     * Current selections, null until the user picks a row; null shows the "Select ..." placeholder
     * and keeps Continue disabled.
     */
    String selectedMake = null;
    String selectedModel = null;
    String selectedColor = null;

    /**
     * Backing lists for the three pick-list adapters; each is cleared and refilled every time its
     * dialog opens, so entries never pile up across openings.
     */
    ArrayList<VehicleMake> vehicleMakes = new ArrayList<VehicleMake>();
    ArrayList<VehicleModel> vehicleModels = new ArrayList<VehicleModel>();
    ArrayList<VehicleColor> vehicleColors = new ArrayList<VehicleColor>();

    /**
     * Kept as fields so the row click listeners inside the adapters can dismiss the dialog they
     * belong to.
     */
    AlertDialog vehicleMakeDialog;
    AlertDialog vehicleModelDialog;
    AlertDialog vehicleColorDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Both overloads store the context through onAttachToContext, so the field is set whichever of
     * them the platform invokes.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_add_vehicle, container, false);
    }

    @Override
    public void onViewCreated(View theView, Bundle savedState) {
        Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onViewCreated...");

        // The fragment must be created with arguments holding this map, or the method fails before
        // any view is wired; the same map object is later put into and passed on by Back and
        // Continue.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sSelectedPlanName = (String) parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_NAME");

        // The request runs asynchronously, so the views below are wired before any response lands;
        // until then, tapping the make selector shows the loading error.
        getVehicles();

        ImageView imgButtonBack = (ImageView) theView.findViewById(R.id.img_car_wash_member_club_add_vehicle_back_button);
        imgButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                TabsActivity tabsActivity = (TabsActivity) getActivity();
                // Returns to plan selection with the same map, so the values already in it go back
                // with the user.
                tabsActivity.displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });

        TextView planName = (TextView) theView.findViewById(R.id.text_car_wash_member_club_add_vehicle_plan_name);
        planName.setText(sSelectedPlanName);

        vehicleMake = (TextView) theView.findViewById(R.id.text_car_wash_member_club_add_vehicle_make);
        vehicleModel = (TextView) theView.findViewById(R.id.text_car_wash_member_club_add_vehicle_model);
        vehicleColor = (TextView) theView.findViewById(R.id.text_car_wash_member_club_add_vehicle_color);

        vehicleMake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT MAKE!");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                if (jsonVehicles == null) {
                    // Vehicles have not been loaded; show the localized loading error with a single button to dismiss.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Oops!");
                    alertDialog.setMessage(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_LOADING_VEHICLES_ERROR_MESSAGE"));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    return;
                }

                displayVehicleMakeDialog();
            }
        });

        vehicleModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT MODEL!");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // A make can only be set from the make dialog, which is reached only once
                // jsonVehicles is loaded, so passing this check also means the model data is
                // available.
                if (selectedMake == null) {
                    // Display alert with the message "Please select a make before you can select a model." with a single button to dismiss.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Oops!");
                    alertDialog.setMessage("Please select a make before you can select a model.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    return;
                }

                displayVehicleModelDialog();
            }
        });

        vehicleColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT COLOR!");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Colors come from a fixed list, so unlike make and model this selector needs
                // neither loaded data nor an earlier choice.
                displayVehicleColorDialog();
            }
        });

        licensePlateNumber = (EditText) theView.findViewById(R.id.text_car_wash_member_club_add_vehicle_license_plate_number);
        // Reads includeLicensePlateNumberInput from the styles object of the app content; an empty
        // or absent value becomes "N", so the field stays hidden unless the setting is exactly
        // "Y".
        sIncludeLicensePlateNumberInput = (AppManager.getInstance().appContent.optJSONObject("styles").optString("includeLicensePlateNumberInput").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("includeLicensePlateNumberInput"));
        licensePlateNumber.setVisibility((sIncludeLicensePlateNumberInput.equals("Y") ? View.VISIBLE : View.GONE));
        // Each edit re-runs refreshView, so Continue turns on or off as the plate becomes valid or
        // invalid.
        licensePlateNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                refreshView();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

        continueButton = (Button) theView.findViewById(R.id.button_add_vehicle_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CONTINUE!");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Spaces are removed before storing, so "AB 123" is passed on as "AB123", the same
                // form refreshView validated; when the field is hidden an empty string is stored
                // instead.
                String sLicensePlate = (sIncludeLicensePlateNumberInput.equals("Y") ? licensePlateNumber.getText().toString().replace(" ", "").trim() : "");

                parametersMap.put("com.brarivio.BrariVio.KEY_VEHICLE_MAKE", selectedMake);
                parametersMap.put("com.brarivio.BrariVio.KEY_VEHICLE_MODEL", selectedModel);
                parametersMap.put("com.brarivio.BrariVio.KEY_VEHICLE_COLOR", selectedColor);
                parametersMap.put("com.brarivio.BrariVio.KEY_LICENSE_PLATE_NUMBER", sLicensePlate);

                TabsActivity tabsActivity = (TabsActivity) getActivity();
                // Continue can only be pressed after refreshView has enabled it, which requires
                // all three selections, so the make, model and color put above are non-null here.
                tabsActivity.displayFragment("CarWashMemberClubAddBillingStripe", "", true, parametersMap);
            }
        });

        // Must run after continueButton and the plate setting are assigned, because refreshView
        // reads both; on first display it shows the three placeholders and a disabled Continue.
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onDetach...");

        super.onDetach();

        // Cleared so the fragment stops referencing its host once detached.
        this.context = null;
    }

    /**
     * Requests the make-to-models map for this app id and stores it in jsonVehicles on success; on
     * failure only a log line is written, so jsonVehicles stays null and the make selector keeps
     * showing the loading error.
     */
    private void getVehicles() {
        Log.i("INFO", "Get Vehicles...");

        final String sVehiclesURL = "https://www.vendor-services.example/ws/mobile/getvehicles.php?appid=" + AppManager.getInstance().getAppId();

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Vehicles) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                jsonVehicles = response;
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Vehicles)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sVehiclesURL, null, listener, errorListener);

        // Caching is off, so each call goes to the network instead of reusing a stored response.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sVehiclesURL + "]");
    }

    /**
     * Recomputes labels and the Continue state from the selection fields and plate text alone, so
     * any handler that changes one of them must call this afterwards.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        String sMake = (selectedMake == null ? "Select Make" : selectedMake);
        String sModel = (selectedModel == null ? "Select Model" : selectedModel);
        String sColor = (selectedColor == null ? "Select Color" : selectedColor);

        boolean bAllowsContinue = false;

        vehicleMake.setText(sMake);
        vehicleModel.setText(sModel);
        vehicleColor.setText(sColor);

        // Without the plate field the three selections alone decide: with make, model and color
        // all set, Continue is enabled.
        if (selectedMake != null && selectedModel != null && selectedColor != null)
            bAllowsContinue = true;

        if (sIncludeLicensePlateNumberInput.equals("Y")) {
            String sLicensePlateNumber = licensePlateNumber.getText().toString().replace(" ", "").trim();

            // With the plate field shown, the text with spaces removed must also be 2 to 15 ASCII
            // letters or digits: "AB 123" becomes "AB123", length 5, and passes, "A" fails on
            // length and "AB-12" fails the pattern.
            if (selectedMake == null || selectedModel == null || selectedColor == null || licensePlateNumber.getText() == null || sLicensePlateNumber.length() < 2 || sLicensePlateNumber.length() > 15 || !isAlphaNumeric(sLicensePlateNumber))
                bAllowsContinue = false;
        }

        Drawable bIsDisabled = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        Drawable buttonBackground = (bAllowsContinue ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null) : bIsDisabled);

        // Enabled state and background are set together, so the button's look always matches
        // whether it can be pressed.
        continueButton.setEnabled(bAllowsContinue);
        continueButton.setBackground(buttonBackground);
    }

    private boolean isAlphaNumeric(String input) {
        // matches must fit the whole string and the + rejects an empty one; letters outside A to
        // Z, such as accented ones, fail.
        return input.matches("[a-zA-Z0-9]+");
    }

    /**
     * Builds a new dialog on every call and assumes jsonVehicles is non-null, which the make
     * label's click handler checks before calling.
     */
    private void displayVehicleMakeDialog() {
        Log.i("INFO", "Display Vehicle Make Dialog");

        // Plays a click in addition to the one the tapped label already played.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        vehicleMakeDialog = new AlertDialog.Builder(context).create();
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_vehicle_make, null);
        vehicleMakeDialog.setView(dialogLayout);

        ListView listViewVehicleMakes = (ListView) dialogLayout.findViewById(R.id.listview_vehicle_makes);

        vehicleMakes.clear();
        // Makes appear in the order jsonVehicles.keys() yields them; no sorting is applied.
        Iterator<String> iterKeys = jsonVehicles.keys();
        while (iterKeys.hasNext()) {
            String sMake = iterKeys.next();
            vehicleMakes.add(new VehicleMake(sMake));
        }

        final VehicleMakeArrayAdapter vehicleMakeAdapter = new VehicleMakeArrayAdapter(context, R.layout.list_row_vehicle_attribute, vehicleMakes);
        listViewVehicleMakes.setAdapter(vehicleMakeAdapter);
        vehicleMakeAdapter.notifyDataSetChanged();

        Button buttonCancel = (Button) dialogLayout.findViewById(R.id.button_vehicle_make_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                vehicleMakeDialog.dismiss();
            }
        });

        vehicleMakeDialog.show();
    }

    /**
     * Assumes selectedMake is set, which the model label's click handler checks before calling.
     */
    private void displayVehicleModelDialog() {
        Log.i("INFO", "Display Vehicle Model Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        vehicleModelDialog = new AlertDialog.Builder(context).create();
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_vehicle_model, null);
        vehicleModelDialog.setView(dialogLayout);

        ListView listViewVehicleModels = (ListView) dialogLayout.findViewById(R.id.listview_vehicle_models);

        vehicleModels.clear();
        // Scans every key for the one equal to selectedMake and turns its array into rows; for
        // {"MakeA":["M1","M2"]} with MakeA selected, the rows are M1 and M2.
        Iterator<String> iterKeys = jsonVehicles.keys();
        while (iterKeys.hasNext()) {
            String sMake = iterKeys.next();
            if (sMake.equals(selectedMake)) {
                JSONArray jsonModels = jsonVehicles.optJSONArray(sMake);
                for (int i=0; i<jsonModels.length(); i++) {
                    String sModel = jsonModels.optString(i);
                    vehicleModels.add(new VehicleModel(sModel));
                }
            }
        }

        final VehicleModelArrayAdapter vehicleModelAdapter = new VehicleModelArrayAdapter(context, R.layout.list_row_vehicle_attribute, vehicleModels);
        listViewVehicleModels.setAdapter(vehicleModelAdapter);
        vehicleModelAdapter.notifyDataSetChanged();

        Button buttonCancel = (Button) dialogLayout.findViewById(R.id.button_vehicle_model_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                vehicleModelDialog.dismiss();
            }
        });

        vehicleModelDialog.show();
    }

    /**
     * Colors are a fixed alphabetical list of 16 names rebuilt on each opening; they are not read
     * from jsonVehicles.
     */
    private void displayVehicleColorDialog() {
        Log.i("INFO", "Display Vehicle Color Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        vehicleColorDialog = new AlertDialog.Builder(context).create();
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_vehicle_color, null);
        vehicleColorDialog.setView(dialogLayout);

        ListView listViewVehicleColors = (ListView) dialogLayout.findViewById(R.id.listview_vehicle_colors);

        vehicleColors.clear();
        vehicleColors.add(new VehicleColor("Beige"));
        vehicleColors.add(new VehicleColor("Black"));
        vehicleColors.add(new VehicleColor("Blue"));
        vehicleColors.add(new VehicleColor("Brown"));
        vehicleColors.add(new VehicleColor("Gold"));
        vehicleColors.add(new VehicleColor("Gray"));
        vehicleColors.add(new VehicleColor("Green"));
        vehicleColors.add(new VehicleColor("Maroon"));
        vehicleColors.add(new VehicleColor("Orange"));
        vehicleColors.add(new VehicleColor("Pink"));
        vehicleColors.add(new VehicleColor("Purple"));
        vehicleColors.add(new VehicleColor("Red"));
        vehicleColors.add(new VehicleColor("Silver"));
        vehicleColors.add(new VehicleColor("Tan"));
        vehicleColors.add(new VehicleColor("White"));
        vehicleColors.add(new VehicleColor("Yellow"));

        final VehicleColorArrayAdapter vehicleColorAdapter = new VehicleColorArrayAdapter(context, R.layout.list_row_vehicle_attribute, vehicleColors);
        listViewVehicleColors.setAdapter(vehicleColorAdapter);
        vehicleColorAdapter.notifyDataSetChanged();

        Button buttonCancel = (Button) dialogLayout.findViewById(R.id.button_vehicle_color_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                vehicleColorDialog.dismiss();
            }
        });

        vehicleColorDialog.show();
    }

    /**
     * Wraps one make name for its adapter; VehicleModel and VehicleColor below have the same
     * shape.
     */
    public class VehicleMake {
        private String makeName;

        public VehicleMake(String makeName) {
            this.makeName = makeName;
        }

        public String getMakeName() {
            return makeName;
        }
    }

    /**
     * Renders the make list and turns a row click into a selection; being an inner class lets its
     * rows read and write the fragment's selection fields and dismiss vehicleMakeDialog.
     */
    public class VehicleMakeArrayAdapter extends ArrayAdapter<VehicleMake> {
        private final Context context;
        private final int resourceId;
        private final List<VehicleMake> values;

        public VehicleMakeArrayAdapter(Context context, int resourceId, List<VehicleMake> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Prefers the context given to the adapter, then the host activity, then the
            // AppManager instance, so inflation still has a context if an earlier one is null.
            final Context currentContext = (context == null ? (getActivity() == null ? AppManager.getInstance() : getActivity()) : context);
            LayoutInflater inflater = (LayoutInflater) currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View row = inflater.inflate(resourceId, parent, false);

            final String sMakeName = values.get(position).getMakeName();

            TextView makeNameTextView = (TextView) row.findViewById(R.id.text_vehicle_attribute);
            makeNameTextView.setText(sMakeName);

            ImageView makeNameImageView = (ImageView) row.findViewById(R.id.img_vehicle_attribute_selected);
            // The check mark shows only on the row equal to the current selection, so reopening
            // the dialog marks the earlier choice.
            makeNameImageView.setVisibility((sMakeName.equals(selectedMake) ? View.VISIBLE : View.GONE));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Make [" + sMakeName + "]");
                    selectedMake = sMakeName;
                    // Picking a make, even the same one again, clears the model because it came
                    // from the previous make's list; refreshView then disables Continue until a
                    // model is picked.
                    selectedModel = null;
                    refreshView();
                    vehicleMakeDialog.dismiss();
                }
            });

            return row;
        }
    }

    public class VehicleModel {
        private String modelName;

        public VehicleModel(String modelName) {
            this.modelName = modelName;
        }

        public String getModelName() {
            return modelName;
        }
    }

    /**
     * Same structure as the make adapter, but a row click only sets selectedModel and leaves make
     * and color as they are.
     */
    public class VehicleModelArrayAdapter extends ArrayAdapter<VehicleModel> {
        private final Context context;
        private final int resourceId;
        private final List<VehicleModel> values;

        public VehicleModelArrayAdapter(Context context, int resourceId, List<VehicleModel> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context currentContext = (context == null ? (getActivity() == null ? AppManager.getInstance() : getActivity()) : context);
            LayoutInflater inflater = (LayoutInflater) currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(resourceId, parent, false);

            final String sModelName = values.get(position).getModelName();

            TextView makeNameTextView = (TextView) row.findViewById(R.id.text_vehicle_attribute);
            makeNameTextView.setText(sModelName);

            ImageView makeNameImageView = (ImageView) row.findViewById(R.id.img_vehicle_attribute_selected);
            makeNameImageView.setVisibility((sModelName.equals(selectedModel) ? View.VISIBLE : View.GONE));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Model [" + sModelName + "]");
                    selectedModel = sModelName;
                    refreshView();
                    vehicleModelDialog.dismiss();
                }
            });

            return row;
        }
    }

    public class VehicleColor {
        private String colorName;

        public VehicleColor(String colorName) {
            this.colorName = colorName;
        }

        public String getColorName() {
            return colorName;
        }
    }

    /**
     * Same structure again for colors; a row click sets selectedColor, refreshes the view and
     * dismisses vehicleColorDialog.
     */
    public class VehicleColorArrayAdapter extends ArrayAdapter<VehicleColor> {
        private final Context context;
        private final int resourceId;
        private final List<VehicleColor> values;

        public VehicleColorArrayAdapter(Context context, int resourceId, List<VehicleColor> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context currentContext = (context == null ? (getActivity() == null ? AppManager.getInstance() : getActivity()) : context);
            LayoutInflater inflater = (LayoutInflater) currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(resourceId, parent, false);

            final String sColorName = values.get(position).getColorName();

            TextView makeNameTextView = (TextView) row.findViewById(R.id.text_vehicle_attribute);
            makeNameTextView.setText(sColorName);

            ImageView makeNameImageView = (ImageView) row.findViewById(R.id.img_vehicle_attribute_selected);
            makeNameImageView.setVisibility((sColorName.equals(selectedColor) ? View.VISIBLE : View.GONE));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Color [" + sColorName + "]");
                    selectedColor = sColorName;
                    refreshView();
                    vehicleColorDialog.dismiss();
                }
            });

            return row;
        }
    }
}
