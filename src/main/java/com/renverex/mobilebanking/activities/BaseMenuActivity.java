/*
 * Hosts the signed-in screens behind a sliding side menu. Its four rows open the accounts,
 * settings and help fragments or sign the user out. onCreate builds the menu, reads the signed-in
 * Person from the application context, and shows either the accounts tab or the tab saved in the
 * instance state. selectTab swaps fragments in R.id.fragment_container, and each selection change
 * rebuilds the menu rows so their active flags follow mSelectedIndex. onResume and onPause report
 * to ActivityHelper, and on resume ActivityHelper's sign-out flag can close the activity.
 */
package com.renverex.mobilebanking.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.fragments.AccountViewFragment;
import com.renverex.mobilebanking.fragments.OperationResultDialog;
import com.renverex.mobilebanking.fragments.SettingsFragment;
import com.renverex.mobilebanking.fragments.SupportFragment;
import com.renverex.mobilebanking.helpers.UI.ActivityHelper;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.adapters.MenuAdapter;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.service.SessionManagerService;
import com.renverex.mobilebanking.virgin.R;
import com.renverex.mobilebanking.widget.ProfileDrawable;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaseMenuActivity extends SlidingFragmentActivity
{

	protected ListView mMenuList; 
	/**
	 * Index of the highlighted menu row, saved under "selectedIndex" so recreation returns to the
	 * same tab.
	 */
	private int mSelectedIndex;

	/**
	 * These values double as list positions: setupMenu must add rows in this order, because the
	 * click listener passes the row position straight to selectTab.
	 */
	public static final int MENU_ACCOUNTS = 0; 
	public static final int MENU_SETTINGS = 1; 
	public static final int MENU_HELP = 2; 
	public static final int MENU_LOGOUT = 3; 

	/**
	 * Created by showLoading and kept so hideLoading can dismiss it.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * One menu tab: the fragment class to instantiate, its arguments and the instance last used,
	 * keyed by tag, which as a string is also the fragment-manager tag.
	 */
	private class TabInfo { 
		Integer tag; 
		Class clazz; 
		Fragment fragment; 
		Bundle args; 

		TabInfo(Integer tag, Class clazz, Bundle args) { 
			this.tag = tag; 
			this.clazz = clazz; 
			this.args = args; 
		} 
	} 

	/**
	 * Filled by setupMenu, which replaces every entry with a fresh TabInfo on each rebuild, so
	 * selectTab refetches the fragment from the fragment manager rather than trusting the stored
	 * reference.
	 */
	private Map<Integer, TabInfo> mTabs = new HashMap<Integer, TabInfo>(); 
	/**
	 * Tab currently on screen, or null before the first selection or once its fragment is gone
	 * from the manager.
	 */
	private TabInfo mLastTab = null; 


	protected Person mPerson;

	private ActivityHelper mActivityHelper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AuthorizationActivity.changeToLoginFragment();
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_base);

		// The menu layout must be in place before setupMenu looks up R.id.menu_list and setUser
		// looks up the name and photo views.
		setBehindContentView(R.layout.sliding_menu);

		SlidingMenu sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.menu_offset);
		sm.setFadeDegree(0.35f);

		ActionBar actionBar = getSupportActionBar ();
		// The home button toggles the sliding menu in onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled (true);
		actionBar.setIcon(getResources().getDrawable(R.drawable.program_features_new_actionbar_logo));

		setupMenu();

		//set user data
		Person p = (Person)getApplicationContext().getSystemService("REV_Person");
		// finish() only schedules closing, so the rest of onCreate still runs.
		if (p == null)
		{
			finish ();
		}
		setUser (p);

		// First creation shows accounts; after recreation the saved index is restored and
		// reselected.
		if (savedInstanceState == null)
			selectTab(MENU_ACCOUNTS);
		else
		{
			mSelectedIndex = savedInstanceState.getInt("selectedIndex");
			selectTab(mSelectedIndex);
		}
		mActivityHelper = new ActivityHelper(this);
	}

	@Override
	protected void onResume()
	{
		if (Log.LOGV)
			Log.v ("resume(" + getClass ().getName () + ")");

		// The avatar is refreshed on every resume, not only at creation.
		updateAvatar ();

		ActivityHelper.activityResumed (this);
		if (ActivityHelper.isSignOutFlagActive (this))
		{
			ActivityHelper.performSignOut (this, true);
			finish ();
		}
		super.onResume ();
	}

	@Override
	protected void onPause()
	{
		if (Log.LOGV)
			Log.v ("pause(" + getClass ().getName () + ")");

		ActivityHelper.activityPaused (this);
		super.onPause ();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("selectedIndex", mSelectedIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		SessionManagerService.getInstance (this).initOrRestartTime ();
		switch (item.getItemId ())
		{
			// The home icon opens or closes the menu rather than navigating up.
			case android.R.id.home:
				toggle();
				return true;
			default:
				return super.onOptionsItemSelected (item);
		}
	}

	/**
	 * Stores the person that setupMenu puts into the settings arguments; with null only the field
	 * is cleared and the menu views keep their contents.
	 */
	public void setUser (final Person person)
	{
		mPerson = person;
		if (person != null)
		{
			TextView textView = (TextView) findViewById (R.id.menu_user_name);
			if (textView != null)
			{
				textView.setText (person.getName ());
				FontHelper.setRobotoFont(this, textView);
			}

			// The bitmap arrives through a callback, wrapped in a ProfileDrawable with the small
			// profile stroke as its border.
			person.getAvatar (this,
					new Person.BitmapHandler ()
					{
						@Override
						public void handleBitmap (Bitmap bitmap)
						{
							ImageView imageView = (ImageView) findViewById (R.id.menu_user_photo);
							float borderWidth = getResources ().getDimension (R.dimen.profile_small_stroke);
							ProfileDrawable drawable = new ProfileDrawable (bitmap, borderWidth);
							imageView.setImageDrawable (drawable);
						}
					}
					);
		}
	}

	public void updateAvatar ()
	{

		// Draws the photo the same way as setUser; mPerson must already be set.
		mPerson.updateAvatar (this,
				new Person.BitmapHandler ()
				{
					@Override
					public void handleBitmap (Bitmap bitmap)
					{
						ImageView imageView = (ImageView) findViewById (R.id.menu_user_photo);
						float borderWidth = getResources ().getDimension (R.dimen.profile_small_stroke);
						ProfileDrawable drawable = new ProfileDrawable (bitmap, borderWidth);
						imageView.setImageDrawable (drawable);
					}
				}
				);
	}

	/**
	 * Changing the selection rebuilds the whole menu so its active flags and list position match.
	 */
	public void setSelectedMenuItem (int selected)
	{
		mSelectedIndex = selected;
		setupMenu ();
	}

	public int getSelectedMenuItem ()
	{
		return mSelectedIndex;
	}

	private void setupMenu ()
	{
		// Builds four rows in fixed order: accounts, settings, help and logout. Each row is a map
		// holding an image resource id, a label and an active flag stored as the string "true" or
		// "false".
		this.mMenuList = (ListView) findViewById (R.id.menu_list);

		String[] from = {"image", "text"};
		int[] to = {R.id.image, R.id.text};
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>> ();


		HashMap<String, String> map = new HashMap<String, String> ();
		map.put ("image", String.valueOf (R.drawable.icn_menu_accounts));
		map.put ("text", getString (R.string.accounts));
		map.put ("active", (mSelectedIndex == MENU_ACCOUNTS) + "");

		items.add (map);

		TabInfo account = new TabInfo(MENU_ACCOUNTS, AccountViewFragment.class, new Bundle());
		mTabs.put(MENU_ACCOUNTS, account);		

		map = new HashMap<String, String> ();
		map.put ("image", String.valueOf (R.drawable.icn_menu_settings));
		map.put ("text", getString (R.string.settings));
		map.put ("active", (mSelectedIndex == MENU_SETTINGS) + "");

		items.add (map);

		Bundle args = new Bundle();
		// The person is taken at each rebuild. The first build in onCreate runs before setUser,
		// and later rebuilds pick up the person.
		args.putSerializable("person", mPerson);

		TabInfo settings = new TabInfo(MENU_SETTINGS, SettingsFragment.class, args);
		mTabs.put(MENU_SETTINGS, settings);		

		map = new HashMap<String, String> ();
		map.put ("image", String.valueOf (R.drawable.icn_menu_help));
		map.put ("text", getString (R.string.help));
		map.put ("active", (mSelectedIndex == MENU_HELP) + "");

		items.add (map);

		TabInfo support = new TabInfo(MENU_HELP, SupportFragment.class, new Bundle());
		mTabs.put(MENU_HELP, support);		

		map = new HashMap<String, String> ();
		map.put ("image", String.valueOf (R.drawable.icn_menu_logout));
		map.put ("text", getString (R.string.logout));
		map.put ("active", (mSelectedIndex == MENU_LOGOUT) + "");

		// Logout gets no TabInfo, because its click is handled before selectTab.
		items.add (map);


		MenuAdapter adapter = new MenuAdapter (this, items, R.layout.menu_row, from, to);
		mMenuList.setAdapter (adapter);
		mMenuList.setSelection (mSelectedIndex);
		mMenuList.setOnItemClickListener (new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick (AdapterView<?> parent, View v, int position, long id)
			{
				// Position equals the menu constant. For example, tapping the fourth row (position
				// 3) signs out, and the second row (position 1) opens settings.
				if (position == MENU_LOGOUT)
				{
					ActivityHelper.performSignOut (BaseMenuActivity.this, false);
					finish ();
				}
				else
					selectTab(position);
			}
		}
				);
	}

	/**
	 * When the tab is already on screen this only closes the menu. Otherwise it clears the back
	 * stack, rebuilds the menu, detaches the shown fragment, and attaches the tab's existing
	 * fragment or creates one.
	 */
	private void selectTab(Integer position)
	{
		TabInfo newTab = mTabs.get(position);
		// A remembered tab whose fragment has left the manager, for instance after back popped it,
		// is forgotten so the tab is rebuilt.
		if(mLastTab != null && getSupportFragmentManager().findFragmentByTag(String.valueOf(mLastTab.tag)) == null)
			mLastTab = null;
		if(mLastTab == null || mLastTab.tag != newTab.tag)
		{
			FragmentManager fm = getSupportFragmentManager();
			// Popping every entry returns the container to accounts, the one tab added without a
			// back-stack entry.
			while(fm.getBackStackEntryCount() > 0)
				fm.popBackStackImmediate();
			// This rebuild replaces the TabInfo objects in mTabs, but newTab was fetched earlier
			// and remains the one used below.
			setSelectedMenuItem(position);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// The pops above re-attach the accounts fragment and remove a popped tab's fragment, so
			// the fragment to hide and the one to reuse are taken from the manager.
			Fragment shown = fm.findFragmentById(R.id.fragment_container);
			newTab.fragment = fm.findFragmentByTag(String.valueOf(newTab.tag));
			if(shown != null && shown != newTab.fragment)
				ft.detach(shown);
			if(newTab != null)
			{
				if(newTab.fragment == null)
				{
					newTab.fragment = Fragment.instantiate(this, newTab.clazz.getName(), newTab.args);
					ft.add(R.id.fragment_container, newTab.fragment, String.valueOf(newTab.tag));
				}
				else
				{
					ft.attach(newTab.fragment);
				}
			}
			// Settings and help go on the back stack, so back from them returns to accounts, the
			// base tab.
			if(position != MENU_ACCOUNTS)
				ft.addToBackStack("tab");
			mLastTab = newTab;
			ft.commit();
			// Running the transaction now makes the fragment findable by tag on the next selectTab
			// call.
			getSupportFragmentManager().executePendingTransactions();
		}
		// The menu closes in every case, including reselecting the current tab.
		showContent();
	}


	/**
	 * Dialog and fragment-change calls forward to the ActivityHelper created in onCreate.
	 */
	public void showDialog(String title, String information, OperationResultDialog.OperationResult operationResult)
	{
		mActivityHelper.showDialog(title, information, operationResult);
	}
	public void showDialog(String title, String information, OperationResultDialog.OperationResult operationResult, View.OnClickListener listener)
	{
		mActivityHelper.showDialog(title, information, operationResult, listener);
	}


	public void changeFragment(int container, Fragment fragment, ActivityHelper.ChangeFragmentAnimation animation, boolean addToBackStack)
	{
		mActivityHelper.changeFragment(container, fragment, animation, addToBackStack);
	}


	public void hideLoading()
	{
		if(mProgressDialog != null)
			mProgressDialog.dismiss();		
	}

	/**
	 * A new dialog is created only when none is showing, so repeated calls leave a single dialog.
	 */
	public void showLoading()
	{
		if(mProgressDialog == null || !mProgressDialog.isShowing())
		{
			mProgressDialog = ProgressDialog.show(BaseMenuActivity.this, "", "Loading..");
		}
	}




}
