/*
 * Shows the car wash the user has picked from a network app and starts loading that app when they
 * tap to begin washing. The chosen app and location IDs live in shared preferences; refreshView
 * matches them against the "locations" array of AppManager's networkAppContent and shows the match
 * through NetworkAppLocationArrayAdapter. Tapping START WASHING copies the selection into the
 * sign-in keys, disables both buttons and requests app content and menu items.
 * NetworkAppSummaryActivityReceiver, registered only between onStart and onStop, hears each result
 * broadcast and calls checkLoadingCompletion, which opens TabsActivity once both AppManager fields
 * are non-null.
 */
package com.brarotra.BraroTraCarWash.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.brarotra.BraroTraCarWash.utilities.ExpandableHeightListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deprecation warnings are suppressed for the whole class; the one-argument Resources.getDrawable
 * used on pre-Lollipop devices is one such call.
 */
@SuppressWarnings("deprecation")
public class NetworkAppSummaryActivity
        extends BaseActivity
{

    // INNER CLASSES

    public class NetworkAppLocation
    {

        /**
         * Every field is set once by the constructor and only read back through getters, so each
         * instance is a fixed snapshot of one entry from the JSON "locations" array.
         */
        private String appId;
        private String locationId;
        private String locationImageUrl;
        private String locationName;
        private String address;
        private String city;
        private String state;
        /**
         * Distance in meters; the adapter treats exactly 1E07 as "no distance" and then leaves the
         * distance text off the row.
         */
        private double distanceMeters;

        public NetworkAppLocation( String appId,
                                   String locationId,
                                   String locationImageUrl,
                                   String locationName,
                                   String address,
                                   String city,
                                   String state,
                                   double distanceMeters )
        {
            this.appId = appId;
            this.locationId = locationId;
            this.locationImageUrl = locationImageUrl;
            this.locationName = locationName;
            this.address = address;
            this.city = city;
            this.state = state;
            this.distanceMeters = distanceMeters;
        }

        public String getAppId()
        {
            return this.appId;
        }

        public String getLocationId()
        {
            return this.locationId;
        }

        public String getLocationImageUrl()
        {
            return this.locationImageUrl;
        }

        public String getLocationName()
        {
            return this.locationName;
        }

        public String getAddress()
        {
            return this.address;
        }

        public String getCity()
        {
            return this.city;
        }

        public String getState()
        {
            return this.state;
        }

        public double getDistanceMeters()
        {
            return this.distanceMeters;
        }

    }

    /**
     * Builds one list row per NetworkAppLocation: image, name, address, and a city/state line that
     * may carry a formatted distance.
     */
    public class NetworkAppLocationArrayAdapter
            extends ArrayAdapter< NetworkAppLocation >
    {

        private final Context context;
        private final int resourceId;
        /**
         * The same list object handed to super; refreshView passes selectedCarWashes, so the rows
         * show whatever that list holds when the adapter is set.
         */
        private final List< NetworkAppLocation > values;

        public NetworkAppLocationArrayAdapter( Context context,
                                               int resourceId,
                                               List< NetworkAppLocation > values )
        {
            super( context,
                   resourceId,
                   values );
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Inflates a new row on every call and fills it from values.get(position); position must
         * be within the list bounds.
         */
        @Override
        public View getView( final int position,
                             View convertView,
                             ViewGroup parent )
        {
            // get the layout inflater service and inflate the view we want
            LayoutInflater inflater = ( LayoutInflater ) this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // attachToRoot is false so the row takes layout params from the parent while the list
            // itself adds the view.
            View rowView = inflater.inflate( this.resourceId,
                    parent,
                    false );

            // retrieve the location item at the position
            NetworkAppLocation location = this.values.get( position );

            // retrieve the location data elements
            final String locationImageUrl = location.getLocationImageUrl();
            final String locationName = location.getLocationName();
            final String address = location.getAddress();
            final String city = location.getCity();
            final String state = location.getState();
            final double distanceMeters = location.getDistanceMeters();

            // set the location image
            ImageView imageViewLocationImage = ( ImageView ) rowView.findViewById( R.id.img_network_app_location_image );
            // Picasso shows the loading placeholder until the remote image arrives, then puts it
            // into the row's ImageView.
            Picasso.with( this.context )
                    .load( locationImageUrl )
                    .placeholder( R.drawable.networkapp_location_loading )
                    .into( imageViewLocationImage );

            // set the location name
            TextView textViewLocationName = ( TextView ) rowView.findViewById( R.id.text_network_app_location_name );
            textViewLocationName.setText( locationName );

            // set the location address
            TextView textViewLocationAddress = ( TextView ) rowView.findViewById( R.id.text_network_app_location_address );
            textViewLocationAddress.setText( address );

            // set the city, state and distance
            String distanceUnit = AppManager.getInstance().networkAppContent.optJSONObject( "networkapp" ).optString( "distanceUnit" );
            // One meter is 0.000621371 miles; for 5000 meters this gives 3.106855, shown as "3.1
            // Miles", while kilometers gives 5.0, shown as "5.0 Kilometers".
            final double miles = distanceMeters * 0.000621371;
            // Locale.US keeps the decimal separator a dot whatever the device locale is.
            final String milesUnit = String.format( Locale.US,
                    "%.1f",
                    miles ) + " Miles";
            final double kilometers = distanceMeters * 0.001;
            final String kilometersUnit = String.format( Locale.US,
                    "%.1f",
                    kilometers ) + " Kilometers";

            // the distance is only shown when it is not the default placeholder distance
            String cityStateDistance;
            // The exact double comparison works because the sentinel is always passed as the
            // literal 1E07; the entries refreshView builds all carry it, so their rows show only
            // "city, state".
            if ( distanceMeters != 1E07 )
            {
                // A bullet character separates place and distance, e.g. "city, state • 3.1 Miles".
                cityStateDistance = city + ", " + state + " \u2022 " +
                        ( ( distanceUnit.equals( "km" ) ) ? kilometersUnit : milesUnit );
            }
            else
            {
                cityStateDistance = city + ", " + state;
            }
            TextView textViewLocationCityState = ( TextView ) rowView.findViewById( R.id.text_network_app_location_city_state );
            textViewLocationCityState.setText( cityStateDistance );

            // return the row view
            return rowView;
        }

    }

    /**
     * Bridges the loading broadcasts back into the activity; both handled actions lead to the same
     * completion check.
     */
    public class NetworkAppSummaryActivityReceiver
            extends BroadcastReceiver
    {

        /**
         * The activity whose checkLoadingCompletion is called; onStart passes the current
         * instance.
         */
        private NetworkAppSummaryActivity activity = null;

        public NetworkAppSummaryActivityReceiver( NetworkAppSummaryActivity activity )
        {
            this.activity = activity;
        }

        @Override
        public void onReceive( Context context,
                               Intent intent )
        {
            Log.i( "",
                    "NetworkAppSummaryActivityReceiver Got Intent Action [" + intent.getAction() + "]" );

            // Reacts only when the broadcast's SOURCE extra marks it as part of the network app
            // load, so app content fetched for other screens does not trigger navigation here.
            if ( intent.getAction().equals( "com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED" ) &&
                    intent.getExtras().getString( "com.brarotra.BraroTraCarWash.SOURCE" ).equals( "com.brarotra.BraroTraCarWash.SOURCE_LOAD_NETWORK_APP" ) )
            {
                this.activity.checkLoadingCompletion();
            }

            // Menu items may arrive before or after app content, so each arrival rechecks whether
            // both are now loaded.
            if ( intent.getAction().equals( "com.brarotra.BraroTraCarWash.WEB_SERVICE_MENU_ITEMS_RECEIVED" ) &&
                    intent.getExtras().getString( "com.brarotra.BraroTraCarWash.SOURCE" ).equals( "com.brarotra.BraroTraCarWash.SOURCE_LOAD_NETWORK_APP" ) )
            {
                this.activity.checkLoadingCompletion();
            }

        }
    }

    // END INNER CLASSES

    Context context;
    ExpandableHeightListView listView;
    TextView infoMessage;
    Button selectCarWashButton;
    Button startWashingButton;
    BroadcastReceiver broadcastReceiver;
    /**
     * Reused across refreshes: refreshView clears and refills it, and the adapter wraps this same
     * list.
     */
    ArrayList< NetworkAppLocation > selectedCarWashes = new ArrayList< NetworkAppLocation >();

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // set the content view
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_network_app_summary );

        Log.i( "",
                "Inside NetworkAppSummaryActivity onCreate..." );

        // Kept for building intents in displayLocationsView.
        this.context = NetworkAppSummaryActivity.this;

        // pick up any saved state data
        final SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences( "com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY",
                        Context.MODE_PRIVATE );
        // When the activity is recreated after its process was killed, the AppManager singleton
        // may have lost networkAppContent while the bundle still holds its JSON text from
        // onSaveInstanceState.
        if ( savedInstanceState != null )
        {
            // check for data missing
            try
            {
                // LOOK INTO REFACTORING...HOW TO SAVE OFF networkAppContent ???

                Log.i( "INFO",
                        "AppManager.networkAppContent null [" + ( AppManager.getInstance().networkAppContent == null ) +
                                "], JSON_NETWORK_APP_CONTENT null [" + ( savedInstanceState.getString( "JSON_NETWORK_APP_CONTENT" ) == null ) + "]" );

                // Restores only when the in-memory copy is missing, so a live copy is never
                // overwritten by an older saved one; a parse failure is only logged and content
                // stays null.
                if ( ( AppManager.getInstance().networkAppContent == null ) &&
                        ( savedInstanceState.getString( "JSON_NETWORK_APP_CONTENT" ) != null ) )
                {
                    AppManager.getInstance().networkAppContent = new JSONObject( savedInstanceState.getString( "JSON_NETWORK_APP_CONTENT" ) );
                }
            }
            catch ( JSONException je )
            {

                // log the exception
                Log.e( "ERROR",
                        "Exception Occurred... Message [" + je.getMessage() + "]" );

            }

        }

        // An empty string means no selection has been saved yet.
        String appIdSelected = sharedPreferences.getString( "com.brarotra.BraroTraCarWash.KEY_APP_ID_SELECTED",
                "" );
        String locationIdSelected = sharedPreferences.getString( "com.brarotra.BraroTraCarWash.KEY_LOCATION_ID_SELECTED",
                "" );

        // With neither ID saved, the locations screen opens and onCreate returns before any view
        // field is assigned, so the buttons and list stay null and onResume skips refreshView.
        if ( ( appIdSelected.isEmpty() ) &&
                ( locationIdSelected.isEmpty() ) )
        {

            // go to the Network App Locations screen first time if no App ID and Location ID set yet
            displayLocationsView();

            return;
        }

        // set up the title for the activity
        String networkAppName = AppManager.getInstance().networkAppContent.optJSONObject( "networkapp" ).optString( "networkAppName" );
        TextView textViewTitle = ( TextView ) findViewById( R.id.top_toolbar_network_app_summary_title );
        textViewTitle.setText( networkAppName );

        // welcome the user if they have previously entered a name or not
        String userFirstName = sharedPreferences.getString( "com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME",
                "" );
        // An empty saved name gives "Welcome!"; otherwise the name is placed between "Welcome, "
        // and "!".
        String welcomeText = ( userFirstName.isEmpty() ) ? "Welcome!" : "Welcome, " + userFirstName + "!";
        TextView textViewWelcome = ( TextView ) findViewById( R.id.text_network_app_summary_welcome );
        textViewWelcome.setText( welcomeText );

        this.listView = ( ExpandableHeightListView ) findViewById( R.id.listview_selected_car_washes );

        this.infoMessage = ( TextView ) findViewById( R.id.text_network_app_summary_info_message );

        this.selectCarWashButton = ( Button ) findViewById( R.id.button_network_app_summary_select_car_wash );
        // Opens the locations screen without finishing this one, so returning passes through
        // onResume and refreshView.
        this.selectCarWashButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {

                // play the button click sound
                Log.i( "INFO",
                        "Pressed SELECT CAR WASH" );
                view.playSoundEffect( android.view.SoundEffectConstants.CLICK );

                // go to the locations view
                displayLocationsView();

            }
        });

        this.startWashingButton = ( Button ) findViewById( R.id.button_network_app_summary_start_washing );
        // Moves the saved selection into the sign-in keys, then starts the loads whose results
        // come back as broadcasts to the receiver.
        this.startWashingButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {

                // play the button click sound
                Log.i( "INFO",
                        "Pressed START WASHING" );
                view.playSoundEffect( android.view.SoundEffectConstants.CLICK );

                SharedPreferences sharedPreferences =
                        AppManager.getInstance().getSharedPreferences( "com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY",
                                Context.MODE_PRIVATE );
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // check if the selected App ID has changed since prior sign in
                String currentAppId = AppManager.getInstance().getAppId();
                String selectedAppId = sharedPreferences.getString( "com.brarotra.BraroTraCarWash.KEY_APP_ID_SELECTED",
                        "" );
                String selectedLocationId = sharedPreferences.getString( "com.brarotra.BraroTraCarWash.KEY_LOCATION_ID_SELECTED",
                        "" );
                // When the selected app differs from the app AppManager reports as current, the
                // stored sign-in flags, email and first name are cleared so the user signs in
                // again for the new app.
                if ( !currentAppId.equals( selectedAppId ) )
                {

                    // set the user logged in to false
                    editor.putBoolean( "com.brarotra.BraroTraCarWash.KEY_USER_LOGGED_IN",
                            false );
                    editor.putBoolean( "com.brarotra.BraroTraCarWash.KEY_DEVICE_MANAGER_LOGGED_IN",
                            false );
                    editor.putString( "com.brarotra.BraroTraCarWash.KEY_USER_EMAIL_ADDRESS",
                            "" );
                    editor.putString( "com.brarotra.BraroTraCarWash.KEY_USER_FIRST_NAME",
                            "" );
                    // Commits the cleared sign-in state right away; the same editor then also
                    // takes KEY_APP_ID and KEY_LOCATION_ID from the selection, written by the
                    // second commit before any loading is requested.
                    editor.commit();

                }

                // set the App ID to the selected value for the login process with the user
                editor.putString( "com.brarotra.BraroTraCarWash.KEY_APP_ID",
                        selectedAppId );

                // set the Location ID to the selected value for the login process with the user
                editor.putString( "com.brarotra.BraroTraCarWash.KEY_LOCATION_ID",
                        selectedLocationId );

                // save the changes
                editor.commit();

                // disable the tap actions for now (avoid double tap and tap during loading)
                NetworkAppSummaryActivity.this.selectCarWashButton.setEnabled( false );
                // These buttons stay disabled until refreshView enables them again, which happens
                // when this screen resumes.
                NetworkAppSummaryActivity.this.startWashingButton.setEnabled( false );

                // get the app content
                getAppContent( "com.brarotra.BraroTraCarWash.SOURCE_LOAD_NETWORK_APP" );

                // get the menu items
                getMenuItems( "com.brarotra.BraroTraCarWash.SOURCE_LOAD_NETWORK_APP" );

                // get the push notification history
                getPushNotificationHistory();

                // create the app user device
                if ( AppManager.getInstance().getAppUserDeviceId().isEmpty() )
                {
                    // No device ID is stored yet, so one is created first.
                    createAppUserDevice();
                }
                else
                {
                    Log.i( "INFO",
                            "Loaded Device ID [" + AppManager.getInstance().getAppUserDeviceId() + "]" );
                    // A device ID already exists, so only the access is recorded.
                    logAccess();
                }

            }
        });

    }

    /**
     * Saves networkAppContent as JSON text so onCreate can rebuild it if the singleton comes back
     * empty.
     */
    @Override
    protected void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );
        Log.i( "INFO",
                "Inside NetworkAppSummaryActivity onSaveInstanceState..." );

        // LOOK INTO REFACTORING...HOW TO SAVE OFF networkAppContent ???

        // save off the network app content in case it goes missing somehow
        if ( AppManager.getInstance().networkAppContent != null )
        {
            // Skipped when the content is null, leaving the key absent; onCreate checks for that
            // absence.
            savedInstanceState.putString( "JSON_NETWORK_APP_CONTENT",
                    AppManager.getInstance().networkAppContent.toString() );
        }

    }

    /**
     * Only logs; restoring networkAppContent is done in onCreate, before any view needs it.
     */
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
        Log.i( "INFO",
                "Inside NetworkAppSummaryActivity onRestoreInstanceState..." );
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.i( "INFO",
                "Inside NetworkAppSummaryActivity onStart..." );

        // Both loading results are listened for; a fresh receiver is made each start and
        // unregistered in onStop, so broadcasts sent while the screen is stopped are not received
        // here.
        IntentFilter filter = new IntentFilter();
        filter.addAction( "com.brarotra.BraroTraCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED" );
        filter.addAction( "com.brarotra.BraroTraCarWash.WEB_SERVICE_MENU_ITEMS_RECEIVED" );
        this.broadcastReceiver = new NetworkAppSummaryActivityReceiver( this );
        registerReceiver( this.broadcastReceiver,
                          filter );

    }

    @Override
    protected void onResume()
    {

        super.onResume();
        Log.i( "INFO",
                "Inside NetworkAppSummaryActivity onResume..." );

        // selectCarWashButton is null only when onCreate returned early for a missing selection,
        // and refreshView needs the views it assigns.
        if ( this.selectCarWashButton != null )
        {
            refreshView();
        }

    }

    @Override
    protected void onStop()
    {

        Log.i( "INFO",
                "Inside NetworkAppSummaryActivity onStop..." );

        // Must pair with the registration in onStart before super.onStop runs.
        unregisterReceiver( this.broadcastReceiver );

        super.onStop();

    }

    /**
     * Rebuilds the list and both buttons from the saved selection and the current
     * networkAppContent.
     */
    private void refreshView()
    {
        Log.i( "INFO",
                "Refresh View" );

        SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences( "com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY",
                        Context.MODE_PRIVATE );

        // get the selected App ID and Location ID
        String appIdSelected = sharedPreferences.getString( "com.brarotra.BraroTraCarWash.KEY_APP_ID_SELECTED",
                "" );
        String locationIdSelected = sharedPreferences.getString( "com.brarotra.BraroTraCarWash.KEY_LOCATION_ID_SELECTED",
                "" );

        // set the info message not visible right away
        infoMessage.setVisibility( View.GONE );
        // Hides the message and empties the list first so every refresh starts from the same state
        // before the branches below decide what to show.
        this.selectedCarWashes.clear();

        JSONArray locations = AppManager.getInstance().networkAppContent.optJSONArray( "locations" );
        // Adds each entry whose appId and locationId both equal the saved selection; missing JSON
        // fields read as empty strings, and duplicate matching entries each add a row.
        for ( int i = 0; i < locations.length(); i++ )
        {

            JSONObject location = locations.optJSONObject( i );

            String appId = location.optString( "appId" );
            String locationId = location.optString( "locationId" );
            String locationImageUrl = location.optString( "imageUrl" );
            String locationName = location.optString( "locationName" );
            String address = location.optString( "address" );
            String city = location.optString( "city" );
            String state = location.optString( "state" );

            if ( ( appIdSelected.equals( appId ) ) &&
                    ( locationIdSelected.equals( locationId ) ) )
            {
                // The 1E07 sentinel makes the adapter omit the distance, as no distance is known
                // on this screen.
                this.selectedCarWashes.add( new NetworkAppLocation( appId,
                        locationId,
                        locationImageUrl,
                        locationName,
                        address,
                        city,
                        state,
                        1E07 ) );
            }

        }

        // keep the current scroll position across the adapter reset
        int scrollPosition = this.listView.getFirstVisiblePosition();

        // Records the first visible position and its pixel offset below the top padding, e.g. a
        // top child at 30 with 12 padding gives 18, so setSelectionFromTop can put the list back
        // where it was after the new adapter resets it.
        View topView = this.listView.getChildAt( 0 );
        int topOffset = ( topView == null ) ? 0 : ( topView.getTop() - this.listView.getPaddingTop() );

        ArrayAdapter<NetworkAppLocation> arrayAdapter = new NetworkAppLocationArrayAdapter( this,
                R.layout.list_row_network_app_location,
                this.selectedCarWashes );
        this.listView.setAdapter( arrayAdapter );
        arrayAdapter.notifyDataSetChanged();
        this.listView.setExpanded( true );
        this.listView.setSelectionFromTop( scrollPosition,
                topOffset );

        // set up for the button drawable and text
        String buttonGradientColorOneEnabled = AppManager.getInstance().networkAppContent.optJSONObject( "styles" ).optString( "buttonEnabledBackgroundColorTopLeft" );
        String buttonGradientColorTwoEnabled = AppManager.getInstance().networkAppContent.optJSONObject( "styles" ).optString( "buttonEnabledBackgroundColorBottomRight" );
        // Accepts a color only when it is non-null, not the literal text "null", non-empty and
        // contains "rgb"; a value like "#0078FF" fails and the stock drawable is kept.
        boolean buttonColorOneValid = ( ( buttonGradientColorOneEnabled != null ) &&
                !"null".equals( buttonGradientColorOneEnabled ) &&
                !buttonGradientColorOneEnabled.isEmpty() &&
                buttonGradientColorOneEnabled.indexOf( "rgb" ) >= 0 );
        boolean buttonColorTwoValid = ( ( buttonGradientColorTwoEnabled != null ) &&
                !"null".equals( buttonGradientColorTwoEnabled ) &&
                !buttonGradientColorTwoEnabled.isEmpty() &&
                buttonGradientColorTwoEnabled.indexOf( "rgb" ) >= 0 );

        // Nothing selected: the list is hidden, the message explains what to do, select is enabled
        // and styled as the main action, and start washing is disabled.
        if ( this.selectedCarWashes.isEmpty() )
        {

            this.listView.setVisibility( View.GONE );
            this.infoMessage.setVisibility( View.VISIBLE );
            this.infoMessage.setText( "No Car Wash\nSelected Yet.\n\nPlease Tap Below to\nSelect Your Car Wash." );
            Drawable buttonDrawable1 = null;

            // API 21 added the getDrawable overload taking a theme; older devices must use the
            // one-argument form.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            {
                buttonDrawable1 = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_enabled );
            }
            else
            {
                buttonDrawable1 = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_enabled,
                        null );
            }

            // if the settings are both color strings (rgb values) then custom set the button color; else use default
            if ( buttonColorOneValid &&
                    buttonColorTwoValid )
            {
                // Both colors must be valid; the first is the top and the second the bottom of the
                // gradient, with an 8 dp corner radius converted to pixels.
                int[] colors = new int[ 2 ];
                colors[ 0 ] = AppManager.getInstance().getColorWithRGB( buttonGradientColorOneEnabled );
                colors[ 1 ] = AppManager.getInstance().getColorWithRGB( buttonGradientColorTwoEnabled );
                GradientDrawable gradientDrawable = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM,
                        colors );
                gradientDrawable.setCornerRadius( AppManager.getInstance().getPixelValueFromDpValue( 8 ) );
                gradientDrawable.setShape( GradientDrawable.RECTANGLE );
                buttonDrawable1 = gradientDrawable;
            }

            this.selectCarWashButton.setText( "Select Your Car Wash" );
            this.selectCarWashButton.setEnabled( true );
            this.selectCarWashButton.setBackground( buttonDrawable1 );

            Drawable buttonDrawable2 = null;

            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            {
                buttonDrawable2 = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_disabled );
            }
            else
            {
                buttonDrawable2 = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_disabled,
                        null );
            }

            // Start washing stays disabled while there is no selection.
            this.startWashingButton.setEnabled( false );
            this.startWashingButton.setBackground( buttonDrawable2 );

        }
        else
        {

            // A location matched: the list shows it, select becomes a "change" action with its own
            // drawable, and the custom gradient moves to start washing.
            this.listView.setVisibility( View.VISIBLE );
            this.infoMessage.setVisibility( View.GONE );
            Drawable buttonDrawable1 = null;

            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            {
                buttonDrawable1 = AppManager.getInstance().getResources().getDrawable( R.drawable.button_change_car_wash );
            }
            else
            {
                buttonDrawable1 = AppManager.getInstance().getResources().getDrawable( R.drawable.button_change_car_wash,
                        null );
            }

            this.selectCarWashButton.setText( "Change Your Car Wash" );
            this.selectCarWashButton.setEnabled( true );
            this.selectCarWashButton.setBackground( buttonDrawable1 );

            Drawable buttonDrawable2 = null;

            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            {
                buttonDrawable2 = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_enabled );
            }
            else
            {
                buttonDrawable2 = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_enabled,
                        null );
            }

            // only if the color settings are rgb color strings then custom set the button color; else use default
            if ( buttonColorOneValid &&
                    buttonColorTwoValid )
            {
                int[] colors = new int[ 2 ];
                colors[ 0 ] = AppManager.getInstance().getColorWithRGB( buttonGradientColorOneEnabled );
                colors[ 1 ] = AppManager.getInstance().getColorWithRGB( buttonGradientColorTwoEnabled );
                GradientDrawable gradientDrawable = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM,
                        colors );
                gradientDrawable.setCornerRadius( AppManager.getInstance().getPixelValueFromDpValue( 8 ) );
                gradientDrawable.setShape( GradientDrawable.RECTANGLE );
                buttonDrawable2 = gradientDrawable;
            }

            // Enabling here also undoes the disabling done by the start washing tap once this
            // screen resumes.
            this.startWashingButton.setEnabled( true );
            this.startWashingButton.setBackground( buttonDrawable2 );

        }

    }

    /**
     * Leaves this activity on the back stack so the user returns here after choosing.
     */
    private void displayLocationsView()
    {
        Log.i( "INFO",
                "Display Locations View..." );

        // go from this Activity to the Network App Locations Activity
        Intent intent = new Intent( this.context,
                NetworkAppLocationsActivity.class );
        startActivity( intent );

    }

    /**
     * Called after each load broadcast; AppManager.appContent and menuItems both being non-null is
     * the only completion signal.
     */
    private void checkLoadingCompletion()
    {
        Log.i( "INFO",
                "Check Loading Completion for NetworkAppSummaryFragment..." );

        boolean appContentLoadComplete = ( AppManager.getInstance().appContent != null );
        boolean menuItemsLoadComplete = ( AppManager.getInstance().menuItems != null );

        // start the tabs activity once all loading has completed
        if ( appContentLoadComplete &&
                menuItemsLoadComplete )
        {

            // Opens TabsActivity on every call where both fields are non-null.
            Intent intent = new Intent( NetworkAppSummaryActivity.this,
                    TabsActivity.class );
            startActivity( intent );

        }

    }

}
