/*
 * Lists stored landmarks from a LandmarkDatabase cursor and lets the user select, add, edit,
 * delete, share or copy them. Tapping a row toggles the selection in the activity's markers and in
 * the database. The database's selected landmark, not the adapter's holder, decides which row
 * shows as selected and whether the edit and delete buttons appear. Edits happen in
 * EditLandmarkFragment and LocationEditFragment dialogs, and the cursor is requeried in onResume
 * and refresh so changes show up.
 */
package com.syvafen.arcompass;

import app.screens.AlertDialogFragment;
import app.screens.AppUtil;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public class LandmarkListFragment extends Fragment implements LocationTracker.TrackerListener {

    /**
     * Off, so each row's distance view is hidden and location updates do not redraw the list.
     */
    private final static boolean SHOW_DISTANCE = false;
    public  LandmarkAdapter adapter;
    private RecyclerView recyclerView;
    private ActivityMain activity;
    private View editButton;
    private View moreButton;
    private View deleteButton;
    private int distanceUnits;

    /**
     * Binds rows of the cursor from queryAll: column 0 is the id, 2 the name, 3 the latitude and 4
     * the longitude.
     */
    public class LandmarkAdapter extends RecyclerView.Adapter<LandmarkAdapter.LandmarkViewHolder> {
        /**
         * One Location object, reused on each bind to hold that row's coordinates.
         */
        private final Location distanceLocation = new Location("gps");
        private Cursor  cursor;

        /**
         * Holder of the row shown as selected, or null. It is cleared when the cursor is replaced
         * and set again by onBindViewHolder.
         */
        private LandmarkViewHolder selectedHolder;

        class LandmarkViewHolder  extends RecyclerView.ViewHolder {

            TextView titleView;
            TextView coordinatesView;
            ImageView markerIcon;
            TextView distanceView;
            View     selectedIndicator;

            LandmarkViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.markerTitle);
                coordinatesView = itemView.findViewById(R.id.markerCoordinates);
                markerIcon = itemView.findViewById(R.id.imageView);
                distanceView = itemView.findViewById(R.id.distance);
                selectedIndicator = itemView.findViewById(R.id.selected_indicator);
                itemView.setOnClickListener( (View view) ->  onItemClick(view) );
            }

            private void onItemClick(View view) {
                select();
            }

            /**
             * Toggles the selection. Example: tapping row A and then row B hides A's indicator and
             * selects B; tapping B again leaves no row selected. Only a new selection moves the
             * map.
             */
            void select(){
                // With stable ids on, this is the row's database id rather than its position.
                long selectedId = getItemId();
                if ( selectedHolder != null ) {
                    selectedHolder.selectedIndicator.setVisibility(View.INVISIBLE);
                    selectedHolder.markerIcon.setImageState(INACTIVE_STATE, false);
                }
                if ( selectedHolder != this) {
                    selectedHolder = this;
                    selectedHolder.selectedIndicator.setVisibility(View.VISIBLE);
                    selectedHolder.markerIcon.setImageState(ACTIVE_STATE,false);

                    // All three calls take the same id, so the markers, the camera and the stored
                    // selection stay in step.
                    activity.selectMarker(selectedId);
                    activity.moveToStoredPlace(selectedId);
                    LandmarkDatabase.openInstance(getContext()).selectLandmark(selectedId);
                } else {
                    // if the same was pressed again, we just deselect
                    selectedHolder = null;
                    // -1 is passed in place of an id to clear both the marker selection and the
                    // stored selection.
                    activity.selectMarker(-1);
                    LandmarkDatabase.openInstance(getContext()).selectLandmark(-1);
                }
                updateButtons();
            }
        }

        public LandmarkAdapter() {
            // Needed for a holder's getItemId to return the id from getItemId below.
            setHasStableIds(true);
            // The cursor stays open until refreshCursor, deleteLandmark or closeCursor replaces or
            // closes it.
            cursor = LandmarkDatabase.openInstance(getContext()).queryAll();
        }

        /**
         * Closes the old cursor before querying again. notifyDataSetChanged rebinds every row,
         * which restores selectedHolder from the database.
         */
        void refreshCursor(){
            selectedHolder = null;
            cursor.close();
            cursor = LandmarkDatabase.openInstance(getContext()).queryAll();
            notifyDataSetChanged();
        }

        /**
         * Removes the map marker and the database row for place.id, then requeries so the row
         * disappears. The buttons are updated afterwards because the selection may be gone.
         */
        void deleteLandmark( Landmark place){
            selectedHolder = null;
            activity.removeMarker(place.id);
            LandmarkDatabase.openInstance(getContext()).deleteLandmark( place.id);
            cursor.close();
            cursor = LandmarkDatabase.openInstance(getContext()).queryAll();
            notifyDataSetChanged();
            updateButtons();

        }


        @Override
        public int getItemCount() {
            return cursor.getCount();
        }

        @Override
        public long getItemId(int position) {
            // Each call moves the shared cursor, so id lookups and binds never rely on where the
            // cursor was left.
            if ( cursor.moveToPosition(position))
            {
                return cursor.getLong(0);
            }else throw new IllegalStateException("moveToPosition(" + position + ") failed");
        }

        void closeCursor(){
            cursor.close();
        }

        @Override
        public void onBindViewHolder(LandmarkViewHolder holder, int position) {
            if ( cursor.moveToPosition(position) )
            {
                holder.titleView.setText(cursor.getString(2));
                holder.coordinatesView.setText("Lat=" + AppUtil.formatCoordinate(cursor.getDouble(3), getContext()) + " Lon=" + AppUtil.formatCoordinate(cursor.getDouble(4),getContext()));
                distanceLocation.setLatitude(cursor.getDouble(3));
                distanceLocation.setLongitude(cursor.getDouble(4));

                if (SHOW_DISTANCE) {
                    if ( activity.locationTracker.getLastLocation() != null) {
                        holder.distanceView.setText(AppUtil.formatDistance(distanceLocation.distanceTo(activity.locationTracker.getLastLocation()), distanceUnits));
                    }
                } else
                {
                    holder.distanceView.setVisibility(View.GONE);
                }
                // Compared against the database's selected landmark, so the highlight survives
                // rebinds and requeries.
                if ( LandmarkDatabase.getInstance().getSelected() != null && cursor.getLong(0) == LandmarkDatabase.getInstance().getSelected().id) {
                    holder.selectedIndicator.setVisibility(View.VISIBLE);
                    holder.markerIcon.setImageState(ACTIVE_STATE, false);
                    selectedHolder = holder;
                } else {
                    holder.selectedIndicator.setVisibility( View.INVISIBLE);
                    holder.markerIcon.setImageState(INACTIVE_STATE, false);
                    // A holder rebound to another row no longer stands for the selection.
                    if ( selectedHolder == holder ) selectedHolder = null;
                }
            }else throw new IllegalStateException("moveToPosition(" + position + ") failed");
        }



        @Override
        public LandmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.landmark_row, parent, false);
            return new LandmarkViewHolder(itemView);
        }


    }

    /**
     * With a null name and INCLUSIVE, every entry on the parent manager's back stack is popped.
     */
    private void onBackClick( View view){
        getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void onUseCurrentLocationClick( View view) { addCurrentLocation(); }

    private void onEditClick( View view)
    {
        editSelected();
    }

    /**
     * Deletes the selected landmark only when the dialog result carries "ok" as true.
     */
    private void onDeleteConfirmed(String requestKey, Bundle bundle){
        if ( bundle.getBoolean("ok"))
        {
            adapter.deleteLandmark(LandmarkDatabase.getInstance().getSelected());
        }
    }

    private void onDeleteClick(View view){
        // The request key "delete_landmark" is the one the result listener below waits for.
        DialogFragment dialog = AlertDialogFragment.newInstance( getString(R.string.delete_landmark_title), "", R.drawable.ic_delete, "delete_landmark");

        // Bound to this fragment's lifecycle, so a result is delivered only while the fragment is
        // at least started.
        requireActivity().getSupportFragmentManager().setFragmentResultListener( "delete_landmark", this, ( @NonNull String requestKey, @NonNull Bundle result) -> { onDeleteConfirmed( requestKey, result); });

        dialog.show( getParentFragmentManager(), dialog.getClass().getName());
    }

    /**
     * Gives the fragment an empty arguments bundle from the start.
     */
    public LandmarkListFragment() {
        setArguments(new Bundle());
    }

    private void openHelpUrl()
    {
        startActivity( new  Intent( Intent.ACTION_VIEW)
                .setData(Uri.parse( getString( R.string.url_help_landmark_list))) );
    }

    /**
     * Any exception thrown while sharing, including one from a null selection, is shown in a toast
     * with its message.
     */
    private void shareLocation() {
        try {
            LandmarkDatabase.openInstance(getContext()).getSelected().share(requireActivity(), getString( R.string.share_landmark_text), getString(R.string.share_landmark_heading));
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Could not share Location. This should never happen! Reason: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens LocationEditFragment on the selected landmark itself.
     */
    private void editSelectedOffset()
    {
        showLocationEditDialog( LandmarkDatabase.openInstance(getContext()).getSelected());
    }

    private void saveSelectedAs(){
        // Builds a new Landmark at the selected landmark's location under a default name. It is only
        // handed to LocationEditFragment, not saved here.
        showLocationEditDialog( new Landmark( AppUtil.defaultPlaceName(), LandmarkDatabase.openInstance(getContext()).getSelected().location));
    }



    /**
     * Help is always offered; share, offset edit and save-as are offered only while the adapter
     * has a selected row.
     */
    private void showMenu( View view ) {
        MenuDialogFragment menu = new MenuDialogFragment();
        menu.addItem(R.drawable.ic_help, getString(R.string.menu_help), ()-> { openHelpUrl();  }  );
        if ( adapter.selectedHolder != null ) {
            menu.addItem(R.drawable.ic_share, getString(R.string.menu_share), ()->{ shareLocation(); }  );
            menu.addItem(R.drawable.ic_edit, getString(R.string.menu_edit_offset), ()-> { editSelectedOffset(); }  );
            menu.addItem(R.drawable.ic_save_as, getString(R.string.menu_save_as), ()-> { saveSelectedAs();  }  );
        }
        // moreButton has the id add_track, so findViewById returns moreButton itself as the
        // anchor.
        menu.showAt(this,  moreButton.findViewById(R.id.add_track));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {

        //the fragment gets built in the context of other themes
        //we just apply our dialog theme and can proceed as expected
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(),R.style.AppTheme_LandmarkList));
        View rootView = inflater.inflate(R.layout.fragment_landmark_list, container, false);
        // Stored for the adapter and the click handlers, and set again in onResume.
        activity = (ActivityMain ) getActivity();

        recyclerView = rootView.findViewById(R.id.recyclerView);

        // Each created view gets a new adapter, and so a new cursor.
        adapter = new LandmarkAdapter();
        recyclerView.setAdapter(adapter);

        ((androidx.recyclerview.widget.SimpleItemAnimator) Objects.requireNonNull(recyclerView.getItemAnimator())).setSupportsChangeAnimations(false);

        rootView.findViewById( R.id.backButton).setOnClickListener( (View view) -> onBackClick( view) );
        rootView.findViewById( R.id.button1).setOnClickListener( (View view) -> onUseCurrentLocationClick( view) );
        editButton = rootView.findViewById(R.id.edit_track);
        editButton.setOnClickListener((View view) -> onEditClick(view));
        deleteButton = rootView.findViewById(R.id.delete_track);
        deleteButton.setOnClickListener((View view) -> onDeleteClick(view));
        moreButton = rootView.findViewById(R.id.add_track);
        moreButton.setOnClickListener((View view) -> showMenu(view));

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Closes the adapter's current cursor when the fragment is destroyed.
        adapter.closeCursor();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume, so the tracker never calls back while this fragment
        // is not registered.
        activity.locationTracker.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = (ActivityMain ) getActivity();
        distanceUnits = AppUtil.readDistanceUnits(PreferenceManager.getDefaultSharedPreferences( getContext()));
        activity.locationTracker.addListener(this);
        // Requeries so landmarks added or changed in the edit dialogs appear when the list
        // resumes.
        adapter.refreshCursor();
        updateButtons();
    }

    /**
     * Edit and delete are shown only while the database holds a selected landmark.
     */
    void updateButtons()
    {
        if ( LandmarkDatabase.openInstance(getContext()).getSelected() != null  )
        {
            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);

        } else
        {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onLocationUpdated(LocationTracker tracker) {
        if (SHOW_DISTANCE) {
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onSatellitesChanged(LocationTracker tracker) { }

    /**
     * Image states for the marker icon: state_active for the selected row and an empty set for all
     * other rows.
     */
    final static int[] ACTIVE_STATE = { android.R.attr.state_active };

    final static int[] INACTIVE_STATE = {};


    void editSelected(){
        showEditDialog( LandmarkDatabase.openInstance(getContext()).getSelected());
    }

    /**
     * Offers the last known location as a new landmark under a default name. Without a fix, a
     * fresh GPS Location with zero coordinates is used. Nothing is saved until the edit dialog
     * confirms.
     */
    void addCurrentLocation(){
        Location location = activity.locationTracker.getLastLocation();
        if ( location == null ) location = new Location( LocationManager.GPS_PROVIDER );
        showEditDialog( new Landmark( AppUtil.defaultPlaceName(), location ));
    }

    
    /**
     * Both dialogs target this fragment with request code 0 and are shown on the parent manager,
     * tagged with their class name.
     */
    public void showLocationEditDialog( Landmark place)
    {
        LocationEditFragment locationDialog = LocationEditFragment.newInstance(place);
        locationDialog.setTargetFragment(this,0);
        locationDialog.show( getParentFragmentManager() ,locationDialog.getClass().getName());
    }

    public void showEditDialog( Landmark place)
    {
        EditLandmarkFragment dialog = EditLandmarkFragment.newInstance(place);
        dialog.setTargetFragment(this,0);
        dialog.show( getParentFragmentManager(), dialog.getClass().getName());
    }


    /**
     * For callers outside the list; adapter is null until onCreateView has run.
     */
    public void refresh(){
        if ( adapter != null ) {
            adapter.refreshCursor();
        }
        updateButtons();
    }


}
