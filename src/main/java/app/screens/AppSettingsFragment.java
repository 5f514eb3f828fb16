/*
 * Asks the user whether to open the system details screen for this app: Confirm starts that screen
 * and dismisses, and Cancel only dismisses. onCreate applies the dialog style with no title.
 * onCreateView inflates the layout through an inflater themed with the same style and then wires
 * the two buttons.
 */
package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.view.ContextThemeWrapper;

import com.syvafen.arcompass.R;

public class AppSettingsFragment extends AppCompatDialogFragment {

	private void openAppSettings(View v) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package:" scheme plus this app's package name makes the settings screen open on
		// this app's own page.
		intent.setData(Uri.parse("package:" + requireContext().getPackageName()));
		startActivity(intent);
		dismiss();
	}

	/**
	 * Cancel only calls dismiss(), and no settings screen is opened.
	 */
	private void closeDialog(View v) { dismiss(); }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater contextInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_Settings_Dialog));
		View view = contextInflater.inflate(R.layout.fragment_app_settings, container, false);

		view.findViewById(R.id.buttonConfirm).setOnClickListener(this::openAppSettings);
		view.findViewById(R.id.buttonCancel).setOnClickListener(this::closeDialog);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, R.style.AppTheme_Settings_Dialog);
	}

}
