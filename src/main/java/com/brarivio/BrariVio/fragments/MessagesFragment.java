/*
 * Shows the app's push notification history as a list, under a title bar and over a background
 * image fetched from a URL in the app content and optionally blurred. The fragment keeps its host
 * context from attach until detach. onViewCreated rebuilds messagesList from the history, marks
 * entries as viewed by comparing each index with a count saved in shared preferences, and then
 * saves the new total. The adapter and the row click listener both read that same list by
 * position: the adapter draws each row with a viewed indicator, a highlighted link and a formatted
 * date, and a tap opens the row's link.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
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
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends Fragment 
{
    /**
     * Set by either onAttach overload and cleared in onDetach, so it is null whenever the fragment
     * is not attached.
     */
    Context context;
    
    FrameLayout frameLayout;
    /**
     * Rebuilt on each onViewCreated and handed to the adapter as the same instance; the click
     * listener indexes it by row position, so its order must match the rows shown.
     */
    ArrayList<MessageItem> messagesList = new ArrayList<>();
    
    /*************************************************************************/
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    
        Log.i("INFO", "Inside MessagesFragment onAttach(Context)...");
        // Both overloads store the host through the same helper, so the field holds the host
        // whichever callback the platform invokes, and also when both run.
        onAttachToContext(context);
    }
    
    /*************************************************************************/
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        Log.i("INFO", "Inside MessagesFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    
    /*************************************************************************/
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }
    
    /*************************************************************************/
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Log.i("INFO", "Inside MessagesFragment onCreate...");
    }

    /*************************************************************************/
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        Log.i("INFO", "Inside MessagesFragment onCreateView...");
        
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    /*************************************************************************/
    @Override 
    public void onViewCreated(final View view, Bundle savedInstanceState) 
    {
        Log.i("INFO", "Inside MessagesFragment onViewCreated...");
        
        // getJSONObject and getString throw when a key is missing, so one absent content key jumps
        // to the catch below and skips all the setup steps that follow it.
        try
        {
            //
            // Load the Image from the Cloud to be used for the Background
            //
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout; it only serves as Picasso's target, and
            // its drawable then becomes the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            
            //
            // Load the Background Image for this ViewController
            //
            frameLayout = view.findViewById(R.id.fragment_messages_container);
            // Picasso loads asynchronously, so the callback normally runs after the rest of
            // onViewCreated; frameLayout is assigned before the load starts so the callback can
            // use it.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // The image is blurred when the setting is empty or exactly "Y"; any other
                    // value, such as "N", sets the image as the background unblurred.
                    String blurBackgroundImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if (blurBackgroundImage.isEmpty() || (!blurBackgroundImage.isEmpty() && blurBackgroundImage.equals("Y")))
                    {
                        try
                        {
                            //
                            // Compress the image so that it uses less memory
                            //
                            Bitmap originalBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy costs less memory. For example, a
                            // 1080x1920 image shrinks to 270x480, is blurred, and is scaled by 4
                            // back to 1080x1920; because the int casts truncate, odd sizes can
                            // lose a few pixels.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, (int)(originalBitmap.getWidth()*0.25), (int)(originalBitmap.getHeight() * 0.25), false);

                            //
                            // Blur the scaled down image to prepare it for viewing
                            //
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                            Bitmap scaledUpBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int)(blurredBitmap.getWidth() * 4.0), (int)(blurredBitmap.getHeight() * 4.0), false);
                            backgroundImage.setImageBitmap(scaledUpBitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError error)
                        {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                            // Falls back to whatever drawable the ImageView holds when memory runs
                            // out, which is the unblurred original unless the blurred bitmap was
                            // already set.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else
                        frameLayout.setBackground(backgroundImage.getDrawable());                
                }
                @Override
                public void onError()
                {
                    // On failure the frame keeps its layout-defined background.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });
            
            //
            // Setup the Title Bar
            //
            TextView titleBarTextView = view.findViewById(R.id.top_toolbar_messages_title);
            // The caller supplies the title and the back button flag as fragment arguments.
            titleBarTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));
            
            ImageView backButtonImageView = view.findViewById(R.id.img_messages_back_button);
            backButtonImageView.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    // The back button asks the host, cast to TabsActivity, to show the "More"
                    // fragment in place of this one.
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                 }
            });
            // Bundle.getBoolean yields false for a missing key, so the back button stays hidden
            // unless the caller asks for it.
            backButtonImageView.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            AppManager.getInstance().configureBackButtonImage(context, backButtonImageView);

            RelativeLayout topToolbarView = view.findViewById(R.id.top_toolbar_messages);
            AppManager.getInstance().configureNavigationBarAppearance(context, topToolbarView, titleBarTextView, backButtonImageView);
            
            //
            // Setup the List View
            //            
            ListView messagesListView = view.findViewById(R.id.listview_messages);
            // Clearing first stops a re-created view from appending the same history a second
            // time.
            messagesList.clear();
            
            String senderName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
            JSONArray pushNotificationHistory = AppManager.getInstance().pushNotificationHistory;
            
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // The count of history entries present the last time this screen was built. It
            // defaults to 0, so on first use every entry shows as unread.
            int pushNotificationMessageViewCount = sharedPreferences.getInt("com.brarivio.BrariVio.KEY_PUSH_NOTIFICATION_MESSAGE_VIEW_COUNT", 0);

            //
            // Fill the Messages List with the Push Notification History
            //
            int pushNotificationMessageCount = (pushNotificationHistory != null ? pushNotificationHistory.length() : 0);
            for (int i=0; i<pushNotificationMessageCount; i++)
            {
                JSONObject message = pushNotificationHistory.optJSONObject(i);
                
                String messageText = message.optString("message");
                String messageTransmitDate = message.optString("transmitDateTimeUTC");
                String messageLink = null;

                // Only the first URL-like match is kept. Patterns.WEB_URL also matches bare
                // domains without a scheme, which the click handler later has to handle. A message
                // with no match keeps a null link.
                Matcher m = Patterns.WEB_URL.matcher(messageText);
                if (m.find())
                    messageLink = m.group();

                // Entries below the saved count count as viewed. For example, with a saved count
                // of 3 and 5 entries now, indices 0 to 2 are viewed and 3 and 4 are new.
                boolean pushNotificationMessageViewed = (i < pushNotificationMessageViewCount);

                messagesList.add(new MessageItem(senderName, messageText, messageTransmitDate, messageLink, pushNotificationMessageViewed));
            }
            
            //
            // Update the count of messages that have been viewed
            //
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The count is saved as soon as the list is built, so the next visit shows every entry
            // present now as viewed; commit writes synchronously.
            editor.putInt("com.brarivio.BrariVio.KEY_PUSH_NOTIFICATION_MESSAGE_VIEW_COUNT", pushNotificationMessageCount);
            editor.commit();
            
            MessageItemArrayAdapter adapter = new MessageItemArrayAdapter(context, R.layout.list_row_message_item, messagesList);
            messagesListView.setAdapter(adapter);    
            
            messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
                {
                    Log.i("INFO", "Selected Item [" + position + "], Web Link [" + messagesList.get(position).getWebAddressLink() + "]");
                    
                    String messageLink = messagesList.get(position).getWebAddressLink();
                    // Rows whose message had no URL do nothing when tapped.
                    if (messageLink != null)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (!messageLink.contains("://"))
                            messageLink = "http://" + messageLink;
                        intent.setData(Uri.parse(messageLink));
                        startActivity(intent);
                    }
                }
            });
            
            //
            // Display any error message if needed
            //
            TextView errorMessageTextView = view.findViewById(R.id.text_push_notification_error_message);
            // The "No Messages Yet" label shows only when the history is null or empty.
            int errorMessageVisibility = (((pushNotificationHistory != null) && (pushNotificationHistory.length() > 0)) ? View.GONE : View.VISIBLE);

            String errorMessage = "No Messages Yet";

            errorMessageTextView.setText(errorMessage);
            errorMessageTextView.setVisibility(errorMessageVisibility);
        }
        catch (JSONException exception)
        {
            // Setup steps after the failing lookup do not run, so the screen can be partly
            // configured.
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    /*************************************************************************/
    @Override 
    public void onDetach()
    {
        Log.i("INFO", "Inside MessagesFragment onDetach...");
    
        super.onDetach();

        // Dropping the reference keeps the detached fragment from holding its former host; getView
        // below has its own fallback for this case.
        context = null;        
    }

    /**
     * Inflates a fresh row for every position and ignores convertView, so rows are never recycled.
     */
    public class MessageItemArrayAdapter extends ArrayAdapter<MessageItem> 
    {
        private final Context context;
        private final int resourceId;
        private final List<MessageItem> values;
    
      public MessageItemArrayAdapter(Context context, int resourceId, List<MessageItem> values) 
      {
        super(context, resourceId, values);
    
        this.context = context;
        this.resourceId = resourceId;
        this.values = values;
      }
    
      public View getView(int position, View convertView, ViewGroup parent) 
      {
          // The adapter's context is tried first, then the hosting activity, then the AppManager
          // instance, which is used here as a Context.
          Context contextToUse = context;
          if (contextToUse == null)
          {
              if (getActivity() == null)
                  contextToUse = AppManager.getInstance();
              else
                  contextToUse = getActivity();          
          }
          
          LayoutInflater inflater = (LayoutInflater) contextToUse.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View rowView = inflater.inflate(resourceId, parent, false);
          
          MessageItem messageItem = values.get(position);
          
          ImageView viewedIndicatorImageView = rowView.findViewById(R.id.img_message_viewed_indicator);
          
          // The drawable is looked up by name at runtime: a grey outline circle for viewed
          // messages and a solid green circle for new ones.
          String imageResourceName = (messageItem.getViewed() ? "circle_outline" : "circle_solid");
          int imageResourceId = context.getResources().getIdentifier(imageResourceName, "drawable", context.getPackageName());
          int imageColor = messageItem.getViewed() ? Color.rgb(150, 150, 150) : Color.rgb(0, 170, 0);

          viewedIndicatorImageView.setImageResource(imageResourceId);
          viewedIndicatorImageView.setColorFilter(imageColor);

          TextView messageSenderNameTextView = rowView.findViewById(R.id.text_message_sender_name);
          messageSenderNameTextView.setText(messageItem.getSenderName());
          
          String pushNotificationMessage = messageItem.getPushNotificationMessage();
          String webAddressLink = messageItem.getWebAddressLink();
          
          Spannable span = new SpannableString(pushNotificationMessage);
          if (webAddressLink != null)
          {
              // The link was matched from this same text, so indexOf finds it, and the span marks
              // its first occurrence in blue. For example, in "Visit example.com now" it covers
              // characters 6 to 17.
              span.setSpan(new ForegroundColorSpan(Color.rgb(56, 126, 245)), pushNotificationMessage.indexOf(webAddressLink), pushNotificationMessage.indexOf(webAddressLink) + webAddressLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          
          TextView pushNotificationMessageTextView = rowView.findViewById(R.id.text_push_message);
          pushNotificationMessageTextView.setText(span);
          
          TextView transmitDateTimeTextView = rowView.findViewById(R.id.text_message_transmit_date);
          SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
          // The stored transmit time must be a numeric string of epoch milliseconds. It is shown
          // as day, abbreviated month and four-digit year in the default locale and time zone.
          transmitDateTimeTextView.setText(sdf.format(new Date(Long.valueOf(messageItem.getTransmitDateTime()))));

          return rowView;
      }
    }

    /**
     * Holds one history entry as built in onViewCreated; nothing changes its fields later, so the
     * viewed flag shows the state at the moment the list was built.
     */
    public class MessageItem
    {
        private String senderName;
        private String pushNotificationMessage;
        private String transmitDateTime;
        private String webAddressLink;
        private boolean viewed;
        
        /**
         * A null webAddressLink means the message contained no URL, which the adapter and click
         * listener both check.
         */
        public MessageItem(String senderName, String pushNotificationMessage, String transmitDateTime, String webAddressLink, boolean viewed)
        {
            this.senderName = senderName;
            this.pushNotificationMessage = pushNotificationMessage;
            this.transmitDateTime = transmitDateTime;
            this.webAddressLink = webAddressLink;
            this.viewed = viewed;
        }
        
        public String getSenderName()
        {
            return senderName;
        }
        
        public String getPushNotificationMessage()
        {
            return pushNotificationMessage;
        }
        
        public String getTransmitDateTime()
        {
            return transmitDateTime;
        }

        public String getWebAddressLink()
        {
            return webAddressLink;
        }
        
        public boolean getViewed()
        {
            return viewed;
        }
    }
}
