/*
 * Shows every location from the network app content in a list. When one is tapped, it saves that
 * location's app id and location id to the shared preferences and opens the network summary in its
 * place. onCreate copies the "locations" array into the locations list once. The adapter draws
 * each row from that list, and the click listener reads the same list by the tapped position, so
 * the two must stay in step. Nothing here reloads the content, so the list reflects what
 * AppManager held when the screen was created.
 */
package com.brarotra.BraroTraCarWash.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists every location of the network content. A tap stores the chosen app and location and
 * returns to a fresh summary.
 */
public class NetworkAppLocationsActivity
        extends BaseActivity
{

    /**
     * Bound in onCreate after setContentView, and null before that.
     */
    ListView listView;
    /**
     * Filled once in onCreate and backs the adapter, so a row position and a click position always
     * index the same entry.
     */
    ArrayList< JSONObject > locations = new ArrayList< JSONObject >();

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_network_app_locations );

        Log.i( "INFO",
                "Inside NetworkAppLocationsActivity onCreate..." );

        JSONArray networkAppLocations = AppManager.getInstance().networkAppContent.optJSONArray( "locations" );
        // An empty array gives an empty list and no rows; optJSONObject yields null for an entry
        // that is not a JSON object.
        for ( int i = 0; i < networkAppLocations.length(); i++ )
        {
            this.locations.add( networkAppLocations.optJSONObject( i ) );
        }

        this.listView = ( ListView ) findViewById( R.id.listview_network_app_locations );
        this.listView.setAdapter( new ArrayAdapter< JSONObject >( this,
                R.layout.list_row_network_app_locations_item,
                this.locations )
        {
            @Override
            public View getView( int position,
                                 View convertView,
                                 ViewGroup parent )
            {
                // Inflates a fresh row on every call and ignores convertView, so no recycled row
                // can show stale text, at the cost of one inflation per row drawn.
                LayoutInflater inflater = ( LayoutInflater ) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                // Passing the parent with attachToRoot false applies the parent's layout params
                // without attaching the row, because the ListView adds the returned row itself.
                View rowView = inflater.inflate( R.layout.list_row_network_app_locations_item,
                        parent,
                        false );

                JSONObject location = getItem( position );

                TextView textViewName = ( TextView ) rowView.findViewById( R.id.text_network_app_locations_item_name );
                // optString gives an empty string for a missing key, so a location without a name
                // or an address shows a blank line instead of failing.
                textViewName.setText( location.optString( "locationName" ) );

                TextView textViewAddress = ( TextView ) rowView.findViewById( R.id.text_network_app_locations_item_address );
                textViewAddress.setText( location.optString( "address" ) );

                return rowView;
            }
        } );

        this.listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView< ? > parent,
                                     View view,
                                     int position,
                                     long id )
            {
                // Reading the list instead of the adapter works because both hold the same entries
                // in the same order.
                JSONObject location = NetworkAppLocationsActivity.this.locations.get( position );

                Log.i( "INFO",
                        "Selected Location [" + location.optString( "locationName" ) + "]" );
                view.playSoundEffect( android.view.SoundEffectConstants.CLICK );

                // store the chosen car wash for the summary
                SharedPreferences.Editor editor =
                        AppManager.getInstance().getSharedPreferences( "com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY",
                                Context.MODE_PRIVATE ).edit();
                editor.putString( "com.brarotra.BraroTraCarWash.KEY_APP_ID_SELECTED",
                        location.optString( "appId" ) );
                editor.putString( "com.brarotra.BraroTraCarWash.KEY_LOCATION_ID_SELECTED",
                        location.optString( "locationId" ) );
                // commit writes synchronously, so the summary started next reads the new ids
                // rather than the previous ones.
                editor.commit();

                // The summary never refreshes itself, so the one below is replaced by a fresh one.
                Intent intent = new Intent( NetworkAppLocationsActivity.this,
                        NetworkAppSummaryActivity.class );
                // CLEAR_TOP also drops every screen that sits above an existing summary in the
                // task, so back from the new summary does not land on this list.
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity( intent );
                // Finishing removes this list even when no summary was below it in the task.
                finish();
            }
        } );

    }

}
