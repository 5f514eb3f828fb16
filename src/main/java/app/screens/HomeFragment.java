/*
 * Entry screen whose layout is given to the Fragment constructor. Its two buttons call
 * AppUtil.replaceFragment with true to put a new ProgressFragment or a new ResetFragment into
 * R.id.fragmentLayout. The buttons are wired in onViewCreated.
 */
package app.screens;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.syvafen.arcompass.ProgressFragment;
import com.syvafen.arcompass.R;

public class HomeFragment extends Fragment {

	public HomeFragment() {
		super(R.layout.fragment_home);
	}

	private void openSetupPanel(View v) {
		AppUtil.replaceFragment(R.id.fragmentLayout, getParentFragmentManager(), new ProgressFragment(), true);
	}

	private void openResetPanel(View v) {
		AppUtil.replaceFragment(R.id.fragmentLayout, getParentFragmentManager(), new ResetFragment(), true);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		view.findViewById(R.id.buttonSetup).setOnClickListener(this::openSetupPanel);
		view.findViewById(R.id.buttonReset).setOnClickListener(this::openResetPanel);
	}

}
