/*
 * Fetches the signed-in user's kickback point transactions from a web service and lists them, with
 * a back button to the points balance screen. onViewCreated sets the background and controls, then
 * getKickbackPointsTransactions shows a loading message and queues a Volley GET built from stored
 * preferences and app content. Both the success and error listeners call refreshTransactions,
 * which rebuilds the rows from the last JSON array received and installs a new adapter, or shows a
 * no-transactions message when there are no rows. The JSON array, the row list and the views are
 * fields shared across these steps.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KickbackPointsTransactionsFragment extends Fragment {

    /**
     * Held between attach and detach; refreshTransactions checks it for null, so a response that
     * arrives after onDetach builds no adapter.
     */
    Context context;

    /**
     * Last array returned by the service; it stays null until the first successful response, so a
     * failure before then yields an empty list.
     */
    JSONArray jsonKickbackPointsTransactions;

    /**
     * Rows backing the adapter; cleared and refilled on every refresh, so entries are not
     * duplicated across responses.
     */
    ArrayList<KickbackPointsTransaction> kickbackPointsTransactions = new ArrayList<KickbackPointsTransaction>();

    ListView listView;

    TextView infoMessage;

    FrameLayout frameLayout;


    /**
     * Both onAttach overloads store the context, so it is set whichever one the platform version
     * calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside KickbackPointsTransactionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside KickbackPointsTransactionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    private void onAttachToContext(Context context) {
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside KickbackPointsTransactionsFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside KickbackPointsTransactionsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_kickback_points_transactions, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside KickbackPointsTransactionsFragment onViewCreated...");

        // The image is loaded into an ImageView that is never added to the layout; on success its
        // drawable becomes the container's background, and on failure the container keeps its
        // layout background.
        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_kickback_points_transactions_container);
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback() {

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

        // Back goes to the KickbackPoints fragment through TabsActivity, so this fragment must be
        // hosted by that activity or the cast fails.
        ImageView backButton = (ImageView) view.findViewById(R.id.img_kickback_points_transactions_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("KickbackPoints", "Points Balance", false, null);
            }
        });
        AppManager.getInstance().configureBackButtonImage(context, backButton);

        listView = (ListView) view.findViewById(R.id.listview_kickback_points_transactions);
        infoMessage = (TextView) view.findViewById(R.id.text_kickback_points_transactions_info_message);

        // Runs after listView and infoMessage are looked up, because the loader changes their
        // visibility straight away.
        getKickbackPointsTransactions();
    }


    @Override
    public void onDetach() {

        Log.i("INFO", "Inside KickbackPointsTransactionsFragment onDetach...");

        super.onDetach();

        // Cleared after super.onDetach so that late network callbacks see null and skip the
        // adapter work.
        context = null;
    }


    /**
     * Rebuilds the rows from the stored array, reading each field with optString so that a missing
     * field becomes an empty string rather than an exception. A response of two objects gives two
     * rows; [] or a failed first request gives none.
     */
    private void refreshTransactions() {

        Log.i("INFO", "Refresh Transactions");

        kickbackPointsTransactions.clear();
        JSONObject object = null;
        String dateTransaction = "";
        String locationName = "";
        String transactionAmount = "";
        // No transactions are available when the request failed before any response arrived.
        if (jsonKickbackPointsTransactions != null) {
            for (int i = 0; i < jsonKickbackPointsTransactions.length(); i++) {
                object =  jsonKickbackPointsTransactions.optJSONObject(i);
                dateTransaction = object.optString("dateTransaction");
                locationName = object.optString("locationName");
                transactionAmount = object.optString("transactionAmount");
                kickbackPointsTransactions.add(new KickbackPointsTransaction(dateTransaction, locationName, transactionAmount));
            }
        }
        // The row list has already been rebuilt by this point, but without a context nothing is
        // shown.
        if (context == null) {
            return;
        }
        KickbackPointsTransactionArrayAdapter kickbackPointsTransactionArrayAdapter = new KickbackPointsTransactionArrayAdapter(context, R.layout.list_row_kickback_points_transaction, kickbackPointsTransactions);
        listView.setAdapter(kickbackPointsTransactionArrayAdapter);
        kickbackPointsTransactionArrayAdapter.notifyDataSetChanged();

        // Only the empty case changes visibility here; for a non-empty list the caller must
        // already have made the list visible, as onResponse does.
        if (kickbackPointsTransactions.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Transactions Yet");
        }
    }


    /**
     * Percent-encodes one query value as UTF-8, so "a b@c" becomes "a+b%40c". A null input returns
     * null, which the URL concatenation then writes as the text null.
     */
    private static String encodeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return value;
        }
    }


    private void getKickbackPointsTransactions() {

        Log.i("INFO", "Get Kickback Points Transactions");

        // The list stays hidden and Loading shows until one of the listeners runs.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        String url = "https://api.carwash-rewards.example/ws/mobile/getkickbackpointstransactions.php";

        // Email, PIN and last name come from private shared preferences and default to empty
        // strings; the card number comes from app content.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String pin = sharedPreferences.getString("com.brarivio.BrariVio.KEY_KICKBACK_POINTS_PIN", "");
        String lastName = sharedPreferences.getString("com.brarivio.BrariVio.KEY_KICKBACK_POINTS_LAST_NAME", "");
        String card = AppManager.getInstance().appContent.optJSONObject("kickbackpoints").optString("kickbackPointsCardNumber");
        // Each user value is encoded before it is appended; the app id is appended as returned.
        String requestUrl = url + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + encodeQueryValue(emailAddress) + "&card=" + encodeQueryValue(card) + "&pin=" + encodeQueryValue(pin) + "&lastname=" + encodeQueryValue(lastName);

        // Volley delivers the parsed JSONArray on the main thread, so the views can be changed
        // here.
        Response.Listener responseListener = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray jsonArray) {

                Log.i("INFO", "Web Service Response (Save Kickback Points Transactions) = [" + jsonArray.toString() + "]");

                // Shown before refreshing so a non-empty result is visible; refreshTransactions
                // swaps back to the message if the array is empty.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                jsonKickbackPointsTransactions = jsonArray;
                refreshTransactions();

            } //... end public void onResponse(JSONArray jsonArray)

        };  //... end Response.Listener responseListener = new Response.Listener<JSONArray>()


        // On failure refreshTransactions reuses whatever array is stored; before any success that
        // is null, so the empty message replaces Loading.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Kickback Points Transactions)... Error Message [" + error.getMessage() + "]");

                refreshTransactions();

            } //... end public void onErrorResponse(VolleyError error)

        };  //... end Response.ErrorListener errorListener = new Response.ErrorListener()


        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, requestUrl, null, responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;

            } //...  end public Map<String, String> getHeaders() throws AuthFailureError

        };  //... end JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, requestUrl, null, responseListener, errorListener)


        // Caching is off, so each visit queries the server instead of reusing a stored response.
        jsonArrayRequest.setShouldCache(false);
        // A retry count of -1 leaves Volley no attempts beyond the first, so a failure goes
        // straight to errorListener.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        // The query carries the PIN, so only the base URL is logged.
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }  //... end private void getKickbackPointsTransactions()


    /**
     * Holds one row's date, location and amount as the strings the service returned.
     */
    public class KickbackPointsTransaction {

        private String dateTransaction;
        private String locationName;
        private String transactionAmount;

        public KickbackPointsTransaction(String _dateTransaction, String _locationName, String _transactionAmount) {
            dateTransaction = _dateTransaction;
            locationName = _locationName;
            transactionAmount = _transactionAmount;
        }
        public String getDateTransaction() {
            return dateTransaction;
        }
        public String getLocationName() {
            return locationName;
        }
        public String getTransactionAmount() {
            return transactionAmount;
        }

    }  //... end public class KickbackPointsTransaction


    /**
     * Inflates a new row for every position and fills the amount, location and date text views; an
     * amount of "120" shows as "Transaction Total: 120 Points".
     */
    public class KickbackPointsTransactionArrayAdapter extends ArrayAdapter<KickbackPointsTransaction> {

        private final Context context;
        private final int resourceId;
        private final List<KickbackPointsTransaction> values;


        public KickbackPointsTransactionArrayAdapter(Context context, int resourceId, List<KickbackPointsTransaction> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            KickbackPointsTransaction kickbackPointsTransaction = values.get(position);

            TextView kickbackPointsTransactionAmount = (TextView) rowView.findViewById(R.id.text_kickback_points_transaction_amount);
            kickbackPointsTransactionAmount.setText("Transaction Total: " + kickbackPointsTransaction.getTransactionAmount() + " Points");

            TextView kickbackPointsTransactionLocationName = (TextView) rowView.findViewById(R.id.text_kickback_points_transaction_location_name);
            kickbackPointsTransactionLocationName.setText(kickbackPointsTransaction.getLocationName());

            TextView kickbackPointsTransactionDateTime = (TextView) rowView.findViewById(R.id.text_kickback_points_transaction_date_time);
            kickbackPointsTransactionDateTime.setText(kickbackPointsTransaction.getDateTransaction());

            return rowView;

        }  //... end public View getView(int position, View convertView, ViewGroup parent)


    }  //... end public class KickbackPointsTransactionArrayAdapter extends ArrayAdapter<KickbackPointsTransaction>


}
