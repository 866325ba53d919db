/*
 * Shows a screen of lists taken from the shared app content JSON held by AppManager and lets the
 * user open one. When the view is created, onViewCreated loads the styled background image through
 * Picasso and blurs it on success. It then sets the toolbar title and back button from the
 * fragment arguments, rebuilds the lists field from the "lists" array and binds it to a
 * ListsArrayAdapter. Tapping a row hands the list id and menu title to
 * TabsActivity.displayFragment to show a "ListItem" screen. The host context is captured on attach
 * and cleared on detach, and the adapter is built from it, so view setup relies on the fragment
 * already being attached.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListsFragment extends Fragment {

    /**
     * Host captured by onAttachToContext and reset to null in onDetach; it is also the adapter's
     * inflation context.
     */
    Context context = null;
    /**
     * Backing list shared with the adapter and the item click handler, so a click position indexes
     * the same entry its row was drawn from.
     */
    ArrayList<ListEntity> lists = new ArrayList<>();

    /**
     * Container whose background receives the loaded, and possibly blurred, image once Picasso
     * finishes.
     */
    FrameLayout frameLayout;

    /**
     * Both onAttach overloads route to onAttachToContext, so the host is stored whichever callback
     * the platform version delivers; when both run, the same host is simply stored again.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside ListsFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside ListsFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside ListsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ListsFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_lists, container, false);
    }

    /**
     * All setup sits in one try block, and the strict getJSONObject, getString and getJSONArray
     * calls throw JSONException when a key or list element is missing. The catch only logs, so
     * everything after the failing lookup is skipped; a missing "styles" object, for example,
     * leaves the title, back button and list unset.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ListsFragment onViewCreated...");

        try {

            // load the background image with Picasso into a standalone image view, then use it as the container background
            JSONObject appContentStylesObject = AppManager.getInstance().appContent.getJSONObject("styles");
            final String backgroundImageUrl = appContentStylesObject.getString("viewBackgroundImageUrl");
            // Off-screen image view used only as Picasso's target; its drawable is copied to the
            // container, and the view itself is never added to the layout.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_lists_container);

            // Loading is asynchronous, so the background is applied in this callback, possibly
            // after the rest of onViewCreated has finished.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String applyBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur is applied when the style setting is absent or empty (optString yields
                    // "") or exactly "Y"; any other value, such as "N", uses the image unblurred.
                    if (applyBackgroundImageBlur.isEmpty() || (applyBackgroundImageBlur.isEmpty() == false && applyBackgroundImageBlur.equals("Y"))) {
                        try {

                            Bitmap bmp = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurring runs on a quarter-size copy, and the result is scaled back
                            // up by 4. Integer truncation can shave a few pixels: a 1081x1921
                            // image becomes 270x480 and returns as 1080x1920.
                            Bitmap smallerBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * 0.25), (int) (bmp.getHeight() * 0.25), false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(smallerBitmap);
                            Bitmap largerBitmap = Bitmap.createScaledBitmap(blurredBitmap, blurredBitmap.getWidth() * 4, blurredBitmap.getHeight() * 4, false);
                            backgroundImage.setImageBitmap(largerBitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError e) {

                            // If any scaled or blurred bitmap cannot be allocated, the drawable
                            // still held by the image view, normally the unblurred download,
                            // becomes the background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    // On a failed download the container background is left unchanged and nothing
                    // is retried.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_lists_title);
            // getArguments() is expected to be non-null here, since a null bundle would throw
            // outside the JSONException catch; MENU_ITEM_TITLE is read again at click time to pass
            // on.
            final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            toolbarTitle.setText(menuItemTitle);

            // back button
            ImageView backButton = (ImageView) view.findViewById(R.id.img_lists_back_button);
            // The back button always goes to the "More" screen through the host, so this fragment
            // must be hosted by a TabsActivity.
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // A missing INCLUDE_BACK_BUTTON flag reads as false and hides the button with GONE, so
            // it takes no layout space.
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            backButton.setVisibility((includeBackButton ? View.VISIBLE : View.GONE));

            ListView listView = (ListView) view.findViewById(R.id.listview_lists);

            // Clear any previously loaded lists before repopulating
            lists.clear();

            // Populate array list with lists from app content
            JSONArray appContentListsArray = AppManager.getInstance().appContent.getJSONArray("lists");

            // lists is a fragment field that outlives a destroyed view, so it is cleared above
            // before each rebuild; without that, returning to this screen would append every entry
            // again.
            for (int i = 0; i < appContentListsArray.length(); i++) {

                JSONObject listObject = appContentListsArray.getJSONObject(i);

                // optString gives "" for a missing key, so an entry without an id, title or
                // imageUrl stores an empty string rather than null.
                lists.add(new ListEntity(listObject.optString("listId").toString(), listObject.optString("title").toString(), listObject.optString("imageUrl").toString()));
            }

            // show the lists in the listview
            ArrayAdapter<ListEntity> adapter = new ListsArrayAdapter(context, R.layout.list_row_list_item, lists);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Log intent to open list
                    Log.i("INFO", "Selected Item [" + position + "], List ID [" + lists.get(position).getListId() + "], List Title [" + lists.get(position).getTitle() + "], List Image URL [" + lists.get(position).getImageUrl() + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The position maps straight into lists because the adapter was built on this
                    // same list object.
                    String listTitle = lists.get(position).getTitle();
                    String listId = lists.get(position).getListId();

                    HashMap<String, String> newFragmentData = new HashMap<>();
                    newFragmentData.put("com.brarivio.BrariVio.KEY_LIST_ID", listId);
                    // The menu title from this fragment's arguments is forwarded under its own key
                    // alongside the list id.
                    newFragmentData.put("com.brarivio.BrariVio.KEY_MENU_ITEM_TITLE", getArguments().getString("MENU_ITEM_TITLE"));
                    ((TabsActivity)getActivity()).displayFragment("ListItem", listTitle, true, newFragmentData);
                }
            });

        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside ListsFragment onDetach...");

        super.onDetach();

        // Pairs with onAttachToContext; anything reading context after detach sees null.
        context = null;
    }

    /**
     * Value holding one element of the app content "lists" array, stored exactly as given,
     * including empty strings from optString.
     */
    public class ListEntity {

        private String listId;
        private String title;
        private String imageUrl;

        public ListEntity(String listId, String title, String imageUrl) {

            Log.i("INFO", "Creating List Entity... List ID [" + listId + "], Title [" + title + "], Image URL [" + imageUrl + "]");

            this.listId = listId;
            this.title = title;
            this.imageUrl = imageUrl;
        }

        public String getListId() {
            return listId;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * Draws each ListEntity as a row with an optional rounded icon, the title and a grey chevron.
     */
    public class ListsArrayAdapter extends ArrayAdapter<ListEntity> {
        private final Context context;
        private final int resourceId;
        private final List<ListEntity> values;

        public ListsArrayAdapter(Context context, int resourceId, List<ListEntity> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a fresh row from resourceId and leaves convertView unused, so the
            // one-time layout listener below is attached to every row created.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resourceId, parent, false);

            ListEntity listEntity = values.get(position);

            String title = listEntity.getTitle();
            String imageUrl = null;
            // Both Java null and the literal text "null" count as no image, which hides the icon
            // with GONE so the title takes its space.
            if (listEntity.getImageUrl() != null && !"null".equals(listEntity.getImageUrl())) {
                imageUrl = listEntity.getImageUrl();
            }

            final ImageView imageView = (ImageView) rowView.findViewById(R.id.img_list_icon);

            if (imageUrl != null) {

                imageView.setVisibility(View.VISIBLE);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Rounds the bitmap's corners by 5 dp; oval(false) keeps a rounded rectangle
                // rather than a circle.
                Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5).oval(false).build();
                Picasso.with(context).load(imageUrl).transform(transformation).into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
            }

            TextView textViewTitle = (TextView) rowView.findViewById(R.id.text_list_title);
            textViewTitle.setText(title);

            ImageView chevronImage = (ImageView) rowView.findViewById(R.id.img_list_chevron);
            // Tints the chevron a fixed mid grey of 160 on each channel.
            chevronImage.setColorFilter(Color.rgb(160,160,160));

            ViewTreeObserver vto = rowView.getViewTreeObserver();
            // The icon size depends on the row's width, which is only known after layout, so it is
            // set in a global layout callback.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    if (imageView.getVisibility() == View.VISIBLE) {

                        // Makes the icon a square a quarter of the row width: a 400 px row gives a
                        // 100x100 icon, and the cast truncates, so a 401 px row also gives 100.
                        int newSize = (int) (rowView.getWidth() * 0.25);

                        Log.i("INFO", "Setting Image Dimensions... Width [" + newSize + "], Height [" + newSize + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");

                        imageView.getLayoutParams().width = newSize;
                        imageView.getLayoutParams().height = newSize;
                    }

                    // Removing the listener after the first pass, even when the icon is hidden,
                    // keeps the size from being recomputed on every later layout of the row.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }
}
