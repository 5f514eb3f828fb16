/*
 * Screen with Start and Stop buttons that call the ActivityMain compass tracker and then leave by
 * popping the parent back stack. Its layout comes through the Fragment constructor.
 */
package app.screens;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.syvafen.arcompass.ActivityMain;
import com.syvafen.arcompass.R;

public class ServiceControlFragment extends Fragment {


	public ServiceControlFragment() {
		super(R.layout.fragment_service_control);
	}

	/**
	 * The host must be ActivityMain or the cast throws. Start and stop each follow the tracker
	 * call with three getParentFragmentManager().popBackStack() calls.
	 */
	private void startService(View v) {
		((ActivityMain) requireActivity()).compassTracker.start();
		getParentFragmentManager().popBackStack();
		getParentFragmentManager().popBackStack();
		getParentFragmentManager().popBackStack();
	}

	private void stopService(View v) {
		((ActivityMain) requireActivity()).compassTracker.stop();
		getParentFragmentManager().popBackStack();
		getParentFragmentManager().popBackStack();
		getParentFragmentManager().popBackStack();
	}


	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		// The buttons are looked up in the view inflated from fragment_service_control, which the
		// constructor supplies, so both ids must exist in that layout.
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.buttonStart).setOnClickListener(this::startService);
		view.findViewById(R.id.buttonStop).setOnClickListener(this::stopService);
	}
}
