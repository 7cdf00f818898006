/*
 * Wraps a FragmentActivity so callers can swap fragments in a container and show
 * OperationResultDialog instances through its support FragmentManager. Static helpers sign the
 * user out and keep two shared flags: whether an activity is visible and whether a sign-out is
 * pending. Both flags are booleans in one SharedPreferences file opened in multi-process mode, and
 * every static reader and writer uses the same file and keys. Nothing here clears a flag by
 * itself, so callers pair activityResumed with activityPaused and activeSignOutFlag with
 * resetSignOutFlag.
 */
package com.renverex.mobilebanking.helpers.UI;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.renverex.mobilebanking.activities.AuthorizationActivity;
import com.renverex.mobilebanking.fragments.OperationResultDialog;
import com.renverex.mobilebanking.service.SessionManagerService;

public class ActivityHelper {
    public static enum ChangeFragmentAnimation { FADE, SLIDE, NONE };
    /**
     * Activity whose support FragmentManager backs every fragment transaction and dialog the
     * instance methods start.
     */
    private FragmentActivity mFragmentActivity;


    public ActivityHelper(FragmentActivity fragmentActivity) {
        mFragmentActivity = fragmentActivity;
    }

    public void changeFragment(int containerResourceId,
                               Fragment newFragment, ChangeFragmentAnimation animation,
                               boolean shouldAddToStack) {
        // Replaces whatever fragment currently sits in containerResourceId with newFragment, using
        // the standard open transition.
        FragmentTransaction transaction = mFragmentActivity.getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(containerResourceId, newFragment);

        // With a back-stack entry, the Back button reverses the replacement; without one, the old
        // fragment is removed for good.
        if (shouldAddToStack) {
            transaction.addToBackStack(null);
        }

        // commit schedules the transaction to run later on the main thread, so the new fragment is
        // not yet attached when this method returns.
        transaction.commit();
    }

    /**
     * show the result dialog
     * @param title  the title of the dialog, null if no title needed
     * @param information the information to show
     * @param operationResult the result of the action
     */
    public void showDialog(String title, String information, OperationResultDialog.OperationResult operationResult) {
        FragmentManager fragmentManager = mFragmentActivity.getSupportFragmentManager();
        OperationResultDialog operationResultDialog = new OperationResultDialog(title, information, operationResult);
        // Uses the same "fragment_dialog" tag as the listener overload below.
        operationResultDialog.show(fragmentManager, "fragment_dialog");
    }

    /**
     * Show dialog with a listener attached to the first button.
     * @param title  the title of the dialog, null if no title needed
     * @param information the information to show
     * @param operationResult the result of the action
     * @param buttonListener the listener for the first button.
     */
    public DialogFragment showDialog(String title, String information,
                                     OperationResultDialog.OperationResult operationResult,
                                     View.OnClickListener buttonListener) {

        FragmentManager fragmentManager = mFragmentActivity.getSupportFragmentManager();
        OperationResultDialog operationResultDialog = new OperationResultDialog(title, information, operationResult);
        operationResultDialog.setFirstButtonListener(buttonListener);
        operationResultDialog.show(fragmentManager, "fragment_dialog");
        // Returned so the caller can dismiss the dialog later, for example from inside
        // buttonListener.
        return operationResultDialog;
    }

    /**
     * Stops the session timer before bringing up AuthorizationActivity, and passes
     * showSignOutDialog as an extra of the same name for that screen to read.
     */
    public static void performSignOut(Context context, boolean showSignOutDialog) {
        SessionManagerService.getInstance(context).CancelTime();     // Turn off the session timer

        // Launching the login screen to resume authentication...
        Intent i = new Intent(context, AuthorizationActivity.class);
        // If AuthorizationActivity already exists in the task, CLEAR_TOP closes the activities
        // above it instead of stacking a second copy on top.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("showSignOutDialog", showSignOutDialog);
        context.startActivity(i);
    }



    /**
     * One preferences file and two keys shared by all the static flag methods below; renaming any
     * of them loses values that were already saved.
     */
    private static final String PREF_FILE_NAME = "rev";
    private static final String PREF_PROPERTY_ACTIVITY_VISIBLE = "activityVisible";
    private static final String PREF_PROPERTY_SIGN_OUT = "signOut";

    public static boolean isActivityVisible(Context context)
    {
        // Multi-process mode reloads the file when it is opened, so a value written from another
        // process of the app is seen here.
        SharedPreferences sharedPreferences = context.getSharedPreferences(ActivityHelper.PREF_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean(PREF_PROPERTY_ACTIVITY_VISIBLE, true); // We need to assume the app starts in the active state so set the default to true
    }

    public static boolean isSignOutFlagActive(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ActivityHelper.PREF_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean(PREF_PROPERTY_SIGN_OUT, false);
    }

    public static void activityResumed(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ActivityHelper.PREF_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_PROPERTY_ACTIVITY_VISIBLE, true);
        // commit writes synchronously, so a read right after this call already sees the new value.
        editor.commit();
    }

    public static void activityPaused(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ActivityHelper.PREF_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_PROPERTY_ACTIVITY_VISIBLE, false);
        editor.commit();
    }

    public static void activeSignOutFlag(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ActivityHelper.PREF_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_PROPERTY_SIGN_OUT, true);
        // The flag is persisted, so it stays true across restarts until resetSignOutFlag is
        // called.
        editor.commit();
    }

    public static void resetSignOutFlag(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ActivityHelper.PREF_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_PROPERTY_SIGN_OUT, false);
        editor.commit();
    }
}
