/*
 * Builds the home screen from the app-wide JSON config held by AppManager. After the layout is
 * inflated, onViewCreated loads a background that is blurred unless configured otherwise, sets the
 * app name, slogan and optional home images, and lists the menu entries flagged as quick links.
 * MenuItem holds the strings copied from each flagged entry, and MenuItemArrayAdapter turns them
 * into rows with rounded icons. Tapping a row or the More button hands navigation to the hosting
 * activity through casts to TabsActivity. Every required JSON lookup sits in one try block, so the
 * first missing key logs an error and skips all the setup that follows it.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeQuickLinksFullScreenFragment extends Fragment {
    /**
     * Set by both onAttach overloads and cleared in onDetach. The font lookup, the list adapter
     * and the reward dialog read it, so they work only while the fragment is attached.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Shared by the adapter and the item click listener. A list position indexes the same MenuItem
     * in both, because the adapter is given this exact list instance.
     */
    ArrayList<MenuItem> quickLinkMenuItems = new ArrayList<>();
    TextView appName, appSlogan;
    ImageView homeViewImage, homeViewFullScreenImage;

    public HomeQuickLinksFullScreenFragment() {
        // Required empty public constructor
    }

    /**
     * Both attach overloads feed onAttachToContext, so the context field is set whichever one the
     * platform invokes. When both run, the same object is assigned twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_home_quick_links_full_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onViewCreated...");

        // getJSONObject and getString throw JSONException on a missing key. Because one catch
        // covers the whole method, an absent "app" name stops the slogan, the images, the quick
        // links, the More button and the reward check from being set up.
        try {
            // Set Background Image
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout. It serves only as Picasso's target, so
            // that the loaded drawable can be read back and applied as the container's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = view.findViewById(R.id.fragment_home_quick_links_full_screen_container);
            // Picasso loads asynchronously, so onSuccess normally runs after the rest of
            // onViewCreated has finished. Only then does the background appear.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Set Background Image View (blurred unless blur is explicitly turned off)
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur is applied when the setting is empty, which is what optString returns
                    // for a missing key, or exactly "Y". Any other value, such as "N" or "y", uses
                    // the image unblurred.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        try {
                            ImageView bkImage = backgroundImage;
                            Bitmap bitmap = ((BitmapDrawable) bkImage.getDrawable()).getBitmap();
                            // The bitmap is shrunk to a quarter per side before blurring, which
                            // gives the blur one sixteenth of the pixels to process. It is then
                            // scaled back up by four without filtering. Example: 1080x1920 becomes
                            // 270x480 and returns to 1080x1920. A width of 1081 truncates to 270
                            // and comes back as 1080, so the result can be a few pixels smaller
                            // than the source.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4, false);
                            bkImage.setImageBitmap(bitmap);

                            frameLayout.setBackground(bkImage.getDrawable());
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
                    // Only logs. No background is applied, and the container keeps whatever its
                    // layout defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Set App Name
            String appNameText = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
            appName = view.findViewById(R.id.text_home_app_name);
            appName.setText(appNameText);

            // Set App Name Font
            String appNameFont = AppManager.getInstance().appContent.getJSONObject("styles").optString("appNameFont");
            String appNameFontFileName = AppManager.getInstance().getFontFileName(appNameFont);
            // getFontFileName may return null for a font name it does not map. In that case the
            // text view keeps its layout typeface.
            if (appNameFontFileName != null) {
                // Font files are looked up under the "fonts/" folder of the app assets, using the
                // context captured on attach.
                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + appNameFontFileName);
                appName.setTypeface(tf);
            }

            // Set App Slogan
            String appSloganText = AppManager.getInstance().appContent.getJSONObject("app").getString("slogan");
            appSlogan = view.findViewById(R.id.text_home_app_slogan);
            appSlogan.setText(appSloganText);

            // Set Home Image
            String homeViewImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");
            homeViewImage = view.findViewById(R.id.img_home_view);
            homeViewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (!homeViewImageUrl.isEmpty() && homeViewImageUrl.indexOf("http") >= 0) {
                Log.i("INFO", "Got Home View Image URL [" + homeViewImageUrl + "]");
                Picasso.with(view.getContext()).load(homeViewImageUrl).into(homeViewImage);

                // Hide App Name and Slogan Container
                RelativeLayout appNameAndSloganContainer = view.findViewById(R.id.container_app_name_slogan);
                // The home image takes the place of the name and slogan, so their container is
                // hidden once a usable URL is found.
                appNameAndSloganContainer.setVisibility(View.GONE);
            }

            // Set Home Full Screen Image
            String homeViewFullScreenImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewFullScreenImageUrl");
            homeViewFullScreenImage = view.findViewById(R.id.img_home_view_full_screen);
            homeViewFullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The same "http" test applies here. When it passes, the full-screen image takes
            // precedence: it hides the name container and the regular home image, even if that
            // image was already loading. When it fails, only the full-screen view is hidden, and
            // the earlier choices stand.
            if (!homeViewFullScreenImageUrl.isEmpty() && homeViewFullScreenImageUrl.indexOf("http") >= 0) {
                Log.i("INFO", "Got Home View Full Screen Image URL [" + homeViewFullScreenImageUrl + "]");
                Picasso.with(view.getContext()).load(homeViewFullScreenImageUrl).into(homeViewFullScreenImage);

                // Hide App Name and Slogan Container
                RelativeLayout appNameAndSloganContainer = view.findViewById(R.id.container_app_name_slogan);
                appNameAndSloganContainer.setVisibility(View.GONE);

                // Hide Home Image View
                homeViewImage.setVisibility(View.GONE);

                // Show Home Full Screen Image View
                homeViewFullScreenImage.setVisibility(View.VISIBLE);
            } else {
                homeViewFullScreenImage.setVisibility(View.GONE);
            }

            // Get Quick Link Menu Items
            ListView quickLinksListView = view.findViewById(R.id.listview_quick_links);
            // Clearing first means that a second onViewCreated on this same instance rebuilds the
            // list instead of appending duplicate quick links.
            quickLinkMenuItems.clear();
            JSONArray menuItems = AppManager.getInstance().menuItems;
            for (int i = 0; i < menuItems.length(); i++) {
                JSONObject menuItemJson = menuItems.optJSONObject(i);
                // Only entries whose quickLink is exactly "Y" are kept. Missing fields become
                // empty strings through optString, and entries keep their order from the config.
                if (menuItemJson.optString("quickLink").equals("Y")) {
                    quickLinkMenuItems.add(new MenuItem(menuItemJson.optString("id"),
                            menuItemJson.optString("quickLinkName"),
                            menuItemJson.optString("featureName"),
                            menuItemJson.optString("quickLinkImageUrl"),
                            menuItemJson.optString("fragmentId")));
                }
            }
            // The adapter receives the same list that the click listener indexes by position, so a
            // row and its MenuItem always line up.
            quickLinksListView.setAdapter(new MenuItemArrayAdapter(context, R.layout.list_row_quick_link, quickLinkMenuItems));
            quickLinksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View clickedView, int position, long id) {
                    Log.i("INFO", "Selected Item [" + position + "], ID [" + quickLinkMenuItems.get(position).getId() + "],"
                            + " Feature Name [" + quickLinkMenuItems.get(position).getFeatureName() + "], Image URL ["
                            + quickLinkMenuItems.get(position).getImageUrl() + "]");

                    // Play Sound Effect (Click)
                    clickedView.playSoundEffect(SoundEffectConstants.CLICK);

                    // Prepare to Move to Selected Fragment
                    String selectedTabId = quickLinkMenuItems.get(position).getId();
                    String selectedFragmentId = quickLinkMenuItems.get(position).getFragmentId();
                    String selectedFragmentTitle = quickLinkMenuItems.get(position).getFeatureName();
                    // A "Contact" entry is redirected to a location screen. More than one location
                    // group opens "LocationGroups"; a count of 1 or 0 opens "Locations". The menu
                    // item's feature name stays as the title.
                    if (selectedFragmentId.equals("Contact"))
                        selectedFragmentId = (AppManager.getInstance().getLocationGroupCount() > 1 ? "LocationGroups" : "Locations");
                    ((TabsActivity) HomeQuickLinksFullScreenFragment.this.getActivity()).highlightSelectedTab(selectedTabId);
                    ((TabsActivity) HomeQuickLinksFullScreenFragment.this.getActivity()).displayFragment(selectedFragmentId, selectedFragmentTitle, false, null);
                }
            });

            // Handle More Button
            Button moreButton = view.findViewById(R.id.button_quick_link_more);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed MORE Button");

                    // Prepare to Move to More Fragment
                    String menuItemTitleAllCapsSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("menuItemTitleAllCaps");
                    // Only a value of exactly "Y" gives the all-caps title "MORE". A missing
                    // setting or any other value gives "More".
                    boolean menuItemTitleAllCaps = (menuItemTitleAllCapsSetting != null) && "Y".equals(menuItemTitleAllCapsSetting);
                    String moreName;
                    if (menuItemTitleAllCaps) {
                        moreName = "MORE";
                    } else {
                        moreName = "More";
                    }
                    ((TabsActivity) HomeQuickLinksFullScreenFragment.this.getActivity()).highlightSelectedTab("more");
                    ((TabsActivity) HomeQuickLinksFullScreenFragment.this.getActivity()).displayFragment("More", moreName, false, null);
                }
            });

            // Check and Display Free Reward Message
            String showFreeRewardAlert = AppManager.getInstance().appContent.getJSONObject("freereward").getString("active");
            if ("Y".equals(showFreeRewardAlert)) {
                String freeRewardTitle = AppManager.getInstance().appContent.getJSONObject("freereward").getString("title");
                String loyaltyFeatureName = "Loyalty";
                // The whole menu is scanned, so if several entries have fragmentId "Loyalty", the
                // last one's feature name is used. With none, the text falls back to "Loyalty".
                for (int i = 0; i < menuItems.length(); i++) {
                    JSONObject menuItemJson = menuItems.optJSONObject(i);
                    String fragmentId = menuItemJson.optString("fragmentId");
                    if (fragmentId.equals("Loyalty")) {
                        loyaltyFeatureName = menuItemJson.optString("featureName");
                    }
                }

                // Example: with title "Free Coffee" and feature name "Rewards", the message asks
                // whether the user is ready to redeem their Free Coffee and points them to the
                // "Rewards" menu button.
                final String freeRewardMessage = "Are you ready to redeem your " + freeRewardTitle + "?\n\nJust click on the \"" + loyaltyFeatureName + "\" " + "menu button for your instructions.";
                // The dialog is built with the attach-time context. It appears every time this
                // view is created while "active" is "Y".
                AlertDialog freeRewardAlertDialog = new AlertDialog.Builder(context).create();
                freeRewardAlertDialog.setTitle("Your Free Reward Is Waiting!");
                freeRewardAlertDialog.setMessage(freeRewardMessage);
                freeRewardAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                freeRewardAlertDialog.show();
            }
        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onDetach...");
        super.onDetach();
        // Clearing the context captured on attach means the fragment stops holding it after
        // detaching.
        context = null;
    }

    /**
     * Immutable holder for one quick-link entry, filled from optString values, so absent JSON
     * fields are empty strings. id is used as the tab key, fragmentId as the screen to open,
     * featureName as that screen's title, and quickLinkName and imageUrl as the row's label and
     * icon.
     */
    public class MenuItem {
        private String id;
        private String quickLinkName;
        private String featureName;
        private String imageUrl;
        private String fragmentId;

        public MenuItem(String id, String quickLinkName, String featureName, String imageUrl, String fragmentId) {
            Log.i("INFO", "Creating Menu Item... ID [" + id + "], Quick Link Name [" + quickLinkName + "],"
                    + " Feature Name [" + featureName + "], Image URL [" + imageUrl + "],"
                    + " Fragment ID [" + fragmentId + "]");

            this.id = id;
            this.quickLinkName = quickLinkName;
            this.featureName = featureName;
            this.imageUrl = imageUrl;
            this.fragmentId = fragmentId;
        }

        public String getId() {
            return id;
        }

        public String getQuickLinkName() {
            return quickLinkName;
        }

        public String getFeatureName() {
            return featureName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getFragmentId() {
            return fragmentId;
        }
    }

    /**
     * Renders each MenuItem as a row holding a rounded icon and the quick-link name. It keeps its
     * own references to the context, layout id and list for use in getView.
     */
    public class MenuItemArrayAdapter extends ArrayAdapter<MenuItem> {
        private final Context context;
        private final List<MenuItem> values;
        private final int resourceId;

        public MenuItemArrayAdapter(Context context, int resourceId, List<MenuItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is ignored, so every call inflates a fresh row from the layout id passed
            // to the constructor.
            View rowView = inflater.inflate(this.resourceId, parent, false);

            MenuItem menuItem = values.get(position);

            String quickLinkName = menuItem.getQuickLinkName();
            String imageUrl = menuItem.getImageUrl();

            ImageView quickLinkIconImage = (ImageView) rowView.findViewById(R.id.img_quick_link_icon);

            // The icon is given corners with a 5dp radius. Setting oval to false keeps it a
            // rounded rectangle rather than an ellipse.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();

            // The icon loads asynchronously, so the row can be returned and shown before its image
            // arrives.
            Picasso.with(context).load(imageUrl).transform(transformation).into(quickLinkIconImage);

            TextView quickLinkNameText = (TextView) rowView.findViewById(R.id.text_quick_link_name);
            quickLinkNameText.setText(quickLinkName);

            return rowView;
        }
    }

}
