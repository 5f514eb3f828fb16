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
        // The DistanceFragment is created on the first click and reused on later clicks, so the
        // same instance is put back each time.
        if(distanceFragment == null)
            distanceFragment = new DistanceFragment();
        s().I()
                .m()
                .setCustomAnimations(R.anim.translucent_fade_in, R.anim.translucent_fade_out, R.anim.translucent_fade_in, R.anim.translucent_fade_out)
                .addToBackStack(distanceFragment.getClass().getName())
                .p(R.id.fragment_placeholder, distanceFragment, distanceFragment.getClass().getName())
                .g();
    }});

        return view;
    }

    @Override
    public void N0() {
        super.N0();
        ((ActivityMain)s()).resetModeFromDialog();
    }

    @Override
    public void S0() {
        super.S0();
        ((ActivityMain)s()).enterCompassMode();
    }
}
