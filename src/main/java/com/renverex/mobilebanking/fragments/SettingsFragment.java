/*
 * Inflates the settings tab and gives each button its click action. setLaunchListener binds a
 * button to an intent for OtherSettingsActivity that carries an optional launch value. The mailing
 * address button instead asks the host BaseMenuActivity to swap its fragment container.
 * onActivityCreated then sets the title and fonts, once the view exists and the activity is
 * attached.
 */
package com.renverex.mobilebanking.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.renverex.mobilebanking.activities.BaseMenuActivity;
import com.renverex.mobilebanking.activities.OtherSettingsActivity;
import com.renverex.mobilebanking.helpers.UI.ActivityHelper;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.virgin.R;

/**
 * Settings tab of the side menu. Contact info, username, password and other settings open in
 * OtherSettingsActivity; the mailing address is pushed inside the tab. The screens read the person
 * from the application, so the "person" argument is not read here.
 */
public class SettingsFragment extends SherlockFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        setLaunchListener((Button) v.findViewById(R.id.settings_contact_info), OtherSettingsActivity.LAUNCH_CONTACT_INFO);
        setLaunchListener((Button) v.findViewById(R.id.settings_change_username), OtherSettingsActivity.LAUNCH_CHANGE_USERNAME);
        setLaunchListener((Button) v.findViewById(R.id.settings_change_password), OtherSettingsActivity.LAUNCH_CHANGE_PASSWORD);
        setLaunchListener((Button) v.findViewById(R.id.settings_other_settings), null);

        Button mailingAddress = (Button) v.findViewById(R.id.settings_mailing_address);
        // The host is cast to BaseMenuActivity when the button is clicked, so this fragment only
        // works inside that activity; anywhere else the click throws ClassCastException.
        mailingAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseMenuActivity) getActivity()).changeFragment(R.id.fragment_container, new MailingAddressFragment(),
                        ActivityHelper.ChangeFragmentAnimation.SLIDE, true);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here and not in onCreateView because getView() only returns the inflated layout
        // after onCreateView has returned.
        getActivity().setTitle(R.string.settings);
        FontHelper.setRobotoFont(getActivity(), getView());
    }

    /**
     * The button opens OtherSettingsActivity; a null launch value shows only its other settings.
     */
    private void setLaunchListener(Button button, final String launch) {
        // launch is final so the anonymous listener can capture it; each call makes a separate
        // listener that holds its own value.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), OtherSettingsActivity.class);
                // With no extra, OtherSettingsActivity's getStringExtra returns null and no screen
                // is pushed above its base list.
                if (launch != null) {
                    i.putExtra(OtherSettingsActivity.EXTRA_LAUNCH, launch);
                }
                startActivity(i);
            }
        });
    }
}
