/*
 * SettingsFragment variant whose Back button tells the ActivityMain host to show the "mainmenu"
 * menu and then dismisses this dialog.
 */
package app.screens;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.syvafen.arcompass.ActivityMain;
import com.syvafen.arcompass.R;

public class MenuReturnFragment extends SettingsFragment {

	void returnToMenu() { ((ActivityMain) requireActivity()).showMenu("mainmenu"); dismiss(); }

	private void onBackClicked(View v) { returnToMenu(); }

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		view.findViewById(R.id.buttonBack).setOnClickListener(this::onBackClicked);
	}
}
