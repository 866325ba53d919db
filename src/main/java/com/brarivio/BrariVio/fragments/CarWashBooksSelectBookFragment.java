/*
 * Lists the wash books offered for the stored location and user and lets the user pick one row. On
 * CONTINUE it adds the choice to the parameters map and moves to the CarWashBooksPaymentStripe
 * fragment. onViewCreated wires the back and continue buttons and calls getCarWashBooks, which
 * queues a Volley GET. Its response callback stores the JSON array and calls loadWashBooks, which
 * builds WashBook objects, installs a new WashBookArrayAdapter and calls refreshWashBooks. Each
 * row click writes the selected fields and calls refreshWashBooks again, which redraws every row
 * so the border follows the choice and updates the continue button.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashBooksSelectBookFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach. The web service response checks it
     * for null to tell whether the fragment is still attached.
     */
    Context context;

    // Controls
    FrameLayout frameLayout;
    TextView infoMessage;
    ListView listView;
    Button continueButton;

    // Data Elements
    JSONArray jsonCarWashBooks;
    /**
     * Refilled from jsonCarWashBooks on each load. The adapter is given this same list, so it
     * shows whatever the list holds when it is redrawn.
     */
    ArrayList<WashBook> washBooks = new ArrayList<CarWashBooksSelectBookFragment.WashBook>();

    // Selected Values
    String selectedWashBookId = null;
    /**
     * Together with selectedWashBookId above, these hold null until a row is clicked, and are then
     * set together from that row. getView compares rows against the id, and the continue handler
     * copies all four into the map.
     */
    String selectedWashBookName = null;
    String selectedWashBookPrice = null;
    String selectedWashBookSalesTaxAmount = null;

    // Array Adapter
    WashBookArrayAdapter washBookArrayAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onAttach(Context)...");
        // Whichever overload the platform calls, both store the same context through
        // onAttachToContext, so running both only reassigns the field.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_books_select_book, container, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onViewCreated...");

        // Get the values that were passed to this fragment in its arguments
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get the value for Background Image URL, and set the frame layout's background drawable for later use
        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        // An ImageView that is never added to the layout serves only as Picasso's target. Once the
        // image loads, its drawable becomes the container's background; on failure the container
        // keeps the background from the layout.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_books_select_book_container);

        // Picasso loads asynchronously, so the background can change after the rest of the screen
        // is already showing.
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }

        });

        // Handle pressing the Back Button
        ImageView imageViewBack = (ImageView) view.findViewById(R.id.img_car_wash_books_select_book_back_button);
        imageViewBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                // Get the value for Previous Toolbar Title
                String previousToolbarTitle = (String) parametersMap.get("com.brarivio.BrariVio.KEY_PREVIOUS_TOOLBAR_TITLE");

                // Go to Car Wash Books
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                // Returns to the CarWashBooks fragment with that title and the same map, so
                // earlier entries survive going back.
                tabsActivity.displayFragment("CarWashBooks", previousToolbarTitle, false, parametersMap);

            }
        });

        // Reference the Info Message
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_books_select_book_info_message);

        // Reference the List View
        listView = (ListView) view.findViewById(R.id.listview_washbooks);

        // Load the Car Wash Books
        getCarWashBooks();

        // Reference and handle the CONTINUE button
        continueButton = (Button) view.findViewById(R.id.button_select_wash_book_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CONTINUE!");
                view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                // Stash current values
                parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_WASH_BOOK_ID", selectedWashBookId);
                parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_WASH_BOOK_NAME", selectedWashBookName);
                parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_WASH_BOOK_PRICE", selectedWashBookPrice);
                parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_WASH_BOOK_SALES_TAX_AMOUNT", selectedWashBookSalesTaxAmount);

                // Go to Car Wash Books Payment
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                // Opens the payment fragment with an empty title, handing over the map with the
                // selection added.
                tabsActivity.displayFragment("CarWashBooksPaymentStripe", "", true, parametersMap);
            }
        });
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment stops holding the host context, and so late web service
        // responses are ignored.
        context = null;
    }

    /**
     * Turns jsonCarWashBooks into WashBook objects and replaces the list adapter while keeping the
     * scroll position. It shows a message when there are no books, then calls refreshWashBooks to
     * style the continue button.
     */
    private void loadWashBooks() {
        Log.i("INFO", "Load Wash Books...");

        // Parse the response from the web service into Wash Book objects
        washBooks.clear();
        JSONObject jsonResponseObject;
        String washBookId;
        String washBookName;
        String washBookDescription;
        String price;
        String salesTaxAmount;
        String gradientTopColor;
        String gradientBottomColor;
        String textColor;
        for (int washBookIndex = 0; washBookIndex < jsonCarWashBooks.length(); washBookIndex++) {
            // optJSONObject returns null for an entry that is not a JSON object, so every entry
            // must be an object for the reads below.
            jsonResponseObject = jsonCarWashBooks.optJSONObject(washBookIndex);

            // Get the different fields out of the response object
            washBookId = jsonResponseObject.optString("washBookId");
            washBookName = jsonResponseObject.optString("washBookName");
            washBookDescription = jsonResponseObject.optString("washBookDescription");
            price = jsonResponseObject.optString("price");
            salesTaxAmount = jsonResponseObject.optString("salesTaxAmount");
            gradientTopColor = jsonResponseObject.optString("gradientTopColor");
            gradientBottomColor = jsonResponseObject.optString("gradientBottomColor");
            textColor = jsonResponseObject.optString("textColor");

            // Add the wash book to the list of wash books
            washBooks.add(new WashBook(washBookId, washBookName, washBookDescription, price, salesTaxAmount, gradientTopColor, gradientBottomColor, textColor));
        }

        // Notify the array adapter that the dataset has changed (and force it to reload)
        int index = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        int top = (view == null) ? 0 : view.getTop() - listView.getPaddingTop();
        // A new adapter over the same washBooks list is built on each load, using the context
        // saved at attach time.
        washBookArrayAdapter = new WashBookArrayAdapter(context, R.layout.list_row_car_wash_book, washBooks);
        listView.setAdapter(washBookArrayAdapter);
        washBookArrayAdapter.notifyDataSetChanged();
        // Restores the position recorded above, so a reload does not jump the list back to the
        // top.
        listView.setSelectionFromTop(index, top);

        // Check for no wash books available
        if (washBooks.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Wash Books Available");
        }

        // Styles the continue button for the current selection, which is still null on the first
        // load.
        refreshWashBooks();
    }

    /**
     * Redraws the rows so the selection border matches selectedWashBookId, then sets the continue
     * button. While nothing is selected the button is disabled with the disabled drawable.
     * Otherwise it is enabled and gets the enabled drawable, or a rounded top-to-bottom gradient
     * when both style colours are usable. It is called only from loadWashBooks and from row
     * clicks, so washBookArrayAdapter already exists.
     */
    private void refreshWashBooks() {
        Log.i("INFO", "Refresh Wash Books...");
        washBookArrayAdapter.notifyDataSetChanged();

        // Default Enabled / Disabled Drawables for Continue Button
        boolean isEnabled = true;
        if (selectedWashBookId == null) {
            isEnabled = false;
        }
        // Starts from the disabled drawable and is replaced below only when a book is selected.
        Drawable continueButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        if (isEnabled) {
            continueButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Get the Button Background Color values from the App Content (if available)
            String backgroundTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String backgroundBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            boolean hasCustomBackgroundColors = true;
            // A colour counts only if it is not null, not the text "null", not empty and contains
            // "rgb". If either one fails, the plain enabled drawable stays.
            if (backgroundTopColor == null
                    || "null".equals(backgroundTopColor) || backgroundTopColor.isEmpty()
                    || backgroundTopColor.indexOf("rgb") < 0
                    ) {
                hasCustomBackgroundColors = false;
            }
            if (backgroundBottomColor == null
                    || "null".equals(backgroundBottomColor) || backgroundBottomColor.isEmpty()
                    || backgroundBottomColor.indexOf("rgb") < 0
                    ) {
                hasCustomBackgroundColors = false;
            }

            // If there are Custom Background Colors, then generate a new Gradient Drawable using these two colors
            if (hasCustomBackgroundColors) {
                // The first colour becomes the top of the gradient and the second the bottom, each
                // parsed by AppManager.getColorWithRGB.
                int colors[] = {AppManager.getInstance().getColorWithRGB(backgroundTopColor), AppManager.getInstance().getColorWithRGB(backgroundBottomColor)};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                continueButtonDrawable = gradientDrawable;
            }
        }

        // Put the Drawables on the Continue Button
        continueButton.setEnabled(isEnabled);
        continueButton.setBackground(continueButtonDrawable);
    }

    // Web Service - Get the Car Wash Books
    private void getCarWashBooks() {
        Log.i("INFO", "Get Car Wash Books...");
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Get the values from the Shared Preferences, to pass to the web service
        String locationId;
        String userEmailAddress;
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences fall back to empty strings, which are still sent as empty query
        // values.
        locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // Generate the full URL to invoke the web service
        String baseUrl = "https://www.carwash-services.example/ws/";
        String csrc = "mobile";
        String endPoint = "getcarwashbooks.php";
        String appid = AppManager.getInstance().getAppId();
        // Location id and email are percent-encoded with Uri.encode so characters such as "@" or
        // spaces do not break the query string. The app id is appended as returned.
        String locationid = Uri.encode(locationId);
        String email = Uri.encode(userEmailAddress);
        String url = baseUrl + csrc + "/" + endPoint + "?appid=" + appid + "&locationid=" + locationid + "&email=" + email;

        // Callback for the web service response
        Response.Listener<JSONArray> webServiceResponseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                Log.i("INFO", "Web Service Response (Get Car Wash Books) = [" + jsonArray.toString() + "]");
                // onDetach sets context to null, so a response arriving after the fragment has
                // left is dropped without touching its views.
                if (context == null) {
                    return;
                }

                jsonCarWashBooks = jsonArray;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                loadWashBooks();
            }
        };

        // Callback for web service error
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Books)... Error Message [" + error.getMessage() + "]");
                // Replaces the "Loading..." text. The list stays hidden, and refreshWashBooks is
                // not called on this path.
                infoMessage.setText("Error Retrieving\nCar Wash Books");
            }
        };

        // Instantiate the Request to the invoke the web service
        JsonArrayRequest httpRequest = new JsonArrayRequest(Request.Method.GET, url, null, webServiceResponseListener, webServiceErrorListener) {

            // Override getHeaders() to add the custom HTTP Header fields
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it sends the request, so the access token is read
                // from AppManager at that moment.
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }

        };

        // Tell the Request to Not Cache the results
        httpRequest.setShouldCache(false);

        // Tell the Request not to retry if the request fails
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,  // INITIAL_TIMEOUT_MS
                -1,  // MAX_NUM_RETRIES
                1.0F  // BACKOFF_MULT
                )
        );

        // Add the Request to the HTTP Request Queue
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Volley runs the request off the main thread and delivers both listeners' callbacks back
        // on the main thread, where views may be changed.
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    // Custom class to hold each wash book's information
    public class WashBook {
        private String washBookId;
        private String washBookName;
        private String washBookDescription;
        private String price;
        private String salesTaxAmount;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;

        public WashBook(String washBookId,
                        String washBookName,
                        String washBookDescription,
                        String price,
                        String salesTaxAmount,
                        String gradientTopColor,
                        String gradientBottomColor,
                        String textColor
        ) {
            this.washBookId = washBookId;
            this.washBookName = washBookName;
            this.washBookDescription = washBookDescription;
            this.price = price;
            this.salesTaxAmount = salesTaxAmount;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.textColor = textColor;
        }

        public String getWashBookId() {
            return washBookId;
        }

        public String getWashBookName() {
            return washBookName;
        }

        public String getWashBookDescription() {
            return washBookDescription;
        }

        public String getPrice() {
            return price;
        }

        public String getSalesTaxAmount() {
            return salesTaxAmount;
        }

        public String getGradientTopColor() {
            return gradientTopColor;
        }

        public String getGradientBottomColor() {
            return gradientBottomColor;
        }

        public String getTextColor() {
            return textColor;
        }

    }

    // Custom Array Adapter for the Wash Books
    public class WashBookArrayAdapter extends ArrayAdapter<WashBook> {
        private final Context context;
        private final int resourceId;
        private final List<WashBook> values;

        public WashBookArrayAdapter(Context context, int resourceId, List<WashBook> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater;

            // Get the context, or if that fails for some reason use the fragment's Activity
            if (context != null) {

                // Inflate the correct layout for the rows in this list
                layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            } else if (CarWashBooksSelectBookFragment.this.getActivity() == null) { // Context is null, if the Activity is null as well, then use the AppManager
                layoutInflater = (LayoutInflater) AppManager.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            } else { // Use the Activity as the context wasn't available for some reason
                layoutInflater = (LayoutInflater) CarWashBooksSelectBookFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            final View rowView = layoutInflater.inflate(resourceId, parent, false);

            // Get the values for this particular row
            WashBook washBook = values.get(position);
            final String sWashBookId = washBook.getWashBookId();
            final String sWashBookName = washBook.getWashBookName();
            String sWashBookDescription = washBook.getWashBookDescription();
            final String sPrice = washBook.getPrice();
            final String sSalesTaxAmount = washBook.getSalesTaxAmount();
            String sGradientTopColor = washBook.getGradientTopColor();
            String sGradientBottomColor = washBook.getGradientBottomColor();
            String sTextColor = washBook.getTextColor();

            Log.i("INFO", "Created Car Wash Book Row... Wash Book ID [" + sWashBookId + "], Wash Book Name [" + sWashBookName + "]");

            // Determine the Text Color
            int textColor = Color.rgb(255, 255, 255); // Default to White
            if (sTextColor == null
                    || "null".equals(sTextColor) || sTextColor.isEmpty()
                    || sTextColor.indexOf("rgb") < 0
                    ) {
            } else {
                textColor = AppManager.getInstance().getColorWithRGB(sTextColor);
            }

            // Determine if the current row is selected
            boolean isSelected = false;
            // Rows are matched by id, so the border stays on the same book when the adapter is
            // rebuilt.
            if ((selectedWashBookId != null)
                    && (sWashBookId.equals(selectedWashBookId))
                    ) {
                isSelected = true;
            }

            // Update Text Views
            TextView textView = (TextView) rowView.findViewById(R.id.text_car_wash_book_name);
            textView.setText(sWashBookName);
            textView.setTextColor(textColor);

            // Format the price depending on if it has cents or not
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            // Every ".00" is removed. With a symbol of "$", a price of "12.00" shows as "$12",
            // while "12.50" stays "$12.50".
            String formattedPrice = currencySymbol + sPrice.replace(".00", "");

            textView = (TextView) rowView.findViewById(R.id.text_car_wash_book_price);
            textView.setText(formattedPrice);
            textView.setTextColor(textColor);

            textView = (TextView) rowView.findViewById(R.id.text_car_wash_book_description);
            textView.setText(sWashBookDescription);
            textView.setTextColor(textColor);

            // Generate the background drawable for this row
            boolean hasCustomBackgroundColors = true;
            // A gradient is used only when both colour strings pass the same checks as the text
            // colour.
            if (sGradientTopColor == null
                    || "null".equals(sGradientTopColor) || sGradientTopColor.isEmpty()
                    || sGradientTopColor.indexOf("rgb") < 0
                    ) {
                hasCustomBackgroundColors = false;
            }
            if (sGradientBottomColor == null
                    || "null".equals(sGradientBottomColor) || sGradientBottomColor.isEmpty()
                    || sGradientBottomColor.indexOf("rgb") < 0
                    ) {
                hasCustomBackgroundColors = false;
            }

            // Generate the Background for this row
            Drawable backgroundDrawable = null;
            if (hasCustomBackgroundColors) {
                int colors[] = {AppManager.getInstance().getColorWithRGB(sGradientTopColor), AppManager.getInstance().getColorWithRGB(sGradientBottomColor)};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable = gradientDrawable;
            }

            // If the row is selected, specify a different stroke color round the Background for this row
            if (isSelected && backgroundDrawable != null) {
                // A light green stroke 5 dp wide, converted through
                // AppManager.getPixelValueFromDpValue.
                int strokeColor = Color.rgb(170, 255, 170); // Light Green
                ((GradientDrawable) backgroundDrawable).setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), strokeColor);
            }

            // Put the background on the view for this row
            rowView.setBackground(backgroundDrawable);

            // Handle clicking on the row
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Wash Book ID [" + sWashBookId + "]");
                    // Copies this row's values into the fragment's fields. refreshWashBooks then
                    // redraws every row so the border moves here, and enables the continue button.
                    selectedWashBookId = sWashBookId;
                    selectedWashBookName = sWashBookName;
                    selectedWashBookPrice = sPrice;
                    selectedWashBookSalesTaxAmount = sSalesTaxAmount;

                    refreshWashBooks();
                }
            });

            // Return the modified view
            return rowView;
        }

    }
}
