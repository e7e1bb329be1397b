/*
 * Settings screen built from an XML preference resource that reacts to three kinds of clicks. A
 * nested preference screen gets its home view wired to dismiss the screen's dialog. The entry
 * keyed "has_been_quit" asks for confirmation, then records the quit in default shared
 * preferences, shuts down through XmppActivity and finishes the hosting activity with result 500.
 * The entry keyed "myprofile_details" opens MyProfileDetailsActivity for the user's own profile.
 */
package eu.pelnemex.conversations.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import tech.azhar.android.livetalk.R;

public class SettingsFragment extends PreferenceFragment {


	/**
	 * Picks which view receives the dismiss listener. If home sits in a FrameLayout inside a
	 * LinearLayout, the LinearLayout gets it. If that grandparent is not a LinearLayout, the
	 * FrameLayout gets it. Otherwise home itself gets it. Nothing happens when the dialog or the
	 * home view is absent.
	 */
	private void setDismissOnHomeClick(PreferenceScreen screen) {
		final Dialog dialog = screen.getDialog();
		if (dialog != null) {
			final View home = dialog.findViewById(android.R.id.home);
			if (home != null) {
				final View.OnClickListener dismissListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				};
				ViewParent parent = home.getParent();
				if (parent instanceof FrameLayout) {
					final ViewGroup grandParent = (ViewGroup) parent.getParent();
					if (grandParent instanceof LinearLayout) {
						((LinearLayout) grandParent).setOnClickListener(dismissListener);
					} else {
						((FrameLayout) parent).setOnClickListener(dismissListener);
					}
				} else {
					home.setOnClickListener(dismissListener);
				}
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	/**
	 * The flag is written with apply(), which stores it asynchronously, before shutdown and finish
	 * run.
	 */
	public void quitApp() {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
		preference.edit().putBoolean("has_been_quit",true).apply();

		XmppActivity.shutdown(getActivity());
		// The calling activity receives result code 500 when this activity finishes.
		getActivity().setResult(500);
		getActivity().finish();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		// The result of the superclass call is ignored; this method returns false on every path.
		super.onPreferenceTreeClick(screen, preference);
		if (preference instanceof PreferenceScreen) {
			setDismissOnHomeClick((PreferenceScreen) preference);
		}else if(preference.getKey()!=null &&preference.getKey().equals("has_been_quit") ){
			new AlertDialog.Builder(screen.getContext()).setTitle(R.string.dissconnect_and_exit)
					.setMessage(getString(R.string.disconnect_and_explaination))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The confirmation dialog is dismissed before quitApp finishes the
							// activity.
							dialog.dismiss();
							quitApp();
						}
					})
					.setNegativeButton(R.string.cancel, null).show();
		}else if(preference.getKey()!=null &&preference.getKey().equals("myprofile_details")){

            Intent intent = new Intent(getActivity(), MyProfileDetailsActivity.class);
            // The activity is started with CLEAR_TOP, NEW_TASK and SINGLE_TOP flags.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The extra "ownProfile" set to true is passed to the profile activity.
            intent.putExtra("ownProfile", true);
            getActivity().startActivity(intent);

        }

		// Returning false reports the click as not consumed.
		return false;
	}
}
