package com.renverex.mobilebanking.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.renverex.mobilebanking.fragments.ValidUsernameFragment;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.virgin.R;

/**
 * Hosts the password reset flow, starting with ValidUsernameFragment.
 */
public class ResetPasswordActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		setContentView (R.layout.activity_forgot_password);

		// Correctly setting and tweaking the ActionBar appearance
		ActionBar actionBar = getSupportActionBar ();
		actionBar.setDisplayShowTitleEnabled (false);
		actionBar.setBackgroundDrawable (this.getResources ().getDrawable (R.drawable.bg_actionbar_logo));


		// Fragments are added to this specific screen. Fragments are responsible to provide the user interface that
		// can be displayed by the parent activity.
		// For this specific case, we use only one fragment, that is the first of the password reset process.
		// Added only on first creation, because the fragment manager restores the fragment
		// after recreation.
		if (savedInstanceState == null)
		{
			ValidUsernameFragment validUsernameFragment = new ValidUsernameFragment ();
			getSupportFragmentManager ().beginTransaction ().add (R.id.forgot_password_fragment_container, validUsernameFragment).commit ();
		}


		// Applying custom roboto font to this activity view.
		FontHelper.setRobotoFont (this, getWindow ().getDecorView ().findViewById (android.R.id.content));
	}
}
