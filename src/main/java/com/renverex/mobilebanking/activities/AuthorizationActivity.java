package com.renverex.mobilebanking.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.fragments.LoginFragment;
import com.renverex.mobilebanking.fragments.OperationResultDialog;
import com.renverex.mobilebanking.helpers.UI.ActivityHelper;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.adapters.AdsPagerAdapter;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.models.DataTypes.Program;
import com.renverex.mobilebanking.service.SessionManagerService;
import com.renverex.mobilebanking.virgin.R;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Handles the authentication and authorization of the user through its fragments,
 * starting with the {@link LoginFragment}, and then opens the accounts screen
 * through {@link #showAccountsActivity()}.
 * */
public class AuthorizationActivity extends FragmentActivity {
	
	private static AuthorizationActivity sInstance;
	private ProgressDialog mProgressDialog;
	private RequestManager mRequestManager;
	private ActivityHelper mActivityHelper;
	private Dialog mSplashDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// sInstance is static and set only at the end of onCreate. So the splash shows only for
		// the first instance in the process and never on recreation.
		if (sInstance == null && savedInstanceState == null) {
			showSplashScreen();
		}
		setContentView(R.layout.activity_authentication);
		
		mActivityHelper = new ActivityHelper(this);

		mRequestManager = 
				(RequestManager)getApplicationContext().getSystemService(RevMobileApplication.REQUEST_MANAGER);
		
		//Start add a LoginFragment to the container
		LoginFragment loginFormFragment = new LoginFragment();
		// On recreation the fragment manager restores the existing LoginFragment, so adding it
		// again would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.authentication_secondary_fragment_container,
							loginFormFragment).commit();
		}
		FontHelper.setRobotoFont(this, getWindow().getDecorView().findViewById(android.R.id.content));
		
		//START ViewPager
		ViewPager pager = (ViewPager) findViewById(R.id.view_pager_for_ads);
		AdsPagerAdapter adapter = new AdsPagerAdapter(this);
        pager.setAdapter(adapter);
        
        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.paginator_for_ads);
        indicator.setViewPager(pager);
        //END ViewPager
		
		sInstance = this;
	}

	@Override
	protected void onResume() {
		hideLoading();
		boolean showDialog = getIntent().getBooleanExtra("showSignOutDialog", false);
		if (showDialog) {
			Resources res = getResources();
			mActivityHelper.showDialog(
				res.getString(R.string.alert_title_failed_operation),
				res.getString(R.string.alert_message_sign_out_perform),
				OperationResultDialog.OperationResult.FAILURE);

			// The extra is cleared after the dialog is shown, so later resumes with the same
			// intent don't show it again.
			getIntent().putExtra("showSignOutDialog", false);
		}
		// Clears any pending sign-out here, so BaseActivity.onResume does not sign out again once
		// the login screen is showing.
		ActivityHelper.resetSignOutFlag(this);
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent() in onResume would keep returning the old intent and miss
		// a new sign-out flag.
		setIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// A splash still showing goes with the activity, so its window is not leaked.
		removeSplashScreen();
		super.onDestroy();
	}

	/**
	 * Removes the Dialog that shows the splash screen
	 */
	protected void removeSplashScreen() {
		if (mSplashDialog != null) {
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}
	}

	/**
	 * Shows the splash screen over the full Activity
	 */
	protected void showSplashScreen() {
		mSplashDialog = new Dialog(this, com.slidingmenu.lib.R.style.Theme_Sherlock_Light_NoActionBar);
		mSplashDialog.setContentView(R.layout.dialog_splash);
		mSplashDialog.setCancelable(false);
		mSplashDialog.show();

		// The splash closes after 3000 ms. removeSplashScreen clears the field, so a second call
		// does nothing.
		final int splashTime = 3000;
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeSplashScreen();
			}
		}, splashTime);
	}

	/**
	 * Shows a dialog with the specified title and message inside.
	 * This should only be used if custom title and message are specified. 
	 * @param title String for the dialog's title
	 * @param information String for the dialog's message
	 * @param operationResult {@link OperationResultDialog.OperationResult}
	 * 			Enum specifying the possible result of an operation
	 */
	public void showDialog(String title, String information,
			OperationResultDialog.OperationResult operationResult) {
		mActivityHelper.showDialog(title, information, operationResult);
	}

	/**
	 * Shows a dialog with the specified title, message, and listener inside.
	 * This should only be used if a custom title, message, and listener
	 * are specified. 
	 * @param title String for the dialog's title
	 * @param information String for the dialog's message
	 * @param operationResult {@link OperationResultDialog.OperationResult}
	 * 			Enum specifying the possible result of an operation
	 * @param listener View.OnClickListener for the dialog's 1st button
	 */
	public void showDialog(String title, String information,
			OperationResultDialog.OperationResult operationResult,
			View.OnClickListener listener) {

		// Shows the alert dialog
		mActivityHelper.showDialog(title, information, operationResult, listener);
	}

	/**
	 * Shows a new fragment in this activity's fragment container
	 * 
	 * @param containerResourceId
	 *            - The id of the container to change the fragment inside
	 * @param newFragment
	 *            - The New Fragment to show
	 * @param animation
	 *            - Indicates what type of transition animation
	 *            will play
	 * @param shouldAddToStack
	 *            - Whether the new fragment should be added to the back stack
	 */
	public void changeFragment(int containerResourceId, Fragment newFragment,
			ActivityHelper.ChangeFragmentAnimation animation, boolean shouldAddToStack) {
		mActivityHelper.changeFragment(containerResourceId, newFragment, 
				animation, shouldAddToStack);
	}

	/**
	 * Hides the progress dialog
	 */
	public void hideLoading() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Shows the progress_message dialog while the task is running
	 */
	public void showLoading() {
		// A new dialog is created only when none is showing, so repeated calls don't stack
		// dialogs. hideLoading keeps the reference, which is why isShowing is checked.
		if ((mProgressDialog == null) || (!mProgressDialog.isShowing())) {
			mProgressDialog = ProgressDialog.show(
					AuthorizationActivity.this, "", "Loading..");
		}
	}

	/**
	 * Shows the AccountsActivity when authentication and authorization is successful
	 */
	public void showAccountsActivity() {
		//First make the "me" call
		mRequestManager.me(new RequestManager.RequestManagerResponseHandler() {
			
			@Override
			public void onSuccess(Object object) {
				if (Log.LOGV) Log.v("Person response: " + object.toString());

				Gson gson = new GsonBuilder().create();
				final Person person = gson.fromJson(object.toString(), Person.class);
				
				((RevMobileApplication)getApplicationContext()).setPerson(person);
				
				//Then make "program" call with the program id specified in the link found in "person"
				mRequestManager.program(person.accounts[0].links.program, new RequestManager.RequestManagerResponseHandler() {
					
					@Override
					public void onSuccess(Object object) {
						if (Log.LOGV) Log.v("Program response: " + object.toString());
						
						Gson gson = new GsonBuilder().create();
						final Program program = gson.fromJson(object.toString(), Program.class);
						
						((RevMobileApplication)getApplicationContext()).setProgram(program);

						// The menu opens only after both person and program are stored in the
						// application. The session timer starts after that.
						Intent i = new Intent(AuthorizationActivity.this, BaseMenuActivity.class);
						startActivity(i);
						initializeTimer();
						hideLoading();
						
					}
					
					@Override
					public void onStart() { }
					
					@Override
					public void onFinish() { }
					
					@Override
					public void onFailure(String errorTitle, String errorMessage) {
						hideLoading();
						if (Log.LOGV) Log.e("Getting the program failed: " + errorTitle + ", " + errorMessage);
						showDialog(errorTitle, errorMessage, OperationResultDialog.OperationResult.FAILURE);
					}
				});
			}
			
			@Override
			public void onStart() { 
				showLoading();
			}
			
			@Override
			public void onFinish() { }
			
			@Override
			public void onFailure(String errorTitle, String errorMessage) {

				if (Log.LOGV) Log.e("Person failed: " + errorTitle + ": " + errorMessage);

				hideLoading();
				showDialog(errorTitle, errorMessage, OperationResultDialog.OperationResult.FAILURE);
			}
		});
	}
	
	/**
	 * Sets the authorization status to true,
	 * initializes the start time, and begins the timer.
	 */
	private void initializeTimer() {
		// Sets the start time
		SessionManagerService sessionManager = SessionManagerService.getInstance(this);
		sessionManager.setAuthorizeFlag(true);
		sessionManager.initOrRestartTime();
	}
	
	/**
	 * Changes the fragment to the login fragment when the sign out is success.
	 */
	public static void changeToLoginFragment (){
		// This does nothing until an AuthorizationActivity has been created in this process. After
		// that it acts on the last created instance.
		if (sInstance != null) {
			sInstance.changeFragment(R.id.authentication_secondary_fragment_container, new LoginFragment(), 
					ActivityHelper.ChangeFragmentAnimation.NONE, false);
		}
	}
}
