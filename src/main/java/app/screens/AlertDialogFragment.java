/*
 * Shows a two-button alert whose icon, title, message and request key come from the fragment
 * arguments, and reports the choice to whoever listens on the parent FragmentManager. newInstance
 * stores the four values, and onCreateDialog and both click handlers read them back through
 * requireArguments, so an instance built any other way throws there. OK posts a Bundle with "ok"
 * true under the request key and Cancel posts "ok" false. Closing the dialog another way runs
 * neither handler, so nothing is posted.
 */
package app.screens;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.syvafen.arcompass.R;

public class AlertDialogFragment extends AppCompatDialogFragment {

	private void onPositiveClick(DialogInterface dialog, int which) {
		Bundle result = new Bundle();
		result.putBoolean("ok", true);
		getParentFragmentManager().setFragmentResult(requireArguments().getString("request_key"), result);
	}

	private void onNegativeClick(DialogInterface dialog, int which) {
		Bundle result = new Bundle();
		result.putBoolean("ok", false);
		getParentFragmentManager().setFragmentResult(requireArguments().getString("request_key"), result);
	}

	/**
	 * Values live in the arguments Bundle rather than in fields, so they come back when the
	 * fragment is recreated.
	 */
	public static AlertDialogFragment newInstance(String title, String details, int iconId, String requestKey) {
		AlertDialogFragment dialog = new AlertDialogFragment();
		dialog.setArguments(new Bundle());
		dialog.requireArguments().putString("details", details);
		dialog.requireArguments().putString("title", title);
		dialog.requireArguments().putInt("icon", iconId);
		dialog.requireArguments().putString("request_key", requestKey);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(requireContext())
				.setIcon(requireArguments().getInt("icon"))
				.setTitle(requireArguments().getString("title"))
				.setMessage(requireArguments().getString("details"))
				.setPositiveButton(android.R.string.ok, this::onPositiveClick)
				.setNegativeButton(android.R.string.cancel, this::onNegativeClick)
				.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, R.style.AppTheme_Settings_Dialog);
	}
}
