/*
 * Full-screen fragment with one button that finishes the hosting activity; getActivity() is used
 * directly, so the click must come while the fragment is attached.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.syvafen.arcompass.R;

public class ExitFragment extends Fragment {

	private void closeActivity(View v) { getActivity().finish(); }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_exit, container, false);
		view.findViewById(R.id.buttonExit).setOnClickListener(this::closeActivity);
		return view;
	}
}
