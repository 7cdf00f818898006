package com.renverex.mobilebanking.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.renverex.mobilebanking.fragments.RegistrationStepOneFragment;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.models.Commands.UsernameAndPasswordReset;
import com.renverex.mobilebanking.virgin.R;

/**
 * Hosts the card registration steps, starting with RegistrationStepOneFragment. The step fragments
 * share the reset data through the getter and setter.
 */
public class CardRegistrationActivity extends BaseActivity
{

	/**
	 * Null until a step stores a value.
	 */
	private UsernameAndPasswordReset mUsernameAndPasswordReset;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_card_registration);

		// Correctly setting and tweaking the ActionBar appearance
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_actionbar_logo));


		// Fragments are added to this specific screen. Fragments are responsible to provide the user interface that
		// can be displayed by the parent activity.
		// Here only the first step of the card registration is added.
		// Added only on first creation. After recreation the fragment manager restores the
		// current step itself, so adding it again would duplicate it.
		if (savedInstanceState == null)
		{
			RegistrationStepOneFragment registrationStepOneFragment = new RegistrationStepOneFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.card_registration_fragment_container, registrationStepOneFragment).commit();
		}


		// Applying custom roboto font to this activity view.
		FontHelper.setRobotoFont(this, getWindow().getDecorView().findViewById(android.R.id.content));
	}

	public UsernameAndPasswordReset getUsernameAndPasswordReset()
	{
		return mUsernameAndPasswordReset;
	}

	public void setUsernameAndPasswordReset(UsernameAndPasswordReset usernameAndPasswordReset)
	{
		this.mUsernameAndPasswordReset = usernameAndPasswordReset;
	}

}
