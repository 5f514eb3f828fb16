/*
 * Shows the calibration screen. Its three calibrate buttons all send the same "calibrate" action
 * to the hosting ActivityMain, and the fourth button swaps the home screen into the map's nav host
 * container. Each resume collapses the activity's drawer, so the drawer is hidden whenever this
 * screen comes back to the front.
 */
package com.syvafen.arcompass;

import app.screens.AppUtil;
import app.screens.HomeFragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Every calibrate button does the same thing. The cast requires requireActivity() to return an ActivityMain,
 * otherwise it throws ClassCastException.
 */
public class CalibrationFragment extends Fragment {

    /**
     * Passing the layout id to the Fragment constructor lets the base class inflate it, so no
     * onCreateView override is needed.
     */
    public CalibrationFragment() {
        super(R.layout.fragment_calibration);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActivityMain) requireActivity()).setDrawerExpanded(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.button_calibrate).setOnClickListener(this::onCalibrateClicked);
        view.findViewById(R.id.button_auto).setOnClickListener(this::onAutoCalibrateClicked);
        view.findViewById(R.id.button_recalibrate).setOnClickListener(this::onRecalibrateClicked);
        view.findViewById(R.id.button_notscared).setOnClickListener(this::showHomeFragment);
    }

    private void onCalibrateClicked(View view) {
        calibrate();
    }

    private void onAutoCalibrateClicked(View view) {
        calibrate();
    }

    private void onRecalibrateClicked(View view) {
        calibrate();
    }

    private void showHomeFragment(View view) {
// The new HomeFragment goes into the nav host container by its fixed id, not into the container id
// this fragment reports.
AppUtil.replaceFragment(R.id.nav_host_fragment_content_map, getParentFragmentManager(), new HomeFragment(), true);

    }

    void calibrate() {
        ((ActivityMain)requireActivity()).handleAction("calibrate");
    }
}
