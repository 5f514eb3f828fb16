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
    private EditText nameField, offsetXField, offsetYField;
    private Landmark place;

    private void populateFields() {
        nameField.setText(place.name);
        offsetXField.setText("0");
        offsetYField.setText("0");
    }

    /**
     * Stores only the id, name and location in the arguments. S0 rebuilds place from them.
     */
    public static LocationEditFragment newInstance(Landmark landmark){
        LocationEditFragment fragment = new LocationEditFragment();
        fragment.G1(new Bundle());
        fragment.x().putLong("id", landmark.id);
        fragment.x().putString("name", landmark.name);
        fragment.x().putParcelable("loc", landmark.location);
        return fragment;
    }

    @Override
    public void x0(Bundle savedInstanceState) {
        super.x0(savedInstanceState);
        // B0 inflates with the same style resource as this call.
        g2(STYLE_NO_TITLE, 2131886091);
    }

    @Override
    public View B0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(s(), 2131886091);
        LayoutInflater themedInflater = inflater.cloneInContext(themedContext);
        View view = themedInflater.inflate(2131492918, container, false);
        nameField = view.findViewById(R.id.wp_name);
        offsetXField = view.findViewById(R.id.wp_meters_north);
        offsetYField = view.findViewById(R.id.wp_meters_east);
        view.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The first offset comes from the meters-north field and the second from the
                    // meters-east field. Empty or non-numeric text makes Double.valueOf throw
                    // NumberFormatException, which is an IllegalArgumentException. In that case
                    // nothing is saved, the dialog stays open and an alert is shown. The id is
                    // kept from place.
                    Landmark updatedWaypoint = new Landmark(place.id, place.name,
                            AppUtil.offsetLocation(place.location, Double.valueOf(offsetXField.getText().toString()), Double.valueOf(offsetYField.getText().toString())));
                    LandmarkDatabase.openInstance(z()).saveLandmark(updatedWaypoint);
                    // The casts require s() to implement EditLandmarkListener. A null s() is
                    // checked, so it only skips the callback.
                    LandmarkEditing.EditLandmarkListener listener = (LandmarkEditing.EditLandmarkListener) s();
                    if(listener != null)
                        listener.onSave(updatedWaypoint);
                    W1();
                } catch (IllegalArgumentException ignored){
                    new AlertDialog.Builder(z())
                            .setMessage(z().getString(2131820867)).setCancelable(false)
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
                LandmarkEditing.EditLandmarkListener listener = (LandmarkEditing.EditLandmarkListener) s();
                if(listener != null)
                    listener.onCancel();
                W1();
            }
        });

        view.findViewById(R.id.help_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the URI from a string resource with ACTION_VIEW.
                P1(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Z(2131820858))));
            }
        });

        return view;
    }

    @Override
    public void S0() {
        super.S0();
        // Rebuilt from the arguments only when place is still null, so an existing place is kept.
        if(this.place == null) {
            Location position = x().getParcelable("loc");
            this.place = new Landmark(x().getString("name"), position);
            this.place.id = x().getLong("id");
        }
        // Runs on every S0, so the name field and both offsets reset to their stored values, and
        // the offsets go back to 0.
        populateFields();
    }
}
