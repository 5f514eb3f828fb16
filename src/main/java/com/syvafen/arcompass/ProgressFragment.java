/*
 * Shows calibration progress. While resumed it prepares the activity, listens to the compass
 * manager and runs its calibration. Progress and completion callbacks are posted to the UI thread.
 * They update the progress bar or, once calibrated, replace this fragment with
 * ServiceControlFragment in the same container.
 */
package com.syvafen.arcompass;

import app.screens.AppUtil;
import app.screens.ServiceControlFragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * onResume registers the listener and starts calibration. onPause restores state, stops
 * collecting and unregisters, so each start is paired with a stop.
 */
public class ProgressFragment extends Fragment implements CompassManager.CompassListener {

    public ProgressFragment() {
        super(R.layout.fragment_progress);
    }

    ProgressBar progressBar;

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume in reverse order: activity state first, then calibration, then the
        // listener.
        AppUtil.restoreAfterCalibration(requireActivity());
        ((ActivityMain)requireActivity()).compassTracker.stopCalibration();
        ((ActivityMain)requireActivity()).compassTracker.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtil.prepareForCalibration(requireActivity());
        ((ActivityMain)requireActivity()).compassTracker.addListener(this);
        ((ActivityMain)requireActivity()).compassTracker.startCalibration();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progress_circular);
    }

    /**
     * Orientation updates are not used on this screen.
     */
    @Override
    public void onOrientationChanged(CompassManager compassManager) {

    }

    @Override
    public void onCalibrationProgress(final int progress) {
        // Posted to the UI thread because the ProgressBar is touched there; requireActivity throws
        // if the fragment is already detached.
        requireActivity().runOnUiThread(
                () -> updateProgress(progress)
        );
    }

    @Override
    public void onCalibrated() {
        requireActivity().runOnUiThread(
                this::showServiceControl
        );
    }


    private void showServiceControl() {
// getId() is the container this fragment sits in, so the service control screen takes its place
// there.
AppUtil.replaceFragment(getId(), getParentFragmentManager(), new ServiceControlFragment(), true);

    }

    private void updateProgress(int percentage) {
        progressBar.setProgress(percentage);
    }
}
