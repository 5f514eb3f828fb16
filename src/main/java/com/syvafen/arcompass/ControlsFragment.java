package com.syvafen.arcompass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ui.PlaceFragment;

/**
 * Controls shown while picking a location. Pick mode is entered in S0 and left in N0.
 */
public class ControlsFragment extends Fragment {

    NavigateFragment sensorFragment;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle args) {
        View rootView = inflater.inflate(2131492922, container, false);

        rootView.findViewById(R.id.track).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Created on the first tap and reused on later taps.
                if ( sensorFragment == null) sensorFragment = new NavigateFragment();

               PlaceFragment placeFragment = (PlaceFragment) s().getSupportFragmentManager().findFragmentByTag(PlaceFragment.class.getName());
               ControlsFragment controls = (ControlsFragment) s().getSupportFragmentManager().findFragmentByTag(ControlsFragment.class.getName());

               //puts the navigation fragment into the info container and keeps the step on the back stack
               FragmentTransaction t =
                       s().getSupportFragmentManager().m()
                       .setCustomAnimations(
                               2130772011, 2130772014,
                               2130772011, 2130772014
                       )

                       .addToBackStack( sensorFragment.getClass().getName() )
                       .n( ControlsFragment.this )
                       .m( placeFragment );

                       // The fragment is tagged with its class name, so findFragmentByTag with
                       // that name finds it. The back-stack entry lets back reverse the whole
                       // transaction.
                       t.b( R.id.info_fragment_container, sensorFragment, sensorFragment.getClass().getName() ).g();


               }
        });

        return rootView;
    }

    @Override
    public void S0() {
        super.S0();
        ((ActivityMain) s()).enterLocationPickMode();
    }

    @Override
    public void N0() {
        super.N0();
        ((ActivityMain) s()).resetToNormalMode();
    }
}
