/*
 * Shows the values of one menu item option, lets the user pick or drop them, and hands the result
 * back to the item details screen. onViewCreated reads the category, item and option ids and the
 * serialized current selections from the arguments map. It fills menuItemOptionValues from the
 * matching entries of appContent "menuOptions" and decodes the selections into
 * selectedMenuItemOptionValues. The adapter's Add/Remove handlers change that selection list and
 * call refreshView, which rebuilds the list, the summary and the Save button. Save writes the
 * re-serialized selections into the same map before going back to item details; Cancel goes back
 * without writing them.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.MenuItemOptionValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuItemOptionsFragment extends Fragment {
    
    //Variables
    Context context = null;
    /**
     * Container whose background receives the loaded, optionally blurred, image; assigned in
     * onViewCreated before the Picasso callback can use it.
     */
    FrameLayout frameLayout = null;
    /**
     * Must be assigned before refreshView runs, because refreshView reads its scroll position and
     * sets its adapter.
     */
    ListView listView = null;
    
    /**
     * Replaced by a new adapter on every refreshView call instead of being reused.
     */
    MenuItemOptionValuesArrayAdapter menuItemOptionValuesArrayAdapter = null;
    /**
     * Values offered for the current option only, built from appContent; the single-select Add
     * handler also walks it to clear this option's earlier choice.
     */
    ArrayList<MenuItemOptionValue> menuItemOptionValues = new ArrayList<>();
    /**
     * Shows how many values of the current category/item/option are selected; refreshView
     * recomputes the text on each refresh.
     */
    TextView optionsSummary = null;
    Button saveButton = null;
    /**
     * Starts false and is set true by any Add or Remove press, so Save stays disabled until the
     * user has pressed one of them at least once.
     */
    boolean saveButtonEnabled = false;
    
    //Option Selections
    String sSelectedMenuCategoryId = null;
    /**
     * Ids read from the arguments map; refreshView counts only selections whose three ids all
     * equal these.
     */
    String sSelectedMenuItemId = null;
	String sSelectedMenuItemOptionId = null;
	/**
	 * "Y" or "N" from the matching menu option; if no option matches it stays null, but the list
	 * is then empty, so getView never reads it.
	 */
	String sOptionMultiSelect = null;
	/**
	 * Selections for every category, item and option, not just this one; onViewCreated replaces it
	 * with the decoded list from the arguments.
	 */
	ArrayList<MenuItemOptionValue> selectedMenuItemOptionValues = new ArrayList<>();
    
    /**
     * Both attach overloads route to onAttachToContext, so the context is captured whichever one
     * the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MenuItemOptionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside MenuItemOptionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    
    /**
     * Stores the context that refreshView passes to the adapter; onDetach clears it.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside MenuItemOptionsFragment onCreate...");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MenuItemOptionsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_menu_item_options, container, false);
    }
    
    /**
     * Loads the background, reads the arguments, builds the option values, wires Cancel and Save,
     * and only then calls refreshView, which needs listView, optionsSummary and saveButton already
     * looked up.
     */
    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        Log.i("INFO", "Inside MenuItemOptionsFragment onViewCreated...");
        //Get Background Image
        final String backgroundImageUrl = (AppManager.getInstance().appContent.optJSONObject("styles")).optString("viewBackgroundImageUrl");
        // Never added to the layout; it only serves as Picasso's target so its drawable can be
        // copied into the container background.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout)view.findViewById(R.id.fragment_menu_item_options_container);
        
        //Use Picasso to Load Background Image from URL
        Picasso.with(view.getContext())
                .load(backgroundImageUrl)
                .into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                        //Check if Background Image Should be Blurred...
                        final String viewBackgroundImageBlur = (AppManager.getInstance().appContent.optJSONObject("styles")).optString("viewBackgroundImageBlur");
                        
                        // True when the blur setting is empty or exactly "Y", so blurring is the
                        // default; any other value such as "N" keeps the original image.
                        if ((viewBackgroundImageBlur.isEmpty()) || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                            try {
                                //Shrink Bitmap to a Quarter, Blur It, Then Scale It Back Up by 4
                                Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                                
                                // Blurring a quarter-size copy keeps the work small; 1080x1920
                                // becomes 270x480 and is scaled back to 1080x1920, while a width
                                // of 1001 truncates to 250 and returns as 1000.
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 0.25), (int)(bitmap.getHeight() * 0.25), false);
                                
                                //Apply Blur RenderScript to Image
                                bitmap = AppManager.getInstance().blurImage(bitmap);
                                
                                //Factor Height and Width
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);
                                
                                //Set Background Image with Blurred Image
                                backgroundImage.setImageBitmap(bitmap);
                                
                                //Set Blurred Image as Container Background Image
                                frameLayout.setBackground(backgroundImage.getDrawable());
                                
                            } catch (OutOfMemoryError e) {
                                // The ImageView still holds the unblurred image here unless
                                // setImageBitmap had already run, so the fallback shows whichever
                                // image it last held.
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                                
                                //Fall Back to Current Image as Container Background Image
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                            
                        } else {
                            //Set Original Background Image as Container Background Image
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    
                    @Override
                    public void onError() {
                        // On failure the container keeps its layout-defined background.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });
        
        //Retrieve Category/Item/Option Values from Bundle
        final HashMap<String, Serializable> bundleParametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        
        sSelectedMenuCategoryId = (String) bundleParametersMap.get("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID");
        sSelectedMenuItemId = (String) bundleParametersMap.get("com.brarivio.BrariVio.KEY_MENU_ITEM_ID");
        sSelectedMenuItemOptionId = (String) bundleParametersMap.get("com.brarivio.BrariVio.KEY_MENU_ITEM_OPTION_ID");
        
        //Deserialize Serialized Menu Item Options
        selectedMenuItemOptionValues = AppManager.getInstance().deserializeMenuItemOptionValues((String) bundleParametersMap.get("com.brarivio.BrariVio.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES"));
        
        //Refresh Array of Menu Item Option Values
        menuItemOptionValues.clear();
        
        //Load Menu Options for Selected Category/Item/Option
        JSONArray menuOptions = AppManager.getInstance().appContent.optJSONArray("menuOptions");
        
        // Assumes "menuOptions" exists; if several options share the selected optionId, all their
        // values are appended and sOptionMultiSelect keeps the last match's setting.
        for (int i = 0; i < menuOptions.length(); i++) {
            JSONObject menuOption = menuOptions.optJSONObject(i);
            
            if ((menuOption.optString("optionId").equals(sSelectedMenuItemOptionId))) {
                sOptionMultiSelect = menuOption.optString("multiSelect");
                
                //Add Values
                JSONArray optionValues = menuOption.optJSONArray("values");
                
                for (int p = 0; p < optionValues.length(); p++) {
                    JSONObject optionValue = optionValues.optJSONObject(p);
                    // Each value is stamped with the current category, item and option ids, the
                    // same ids refreshView filters on when counting selections.
                    menuItemOptionValues.add(new MenuItemOptionValue(sSelectedMenuCategoryId, sSelectedMenuItemId, sSelectedMenuItemOptionId, optionValue.optString("valueId"), optionValue.optString("title"), optionValue.optString("price")));
                }
            }
        }
        
        //Top Toolbar (Select Option Values) Title
        TextView titleTextView = (TextView) view.findViewById(R.id.top_toolbar_menu_item_options_title);
        // The toolbar title comes from a separate argument, not from the parameters map.
        titleTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));
        
        //Button: Cancel
        TextView cancelButton = (TextView) view.findViewById(R.id.text_menu_item_options_cancel);
        // Goes back with the map as received, so Add/Remove changes made on this screen, held only
        // in selectedMenuItemOptionValues, are dropped.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CANCEL");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                
                ((TabsActivity) getActivity()).displayFragment("MenuItemDetails", "Item Details", true, bundleParametersMap);
            }
        });
        
        //List View
        listView = (ListView) view.findViewById(R.id.listview_menu_item_option_values);
        
        //Options Summary Text
        optionsSummary = (TextView) view.findViewById(R.id.text_menu_item_options_summary);
        
        //Save Button
        saveButton = (Button) view.findViewById(R.id.button_save);
        // Serializes the whole selection list, including other items' and options' values,
        // overwriting the earlier string under the same key.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                
                //Serialize Selected Option Values, Insert Into Bundle Parameter Map and Pass Back to Menu Item Details Screen
                String sSerializedMenuItemOptionValues = AppManager.getInstance().serializeMenuItemOptionValues(selectedMenuItemOptionValues);
                bundleParametersMap.put("com.brarivio.BrariVio.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES", sSerializedMenuItemOptionValues);
                
                Log.i("INFO", "Pressed SAVE... Serialized Option Values [" + sSerializedMenuItemOptionValues + "]");
                ((TabsActivity) getActivity()).displayFragment("MenuItemDetails", "Item Details", true, bundleParametersMap);
            }
        });
        
        refreshView();
    }
    
    @Override
    public void onStart() {
        Log.i("INFO", "Inside MenuItemOptionsFragment onStart...");
        super.onStart();
    }
    
    @Override
    public void onStop() {
        Log.i("INFO", "Inside MenuItemOptionsFragment onStop...");
        super.onStop();
    }
    
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MenuItemOptionsFragment onDetach...");
        super.onDetach();
        // After detach the context is null; a refreshView call at that point would build the
        // adapter with no context.
        context = null;
    }
    
    /**
     * Rebuilds the list with a fresh adapter, keeping the scroll position, then updates the
     * summary count and the Save button's state and background.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        
        //Retain Last Position/Offset of List View
        int firstVisibleItem = listView.getFirstVisiblePosition();
        View firstItem = listView.getChildAt(0);
        // Pixel offset of the first visible row from the list's top padding; a row top of -30 with
        // padding 10 gives -40, and with no rows yet it is 0.
        int offset = (firstItem == null ? 0 : firstItem.getTop() - listView.getPaddingTop());
        
        //Refresh List View
        menuItemOptionValuesArrayAdapter = new MenuItemOptionValuesArrayAdapter(context, R.layout.list_row_menu_item_option, menuItemOptionValues);
        listView.setAdapter(menuItemOptionValuesArrayAdapter);
        menuItemOptionValuesArrayAdapter.notifyDataSetChanged();
        // Restores the saved row and offset so the list does not jump back to the top after the
        // adapter is replaced.
        listView.setSelectionFromTop(firstVisibleItem, offset);
        
        //Options Summary Text
        int valuesAdded = 0;
        
        // Counts only selections for this exact category, item and option; two here and one for
        // another option give "2 option(s) added".
        for (final MenuItemOptionValue menuItemOptionValue : selectedMenuItemOptionValues) {
            //Count Values Selected for this Category/Item/Option
            if ((menuItemOptionValue.getCategoryId().equals(sSelectedMenuCategoryId)) && (menuItemOptionValue.getItemId().equals(sSelectedMenuItemId)) && (menuItemOptionValue.getOptionId().equals(sSelectedMenuItemOptionId))) {
                valuesAdded++;
            }
        }
        
        optionsSummary.setText(valuesAdded + " option(s) added");
        
        //Disabled Save Button Background
        Drawable saveButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        
        // When enabled, the enabled drawable resource is used unless both style colors are usable,
        // in which case a gradient replaces it.
        if (saveButtonEnabled) {
            saveButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            
            //Get Enabled Button Colors... Set Gradient Background of Button
            String buttonEnabledBackgroundColorTopLeft = (AppManager.getInstance().appContent.optJSONObject("styles")).optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = (AppManager.getInstance().appContent.optJSONObject("styles")).optString("buttonEnabledBackgroundColorBottomRight");
            
            // A color is kept only if it is non-empty, not the literal text "null", and contains
            // "rgb"; otherwise it is treated as absent.
            if ((buttonEnabledBackgroundColorTopLeft == null) || ("null".equals(buttonEnabledBackgroundColorTopLeft)) || (buttonEnabledBackgroundColorTopLeft.isEmpty()) || (!(buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0))) {
                buttonEnabledBackgroundColorTopLeft = null;
            }
            
            if ((buttonEnabledBackgroundColorBottomRight == null) || ("null".equals(buttonEnabledBackgroundColorBottomRight)) || (buttonEnabledBackgroundColorBottomRight.isEmpty()) || (!(buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0))) {
                buttonEnabledBackgroundColorBottomRight = null;
            }
            
            // Both colors are required; with only one valid, the enabled drawable resource stays
            // in place.
            if ((buttonEnabledBackgroundColorTopLeft != null) && (buttonEnabledBackgroundColorBottomRight != null)) {
                int colorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                int colorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
                int gradientColors[] = {colorTopLeft, colorBottomRight};
                
                // The first color is drawn at the top and the second at the bottom.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                // 8 dp is converted to pixels so the corners look the same across screen
                // densities.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); //*** CORNER RADIUS ***
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                
                saveButtonDrawable = gradientDrawable;
            }
        }
        
        saveButton.setEnabled(saveButtonEnabled);
        saveButton.setBackground(saveButtonDrawable);
    }
    
    /**
     * Removes only the first entry equal to the argument; the break is required because removing
     * during a for-each and then continuing would throw ConcurrentModificationException.
     */
    private void removeMenuItemOptionValue(MenuItemOptionValue _menuItemOptionValue) {
        
        for (final MenuItemOptionValue menuItemOptionValue : selectedMenuItemOptionValues) {
            if (_menuItemOptionValue.equals(menuItemOptionValue)) {
                selectedMenuItemOptionValues.remove(menuItemOptionValue);
                break;
            }
        }
    }
    
    /**
     * Linear scan using MenuItemOptionValue.equals; getView calls it for every row it draws.
     */
    private boolean isOptionValueAdded(MenuItemOptionValue _menuItemOptionValue) {
        boolean valueFound = false;
        
        for (final MenuItemOptionValue menuItemOptionValue : selectedMenuItemOptionValues) {
            if (_menuItemOptionValue.equals(menuItemOptionValue)) {
                valueFound = true;
                break;
            }
        }
        
        return valueFound;
    }
    
    /*
    *
    * ArrayAdapter: Menu Item Option Values
    *
    * */
    public class MenuItemOptionValuesArrayAdapter extends ArrayAdapter<MenuItemOptionValue> {
        private final Context context;
        private final int resourceId;
        /**
         * The same list object as the fragment's menuItemOptionValues, since refreshView passes
         * that field in.
         */
        private final List<MenuItemOptionValue> values;
        
        public MenuItemOptionValuesArrayAdapter(Context context, int resourceId, List<MenuItemOptionValue> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }
        
        /**
         * Inflates a new row on every call and ignores convertView; each row's state comes from
         * isOptionValueAdded at draw time.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View addedView = inflater.inflate(resourceId, parent, false);
            final MenuItemOptionValue menuItemOptionValue = values.get(position);
            final boolean optionValueAdded = isOptionValueAdded(menuItemOptionValue);
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            
            //Option Title
            TextView optionTitleTextView = (TextView) addedView.findViewById(R.id.text_menu_item_option_title);
            optionTitleTextView.setText(menuItemOptionValue.getTitle());
            optionTitleTextView.setTypeface(Typeface.SANS_SERIF, (optionValueAdded) ? Typeface.BOLD : Typeface.NORMAL);
            
            //Option Price
            TextView optionPriceTextView = (TextView) addedView.findViewById(R.id.text_menu_item_option_price);
            // The currency symbol is prefixed to the price text, so "$" and "1.50" show as
            // "$1.50".
            optionPriceTextView.setText(currencySymbol + menuItemOptionValue.getPrice());
            
            //Button: Add Select Option Value
            int addVisibility = (optionValueAdded) ? View.GONE : View.VISIBLE;
            TextView addOptionValueButton = (TextView) addedView.findViewById(R.id.text_menu_item_option_add);
            // "Add" in multi-select mode, "Select" otherwise.
            addOptionValueButton.setText((sOptionMultiSelect.equals("Y")) ? "Add" : "Select");
            addOptionValueButton.setVisibility(addVisibility);
            addOptionValueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed ADD for Option Value [" + menuItemOptionValue.getTitle() + "]");
                    // Any press enables Save, even if the resulting selection equals the one the
                    // screen started with.
                    saveButtonEnabled = true;
                    
                    // In single-select mode ("N") this option's earlier value is removed before
                    // adding; values of the item's other options are kept.
                    if (sOptionMultiSelect.equals("N")) {
                        //Reset This Option's Values
                        for (MenuItemOptionValue optionValue : menuItemOptionValues) {
                            // Each offered value drops at most one matching entry; the loop walks
                            // menuItemOptionValues, not the list being modified.
                            removeMenuItemOptionValue(optionValue);
                        }
                    }
                    
                    //Add Selected Value
                    selectedMenuItemOptionValues.add(menuItemOptionValue);
                    // Redraws through a new adapter, so this row and any row just cleared update
                    // their bold title and button visibility.
                    refreshView();
                }
            });
            
            //Button: Remove Select Option Value
            int removeVisibility = (optionValueAdded) ? View.VISIBLE : View.GONE;
            TextView removeOptionValueButton = (TextView) addedView.findViewById(R.id.text_menu_item_option_remove);
            // In single-select mode the selected row shows "Selected", and pressing it removes
            // nothing, so a choice can be replaced but not cleared.
            removeOptionValueButton.setText((sOptionMultiSelect.equals("Y")) ? "Remove" : "Selected");
            removeOptionValueButton.setVisibility(removeVisibility);
            removeOptionValueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed REMOVE for Option Value [" + menuItemOptionValue.getTitle() + "]");
                    saveButtonEnabled = true;
                    
                    //Remove Selected Value
                    if (sOptionMultiSelect.equals("Y")) {
                        removeMenuItemOptionValue(menuItemOptionValue);
                    }
                    // Refreshes even when nothing was removed, so the Save button picks up its
                    // newly enabled state.
                    refreshView();
                }
            });
            
            return addedView;
        }
    }
}
