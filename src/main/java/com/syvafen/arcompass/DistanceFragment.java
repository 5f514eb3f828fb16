/*
 * Shows the distance to the map pin, refreshed on each compass orientation callback while the
 * fragment is resumed. onResume switches the activity into route mode and subscribes to the
 * compass tracker, and onPause undoes both, so updates stop once the fragment leaves the
 * foreground. Each update needs a last location from the activity's location tracker, and until
 * one exists the text shows the GPS-acquiring message.
 */
package com.syvafen.arcompass;

import app.screens.AppUtil;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Locale;

public class DistanceFragment extends Fragment implements CompassManager.CompassListener {
    SharedPreferences preferences;
    TextView distanceText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.distance_fragment, container, false);
        distanceText = view.findViewById(R.id.distance_text);
        View closeButton = view.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null name with the inclusive flag pops every back stack entry, not just the
                // one that added this fragment.
                getActivity().getSupportFragmentManager().popBackStackImmediate(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((ActivityMain) getActivity()).resetModeFromBack();
        ((ActivityMain) getActivity()).compassTracker.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActivityMain) getActivity()).enterRouteMode();
        ((ActivityMain) getActivity()).compassTracker.addListener(this);
    }

    @Override
    public void onOrientationChanged(CompassManager orientation) {
        ActivityMain activity = (ActivityMain) getActivity();
        if (activity.locationTracker.getLastLocation() != null) {
            // Compass pitch arrives in degrees and is converted to radians, for example 90 / 180 ×
            // π ≈ 1.571, before being passed beside the activity's startPitchRadians.
            float distance = AppUtil.distanceToPin(
                    MapActivity.pinLocation,
                    activity.locationTracker.getLastLocation(),
                    activity.startPitchRadians,
                    orientation.pitch / 180.0f * (float) Math.PI);
            // Unit setting 1 selects feet, at 0.3048 m per foot, so 10 m prints as "32.8 ft."; any
            // other value prints meters with one decimal.
            if (AppUtil.readDistanceUnits(preferences) == 1) {
                distanceText.setText(String.format(Locale.getDefault(), "%.1f ft.", distance / 0.3048f));
            } else {
                distanceText.setText(String.format(Locale.getDefault(), "%.1f m", distance));
            }
        } else {
            distanceText.setText(R.string.state_gps_acquiring);
        }
    }

    @Override
    public void onCalibrationProgress(int progressPercent) {
    }

    @Override
    public void onCalibrated() {
    }
}
