/*
 * Small dialog whose two buttons go through one onClick: one returns the ActivityMain host to its
 * settings fragment, and the other starts ActivityPreferences. The view is inflated with the
 * dialog theme, and onCreate sets the matching style with no title.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.view.ContextThemeWrapper;

import com.syvafen.arcompass.ActivityMain;
import com.syvafen.arcompass.ActivityPreferences;
import com.syvafen.arcompass.R;

public class PreferencesFragment extends AppCompatDialogFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater contextInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_Settings_Dialog));
		View view = contextInflater.inflate(R.layout.fragment_preferences, container, false);

		view.findViewById(R.id.buttonPreferences).setOnClickListener(this);
		view.findViewById(R.id.buttonBackToSettings).setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * One handler serves both buttons, and dismiss() runs after every click, including unmatched ids.
	 * The case labels need the R ids to be compile-time constants.
	 */
	@Override
	public void onClick(View v) {
		// The cast needs the host to be ActivityMain. Otherwise it throws ClassCastException
		// before any branch runs.
		ActivityMain activityPlaces = (ActivityMain) getActivity();

		switch (v.getId()) {
			case R.id.buttonBackToSettings:
				activityPlaces.showSettingsFragment();
				break;
			case R.id.buttonPreferences:
				// The host activity is the Intent's context, and the preferences screen opens as
				// its own activity while this dialog closes.
				startActivity(new Intent(activityPlaces, ActivityPreferences.class));
				break;
		}

		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, R.style.AppTheme_Settings_Dialog);
	}
}
