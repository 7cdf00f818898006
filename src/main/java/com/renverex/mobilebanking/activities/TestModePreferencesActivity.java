package com.renverex.mobilebanking.activities;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.virgin.R;

/**
 * Test-mode screen for editing the server URL. Whatever is entered is saved as the application's
 * server URL when the screen is left with Back.
 */
public class TestModePreferencesActivity extends BaseActivity
{

	private EditText mApiUrlEditText;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_test_mode_preferences);


		// Correctly setting and tweaking the ActionBar appearance
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_actionbar_logo));


		// Setting the information panel text
		TextView informationPanelTextView = (TextView) findViewById(R.id.information_panel_text_view);
		informationPanelTextView.setText(getResources().getString(R.string.test_mode_preferences_information));


		// Setting the EditText for API URL with the current server URL
		mApiUrlEditText = (EditText) findViewById(R.id.test_mode_preferences_edit_text_api_url);
		// Prefilled with the URL currently in use, so leaving without edits keeps it
		// unchanged.
		mApiUrlEditText.setText(((RevMobileApplication) getApplicationContext()).getServerURL());



		// Applying custom roboto font to this activity view.
		FontHelper.setRobotoFont(this, getWindow().getDecorView().findViewById(android.R.id.content));
	}


	/**
	 * Setting a custom method when back button is pressed (or the action bar back button): the entered API URL is
	 * stored before leaving.
	 */
	@Override
	public void onBackPressed()
	{
		// Storing the new API Url as the server URL of the application
		((RevMobileApplication) getApplicationContext()).setServerURL(mApiUrlEditText.getText().toString());

		// The URL is stored before the default handling closes the screen.
		super.onBackPressed();
	}

	/**
	 * This will override the action bar back press and do the same as onBackPressed above
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every action-bar item acts as Back, so leaving through the action bar saves the URL too.
		onBackPressed();
		return true;
	}

}
