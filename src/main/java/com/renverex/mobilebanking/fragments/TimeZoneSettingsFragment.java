/*
 * Lets the user choose between device time and bank time for displayed dates. The choice is stored
 * as the shared-preferences boolean "display_local_time", which defaults to true. onAttach
 * registers with the application for person updates and onDetach unregisters. onActivityCreated
 * loads the preferences and wires the check box before its first setButtonStates call reads them.
 * setButtonStates always redraws the box from the stored value, not from the widget's own state.
 */
package com.renverex.mobilebanking.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.actionbarsherlock.app.SherlockFragment;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.RevMobileApplication.OnPersonUpdatedListener;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.virgin.R;

public class TimeZoneSettingsFragment extends SherlockFragment implements
		OnPersonUpdatedListener {
	/**
	 * Arguments are set only for a non-null person, so with null, onCreate leaves mPerson unset
	 * until onActivityCreated.
	 */
	public static TimeZoneSettingsFragment newInstance(Person person) {
		TimeZoneSettingsFragment f = new TimeZoneSettingsFragment();

		if (person != null) {
			Bundle args = new Bundle();
			args.putSerializable("person", person);
			f.setArguments(args);
		}

		return f;
	}

	private Person mPerson;
	private CheckBox mTime;
	private SharedPreferences mPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mPerson = (Person) getArguments().getSerializable("person");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_time_zone_settings,
				container, false);

		mTime = (CheckBox) v.findViewById(R.id.time);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().setTitle(R.string.timezone);

		// Replaces any person taken from the arguments with the application's current one.
		mPerson = (Person) getActivity().getApplicationContext()
				.getSystemService("REV_Person");

		FontHelper.setRobotoFont(getActivity(), getView());

		mPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		mTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPreferences
						.edit()
						.putBoolean("display_local_time", mTime.isChecked())
						.commit();

				setButtonStates();
			}
		});

		setButtonStates();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set here on attach and switched back to the other-settings title in onDetach.
		activity.setTitle(R.string.timezone);
		RevMobileApplication app = (RevMobileApplication) activity
				.getApplicationContext();
		app.registerListener(this);
	}

	@Override
	public void onDetach() {
		getActivity().setTitle(R.string.other_settings);
		super.onDetach();
		RevMobileApplication app = (RevMobileApplication) getActivity()
				.getApplicationContext();
		app.unregisterListener(this);
	}

	@Override
	public void onPersonUpdated(Person person) {
		// Only the cached person changes; the box is still redrawn from the preference.
		mPerson = person;
		setButtonStates();
	}

	private void setButtonStates() {
		boolean local = mPreferences.getBoolean("display_local_time", true);

		mTime.setChecked(local);

	}
}
