/*
 * Builds the More screen: a list of menu entries taken from the app content and menu data held by
 * AppManager, followed by built-in entries, over a background image that is downloaded and usually
 * blurred. Both onAttach overloads store the host context, onCreateView inflates the layout, and
 * onViewCreated does the real work: it starts the background load, rebuilds menuItems, attaches
 * the adapter and installs the click listener. A click either starts an external intent (share,
 * email, browser), hands off to a review helper, or asks TabsActivity to show the fragment named
 * by the entry. MenuItem is the row model that the adapter and the click handler share by list
 * position.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.NetworkAppSummaryActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.AppStoreReviewManager;
import com.brarivio.BrariVio.utilities.Constants;
import com.brarivio.BrariVio.utilities.GoogleReviewsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends Fragment {

    /**
     * Backing list for the adapter; list position equals row position. It is cleared and refilled
     * on each onViewCreated, so recreating the view does not duplicate rows.
     */
    ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

    /**
     * Host context, set on attach and set to null in onDetach; the adapter, the toolbar setup and
     * the intents all read it.
     */
    Context context;
    /**
     * Kept as a field so the asynchronous Picasso callback can set the loaded image as this
     * container's background.
     */
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MoreFragment onAttach(Context)...");
        // On newer platforms the framework's onAttach(Context) also calls onAttach(Activity), so
        // this assignment can run twice with the same reference.
        onAttachToContext(context);
    }


    /*
     * Deprecated, but still called on older platforms
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside MoreFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    /*
     * Called when the fragment attaches to the context
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside MoreFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MoreFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_more, container, false);
    }


    /**
     * Everything runs inside one try block. A missing required key in getJSONObject or getString
     * throws JSONException, which skips all the remaining setup, including attaching the adapter,
     * and is only logged at the end.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MoreFragment onViewCreated...");

        /*
         * Retrieve more items from the content data and display...
         */
        try {
            /*
             * Show the background image
             */
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout. It only gives Picasso a target, so that
            // its drawable can then be copied as the frame background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_more_container);
            // The load is asynchronous. The callback runs later on the main thread, after the list
            // below has already been built.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    String backgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurring is the default: it happens when the flag is absent (optString gives
                    // an empty string) or is exactly "Y". Any other value, such as "N", skips the
                    // blur.
                    if (backgroundImageBlur.isEmpty() || (!backgroundImageBlur.isEmpty() && backgroundImageBlur.equals("Y"))) {
                        /*
                         * Blur
                         */
                        try {
                            // Relies on Picasso having placed a BitmapDrawable in the target view.
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // The image is shrunk to a quarter before blurring to cut the work,
                            // then enlarged four times. For example, 1080x1920 becomes 270x480, is
                            // blurred, and comes back as 1080x1920. Int truncation can lose a few
                            // pixels: a width of 1081 becomes 270 and then 1080.
                            int width = (int) (bitmap.getWidth() * 0.25);
                            int height = (int)(bitmap.getHeight() * 0.25);
                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            width = (int) (bitmap.getWidth() * 4.0);
                            height = (int)(bitmap.getHeight() * 4.0);
                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                            backgroundImage.setImageBitmap(bitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError outOfMemoryError) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        /*
                         * Do not blur...
                         */
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // On failure the container keeps its layout-defined background.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            /*
             * Configure the top toolbar
             */
            TextView topToolbarMoreTitle = (TextView)view.findViewById(R.id.top_toolbar_more_title);
            topToolbarMoreTitle.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_MENU_ITEM_MORE"));
            RelativeLayout topToolbarMore = (RelativeLayout)view.findViewById(R.id.top_toolbar_more);
            AppManager.getInstance().configureNavigationBarAppearance(context, topToolbarMore, topToolbarMoreTitle, null);

            /*
             * Configure the table view...
             */
            final ListView listView = (ListView)view.findViewById(R.id.listview_more);
            // Clearing first keeps the list from growing if the view is created again for the same
            // fragment instance.
            menuItems.clear();
            JSONArray menuItemData = AppManager.getInstance().menuItems;
            boolean CarWashUsageCategoryFound = false;
            // The loop starts at index 3, so entries 0 to 2 of the menu data never appear in this
            // list. With 8 entries, only indices 3 to 7 are considered.
            for (int loop = 3; loop < menuItemData.length(); loop++) {
                JSONObject menuItem = menuItemData.optJSONObject(loop);
                String fragmentID = menuItem.optString("fragmentId");
                // A "Contact" entry is redirected by location-group count: with more than one
                // group it opens LocationGroups, otherwise Locations.
                if (fragmentID.equals("Contact")) {
                    if (AppManager.getInstance().getLocationGroupCount() > 1) {
                        fragmentID = "LocationGroups";
                    } else {
                        fragmentID = "Locations";
                    }
                }

                /*
                 * Substitute in the fragment ID for the selected payment processor...
                 */
                if ("Balance".equals(fragmentID) || "GiftCard".equals(fragmentID) || "NayaxMachines".equals(fragmentID)) {
                    // Balance, GiftCard and NayaxMachines have one fragment per payment processor.
                    // The suffix for the configured processor is appended, for example "Balance"
                    // plus that suffix. If no listed processor matches, the bare id stays.
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
                        fragmentID += "Stripe";
                    }
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
                        fragmentID += "Realex";
                    }
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
                        fragmentID += "Moneris";
                    }
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.OPENEDGE) {
                        fragmentID += "OpenEdge";
                    }
                }

                // The class name is built as app package + ".fragments." + id + "Fragment"; for
                // example, "Settings" gives ".fragments.SettingsFragment" after the package.
                // Entries with no such class are dropped and logged, so the list shows only
                // screens that can actually be loaded.
                String fragmentClassName = getActivity().getPackageName() + ".fragments." + fragmentID + "Fragment";
                boolean fragmentFound = true;
                try {
                    Class.forName(fragmentClassName);
                } catch (Exception excep) {
                    fragmentFound = false;
                    Log.e("ERROR", "-----------------------\nMissing Fragment Class [" + fragmentClassName + "]\n-----------------------");
                }
                if (fragmentFound) {
                    String menuItemId = menuItem.optString("id");
                    // Records that the data already supplies a usage entry, so the optional
                    // built-in one below is not added a second time.
                    if (menuItemId.equals("carwashusage")) {
                        CarWashUsageCategoryFound = true;
                    }
                    menuItems.add(new MenuItem(menuItemId, menuItem.optString("featureName"), fragmentID, menuItem.optString("imageUrl")));
                }
            }

            /*
             * Conditionally make the top level header titles ALL CAPS or sentence case...
             */
            boolean allCaps = false;
            // Only an exact "Y" turns on upper case. A missing key yields an empty string, which
            // leaves sentence case.
            String menuItemTitleAllCaps = AppManager.getInstance().appContent.optJSONObject("styles").optString("menuItemTitleAllCaps");
            if (menuItemTitleAllCaps != null && "Y".equals(menuItemTitleAllCaps)) {
                allCaps = true;
            }
            String carwashUsageTitle = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_MENU_ITEM_USAGE_HISTORY");
            String messagesTitle = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_MENU_ITEM_MESSAGES");
            String rateAppTitle = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_MENU_ITEM_RATE_THIS_APP");
            String tellFriendTitle = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_MENU_ITEM_TELL_FRIEND");
            String settingsTitle = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_MENU_ITEM_SETTINGS");
            // Only the built-in titles are uppercased. Names that come from the menu data keep
            // their original case.
            if (allCaps) {
                carwashUsageTitle = carwashUsageTitle.toUpperCase();
                messagesTitle = messagesTitle.toUpperCase();
                rateAppTitle = rateAppTitle.toUpperCase();
                tellFriendTitle = tellFriendTitle.toUpperCase();
                settingsTitle = settingsTitle.toUpperCase();
            }

            /*
             * Add (optional) Car Wash Usage category...
             */
            if (AppManager.getInstance().appContent.optJSONObject("styles").optString("includeCarWashUsage").equals("Y") &&
                !CarWashUsageCategoryFound) {
                // Added only when the style flag is "Y" and the data had no "carwashusage" entry.
                // Its null image URL makes the row fall back to a drawable named after the id.
                menuItems.add(new MenuItem("carwashusage", carwashUsageTitle, "CarWashUsage", null));
            }

            /*
             * Conditionally add Messages category...
             */
            boolean foundMessagesCategory = false;
            // Unlike the loop above, this scan starts at index 0. A "messages" entry among the
            // first three, which are not listed here, still stops the built-in Messages entry from
            // being added.
            for (int loop = 0; loop < menuItemData.length(); loop++) {
                JSONObject menuItem = menuItemData.optJSONObject(loop);
                if (menuItem.optString("id").equals("messages")) {
                    foundMessagesCategory = true;
                    break;
                }
            }
            if (!foundMessagesCategory) {
                menuItems.add(new MenuItem("messages", messagesTitle, "Messages", null));
            }

            String hideRateApp = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideRateApp");
            // Rate This App is shown unless the flag is exactly "Y".
            if (hideRateApp.isEmpty() || (!hideRateApp.isEmpty() && !hideRateApp.equals("Y"))) {
                // The null fragment id marks this as an action entry. The click handler matches it
                // by menu item id rather than by navigating to a fragment.
                menuItems.add(new MenuItem("rate", rateAppTitle, null, null));
            }
            String hideTellFriend = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideTellFriend");
            if (hideTellFriend.isEmpty() || (!hideTellFriend.isEmpty() && !hideTellFriend.equals("Y"))) {
                menuItems.add(new MenuItem("tellfriend", tellFriendTitle, null, null));
            }

            String includeEmailMail = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeMoreMenuEmail");
            // Contact Us is opt-in with an exact "Y". Its title is a fixed English string, not a
            // localized one, uppercased the same way as the others.
            if (!includeEmailMail.isEmpty() && includeEmailMail.equals("Y")) {
                String contactUsTitle = "Contact Us";
                if (allCaps) {
                    contactUsTitle = "CONTACT US";
                }
                menuItems.add(new MenuItem("email", contactUsTitle, null, null));
            }

            // Settings is always appended, so it is always the last row.
            menuItems.add(new MenuItem("settings", settingsTitle, "Settings", null));

            /*
             * Load the app store data...
             */
            final String appName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
            // getString throws if a key is missing, which ends setup before the adapter is
            // attached. These values are final so the click listener can capture them.
            final String appStoreUrl = AppManager.getInstance().appContent.getJSONObject("app").getString("appStoreUrl");
            final String googlePlayStoreUrl = AppManager.getInstance().appContent.getJSONObject("app").getString("googlePlayStoreUrl");

            /*
             * Load up the App Store Helper Class
             */
            final AppStoreReviewManager appStoreReviewManager = new AppStoreReviewManager(this, context);

            // The adapter shares the menuItems list itself, so positions in the click handler
            // index straight into it.
            listView.setAdapter(new MoreMenuItemArrayAdapter(context, R.layout.list_row_more_menu_item, menuItems));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, final View clickedView, final int position, long id) {

                    Log.i("INFO", "Selected Item [" + position + "], Fragment [" + menuItems.get(position).getFragmentId() + "], Title [" + menuItems.get(position).getMenuItemName() + "]");

                    clickedView.playSoundEffect(SoundEffectConstants.CLICK);

                    String fragment = menuItems.get(position).getFragmentId();
                    String menuItemId = menuItems.get(position).getMenuItemId();
                    // The handler dispatches on menu item id first. Only when no known id matches
                    // does a non-null fragment id lead to TabsActivity.displayFragment. Action
                    // entries such as rate, tellfriend and email carry a null fragment id, so they
                    // never navigate.
                    if (menuItemId.equals("rate")) {
                        /*
                         * Display rating prompt
                         */
                        appStoreReviewManager.displayAppStoreRatingsPrompt();
                    } else if (menuItemId.equals("tellfriend")) {
                        // The default HTML body lists both store links. A non-empty Android
                        // override from styles replaces it entirely, and Html.fromHtml turns
                        // whichever body is chosen into styled text for the share intent.
                        String body = "<br />" + AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SHARE_EMAIL_BODY") + ":<br /><br /><strong>iOS</strong> - <a href='" + appStoreUrl + "'>" + appStoreUrl + "</a><br /><br /><strong>Android</strong> - <a href='" + googlePlayStoreUrl + "'>" + googlePlayStoreUrl + "</a>";
                        /*
                         * Check for overridden email text for android...
                         */
                        String bodyAndroid = AppManager.getInstance().appContent.optJSONObject("styles").optString("tellFriendEmailBodyAndroid");
                        if (!bodyAndroid.isEmpty()) {
                            /*
                             * Replace the body...
                             */
                            body = bodyAndroid;
                        }

                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/email");
                        i.putExtra(Intent.EXTRA_SUBJECT, appName + " App");
                        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
                        startActivity(Intent.createChooser(i, "Send Email"));
                    } else if (menuItemId.equals("facebook")) {
                        String facebookUrl = AppManager.getInstance().appContent.optJSONObject("facebook").optString("facebookUrl");
                        if (!facebookUrl.startsWith("http")) {
                            facebookUrl = "https://" + facebookUrl;
                        }

                        Log.i("INFO", "Open Browser to Facebook Web Address [" + facebookUrl + "]");

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(facebookUrl));
                        startActivity(i);
                    } else if (menuItemId.equals("instagram")) {
                        // The profile URL is built from the stored username alone; an empty
                        // username leaves only the site root.
                        String instagramUrl = "https://www.instagram.com/" + AppManager.getInstance().appContent.optJSONObject("instagram").optString("instagramUsername");

                        Log.i("INFO", "Open Browser to Instagram Web Address [" + instagramUrl + "]");

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(instagramUrl));
                        startActivity(i);
                    } else if (menuItemId.equals("googlereviews")) {
                        /*
                         * Show the google reviews page...
                         */
                        GoogleReviewsManager googlereviewsManager = new GoogleReviewsManager(MoreFragment.this, context);
                        // The managers receive this fragment and the stored context. The choice
                        // between prompt and page depends only on an exact "Y".
                        if (AppManager.getInstance().appContent.optJSONObject("styles").optString("includeGoogleReviewsFilter").equals("Y")) { //show prompt to ask user for likes/dislikes in the app
                            googlereviewsManager.displayGoogleReviewsRatingsPrompt();
                        } else {  //don't show prompt, just show webpage
                            googlereviewsManager.displayGoogleReviewsPage();
                        }
                    } else if (menuItemId.equals("weblink")) {
                        String webLinkUrl = AppManager.getInstance().appContent.optJSONObject("weblink").optString("webLinkUrl");
                        if (!webLinkUrl.startsWith("http")) {
                            webLinkUrl = "http://" + webLinkUrl;
                        }

                        Log.i("INFO", "Open Browser to Web Address [" + webLinkUrl + "]");

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(webLinkUrl));
                        startActivity(i);
                    }
                    else if (menuItemId.equals("changecarwash")) {
                        // Opens the network summary screen as a separate activity instead of
                        // swapping fragments inside the tabs.
                        Intent intent = new Intent(context, NetworkAppSummaryActivity.class);
                        startActivity(intent);
                    } else if (menuItemId.equals("email")) {
                        // The recipient comes from AppManager, and a chooser lets the user pick
                        // the mail app.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/email");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[] {AppManager.getInstance().getSupportEmailAddress()});
                        // The leading blank lines leave room for the user to type above a
                        // diagnostic footer listing device manufacturer, model and OS release.
                        String body = "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v2.1.0";
                        String userEmail = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
                        // When a user email is stored in the shared preferences, the footer is
                        // rebuilt with that address added on a last line. Otherwise the default
                        // footer stays.
                        if (!userEmail.isEmpty()) {
                            body = "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v2.1.0\nApp User Email: " + userEmail;
                        }
                        i.putExtra(Intent.EXTRA_TEXT, body);
                        startActivity(Intent.createChooser(i, "Send Email"));
                    } else if (fragment != null) {
                        /*
                         * Fire off the fragment...
                         */
                         ((TabsActivity)getActivity()).displayFragment(fragment, menuItems.get(position).getMenuItemName(), true, null);
                    }
                }
            });
        } catch (JSONException excep) {
            // The error is only logged, and the screen stays in whatever state it reached before
            // the exception.
            Log.e("ERROR", "Exception Occurred... Message [" + excep.getMessage() + "]");
        }
    }

    /**
     * Inflates a fresh row on every getView call without reusing convertView. Each row reads its
     * styling from the app content.
     */
    public class MoreMenuItemArrayAdapter extends ArrayAdapter<MenuItem> {
        private final Context context;
        private final int resourceId;
        private final List<MenuItem> values;

        public MoreMenuItemArrayAdapter(Context context, int resourceId, List<MenuItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The stored context can be null after detach. In that case it uses the activity if
            // present, otherwise the AppManager instance.
            Context ctx = context;
            if (context == null) {
                if (getActivity() == null) {
                    ctx = AppManager.getInstance();
                } else {
                    ctx = getActivity();
                }
            }
            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);
            MenuItem menuItem = values.get(position);
            final ImageView icon = (ImageView)rowView.findViewById(R.id.img_more_menu_item_icon);
            // Any image URL containing "http" is downloaded. Otherwise the icon is the drawable
            // whose resource name equals the menu item id, so "settings" looks up a drawable named
            // settings; getIdentifier returns 0 when none exists.
            if (menuItem.getImageUrl() != null && menuItem.getImageUrl().indexOf("http") >= 0) { //load image url
               icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
               Picasso.with(getContext()).load(menuItem.getImageUrl()).into(icon);
            } else { //load embedded image
                icon.setImageResource(context.getResources().getIdentifier(menuItem.getMenuItemId(), "drawable", context.getPackageName()));
            }
            // Every icon, downloaded ones included, gets the same gray tint, and the chevron below
            // gets a lighter gray.
            icon.setColorFilter(Color.rgb(80, 80, 80));
            String hideIcons = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideMoreViewIcons");
            // Only an exact "Y" hides icons. GONE also removes the space the icon would take, so
            // titles shift left.
            icon.setVisibility( (!hideIcons.isEmpty() && hideIcons.equals("Y")) ? View.GONE : View.VISIBLE);

            TextView title = (TextView)rowView.findViewById(R.id.text_more_menu_item_title);
            title.setText(menuItem.getMenuItemName());

            /*
             * Chevron Indicator
             */
            ImageView img_more_menu_item_chevron = (ImageView)rowView.findViewById(R.id.img_more_menu_item_chevron);
            img_more_menu_item_chevron.setColorFilter(Color.rgb(160, 160, 160));

            /*
             * Check for Table Row Background Color
             */
            String tableRowColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("moreTableRowBackgroundColor");
            // A row color is applied only when the value contains "rgb"; getColorWithRGB does the
            // parsing. Otherwise the layout's default background remains.
            if (!tableRowColor.isEmpty() && tableRowColor.indexOf("rgb") >= 0) {
                rowView.setBackgroundColor(AppManager.getInstance().getColorWithRGB(tableRowColor));
            }

            return rowView;
        }
    }

    /**
     * Row model: the id drives click dispatch and the fallback icon name, the name is the shown
     * and passed title, fragmentId is null for action entries, and imageUrl is null for built-in
     * entries.
     */
    public class MenuItem {
        private String menuItemId;
        private String menuItemName;
        private String fragmentId;
        private String imageUrl;

        public MenuItem(String menuItemId, String menuItemName, String fragmentId, String imageUrl) {
            this.menuItemId = menuItemId;
            this.menuItemName = menuItemName;
            this.fragmentId = fragmentId;
            this.imageUrl = imageUrl;
        }

        public String getMenuItemId() {
            return menuItemId;
        }

        public String getMenuItemName() {
            return menuItemName;
        }

        public String getFragmentId() {
            return fragmentId;
        }

        public String getImageUrl() { return imageUrl; }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MoreFragment onDetach...");
        super.onDetach();
        // Cleared once detached; getView then falls back to the activity or AppManager for
        // inflation.
        context = null;
    }
}
