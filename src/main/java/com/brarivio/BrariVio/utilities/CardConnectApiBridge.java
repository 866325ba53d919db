/*
 * Implements the CardConnect consumer SDK bridge by sending account lookups and saves to a backend
 * web service through the app's Volley queue. Each call reads the location ID and customer email
 * from shared preferences and adds the access-token header. Results come back asynchronously,
 * through the SDK callback or, for the default account, through a broadcast plus the cached
 * defaultAccount field. getAccounts refills the shared consumerAccounts list, and
 * saveAccountToCustomer uses that list's size as the new account ID, so the ID depends on the last
 * successful getAccounts. Parcelling carries no state.
 */
package com.brarivio.BrariVio.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bolt.consumersdk.CCConsumerApiBridge;
import com.bolt.consumersdk.CCConsumerApiBridgeCallbacks;
import com.bolt.consumersdk.domain.CCConsumerAccount;
import com.bolt.consumersdk.domain.CCConsumerError;
import com.bolt.consumersdk.domain.response.CCConsumerApiBridgeDeleteAccountResponse;
import com.bolt.consumersdk.domain.response.CCConsumerApiBridgeGetAccountsResponse;
import com.bolt.consumersdk.domain.response.CCConsumerApiBridgeSaveAccountResponse;
import com.bolt.consumersdk.enums.CCConsumerCardIssuer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardConnectApiBridge implements CCConsumerApiBridge, Parcelable {

    /**
     * Accounts from the last successful getAccounts response, cleared and refilled there and never
     * added to by a save. Its size becomes the ID of the next saved account.
     */
    ArrayList<CCConsumerAccount> consumerAccounts;
    /**
     * Set by the getDefaultAccount(Activity) response listener; stays null until a response
     * contains at least one entry.
     */
    CCConsumerAccount defaultAccount;

    public CardConnectApiBridge() {
        consumerAccounts = new ArrayList<>();
        defaultAccount = null;
    }

    /**
     * Reads nothing from the parcel, matching writeToParcel, so an instance rebuilt after
     * parcelling starts with an empty account list and no default account until the web services
     * are called again.
     */
    protected CardConnectApiBridge(Parcel in) {
        consumerAccounts = new ArrayList<>();
        defaultAccount = null;
    }

    /**
     * Parcelable factory; createFromParcel goes through the Parcel constructor, so it always
     * yields an empty bridge.
     */
    public static final Creator<CardConnectApiBridge> CREATOR = new Creator<CardConnectApiBridge>() {
        @Override
        public CardConnectApiBridge createFromParcel(Parcel in) {
            return new CardConnectApiBridge(in);
        }

        @Override
        public CardConnectApiBridge[] newArray(int size) {
            return new CardConnectApiBridge[size];
        }
    };

    /**
     * Returns the cached value only, or null if no response has filled it yet; call
     * getDefaultAccount(Activity) and wait for its broadcast before relying on it.
     */
    public CCConsumerAccount getDefaultAccount() {
        return defaultAccount;
    }

    /**
     * Fetches the customer's default account asynchronously. The response is parsed into
     * defaultAccount and then announced by a broadcast, so callers read the result through
     * getDefaultAccount() once the broadcast arrives. Errors are only logged and send no
     * broadcast.
     */
    public void getDefaultAccount(final Activity activityContext) {

        Log.i("INFO", "CardConnect Get Default Account...");

        // Read the Location ID and Customer Email saved in Preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String customerEmail = preferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = preferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        // Location ID and email are URI-encoded, but the app ID is appended as is. Missing
        // preferences become empty strings, and the request still goes out with empty query
        // values.
        String serviceUrl = "https://api.payments-host.example/ws/mobile/cardconnectgetdefaultaccount.php?" +
                "appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + Uri.encode(locationId) +
                "&email=" + Uri.encode(customerEmail);

        Response.Listener successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray result) {
                Log.i("INFO", "Web Service Response (CardConnect Get Default Account) [Length " + result.length() + "]:");
                AppManager.getInstance().printFormattedJsonArray(result);

                // Each element overwrites defaultAccount, so with several entries the last one
                // wins. An empty array leaves the previous value in place but still triggers the
                // broadcast.
                for (int i = 0; i < result.length(); i++) {

                    JSONObject object = result.optJSONObject(i);

                    String accountId = object.optString("accountId");
                    String accountType = object.optString("accountType");
                    String defaultAccount = object.optString("defaultAccount");
                    String expirationTimestamp = object.optString("expirationDateTimeUTC");
                    String token = object.optString("token");

                    Log.i("INFO", "CardConnect Account ID [" + accountId + "], Account Type [" + accountType + "]");

                    CCConsumerAccount account = new CCConsumerAccount();

                    // Matching is exact and case-sensitive; any string not listed, e.g. "Visa" or
                    // an empty type, stays ISSUER_NONE.
                    CCConsumerCardIssuer accountIssuer = CCConsumerCardIssuer.ISSUER_NONE;
                    if (accountType.equals("AMEX"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_AMEX;
                    if (accountType.equals("VISA"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_VISA;
                    if (accountType.equals("Discover"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_DISCOVER;
                    if (accountType.equals("MC"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_MASTERCARD;
                    if (accountType.equals("Diners"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_DINERS;
                    if (accountType.equals("JCB"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_JCB;
                    if (accountType.equals("Maestro"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_MAESTRO;
                    if (accountType.equals("Other"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_OTHER;

                    // Formatted in UTC, the zone saveAccountToCustomer builds the timestamp in.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The field must hold epoch milliseconds as a decimal string, the form
                    // saveAccountToCustomer posts. An absent field gives an empty string, which
                    // Long.valueOf rejects with NumberFormatException.
                    Date timestamp = new Date(Long.valueOf(expirationTimestamp));
                    String cardExpirationString = sdf.format(timestamp);

                    account.setAccountId(accountId);
                    // Only the exact string Y marks a default; N, an empty string or anything else
                    // gives false.
                    account.setDefaultAccount(defaultAccount.equals("Y"));
                    account.setToken(token);
                    account.setAccountType(accountIssuer);
                    account.setExpirationDate(cardExpirationString);

                    CardConnectApiBridge.this.defaultAccount = account;
                }

                // Notify listeners that the Default Account has been received
                Intent intent = new Intent();
                intent.setAction("com.brarivio.BrariVio.WEB_SERVICE_CARDCONNECT_DEFAULT_ACCOUNT_RECEIVED");
                // The intent names no component, so every receiver registered for this action gets
                // it; the flag also lets it reach packages in the stopped state.
                intent.addFlags(android.content.Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                activityContext.sendBroadcast(intent);

            }
        };

        // No broadcast is sent here, so a receiver waiting for the action hears nothing and
        // defaultAccount keeps its earlier value.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (CardConnect Get Default Account)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Volley parses the body as a JSON array; a top-level object or invalid JSON goes to the
        // error listener instead.
        JsonArrayRequest getRequest = new JsonArrayRequest(Request.Method.GET, serviceUrl, null, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // Caching is off, so each call reaches the server and sees accounts saved since the last
        // one.
        getRequest.setShouldCache(false);
        // A max retry count of -1 means Volley makes no retry: the first timeout or failure goes
        // straight to the error listener. The 0 ms timeout is handed to the HTTP stack unchanged.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is only queued here; both listeners run after this method has returned.
        AppManager.getInstance().httpRequestQueue.add(getRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + serviceUrl + "]");
    }

    /**
     * Loads all saved accounts for this customer and location and returns them through the SDK
     * callback. The one result object is shared by both listeners. On a network or HTTP error the
     * callback still fires with whatever consumerAccounts already holds and no error set, so a
     * failure looks like the cached list, which is empty if nothing was loaded before.
     */
    @Override
    public void getAccounts(final CCConsumerApiBridgeCallbacks cardconnectCallbacks) {

        Log.i("INFO", "CardConnect BMS Get Accounts...");

        final CCConsumerApiBridgeGetAccountsResponse result = new CCConsumerApiBridgeGetAccountsResponse();

        // Read the Location ID and Customer Email saved in Preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String customerEmail = preferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = preferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        String serviceUrl = "https://api.payments-host.example/ws/mobile/cardconnectgetaccounts.php?" +
                "appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + Uri.encode(locationId) +
                "&email=" + Uri.encode(customerEmail);

        Response.Listener successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray result2) {
                Log.i("INFO", "Web Service Response (CardConnect BMS Get Accounts) = [" + result2.toString() + "]");

                // Clearing first keeps repeated calls from duplicating entries; the new entries
                // follow the server's array order.
                consumerAccounts.clear();

                for (int i = 0; i < result2.length(); i++) {

                    JSONObject object = result2.optJSONObject(i);

                    String accountId = object.optString("accountId");
                    String accountType = object.optString("accountType");
                    String defaultAccount = object.optString("defaultAccount");
                    String expirationTimestamp = object.optString("expirationDateTimeUTC");
                    String token = object.optString("token");

                    Log.i("INFO", "CardConnect Account ID [" + accountId + "], Account Type [" + accountType + "]");

                    CCConsumerAccount account = new CCConsumerAccount();

                    CCConsumerCardIssuer accountIssuer = CCConsumerCardIssuer.ISSUER_NONE;
                    if (accountType.equals("AMEX"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_AMEX;
                    if (accountType.equals("VISA"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_VISA;
                    if (accountType.equals("Discover"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_DISCOVER;
                    if (accountType.equals("MC"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_MASTERCARD;
                    if (accountType.equals("Diners"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_DINERS;
                    if (accountType.equals("JCB"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_JCB;
                    if (accountType.equals("Maestro"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_MAESTRO;
                    if (accountType.equals("Other"))
                        accountIssuer = CCConsumerCardIssuer.ISSUER_OTHER;

                    // Same conversion as in getDefaultAccount: epoch milliseconds are shown as
                    // dd/MM/yyyy HH:mm:ss in UTC.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date timestamp = new Date(Long.valueOf(expirationTimestamp));
                    String cardExpirationString = sdf.format(timestamp);

                    account.setAccountId(accountId);
                    account.setDefaultAccount(defaultAccount.equals("Y"));
                    account.setToken(token);
                    account.setAccountType(accountIssuer);
                    account.setExpirationDate(cardExpirationString);

                    consumerAccounts.add(account);
                }

                result.setCCConsumerAccounts(consumerAccounts);
                cardconnectCallbacks.onApiResponse(result);

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (CardConnect BMS Get Accounts)... Error Message [" + error.getMessage() + "]");
                result.setCCConsumerAccounts(consumerAccounts);
                cardconnectCallbacks.onApiResponse(result);
            }
        };

        JsonArrayRequest getRequest = new JsonArrayRequest(Request.Method.GET, serviceUrl, null, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        getRequest.setShouldCache(false);
        getRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(getRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + serviceUrl + "]");
    }

    /**
     * Saves a newly tokenised card for the customer. It checks for a postal code, assigns an ID,
     * converts the MMYY expiry to epoch milliseconds and posts everything as JSON. Every failure
     * path reports response code 1000 through the callback. On success the callback gets the same
     * account object, now carrying its new ID.
     */
    @Override
    public void saveAccountToCustomer(final CCConsumerAccount account, final CCConsumerApiBridgeCallbacks cardconnectCallbacks) {

        Log.i("INFO", "CardConnect BMS Save Account to Customer... Account ID [" + account.getAccountId() + "], Token [" + account.getToken() + "], Expiration [" + account.getExpirationDate() + "], CCConsumerAccount [" + account.toString() + "]...");

        final CCConsumerApiBridgeSaveAccountResponse result = new CCConsumerApiBridgeSaveAccountResponse();

        // Only null is rejected; an empty postal code passes and is sent as is. The rejection
        // calls back at once, with no network request.
        if (account.getPostalCode() != null) {
            Log.i("INFO", "Postal Code Entered [" + account.getPostalCode() + "]...");

        } else {

            CCConsumerError error = new CCConsumerError();
            error.setResponseCode(1000);
            error.setResponseMessage("Please enter the postal code associated with your card for extra security.");
            result.setCCConsumerError(error);
            cardconnectCallbacks.onApiResponse(result);
            return;
        }

        // Replaces any ID the account carried with the cached list size. For example, after
        // getAccounts returned 3 accounts the new one gets "3"; if getAccounts has not succeeded
        // it gets "0". The list is not appended after a save, so only getAccounts changes this
        // count.
        account.setAccountId(String.valueOf(consumerAccounts.size()));

        // Read the Location ID and Customer Email saved in Preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = preferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String customerEmail = preferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // Expiration Date comes as MMYY, e.g. 0220
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date expirationDate;
        try {
            // Expects at least four characters in MMYY form; only ParseException is caught below.
            String expirationMonth = account.getExpirationDate().substring(0,2);
            String twoDigitYear = account.getExpirationDate().substring(2,4);
            // MMYY "mmyy" becomes "01/mm/20yy 00:00:00", midnight UTC on the first day of the
            // expiry month, with the century fixed at 20.
            String expirationDateString = "01/"+expirationMonth+"/20"+twoDigitYear+" 00:00:00";
            Log.i("INFO","Month ["+expirationMonth+"], Two Digit Year ["+twoDigitYear+"], Expiration Date ["+expirationDateString+"]");
            expirationDate = sdf.parse(expirationDateString);
        } catch (ParseException e) {
            Log.e("ERROR","Exception ["+e.getClass().getSimpleName()+"] Occurred... Message ["+e.getMessage()+"]");
            expirationDate = null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(expirationDate);
        // Epoch milliseconds as a decimal string, the same form getAccounts and getDefaultAccount
        // turn back into a Date with Long.valueOf.
        String cardExpirationTime = String.valueOf(calendar.getTime().getTime());

        // All values are strings; new JSONObject(postParameters) turns the map into the POST body.
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid",AppManager.getInstance().getAppId());
        postParameters.put("locationid",locationId);
        postParameters.put("deviceid",AppManager.getInstance().getAppDeviceId());
        postParameters.put("email",customerEmail);
        postParameters.put("acctid", account.getAccountId());
        postParameters.put("accttype", account.getAccountType().toString());
        // Saved cards are always sent as non-default.
        postParameters.put("acctdefault", "N");
        postParameters.put("acctexpdate", cardExpirationTime );
        postParameters.put("accttoken", account.getToken());
        postParameters.put("acctlast4", account.getLast4());
        postParameters.put("acctzip", account.getPostalCode());

        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result2) {

                Log.i("INFO", "Web Service Response (CardConnect BMS Save Account to Customer) = [" + result2.toString() + "]");

                try {
                    // getBoolean and getString throw JSONException when error or errorMessage is
                    // missing, and that lands in the generic message below.
                    boolean errorOccurred = result2.getBoolean("error");

                    if (errorOccurred) {
                        String errorMessage = result2.getString("errorMessage");

                        CCConsumerError error = new CCConsumerError();
                        error.setResponseCode(1000);
                        error.setResponseMessage(errorMessage);
                        result.setCCConsumerError(error);
                        cardconnectCallbacks.onApiResponse(result);

                    } else {

                        // The callback receives the caller's own account object, with the ID set
                        // above.
                        result.setCCConsumerAccount(account);
                        cardconnectCallbacks.onApiResponse(result);
                    }

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (CardConnect BMS Save Account to Customer)... Message [" + e.getMessage() + "]");

                    CCConsumerError error = new CCConsumerError();
                    error.setResponseCode(1000);
                    error.setResponseMessage("An unexpected error occurred when saving this account. Please try again or contact our support if the problem persists.");
                    result.setCCConsumerError(error);
                    cardconnectCallbacks.onApiResponse(result);
                }

            }
        };

        // Network, HTTP status and response parse failures from Volley all end here with the same
        // generic message and code 1000.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (CardConnect BMS Save Account to Customer)... Error Message [" + error.getMessage() + "]");

                CCConsumerError errorMessage = new CCConsumerError();
                errorMessage.setResponseCode(1000);
                errorMessage.setResponseMessage("An unexpected error occurred when saving this account. Please try again or contact our support if the problem persists.");
                result.setCCConsumerError(errorMessage);
                cardconnectCallbacks.onApiResponse(result);
            }
        };

        String serviceUrl = "https://api.payments-host.example/ws/mobile/cardconnectsaveaccount.php";
        // With a non-null body this Volley constructor sends a POST, and the response must be a
        // JSON object.
        JsonObjectRequest postRequest = new JsonObjectRequest(serviceUrl, new JSONObject(postParameters), successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(postRequest);
        Log.i("INFO", "Invoked Web Service at URL ["+serviceUrl+"], Post Parameters ["+postParameters.toString()+"]");

    }

    @Override
    public void deleteCustomerAccount(CCConsumerAccount account, final CCConsumerApiBridgeCallbacks cardconnectCallbacks) {
        Log.i("INFO","CardConnect BMS Delete Customer Account... Account ID ["+account.getAccountId()+"], Token ["+account.getToken()+"]...");
        new CCConsumerApiBridgeDeleteAccountResponse();
    }

    @Override
    public void updateAccount(CCConsumerAccount account, final CCConsumerApiBridgeCallbacks cardconnectCallbacks) {
        Log.i("INFO","CardConnect BMS Update Account... Account ID ["+account.getAccountId()+"], Token ["+account.getToken()+"]...");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

}
