/*
 * Shows one list from the app's bundled content: the list whose id arrives in the fragment
 * arguments is looked up in the "lists" array, and its items are shown with a title, an optional
 * description and an optional rounded image. onViewCreated also loads a background image, blurred
 * unless the styles say otherwise, and wires a back button that returns to the lists screen
 * through TabsActivity. A JSONException from any of the required content lookups ends the setup
 * early, leaving the later views unconfigured.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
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

public class ListItemFragment extends Fragment {

    /**
     * Set on attach and cleared on detach; onViewCreated passes it to the adapter.
     */
    Context context;

    /**
     * Rows for the adapter, cleared before each fill so a recreated view does not repeat items.
     */
    ArrayList<ListItemEntity> listItems = new ArrayList<>();

    FrameLayout frameLayout;



    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside ListItemFragment onAttach(Context)...");

        onAttachToContext(context);
    }


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside ListItemFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    private void onAttachToContext(Context context) {
        this.context = context;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside ListItemFragment onCreate...");
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ListItemFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_list_item, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ListItemFragment onViewCreated...");

        try {

            // getJSONObject and getString throw when styles or the URL is missing, which jumps to
            // the catch and skips the title, back button and list below.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_list_item_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback() {

                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String enableBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur is on when the flag is empty or exactly "Y"; any other value, such as
                    // "N", uses the image unblurred.
                    if (enableBlur.isEmpty() || (!enableBlur.isEmpty() && enableBlur.equals("Y")) ) {

                        try {
                            Bitmap bkg = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurs a quarter-size copy and scales it back up by four, which cuts
                            // the blur work: 800x600 becomes 200x150 and then 800x600 again, while
                            // a width of 801 truncates to 200 and returns as 800.
                            bkg = Bitmap.createScaledBitmap(bkg, (int) (bkg.getWidth() * 0.25), (int) (bkg.getHeight() * 0.25), false);
                            bkg = AppManager.getInstance().blurImage(bkg);
                            bkg = Bitmap.createScaledBitmap(bkg, bkg.getWidth() * 4, bkg.getHeight() * 4, false);
                            backgroundImage.setImageBitmap(bkg);
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch (OutOfMemoryError ex) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ex.getMessage() + "]");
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

            TextView topToolBarTitle = (TextView) view.findViewById(R.id.top_toolbar_list_item_title);
            // Requires arguments holding MENU_ITEM_TITLE, BUNDLE_PARAMETERS_MAP and
            // INCLUDE_BACK_BUTTON; the parameters map must also hold the list id and menu title
            // keys used below.
            topToolBarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            ImageView backButton = (ImageView) view.findViewById(R.id.img_list_item_back_button);
            // Back reopens the Lists fragment under the menu title taken from the parameters map.
            backButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(final View view) {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("Lists", (String) parametersMap.get("com.brarivio.BrariVio.KEY_MENU_ITEM_TITLE"), true, null);
                }
            });

            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            // A missing INCLUDE_BACK_BUTTON reads as false, which hides the button.
            backButton.setVisibility(includeBackButton == true ? View.VISIBLE : View.GONE);

            String listId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_LIST_ID");
            ListView listView = (ListView) view.findViewById(R.id.listview_list_items);

            listItems.clear();

            JSONObject jsonObjectList;
            JSONObject jsonObjectListItem;
            JSONArray jsonArrayLists = AppManager.getInstance().appContent.getJSONArray("lists");

            // Linear search for the first list whose listId matches; its items are copied and the
            // loop stops, so later lists with the same id are ignored, and with no match the
            // adapter gets an empty list.
            for (int i = 0; i < jsonArrayLists.length(); i++) {

                jsonObjectList = jsonArrayLists.getJSONObject(i);
                if (!listId.equals(jsonObjectList.optString("listId").toString())) {
                    continue;
                }

                // The matched list must have a listItems array, or getJSONArray throws and the
                // catch ends the setup.
                for (int k = 0; k < jsonObjectList.getJSONArray("listItems").length(); k++) {

                    jsonObjectListItem = jsonObjectList.getJSONArray("listItems").getJSONObject(k);
                    // optString gives an empty string for a missing field; the adapter treats the
                    // text "null" as absent.
                    listItems.add(new ListItemEntity(jsonObjectListItem.optString("title").toString(), jsonObjectListItem.optString("description").toString(), jsonObjectListItem.optString("imageUrl").toString()));
                }

                break;
            }

            ListItemArrayAdapter listItemArrayAdapter = new ListItemArrayAdapter(context, R.layout.list_row_list_item_item, listItems);
            listView.setAdapter(listItemArrayAdapter);

        } catch (JSONException ex) {
            Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
        }
    }


    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ListItemFragment onDetach...");
        super.onDetach();
        context = null;
    }



    public class ListItemEntity {

        private String title;
        private String description;
        private String imageUrl;

        public ListItemEntity(String _title, String _description, String _imageUrl) {
            title = _title;
            description = _description;
            imageUrl = _imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

    }



    /**
     * Builds a new row for each position; the title is always set, while the image and description
     * are shown only when present.
     */
    public class ListItemArrayAdapter extends ArrayAdapter<ListItemEntity> {

        private final Context context;
        private final int resourceId;
        private final List<ListItemEntity> values;


        public ListItemArrayAdapter(Context context, int resourceId, List<ListItemEntity> values) {

            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            ListItemEntity listItem = values.get(position);

            final String title = listItem.getTitle();
            String imageUrl = null;
            String description = null;

            // A null value or the literal text "null", which org.json's optString returns for a
            // JSON null, counts as absent, and its view is then hidden.
            if ( listItem.getImageUrl() != null && !"null".equals(listItem.getImageUrl()) ) {
                imageUrl = listItem.getImageUrl();
            }

            if ( listItem.getDescription() != null && !"null".equals(listItem.getDescription()) ) {
                description = listItem.getDescription();
            }

            TextView textViewTitle = (TextView) rowView.findViewById(R.id.text_list_item_title);
            textViewTitle.setText(title);

            final ImageView listItemImage = (ImageView) rowView.findViewById(R.id.img_list_item_icon);
            if (imageUrl != null) {
                listItemImage.setVisibility(View.VISIBLE);
                listItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The image is center-cropped with corners rounded by 5dp.
                Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5).oval(false).build();
                Picasso.with(context).load(imageUrl).transform(transformation).into(listItemImage);

            } else {
                listItemImage.setVisibility(View.GONE);
            }

            TextView textViewDescription = (TextView) rowView.findViewById(R.id.text_list_item_description);
            if (description != null) {
                textViewDescription.setVisibility(View.VISIBLE);
                textViewDescription.setText(description);

            } else {
                textViewDescription.setVisibility(View.GONE);
            }


            // The row's width is only known after layout, so the image is sized in a layout
            // listener: a 1080-pixel-wide row gives a 270 by 270 image.
            ViewTreeObserver vto = rowView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {

                    if (listItemImage.getVisibility() == View.VISIBLE) {
                        // Setup Image Width and Height, which is 25% of the Parent Width.
                        int size = (int) (rowView.getWidth() * 0.25);
                        Log.i("INFO", "Setting Image Dimensions... Width [" + size + "], Height [" + size + "]... Parent Width ["
                                + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        listItemImage.getLayoutParams().width = size;
                        listItemImage.getLayoutParams().height = size;
                    }

                    // Removed on its first call, so the resize does not repeat on every later
                    // layout pass.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });


            return rowView;
        }   //... end public View getView(int position, View convertView, ViewGroup parent)


    }  //... end public class ListItemArrayAdapter extends ArrayAdapter<ListItemEntity>


}  //... end public class ListItemFragment extends Fragment
