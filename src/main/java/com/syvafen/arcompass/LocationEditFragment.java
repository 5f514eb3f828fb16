/*
 * Dialog that edits a stored landmark: the user can rename it and move its location by north and
 * east offsets. Confirm builds a Landmark with the same id, saves it to LandmarkDatabase, reports
 * it to the hosting activity through EditLandmarkListener and dismisses. Cancel reports onCancel
 * and dismisses. The landmark travels through the fragment arguments, so newInstance must create
 * the fragment for onResume to rebuild it and fill the fields.
 */
package com.syvafen.arcompass;

import app.screens.AppUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.view.ContextThemeWrapper;

public class LocationEditFragment extends AppCompatDialogFragment {
    private EditText nameField, offsetNorthField, offsetEastField;
    /**
     * Null until the first onResume rebuilds it, so the confirm handler relies on resume having
     * run.
     */
    private Landmark place;

    /**
     * Offsets start at 0, so confirming without typing still parses to valid numbers.
     */
    private void populateFields() {
        nameField.setText(place.name);
        offsetNorthField.setText("0");
        offsetEastField.setText("0");
    }

    /**
     * Stores only the id, name and location in the arguments. onResume rebuilds place from them.
     */
    public static LocationEditFragment newInstance(Landmark landmark){
        LocationEditFragment fragment = new LocationEditFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putLong("id", landmark.id);
        fragment.getArguments().putString("name", landmark.name);
        fragment.getArguments().putParcelable("loc", landmark.location);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView inflates with the same style resource as this call.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_EditDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is cloned with the dialog theme so the layout's views take that style.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.AppTheme_EditDialog);
        LayoutInflater themedInflater = inflater.cloneInContext(themedContext);
        View view = themedInflater.inflate(R.layout.fragment_location_edit, container, false);
        nameField = view.findViewById(R.id.wp_name);
        offsetNorthField = view.findViewById(R.id.wp_meters_north);
        offsetEastField = view.findViewById(R.id.wp_meters_east);
        view.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Double.valueOf throws NumberFormatException, a subclass of
                    // IllegalArgumentException. An empty field or text such as "1,5" therefore
                    // lands in the catch below, and nothing is saved.
                    Landmark updatedWaypoint = new Landmark(place.id, nameField.getText().toString(),
                            AppUtil.offsetLocation(place.location, Double.valueOf(offsetNorthField.getText().toString()), Double.valueOf(offsetEastField.getText().toString())));
                    LandmarkDatabase.openInstance(getContext()).saveLandmark(updatedWaypoint);
                    // The casts require getActivity() to implement EditLandmarkListener. A null getActivity() is
                    // checked, so it only skips the callback.
                    EditLandmarkFragment.EditLandmarkListener listener = (EditLandmarkFragment.EditLandmarkListener) getActivity();
                    if(listener != null)
                        listener.onSave(updatedWaypoint);
                    dismiss();
                } catch (IllegalArgumentException ignored){
                    // The alert only informs; its OK button does nothing more, and the edit dialog
                    // stays open with the typed values.
                    new AlertDialog.Builder(getContext())
                            .setMessage(getContext().getString(R.string.wrong_offset_format)).setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                }
            }
        });
        view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same cast as confirm; the listener hears onCancel and nothing is saved.
                EditLandmarkFragment.EditLandmarkListener listener = (EditLandmarkFragment.EditLandmarkListener) getActivity();
                if(listener != null)
                    listener.onCancel();
                dismiss();
            }
        });

        view.findViewById(R.id.help_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the help address from a string resource with whatever app handles
                // ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.url_help_location_edit))));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt from the arguments only when place is still null, so an existing place is kept.
        // The fields are filled then too, so text typed but not confirmed stays on a later resume.
        if(this.place == null) {
            Location position = getArguments().getParcelable("loc");
            this.place = new Landmark(getArguments().getString("name"), position);
            // The two-argument constructor takes no id, so the id is set here from the arguments;
            // the confirm handler reuses it so the save keeps the same landmark id.
            this.place.id = getArguments().getLong("id");
            populateFields();
        }
    }
}
