/*
 * Confirmation dialog in which Confirm posts an empty result under the key
 * "request_permissions_now" on the parent FragmentManager and dismisses, while Cancel only
 * dismisses. The key itself is the signal: only a listener registered for that exact key reacts,
 * and the Bundle carries no data.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.view.ContextThemeWrapper;

import com.syvafen.arcompass.R;

public class PermissionsFragment extends AppCompatDialogFragment {

	private void requestPermissions(View v) {
		getParentFragmentManager().setFragmentResult("request_permissions_now", new Bundle());
		dismiss();
	}

	private void closeDialog(View v) { dismiss(); }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating through a clone themed with the dialog style gives the layout that style,
		// matching the setStyle call in onCreate.
		LayoutInflater contextInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_Settings_Dialog));
		View view = contextInflater.inflate(R.layout.fragment_permissions, container, false);

		view.findViewById(R.id.buttonConfirm).setOnClickListener(this::requestPermissions);
		view.findViewById(R.id.buttonCancel).setOnClickListener(this::closeDialog);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, R.style.AppTheme_Settings_Dialog);
	}
}
