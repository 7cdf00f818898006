package com.renverex.mobilebanking.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.fragments.OperationResultDialog;
import com.renverex.mobilebanking.helpers.UI.ActivityHelper;
import com.renverex.mobilebanking.service.SessionManagerService;
import com.renverex.mobilebanking.virgin.R;

public class BaseActivity extends SherlockFragmentActivity{

	private ActivityHelper mActivityHelper;
	private ProgressDialog mProgressDialog;

	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mActivityHelper = new ActivityHelper(this);
		
    	//Just opened the activity, call this one
		getSupportFragmentManager();
		
		//Enables or disables logging of debug messages to LogCat.
		FragmentManager.enableDebugLogging(Log.LOGV);
		
		//Manipulate the actionbar
    	ActionBar actionBar = getSupportActionBar();

    	//Add the Up_Arrow on the left upper corner
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		actionBar.setIcon(getResources().getDrawable(R.drawable.program_features_new_actionbar_logo));
	}
	
	/**
	 * Tracks the resumed activity and performs a pending sign out.
	 */
	@Override
	protected void onResume() {
		if (Log.LOGV) Log.v("resume(" + this.getClass().getName() + ")");
		
		// activityResumed and activityPaused are called in pairs. Subclasses that override
		// onResume or onPause must call super to keep the tracking balanced.
		ActivityHelper.activityResumed(this);

		// A sign-out flagged while the app was in the background is carried out when any screen
		// resumes, and that screen is closed.
		if (ActivityHelper.isSignOutFlagActive(this)) {
			ActivityHelper.performSignOut(this, true);
			finish();
		}
		
		super.onResume();
	}
	
	/**
	 * Tracks the paused activity.
	 */
	@Override
	protected void onPause() {
		if (Log.LOGV) Log.v("pause(" + this.getClass().getName() + ")");
		ActivityHelper.activityPaused(this);
		super.onPause();
	}
	
	
	/**
	 * Restarts the session timer and closes the activity when the
	 * home button of the action bar is selected.
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		boolean bReturn;
		
		//every time an action on the action bar is performed, the session timer should 
		//reset itself
		SessionManagerService sessionManager = SessionManagerService.getInstance(this);
		// The session timer restarts before the item is handled, for every action-bar item
		// including Home.
		sessionManager.initOrRestartTime();
		
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	finish();
	    	
	    	bReturn = true;
	    	break;
	    default:
	    	bReturn = super.onOptionsItemSelected(item);
	    	break;
	    }
	    
	    return bReturn;
	}

	
	/**
	 * Shows a dialog with the specified title and message
	 * 
	 * @param title
	 *            - String for the alert dialog title
	 * @param information
	 *            String  for the alert dialog message
	 * @param operationResult
	 *            - Enum specifying the possible result of an operation
	 */
	public void showDialog(String title, String information,
			OperationResultDialog.OperationResult operationResult) {

		// Shows the alert dialog
		FragmentManager fragmentManager = getSupportFragmentManager();
		// A null result falls back to FAILURE. The overload that takes a listener passes the
		// result through unchanged.
		if (operationResult == null){
			operationResult = OperationResultDialog.OperationResult.FAILURE;
		}
		OperationResultDialog.newInstance(title, information,
				operationResult).show(fragmentManager, "fragment_dialog");

	}

	/**
	 * Shows a dialog with the specified title, message, and listeners
	 * 
	 * @param title
	 *            - String for the alert dialog title
	 * @param information
	 *            - String for the alert dialog message
	 * @param operationResult
	 *            - Enum specifying the possible result of an operation
	 * @param listener
	 *            - View.OnClickListener for the alert dialog's first
	 *            button
	 * @return the dialog shown
	 */
	public DialogFragment showDialog(String title, String information,
			OperationResultDialog.OperationResult operationResult,
			View.OnClickListener listener) {

		// Shows the alert dialog
		FragmentManager fragmentManager = getSupportFragmentManager();
		OperationResultDialog operationResultDialog = OperationResultDialog.newInstance(title, information,
				operationResult);
		operationResultDialog.setFirstButtonListener(listener);
		// Both showDialog overloads use the same fragment tag, "fragment_dialog".
		operationResultDialog.show(fragmentManager, "fragment_dialog");
		
		return operationResultDialog;
	}

	/**
	 * Replaces the fragment inside the specified container with the
	 * fragment open transition set through
	 * {@link FragmentTransaction#setTransition(int)}.
	 * 
	 * @param containerResourceId
	 *            - The id of the container to change the fragment inside
	 * @param newFragment
	 *            - The New Fragment to show
	 * @param animation
	 *            - Not used
	 * @param shouldAddToStack
	 *            - Whether the new fragment should be added to the back stack
	 *            
	 * @see FragmentTransaction#setTransition(int)
	 */	
	
	public void changeFragment(int containerResourceId, Fragment newFragment, Object animation, boolean shouldAddToStack) {
		FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
		
		// The animation argument is ignored, and every change uses the standard open transition.
		fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragTransaction.replace(containerResourceId, newFragment);
		
		if (shouldAddToStack) {
			// The entry is added to the back stack without a name, so Back undoes this replace.
			fragTransaction.addToBackStack(null);
		}
		
		fragTransaction.commit();
	}
	
	/**
	 * Hides the progress_message dialog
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
		// A new dialog is created only when none is showing. hideLoading dismisses the dialog but
		// keeps the reference.
		if ((mProgressDialog == null) || (!mProgressDialog.isShowing())){
			mProgressDialog = ProgressDialog.show(this, "", "Loading...");
		}
	}
	
}
