/*
 * Shows the programs available for one wash book at one location and sends the user to the next
 * screen once a program is picked. When the view is created, it styles itself from the app's JSON
 * content and sends a Volley GET. The JSON array reply becomes CarWashBookProgramItem objects,
 * which a custom ArrayAdapter shows. A tap on a row, or an automatic choice when the reply holds
 * exactly one program, copies that program's fields into the parameters map from the fragment
 * arguments. It then asks TabsActivity to show a screen chosen by the program's activation method.
 * The attached context field is set on attach, used by every stage and cleared on detach, which is
 * how a late reply finds out the screen is gone.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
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

public class CarWashBooksSelectProgramFragment extends Fragment
{
    /**
     * Set on attach and cleared on detach. onViewCreated uses it for the logo load and the
     * animations, and refreshCarWashPrograms reads null as meaning the fragment is no longer
     * attached.
     */
    Context context;

    FrameLayout frameLayout;
    ListView listView;
    TextView infoMessage;

    /**
     * Holds the latest reply from the web service. Only refreshCarWashPrograms reads it, and that
     * runs right after the reply listener stores it.
     */
    JSONArray jsonCarWashPrograms;
    /**
     * The same list instance is cleared and refilled on each refresh and then handed to the
     * adapter, so the rows always index into this list.
     */
    ArrayList<CarWashBookProgramItem> programs = new ArrayList<CarWashBookProgramItem>();


    // <editor-fold desc="Fragment Life Cycle Methods">

    // The onAttach method is called as soon as the Fragment gets associated with an Activity
    //
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashBooksSelectProgramFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both onAttach overloads forward to onAttachToContext, so the context field is set whichever
     * one the platform invokes; if both run, the same host is stored twice.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashBooksSelectProgramFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    //
    // Keep a reference to the attached context
    //
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }


    // The onCreate method is called to do initial creation of the fragment
    // The system calls this method when creating the fragment
    //
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashBooksSelectProgramFragment onCreate...");
    }


    // The onCreateView method is called to create the view hierarchy associated with the fragment
    //
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashBooksSelectProgramFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; the container is passed only so the layout parameters of the root are
        // resolved.
        View fragmentView = layoutInflater.inflate(R.layout.fragment_car_wash_books_select_program, container, false);

        return fragmentView;
    }




    // The onViewCreated is called after the onCreateView() method
    //
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashBooksSelectProgramFragment onViewCreated...");



        //
        // Create the background view
        //

        JSONObject jsonStyles = AppManager.getInstance().appContent.optJSONObject("styles");
        final String backgroundImageUrl = jsonStyles.optString("viewBackgroundImageUrl");

        // This ImageView is never added to the layout. It only receives the downloaded bitmap, and
        // on success its drawable becomes the frame layout's background, so the picture stretches
        // over the whole container.
        final ImageView imageView = new ImageView(view.getContext());

        frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_books_select_program_container);

        Picasso.with(view.getContext()).load(backgroundImageUrl).into(imageView, new Callback()
        {
            @Override public void onSuccess()
            {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                // If the load fails, onError only logs, and the frame layout keeps whatever
                // background its layout file gives it.
                frameLayout.setBackground(imageView.getDrawable());
            }

            @Override public void onError()
            {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        //
        //  Set the app logo image
        //

        JSONObject jsonCarWashServices = AppManager.getInstance().appContent.optJSONObject("carwashservices");
        String carWashLogoImageUrl = jsonCarWashServices.optString("carWashLogoImageUrl");

        ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_books_app_logo);
        // Uses the attached context field, which onAttach has set before the view is created.
        Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImage);

        //
        // Display the location name
        //

        HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The arguments carry a HashMap under BUNDLE_PARAMETERS_MAP that earlier screens filled
        // in. This screen reads the location name and wash book id from it and later writes the
        // chosen program into the same map.
        String locationName = (String)parametersMap.get("com.brarivio.BrariVio.KEY_LOCATION_NAME");
        TextView locationNameText = (TextView)view.findViewById(R.id.text_car_wash_books_location_name);
        locationNameText.setText(locationName);

        //
        // Configure the program list view
        //

        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_books_select_program_info_message);
        listView = (ListView)view.findViewById(R.id.listview_car_wash_books_programs);
        // Must come after the two lookups above, because the request method at once hides listView
        // and puts a loading text into infoMessage.
        getCarWashProgramsWashBook();

        //
        // Additional customization
        //

        TextView promptText = (TextView)view.findViewById(R.id.text_car_wash_books_program_question);

        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        // The style color is applied only when it is non-empty and contains "rgb", the form
        // getColorWithRGB is given throughout this code. For example "rgb(20,40,60)" passes, while
        // "#14283C" or a missing key leaves both texts in their layout colors.
        if (!(carWashMembershipTextColor.isEmpty()))
        {
            if (!(carWashMembershipTextColor.indexOf("rgb") < 0))
            {
                int officialColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

                promptText.setTextColor(officialColor);
                locationNameText.setTextColor(officialColor);
            }
        }

        // Create the Animations

        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Show the Animations

        appLogoImage.startAnimation(slideInTopFadeInAnimation);
        locationNameText.startAnimation(slideInLeftFadeInAnimation);
        // The same Animation instance drives both the location name and the prompt, so the two
        // slide in together.
        promptText.startAnimation(slideInLeftFadeInAnimation);
        // listView is GONE at this point because the request hid it. It becomes visible only when
        // the reply arrives.
        listView.startAnimation(slideInBottomFadeInAnimation);
    }




    // The onDetach method is called immediately prior to the fragment no longer being associated with its activity
    //
    // -- Fragment --
    //
    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashBooksSelectProgramFragment onDetach...");

        super.onDetach();
        // Clearing after super lets refreshCarWashPrograms detect a reply that arrives after the
        // fragment has left its activity.
        context = null;
    }

    // </editor-fold>




    // <editor-fold desc="Configure Car Wash Program ListView">


    // Refresh the carwash programs after retrieving the carwash list from the mobile web service

    private void refreshCarWashPrograms()
    {
        Log.i("INFO", "Refresh Car Wash Programs...");

        // The response may arrive after the fragment has been detached
        if (context == null)
        {
            // The reply listener has already switched the visibility of the list and message
            // before this check. A detached fragment only skips building items and the adapter.
            return;
        }

        // Clean up any old data from the Array List
        programs.clear();

        // Process the car wash programs in the JSON array
        for (int jsonArrayPos=0; jsonArrayPos < jsonCarWashPrograms.length(); jsonArrayPos++)
        {
            // Each element is expected to be a JSON object. Keys missing from it read back as
            // empty strings through optString.
            JSONObject jsonCarWashProgram = jsonCarWashPrograms.optJSONObject(jsonArrayPos);

            // Get the car wash program data

            String programId = jsonCarWashProgram.optString("programId");
            String programName = jsonCarWashProgram.optString("programName");
            String programDescription = jsonCarWashProgram.optString("programDescription");

            String activationMethod = jsonCarWashProgram.optString("activationMethod");
            String nayaxMachineId = jsonCarWashProgram.optString("nayaxMachineId");
            String posType = jsonCarWashProgram.optString("posType");
            String barcodeType = jsonCarWashProgram.optString("barcodeType");
            String barcodePercentWidth = jsonCarWashProgram.optString("barcodePercentWidth");

            String textColor = jsonCarWashProgram.optString("textColor");
            String gradientTopColor = jsonCarWashProgram.optString("gradientTopColor");
            String gradientBottomColor = jsonCarWashProgram.optString("gradientBottomColor");

            // Add the car wash program data to the array list for the ListView
            programs.add(new CarWashBookProgramItem(programId, programName, programDescription,
                    activationMethod, nayaxMachineId, posType, barcodeType, barcodePercentWidth,
                    textColor, gradientTopColor, gradientBottomColor));
        }

        // Auto select the first and only program
        if (programs.size() == 1)
        {
            // With a reply of exactly one object, that program is selected at once and the next
            // screen is requested. The code below still builds and attaches the adapter for that
            // single row.
            processWashProgramSelection(programs.get(0));
        }

        // Create the Car Wash Programs list view array adapter
        CarWashBooksProgramItemArrayAdapter programsListViewAdapter = new CarWashBooksProgramItemArrayAdapter(context, R.layout.list_row_car_wash_book_program_item, programs);

        // Set the adapter to the ListView
        listView.setAdapter(programsListViewAdapter);

        // Display the data
        programsListViewAdapter.notifyDataSetChanged();

        // Display an info message if no programs were found
        if (programs.isEmpty())
        {
            // An empty array, such as [], undoes the visibility the reply listener set and shows a
            // fixed message where the list would be.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Programs Available");
        }
    }

    //
    // Extend ArrayAdapter which is used by our ListView to display multiple car wash programs
    //
    public class CarWashBooksProgramItemArrayAdapter extends ArrayAdapter<CarWashBookProgramItem>
    {
        /**
         * The adapter keeps its own references to the context, the row layout and the list. values
         * is the same list passed to super, so the positions the base adapter counts match
         * values.get(position).
         */
        private final Context context;
        private final int resourceId;
        private final List<CarWashBookProgramItem> values;

        public CarWashBooksProgramItemArrayAdapter(Context context, int resourceId, List<CarWashBookProgramItem> values)
        {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Builds every row from scratch without reusing convertView. It chooses an inflater, fills
         * the name and description in one text color, chooses a background, and attaches a click
         * handler that passes the row's item to processWashProgramSelection.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            //
            // Configure The Layout Inflator For The Individual List View Rows
            //

            LayoutInflater layoutInflater;

            // The inflater comes from the adapter's context when there is one, then from the
            // fragment's activity, and last from AppManager as a source of system services.
            if (this.context == null)
            {
                if (getActivity() == null)
                {
                    layoutInflater = (LayoutInflater) AppManager.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                else
                {
                    layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
            }
            else
            {
                layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            //
            // Inflate the individual list view row items
            //

            View rowView = layoutInflater.inflate(this.resourceId, parent, false);

            //
            // Set The Car Wash Program Membership Option Data Display
            //

            final CarWashBookProgramItem item = values.get(position);

            // programId and item are final because the click listener below captures them.
            final String programId = item.getProgramId();
            String programName = item.getProgramName();
            String programDescription = item.getProgramDescription();

            String activationMethod = item.getActivationMethod();
            String nayaxMachineId = item.getNayaxMachineId();

            String textColor = item.getTextColor();
            String gradientTopColor = item.getGradientTopColor();
            String gradientBottomColor = item.getGradientBottomColor();

            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + programId
                    + "], Program Name [" + programName + "], Activation Method [" + activationMethod + "], Nayax ID [" + nayaxMachineId + "]");
            
            //
            // Set colors and text and text color
            //

            int officialColorPrimary = Color.rgb(255, 255, 255);

            // The text color defaults to white. It is replaced only when textColor is not null,
            // not the literal "null" (what optString returns for a JSON null), not empty, and
            // contains "rgb". For example "null" or "" keeps white, and "rgb(0,0,0)" turns both
            // texts black.
            if (textColor != null)
            {
                if (!("null".equals(textColor)))
                {
                    if (!(textColor.isEmpty()))
                    {
                        if (!(textColor.indexOf("rgb") < 0))
                        {
                            officialColorPrimary = AppManager.getInstance().getColorWithRGB(textColor);
                        }
                    }
                }
            }

            //
            // Set Car Wash Program Item View Data
            //

            TextView nameTextView = (TextView)rowView.findViewById(R.id.text_car_wash_program_name);
            nameTextView.setText(programName);
            nameTextView.setTextColor(officialColorPrimary);

            TextView descriptionTextView = (TextView)rowView.findViewById(R.id.text_car_wash_program_description);
            descriptionTextView.setText(programDescription);
            descriptionTextView.setTextColor(officialColorPrimary);

            //
            // Set the row background
            //

            Drawable shape = null;

            // Read from the shared styles object for every row. It is used only when the program's
            // own gradient is incomplete.
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            boolean gradientColorTopSet = false;
            boolean gradientColorBottomSet = false;

            // Each end of the gradient passes the same four tests as the text color, and the two
            // are checked separately.
            if (gradientTopColor != null)
            {
                if ((!("null".equals(gradientTopColor))) && !(gradientTopColor.isEmpty()))
                {
                    if (!(gradientTopColor.indexOf("rgb") < 0))
                    {
                        gradientColorTopSet = true;
                    }
                }
            }

            if (gradientBottomColor != null)
            {
                if ((!("null".equals(gradientBottomColor))) && !(gradientBottomColor.isEmpty()))
                {
                    if (!(gradientBottomColor.indexOf("rgb") < 0))
                    {
                        gradientColorBottomSet = true;
                    }
                }
            }

            // Background priority: a two-color top-to-bottom gradient when both ends are valid,
            // else a flat rounded rectangle in the style's button color, else a bundled drawable.
            // For example a top of "rgb(0,0,0)" with an empty bottom skips the gradient and uses
            // the button color.
            if (gradientColorTopSet && gradientColorBottomSet)
            {
                int[] colors = {AppManager.getInstance().getColorWithRGB(gradientTopColor),
                        AppManager.getInstance().getColorWithRGB(gradientBottomColor)};

                // The corner radius is 8 dp converted to pixels, which keeps rows equally rounded
                // on every screen density. The shape is set to a rectangle.
                shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                ((GradientDrawable) shape).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) shape).setShape(GradientDrawable.RECTANGLE);
            }
            else if (!(carWashMembershipButtonColor.isEmpty()) && !(carWashMembershipButtonColor.indexOf("rgb") < 0))
            {
                int drawableButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                shape =new GradientDrawable();
                ((GradientDrawable) shape).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) shape).setShape(GradientDrawable.RECTANGLE);
                ((GradientDrawable) shape).setColor(drawableButtonColor);
            }
            else
            {
                // Inside the adapter, getContext resolves to ArrayAdapter's own method, which
                // returns the context the adapter was built with rather than the fragment's.
                shape = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(shape);

            //
            // Add on-click listener to the list view items
            //

            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Selected Program... ID [" + programId + "]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // This is the same routine the automatic single-program choice calls, so a tap
                    // and an auto-select lead to the same navigation.
                    processWashProgramSelection(item);
                }
            });

            return rowView;
        }
    }




    //
    // Extend a custom class that stores all of the data for a single car wash item in the list view
    //
    public class CarWashBookProgramItem
    {
        /**
         * A holder for one program, with every field kept as the raw string read from the reply.
         * Colors are parsed only in getView, and the point-of-sale and barcode fields are only
         * copied into the parameters map for later screens.
         */
        private String programId;
        private String programName;
        private String programDescription;

        private String activationMethod;
        private String nayaxMachineId;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;

        private String textColor;
        private String gradientTopColor;
        private String gradientBottomColor;

        public CarWashBookProgramItem(String programId, String programName, String programDescription,
                                      String activationMethod, String nayaxMachineId, String posType,
                                      String barcodeType, String barcodePercentWidth,
                                      String textColor, String gradientTopColor, String gradientBottomColor)
        {
            this.programId = programId;
            this.programName = programName;
            this.programDescription = programDescription;

            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.posType = posType;
            this.barcodeType = barcodeType;
            this.barcodePercentWidth = barcodePercentWidth;

            this.textColor = textColor;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
        }

        public String getProgramId()
        {
            return programId;
        }
        public String getProgramName()
        {
            return programName;
        }
        public String getProgramDescription() {return programDescription; }

        public String getActivationMethod() { return activationMethod; }
        public String getNayaxMachineId() { return nayaxMachineId; }
        public String getPosType() { return posType; }
        public String getBarcodeType() { return barcodeType; }
        public String getBarcodePercentWidth() { return barcodePercentWidth; }

        public String getTextColor()
        {
            return textColor;
        }
        public String getGradientTopColor()
        {
            return gradientTopColor;
        }
        public String getGradientBottomColor()
        {
            return gradientBottomColor;
        }
    }

    // </editor-fold>




    // <editor-fold desc="Car Wash Program Processing">



    private void processWashProgramSelection(CarWashBookProgramItem carWashBookProgramItem)
    {
        // Writes the program's id, name and activation details into the parameters map under fixed
        // keys. It then chooses the next screen from activationMethod and passes the updated map
        // along so that screen can read them.
        Log.i("INFO", "Process Wash Program Selection... Program ID [" + carWashBookProgramItem.getProgramId() + "]");

        String programId = carWashBookProgramItem.getProgramId();
        String programName = carWashBookProgramItem.getProgramName();

        String activationMethod = carWashBookProgramItem.getActivationMethod();
        String nayaxMachineId = carWashBookProgramItem.getNayaxMachineId();
        String posType = carWashBookProgramItem.getPosType();
        String barcodeType = carWashBookProgramItem.getBarcodeType();
        String barcodePercentWidth = carWashBookProgramItem.getBarcodePercentWidth();

        // Update the fragment parameters map with the user selected program

        HashMap hashMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // put overwrites existing keys, so a second selection replaces the values the first one
        // wrote.
        hashMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID", programId);
        hashMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME", programName);

        // activationMethod is never null here because optString gives an empty string for a
        // missing key. Four exact, case-sensitive values have their own screens, and any other
        // value, including empty, goes to the wash-code screen.
        hashMap.put("com.brarivio.BrariVio.KEY_ACTIVATION_METHOD", activationMethod);
        hashMap.put("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID", nayaxMachineId);
        hashMap.put("com.brarivio.BrariVio.KEY_POS_TYPE", posType);
        hashMap.put("com.brarivio.BrariVio.KEY_BARCODE_TYPE", barcodeType);
        hashMap.put("com.brarivio.BrariVio.KEY_BARCODE_PERCENT_WIDTH", barcodePercentWidth);

        // Route based on the program activation method

        if (activationMethod.equals("nayax"))
        {
            (((TabsActivity)getActivity())).displayFragment("CarWashBooksNayax", "", false, hashMap);
        }
        else if (activationMethod.equals("qrcodeautomatic"))
        {
            (((TabsActivity)getActivity())).displayFragment("CarWashBooksQrCodeAutomatic", "", false, hashMap);
        }
        else if (activationMethod.equals("qrcodetimer"))
        {
            (((TabsActivity)getActivity())).displayFragment("CarWashBooksQrCodeTimer", "", false, hashMap);
        }
        else if (activationMethod.equals("attendant"))
        {
            (((TabsActivity)getActivity())).displayFragment("CarWashScanQrCode", "", false, hashMap);
        }
        else
        {
            (((TabsActivity)getActivity())).displayFragment("CarWashBooksWashCode", "", false, hashMap);
        }
    }



    // </editor-fold>




    // <editor-fold desc="Mobile Web Service">


    // Get a list of the car wash programs from the mobile web service

    private void getCarWashProgramsWashBook()
    {
        Log.i("INFO", "Get Car Wash Programs Wash Books");

        // Mobile web services url
        String mobileWebServiceUrl;

        // The list stays hidden behind a loading text until the reply or error listener changes
        // it.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        //
        // Retrieve previous user entries, if any, from the Shared Preferences
        //

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The location id and email come from shared preferences and default to empty strings. The
        // wash book id comes from the fragment arguments.
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        String emailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Only the email goes through Uri.encode, because characters such as @ and + have meanings
        // in a query string. The app id, location id and wash book id are appended as they are.
        String washBookId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_WASH_BOOK_ID");

        // Create the mobile web service url with query string parameters

        mobileWebServiceUrl = "https://www.carwash-services.example/ws/mobile/getcarwashprogramswashbooks.php?" +
                "appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + locationId +
                "&email=" + Uri.encode(emailAddress) +
                "&washbookid=" + washBookId;

        // Create the response listener

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray jsonCarWashProgramsRoot)
            {
                // Volley delivers replies on the main thread, so the views can be changed directly
                // here.
                Log.i("INFO", "Web Service Response (Get Car Wash Programs Wash Books) = [" + jsonCarWashProgramsRoot.toString() + "]");

                // Initialize car wash programs and refresh the ListView
                jsonCarWashPrograms = jsonCarWashProgramsRoot;

                // Show the list and hide the loading message
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                // The list is made visible before refreshing, and an empty reply then switches it
                // back to the message.
                refreshCarWashPrograms();
            }
        };

        // Create the response error

        Response.ErrorListener responseErrorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                // After a failure the list stays hidden, and the loading text is replaced by an
                // error message over two lines.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs Wash Books)... Error Message [" + volleyError.getMessage() + "]");
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        //
        // Create the Json array request and set the custom HTTP header with the access token
        //

        JsonArrayRequest beaconMobileWebServiceArrayRequest = new JsonArrayRequest(Request.Method.GET, mobileWebServiceUrl, null, responseListener, responseErrorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Volley calls getHeaders when it sends the request, so the access token is read
                // from AppManager at send time rather than when the request object is built.
                // Caching is turned off below, so each visit fetches a fresh program list.
                Map<String, String> customHeaders = new HashMap<String, String>();
                customHeaders.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return customHeaders;
            }
        };

        // Do not cache the response

        beaconMobileWebServiceArrayRequest.setShouldCache(false);

        // Create the request and invoke the web service

        AppManager.getInstance().httpRequestQueue.add(beaconMobileWebServiceArrayRequest);
        // The request runs on the shared queue without blocking, so this log line runs before any
        // reply or error listener.
        Log.i("INFO", "Invoked Web Service at URL [" + mobileWebServiceUrl + "]");
    }



    // </editor-fold>
}
