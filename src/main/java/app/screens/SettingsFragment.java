/*
 * Settings dialog listing eight actions, each bound in onCreateView to one private handler:
 * calibration, the about and preferences dialogs, three web pages, location sharing and app
 * rating. A handler either asks the ActivityMain host to change screens, shows another dialog on
 * the parent FragmentManager, or starts an ACTION_VIEW intent, and then closes this dialog.
 * MenuReturnFragment extends this class.
 */
package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.view.ContextThemeWrapper;

import com.syvafen.arcompass.ActivityMain;
import com.syvafen.arcompass.Landmark;
import com.syvafen.arcompass.R;

/**
 * Every action ends with dismiss(). A failure path that shows a toast skips that call, so the dialog
 * stays in place.
 */
public class SettingsFragment extends AppCompatDialogFragment {

	/**
	 * The host must be ActivityMain, and it switches to its track fragment before this dialog
	 * closes.
	 */
	private void calibrateCompass(View v) {
		((ActivityMain) requireActivity()).showTrackFragment();
		dismiss();
	}

	/**
	 * The class name serves as the fragment tag on the parent FragmentManager.
	 */
	private void showAboutDialog(View v) { new AboutFragment().show(getParentFragmentManager(), AboutFragment.class.getName()); dismiss(); }
	private void showPreferences(View v) { new PreferencesFragment().show(getParentFragmentManager(), AboutFragment.class.getName()); dismiss(); }

	private void openHelpPage(View v) {
		// Each page address is read from a string resource, so changing a link needs no code
		// change.
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.help_page_url))));
		dismiss();
	}

	private void openSupportPage(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.support_page_url))));
		dismiss();
	}

	private void openPrivacyPage(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.privacy_page_url))));
		dismiss();
	}

	private void shareLocation(View v) {
		// Without a last known location nothing is shared, and a toast explains why.
		if (((ActivityMain) requireActivity()).locationTracker.getLastLocation() != null) {
			try {
				// The location is wrapped in a Landmark labelled "My Location", and share is given
				// the host activity and two string resources.
				Landmark landmark = new Landmark("My Location", ((ActivityMain) requireActivity()).locationTracker.getLastLocation());
				landmark.share(requireActivity(), getString(R.string.share_location_text), getString(R.string.share_location_heading));
				dismiss();
			} catch (Exception ex) {
				// Any exception from building or sharing the landmark is shown in a long toast
				// with its message.
				Toast.makeText(getActivity(), "Could not share Location. This should never happen! Reason: " + ex.getMessage(), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getActivity(), getString(R.string.share_location_error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any exception from the first URL, such as no app able to open it, falls back to the second
	 * URL. A second failure is ignored, and dismiss() still runs.
	 */
	private void openRatingPage(View v) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.rating_page_url))));
		} catch (Exception ex) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.rating_page_url_fallback))));
			} catch (Exception ignore) {
			}
		}
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater contextInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_Settings_Dialog));
		View view = contextInflater.inflate(R.layout.fragment_settings, container);

		// Each id must exist in fragment_settings. Otherwise findViewById returns null and the
		// setOnClickListener call throws.
		view.findViewById(R.id.buttonCalibrate).setOnClickListener(this::calibrateCompass);
		view.findViewById(R.id.buttonAbout).setOnClickListener(this::showAboutDialog);
		view.findViewById(R.id.buttonPreferences).setOnClickListener(this::showPreferences);
		view.findViewById(R.id.buttonHelp).setOnClickListener(this::openHelpPage);
		view.findViewById(R.id.buttonSupport).setOnClickListener(this::openSupportPage);
		view.findViewById(R.id.buttonPrivacy).setOnClickListener(this::openPrivacyPage);
		view.findViewById(R.id.buttonShareLocation).setOnClickListener(this::shareLocation);
		view.findViewById(R.id.buttonRateApp).setOnClickListener(this::openRatingPage);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setStyle runs here, before the dialog is created, so the no-title style applies to it.
		setStyle(STYLE_NO_TITLE, R.style.AppTheme_Settings_Dialog);
	}

}
