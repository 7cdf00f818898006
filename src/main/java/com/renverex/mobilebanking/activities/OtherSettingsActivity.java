/*
 * Builds a two-level settings stack on first creation. The person is read from the application's
 * "REV_Person" system service and handed to the fragments that take it. The base fragment is
 * committed first with no back stack entry. The screen named by the launch extra, if any, then
 * replaces it in a second transaction that is added to the back stack, so Back from that screen
 * shows the base list instead of closing the activity.
 */
package com.renverex.mobilebanking.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.renverex.mobilebanking.fragments.ChangeUserNameFragment;
import com.renverex.mobilebanking.fragments.ChangeUserPasswordFragment;
import com.renverex.mobilebanking.fragments.ContactInfoFragment;
import com.renverex.mobilebanking.fragments.OtherSettingsFragment;
import com.renverex.mobilebanking.fragments.YapEnrollFragment;
import com.renverex.mobilebanking.models.DataTypes.Person;

/**
 * Shows OtherSettingsFragment. The optional "launch" extra names one screen that is pushed above
 * it on the back stack, the same way OtherSettingsFragment opens its own screens.
 */
public class OtherSettingsActivity extends BaseActivity {

    public static final String EXTRA_LAUNCH = "launch";
    public static final String LAUNCH_YAP_ENROLL = "yapenroll";
    public static final String LAUNCH_CONTACT_INFO = "contactinfo";
    public static final String LAUNCH_CHANGE_USERNAME = "changeusername";
    public static final String LAUNCH_CHANGE_PASSWORD = "changepassword";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity keeps the fragments and back stack the manager restored.
        if (savedInstanceState != null) {
            return;
        }

        Person person = (Person) getApplicationContext().getSystemService("REV_Person");

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, OtherSettingsFragment.newInstance(person))
                .commit();

        // getStringExtra gives null when the intent has no launch extra, as from the Other
        // settings button, and getLaunchedFragment turns that into null.
        Fragment launched = getLaunchedFragment(getIntent().getStringExtra(EXTRA_LAUNCH), person);
        if (launched != null) {
            getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(android.R.id.content, launched)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Unknown or missing values give null, and only OtherSettingsFragment is shown.
     */
    private Fragment getLaunchedFragment(String launch, Person person) {
        // Each test calls equals on the constant, so a null launch falls through every branch
        // without a NullPointerException; for example "changepassword" reaches the fourth branch.
        if (LAUNCH_YAP_ENROLL.equals(launch)) {
            return YapEnrollFragment.newInstance(person);
        } else if (LAUNCH_CONTACT_INFO.equals(launch)) {
            // Only YapEnrollFragment gets the person; these three are built without arguments.
            return new ContactInfoFragment();
        } else if (LAUNCH_CHANGE_USERNAME.equals(launch)) {
            return new ChangeUserNameFragment();
        } else if (LAUNCH_CHANGE_PASSWORD.equals(launch)) {
            return new ChangeUserPasswordFragment();
        }
        return null;
    }
}
