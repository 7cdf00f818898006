/*
 * Settings menu with three buttons, each opening a sub-settings fragment in place of the whole
 * content area, with a back-stack entry. A factory supplies either a person or the name of a
 * setting to open at once. onActivityCreated wires the buttons, sets their visibility, and then
 * clicks the target button on the caller's behalf, one time only. The fragment registers with the
 * application in onAttach for person updates, which refresh button visibility until onDetach
 * unregisters it.
 */
package com.renverex.mobilebanking.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.virgin.R;

public class OtherSettingsFragment extends SherlockFragment implements RevMobileApplication.OnPersonUpdatedListener {

	/* Instance Variables */
	private Person mPerson;
    /**
     * Setting to open automatically: "alerts", "yap" or "timezone"; consumed once in
     * onActivityCreated.
     */
    private String mTarget;

    /* Other Setting Buttons */
    private Button mAlerts;
    private Button mYap;
    private Button mTimezone;

	/**
	 * With a null person no Bundle is set, so getArguments() stays null and onCreate skips
	 * reading.
	 */
	public static OtherSettingsFragment newInstance (Person person) {
		OtherSettingsFragment f = new OtherSettingsFragment();

		// Supply person input as an argument.
		if (person != null) {
			Bundle args = new Bundle();
			args.putSerializable("person", person);
			f.setArguments(args);
		}

		return f;
	}

    /**
     * The target is stored with putSerializable; because the value is a String, onCreate can read
     * it back with getString.
     */
    public static OtherSettingsFragment newInstance (String target) {
        OtherSettingsFragment f = new OtherSettingsFragment();

        // Supply target input as an argument.
        if (target != null) {
            Bundle args = new Bundle();
            args.putSerializable("target", target);
            f.setArguments(args);
        }

        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Each factory sets only one key, so the other field is read as null.
			mPerson = (Person)getArguments().getSerializable("person");
            mTarget = getArguments().getString("target");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_other_settings, container, false);
        mAlerts = (Button) v.findViewById(R.id.alerts);
        mYap = (Button) v.findViewById(R.id.yap);
        mTimezone = (Button) v.findViewById(R.id.timezone);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.other_settings);
        // Replaces whatever person came from the arguments with the one held by the application's
        // "REV_Person" service.
        mPerson = (Person)getActivity().getApplicationContext().getSystemService("REV_Person");
		FontHelper.setRobotoFont(getActivity(), getView());
        // Each listener reads mPerson when clicked, not when created, so a person delivered later
        // through onPersonUpdated is passed to the sub-fragment.
        mAlerts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(android.R.id.content, TransactionAlertsFragment.newInstance(mPerson))
                        .addToBackStack(null)
                        .commit();
            }
        });
        mYap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(android.R.id.content, YapSettingsFragment.newInstance(mPerson))
                        .addToBackStack("yap_settings")
                        .commit();
            }
        });

        mTimezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(android.R.id.content, TimeZoneSettingsFragment.newInstance(mPerson))
                        .addToBackStack("timezone_settings")
                        .commit();
            }
        });
        setButtonStates();
        // The target is cleared both in the field and in the arguments, so a recreated fragment,
        // which gets the same arguments, does not open the setting again.
        if (mTarget != null) {
            selectSetting(mTarget);
            mTarget = null;
            getArguments().putString("target", null);
        }
	}

    /**
     * name must be non-null; an unknown name does nothing. performClick runs the same listener a
     * tap would.
     */
    public void selectSetting(String name) {
        if (name.equals("alerts")) {
            mAlerts.performClick();
        } else if (name.equals("yap")) {
            mYap.performClick();
        } else if (name.equals("timezone")) {
            mTimezone.performClick();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration on the application object is undone in onDetach, so updates stop once the
        // fragment leaves its activity.
        RevMobileApplication app = (RevMobileApplication)activity.getApplicationContext();
        app.registerListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        RevMobileApplication app = (RevMobileApplication)getActivity().getApplicationContext();
        app.unregisterListener(this);
    }

    @Override
    public void onPersonUpdated(Person person) {
        mPerson = person;
        setButtonStates();
    }

    /**
     * The alerts flag can only hide its button and never shows it again; the yap button is shown
     * only while the registration status is ACCEPTED, and a null person leaves its visibility
     * unchanged.
     */
    private void setButtonStates() {
        boolean alerts = getResources().getBoolean(R.bool.program_features_alerts);
        if (alerts == false) {
            mAlerts.setVisibility(View.GONE);
        }

        if (mPerson != null) {
            if (mPerson.getMobileRegistrationStatus() != Person.MobileRegistrationStatus.ACCEPTED) {
                mYap.setVisibility(View.GONE);
            } else {
                mYap.setVisibility(View.VISIBLE);
            }
        }
    }

}
