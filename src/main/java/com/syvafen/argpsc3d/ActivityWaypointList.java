/*
 * Shows the tracker's waypoints in a list where the user can add, edit, share, delete or select
 * them, and imports a location passed in by an incoming intent URI. The waypoint and bearing
 * dialogs take their inputs from static fields on WaypointDialog and BearingDialog, which must be
 * set before the dialog is shown, together with a listener object that receives the result.
 * onCreate registers the activity with AppState and initialises LocationTracker, whose waypoint
 * list the click and context-menu handlers index into by row position. Lifecycle and navigation
 * callbacks set AppState's visibility and timeout around its updates.
 */
package com.syvafen.argpsc3d;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

public class ActivityWaypointList extends Activity implements View.OnClickListener,
	AdapterView.OnItemClickListener {

	/**
	 * Static, so each onCreate replaces the list view and adapter left by any earlier instance.
	 */
	static ListView    waypointListView;
	static WaypointListAdapter adapter;

	static int[] stateActiveSet = { android.R.attr.state_active };
	static int[] emptyStateSet  = new int[] {};

	SharedPreferences preferences;

	/**
	 * Set once onCreate starts handling an incoming URI, so a later tap on a row opens the main
	 * activity instead of staying on the list.
	 */
	boolean importingLocation = false;
	
	@Override
	public void onCreate( Bundle icicle ) {

		super.onCreate( icicle );

		AppState.activities.put( "waypoints", this );

		adapter = new WaypointListAdapter( this );

		preferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

		// Initialised here, before the handlers below read LocationTracker.instance and its
		// waypoints.
		LocationTracker.init( getApplicationContext() );

		setContentView( R.layout.waypoint_list );

		waypointListView = (ListView) findViewById( R.id.trackListView );
		waypointListView.setAdapter( adapter );

		// Long-pressing a row opens the menu built in onCreateContextMenu, and the choice is
		// handled in onContextItemSelected.
		registerForContextMenu( waypointListView );

		waypointListView.setOnItemClickListener( this );

		findViewById( R.id.button_waypoint_list_help ).setOnClickListener( this );
		findViewById( R.id.button_waypoint_list_new  ).setOnClickListener( this );
		
		// Import from google maps or html link
		if( getIntent() != null ) {
			Uri data = getIntent().getData();
			if( data != null ) {
				try {
					// Set before parsing, so it stays true even when the import fails and only the
					// toast below is shown.
					importingLocation = true;
					String latitude = null;
					String longitude = null;
					// A URI without a scheme throws here and ends in the failure toast.
					if( data.getScheme().equalsIgnoreCase( "http" )
						|| data.getScheme().equalsIgnoreCase( "https" )
						|| data.getScheme().equalsIgnoreCase( "argpsc3d" ) ) {
						// [&=]*lat=([^&=]*).*[&=]+lon=([^&=]*)
						String query = data.getQuery();
						// Captures the text after lat= and after a later lon=, each up to the next
						// & or =, so lat=52.5&lon=13.4 yields 52.5 and 13.4. A null query makes
						// the matcher throw, which ends in the catch.
						java.util.regex.Pattern regexp = java.util.regex.Pattern.compile( "[&=]*lat=([^&=]*).*[&=]+lon=([^&=]*)" );
						java.util.regex.Matcher matcher = regexp.matcher( query );
						if( matcher.find() ) {
							latitude  = matcher.group( 1 );
							longitude = matcher.group( 2 );
						}
					} else if( data.getScheme().equalsIgnoreCase( "google.navigation" ) ) {
						// The "ll" parameter holds latitude,longitude
						String query = data.getQueryParameter( "ll" );
						// For ll=48.1,11.6 the parts are 48.1 and 11.6; a missing ll parameter or
						// one without a comma throws and lands in the catch.
						String geo_points[] = query.split( "," );
						latitude  = geo_points[0];
						longitude = geo_points[1];
					} else if( data.getScheme().equalsIgnoreCase( "geo" ) ) {
						// The geo-location intent has the form geo:latitude,longitude
						String SchemeSpecificPart = data.getSchemeSpecificPart();
						// For geo:48.1,11.6?z=10 the groups are 48.1 and 11.6, with the second
						// stopping at the question mark.
						java.util.regex.Pattern regexp = java.util.regex.Pattern.compile( "([^,]*),([^?]*)" );
						java.util.regex.Matcher matcher = regexp.matcher( SchemeSpecificPart );
						if( matcher.find() ) {
							latitude  = matcher.group( 1 );
							longitude = matcher.group( 2 );
						}
					}

					// Any other scheme, or a pattern that did not match, leaves a coordinate null
					// and is reported through the catch below.
					if( latitude == null || longitude == null ) {
						throw new ImportFailedException( this );
					} 

					// The coordinates are passed on as the raw strings taken from the URI.
					WaypointDialog.waypoint = new LocationMailer();
					WaypointDialog.name = "Import " + Formatting.defaultName();
					WaypointDialog.latitude = latitude;
					WaypointDialog.longitude = longitude;
					WaypointDialog.isNew = true;
					WaypointDialog.listener = new ImportWaypointListener( this );

					// Shown directly rather than through showDialog, so onCreateDialog does not
					// create this dialog.
					new WaypointDialog( this ).show();
					
				} catch( Exception e ) {
					e.printStackTrace();
					Toast.makeText( this, "Failed to import loation! Reason: " + e.toString(), Toast.LENGTH_LONG ).show();
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	
		AppState.visible = true;
		// The 500 timeout applies to this one update only and is reset to 0 right after.
		AppState.setTimeout( 500 );
		AppState.update();
		AppState.setTimeout( 0 );
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
		LocationTracker.instance.pause();
	
		AppState.visible = false;
		AppState.update();
	}
	
	@Override
	public void onBackPressed() {
		// Back, the help button and the options menu all set the longer 5000 timeout before the
		// list is left.
		AppState.setTimeout( 5000 );
	
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		AppState.setTimeout(5000);
	
		// Opening the options menu closes this list and starts the main menu activity; no menu
		// items are added here.
		finish();
		startActivityForResult( new Intent( this, ActivityMainMenu.class ), 0 );
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick( View v ) {

		// While the tracker is not ready, any click closes the screen instead of acting.
		if( LocationTracker.ready == false ) {
			finish();
			return;
		}

		if( v.getId() == R.id.button_waypoint_list_help ) {
			AppState.setTimeout( 5000 );

			startActivity( new Intent( this, ActivityDoc.class )
				.setData( Uri.parse( "file:///android_res/raw/help_tracklist.html") )
				.putExtra( "topic", getString( R.string.waypoints ) )
			);

		} else if( v.getId() == R.id.button_waypoint_list_new ) {
			WaypointDialog.waypoint = new LocationMailer();
			WaypointDialog.name = Formatting.defaultName();
			// Without a current location the coordinate fields start empty; with one, they are
			// formatted to the decimal places set in preferences.
			if( LocationTracker.instance.getLocation() != null ){
				WaypointDialog.waypoint.setLocation( LocationTracker.instance.getLocation() );
				int decimal_points = Formatting.getDecimalPlaces( preferences );
				WaypointDialog.latitude = Formatting.formatCoordinate( WaypointDialog.waypoint.location.getLatitude(), decimal_points );
				WaypointDialog.longitude = Formatting.formatCoordinate( WaypointDialog.waypoint.location.getLongitude(), decimal_points );
			} else {
				WaypointDialog.latitude = "";
				WaypointDialog.longitude = "";
			}
			WaypointDialog.isNew = true;
			WaypointDialog.listener = new NewWaypointListener( this );

			showDialog( 0 );
		}

	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog = null;

		// Ids 0 (new waypoint) and 1 (edit) both build a WaypointDialog and 2 builds a
		// BearingDialog; any other id returns null.
		switch( id ) {
		case 0:
			dialog = new WaypointDialog( this );
			break;
		case 1:
			dialog = new WaypointDialog( this );
			break;
		case 2:
			dialog = new BearingDialog( this );
			break;
		}

		return dialog;
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate( R.menu.waypoint_context_menu, menu );		
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {

		// info.position is the long-pressed row, used as the index into
		// LocationTracker.instance.waypoints.items.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if( item.getItemId() == R.id.item_edit_waypoint ){
			// Editing fills the dialog from the waypoint's own name and coordinate text and marks
			// it as not new.
			WaypointDialog.waypoint   = (LocationMailer) LocationTracker.instance.waypoints.items.get( info.position );
			WaypointDialog.name = WaypointDialog.waypoint.name;
			WaypointDialog.latitude    = WaypointDialog.waypoint.getLatitudeText();
			WaypointDialog.longitude   = WaypointDialog.waypoint.getLongitudeText();
			WaypointDialog.isNew = false;
			WaypointDialog.listener = new EditWaypointListener( this );
			showDialog( 1 );
		} else if( item.getItemId() == R.id.item_new_bearing ) {
			// A bearing starts at the chosen waypoint's location, with bearing and distance both
			// set to 0.
			BearingDialog.origin   = ( (LocationMailer) LocationTracker.instance.waypoints.items.get( info.position ) ).location;
			BearingDialog.name = Formatting.defaultName();
			BearingDialog.bearing  = "0";
			BearingDialog.distance   = "0";
			BearingDialog.listener  = new NewBearingListener( this );
			showDialog( 2 );
		} else if( item.getItemId() == R.id.item_share_waypoint ){
			((LocationMailer) LocationTracker.instance.waypoints.items.get( info.position ) ).share( this, getString( R.string.mail_subject_share_waypoint ), getString( R.string.mail_body_share_waypoint ) );
		} else if( item.getItemId() == R.id.item_delete_waypoint ) {
			// The adapter is notified after removal so the list drops the deleted row.
			LocationTracker.instance.removeWaypoint( info.position );
			adapter.notifyDataSetChanged();
			waypointListView.postInvalidate();
		} 

		// Runs after every menu choice, including right after a dialog is opened, and redraws the
		// main activity's overlay when one exists.
		LocationTracker.instance.refresh();
		if( LocationTracker.mainActivity != null ) {
			LocationTracker.mainActivity.overlayView.postInvalidate();
		}

		return true;
	}

	@Override
	public void onItemClick( AdapterView parent, View view, int position, long id) {

		LocationTracker.instance.selectWaypoint( (LocationMailer) LocationTracker.instance.waypoints.items.get( position ) );
		LocationTracker.instance.refresh();

		if( importingLocation ) {
			 try {
				 Class activityClass;
				 // The main activity class is picked by the running package name and loaded by
				 // name; any failure is ignored and the list stays open.
				 if( getPackageName().equals( "com.syvafen.argpsc3d" ) ) {
					 activityClass = Class.forName( "com.syvafen.argpsc3d.ActivityMainFree" );
				 } else {
					 activityClass = Class.forName( "com.syvafen.argpscm3dpro.ActivityMainPro" );
				 }
				startActivity( new Intent( this, activityClass ) );
				finish();
			} catch( Exception e ) {
			}
		} else {

			// Outside an import the list is refreshed in place to show the new selection.
			adapter.notifyDataSetChanged();
			waypointListView.postInvalidate();

		}

	}

}
