/*
 * Shows the navigation screen, whose distance button opens DistanceFragment in the fragment
 * placeholder on the back stack with fade animations. Resuming switches the activity to compass
 * mode and pausing calls resetModeFromDialog, so the mode follows which fragment is in front.
 */
package com.syvafen.arcompass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class NavigateFragment extends Fragment {
    DistanceFragment distanceFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.navigate_fragment, container, false);
        view.findViewById(R.id.btn_distance).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
        // One DistanceFragment is created lazily and reused on later taps.
        if(distanceFragment == null)
            distanceFragment = new DistanceFragment();
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.translucent_fade_in, R.anim.translucent_fade_out, R.anim.translucent_fade_in, R.anim.translucent_fade_out)
                .addToBackStack(distanceFragment.getClass().getName())
                .replace(R.id.fragment_placeholder, distanceFragment, distanceFragment.getClass().getName())
                .commit();
    }});

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((ActivityMain)getActivity()).resetModeFromDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActivityMain)getActivity()).enterCompassMode();
    }
}
