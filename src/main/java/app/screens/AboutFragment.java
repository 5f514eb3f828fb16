package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.view.ContextThemeWrapper;

import com.syvafen.arcompass.ActivityMain;
import com.syvafen.arcompass.CompassInfoFragment;
import com.syvafen.arcompass.R;

public class AboutFragment extends AppCompatDialogFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater contextInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_Settings_Dialog));
		View view = contextInflater.inflate(R.layout.fragment_about, container, false);

		view.findViewById(R.id.buttonInfo).setOnClickListener(this);
		view.findViewById(R.id.buttonBackToPlaces).setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// The host must be ActivityMain. dismiss() follows every click, whichever branch ran.
		ActivityMain activityPlaces = (ActivityMain) getActivity();

		switch (v.getId()) {
			case R.id.buttonBackToPlaces:
				activityPlaces.showPlacesFragment();
				break;
			case R.id.buttonInfo:
				// The lookup tag and the tag passed to show are the same class name. This way a
				// second tap adds no CompassInfoFragment while one is found.
				if (getParentFragmentManager().findFragmentByTag(CompassInfoFragment.class.getName()) == null)
					new CompassInfoFragment().show(getParentFragmentManager(), CompassInfoFragment.class.getName());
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
