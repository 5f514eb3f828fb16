/*
 * Holds the location-pick controls. Its track button swaps this fragment for a NavigateFragment in
 * the info container and hides the map fragment, all in one transaction placed on the back stack.
 * Going back reverses all three steps.
 */
package com.syvafen.arcompass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Controls shown while picking a location. Pick mode is entered in onResume and left in onPause.
 */
public class ControlsFragment extends Fragment {

    /**
     * Created on the first click and reused on later clicks.
     */
    NavigateFragment navigateFragment;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle args) {
        View rootView = inflater.inflate(R.layout.fragment_controls, container, false);

        rootView.findViewById(R.id.track).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( navigateFragment == null) navigateFragment = new NavigateFragment();

               // The map fragment is found by its class name used as tag.
               SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag(SupportMapFragment.class.getName());

               //puts the navigation fragment into the info container and keeps the step on the back stack
               FragmentTransaction t =
                       getActivity().getSupportFragmentManager().beginTransaction()
                       .setCustomAnimations(
                               R.anim.translucent_fade_in, R.anim.translucent_fade_out,
                               R.anim.translucent_fade_in, R.anim.translucent_fade_out
                       )

                       .addToBackStack( navigateFragment.getClass().getName() )
                       .remove( ControlsFragment.this )
                       .hide( mapFragment );

                       // The class name serves as both the fragment tag and the back stack entry
                       // name. Removing this fragment runs its onPause, which leaves pick mode.
                       t.add( R.id.info_fragment_container, navigateFragment, navigateFragment.getClass().getName() ).commit();


               }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActivityMain) getActivity()).enterLocationPickMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((ActivityMain) getActivity()).resetToNormalMode();
    }
}
