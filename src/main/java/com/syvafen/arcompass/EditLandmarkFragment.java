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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Dialog for editing a landmark's name and coordinates. The landmark is rebuilt from the arguments
 * and written to LandmarkDatabase on confirm.
 */
public class EditLandmarkFragment extends AppCompatDialogFragment {

    private EditText nameField;
    private EditText latitudeField;
    private EditText longitudeField;
    private Landmark landmark;

    private void fillFields(){
        nameField.setText(landmark.name);
        latitudeField.setText(AppUtil.formatCoordinate(landmark.location.getLatitude(), getContext()));
        longitudeField.setText(AppUtil.formatCoordinate(landmark.location.getLongitude(), getContext()));
    }

    /**
     * Only id, name and location go into the arguments, so the landmark rebuilt in onResume carries
     * just these three fields.
     */
    public static EditLandmarkFragment newInstance(Landmark place) {

        Bundle args = new Bundle();
        args.putLong("id", place.id);
        args.putString("name", place.name);
        args.putParcelable("lat", place.location);

        EditLandmarkFragment fragment = new EditLandmarkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        inflater = inflater.cloneInContext( new ContextThemeWrapper(getActivity(),R.style.AppTheme_EditDialog) );
        View rootView = inflater.inflate(R.layout.fragment_edit_landmark, container, false);

        nameField = rootView.findViewById(R.id.landmarkName);
        latitudeField = rootView.findViewById(R.id.landmark_latitude);
        longitudeField = rootView.findViewById(R.id.landmark_longitude);

        rootView.findViewById(R.id.confirm).setOnClickListener( (View view) -> {

            try {
                // The name is set on the in-memory landmark before the coordinates are parsed. An
                // IllegalArgumentException from here or from the save skips the listener and
                // dismiss, and shows the alert with the dialog still open.
                landmark.name = nameField.getText().toString();
                landmark.setCoordinatesText(latitudeField.getText().toString(), longitudeField.getText().toString());

                LandmarkDatabase.openInstance(getContext()).saveLandmark(landmark);
                // The result of getActivity() must implement EditLandmarkListener, or this cast throws
                // ClassCastException. The null check only covers a missing host.
                EditLandmarkListener listener = (EditLandmarkListener) getActivity();
                if (listener != null) {
                    listener.onSave(landmark);
                }
                dismiss();
            } catch (IllegalArgumentException iae) {
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setMessage( getContext().getString(R.string.wrong_coordinate_format))
                        .setCancelable(false)
                        .setPositiveButton("OK", (DialogInterface arg0, int arg1) -> {} )
                        .create();
                dialog.show();
            }
        });

        rootView.findViewById( R.id.cancel).setOnClickListener( (View view) -> {
            EditLandmarkListener listener = (EditLandmarkListener) getActivity();
            if ( listener != null ) { listener.onCancel(); }
            dismiss();
        });

        rootView.findViewById( R.id.help).setOnClickListener( (View view) -> {
            startActivity( new   Intent( Intent.ACTION_VIEW )
                    .setData(Uri.parse( getString(R.string.url_help_landmark_edit) ) ) );
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The landmark is only built from the arguments once, and fills the fields then, so text
        // typed but not confirmed stays when the dialog resumes.
        if (landmark == null) {
            Location location = getArguments().getParcelable("lat");
            landmark = new Landmark(getArguments().getString("name"), location);
            landmark.id = getArguments().getLong("id");
            fillFields();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE,R.style.AppTheme_EditDialog );
    }

    public interface EditLandmarkListener {
        void onCancel();
        void onSave( Landmark place);
    }
}
