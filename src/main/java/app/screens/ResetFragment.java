/*
 * Confirmation screen for resetting the magnetic offset of the ActivityMain compass tracker, with
 * its layout given to the Fragment constructor.
 */
package app.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.syvafen.arcompass.ActivityMain;
import com.syvafen.arcompass.R;

public class ResetFragment extends Fragment {

	public ResetFragment() {
		super(R.layout.fragment_reset);
	}

	/**
	 * The tracker is reset before the notice shows. Confirm then calls
	 * getParentFragmentManager().popBackStack() twice, where cancel calls it once and resets nothing.
	 */
	private void resetTracking(View v) {
		((ActivityMain) requireActivity()).compassTracker.resetMagOffset();
		Toast.makeText(requireActivity(), getString(R.string.reset_heading_notif), Toast.LENGTH_SHORT).show();
		// popBackStack queues its pop rather than running it at once, so the second call removes
		// one more entry.
		getParentFragmentManager().popBackStack();
		getParentFragmentManager().popBackStack();
	}

	private void cancelReset(View v) {
		getParentFragmentManager().popBackStack();
	}


	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		view.findViewById(R.id.buttonResetConfirm).setOnClickListener(this::resetTracking);
		view.findViewById(R.id.buttonResetCancel).setOnClickListener(this::cancelReset);
	}
}
