/*
 * Shows one account in history, currencies and cards tabs, switched by buttons that swap fragments
 * in R.id.fragment_container. The account comes from the launching intent. The cards tab is
 * offered only for customer accounts, and the currencies tab only when account_type_general is
 * false and the account is not a savings account. updateAccount refetches the account from its
 * self link and passes the parsed copy to each registered OnAccountChangeListener. Back presses go
 * to the currencies fragment first, then unwind the back stack before closing.
 */
package com.renverex.mobilebanking.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.fragments.CurrenciesFragment;
import com.renverex.mobilebanking.fragments.HistoryFragment;
import com.renverex.mobilebanking.fragments.ManageCardsFragment;
import com.renverex.mobilebanking.fragments.TransactionDetailFragment;
import com.renverex.mobilebanking.helpers.UI.ActivityHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.DataTypes.CustomerAccount;
import com.renverex.mobilebanking.models.DataTypes.HistoryEntry;
import com.renverex.mobilebanking.virgin.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ManageAccountActivity extends BaseActivity
{
    private HistoryFragment mHistoryFragment;
    private CurrenciesFragment mCurrencyFragment;
    private ManageCardsFragment mManageCardsFragment;
    private CustomerAccount mAccount;
    private Button mHistoryButton;
    private Button mCurrencyButton;
    private Button mCardButton;
    private static final int TAB_HISTORY = 0;
    private static final int TAB_CURRENCIES = 1;
    private static final int TAB_CARDS = 2;
    private List<OnAccountChangeListener> mListeners;
    /**
     * -1 means no tab yet, so the first setSelectedTab call always switches.
     */
    private int mSelectedTab = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Created first, because fragments that the system recreates register in super.onCreate.
        mListeners = new ArrayList<>();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_account);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        // The "account" extra must be present: objectType and links are read from it below.
        mAccount = (CustomerAccount) getIntent().getSerializableExtra("account");

        setTitle(R.string.manage_account);

        mHistoryButton = (Button) findViewById(R.id.history);
        mCurrencyButton = (Button) findViewById(R.id.currencies);
        mCardButton = (Button) findViewById(R.id.cards);

        mHistoryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setSelectedTab(TAB_HISTORY);
            }
        });
        mCurrencyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setSelectedTab(TAB_CURRENCIES);
            }
        });
        mCardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setSelectedTab(TAB_CARDS);
            }
        });

        // History is always created. The cards and currencies fragments are created, and their
        // buttons made visible, only when their conditions hold.
        mHistoryFragment = new HistoryFragment(this, mAccount);
        if(mAccount.objectType.equals("CustomerAccount"))
        {
            mCardButton.setVisibility(View.VISIBLE);
            mManageCardsFragment = ManageCardsFragment.newInstance(mAccount);
        }
        // For example, a SavingsAccount never gets currencies, and a CustomerAccount gets them
        // only when account_type_general is false.
        if(!(getResources().getBoolean(R.bool.account_type_general)
                || mAccount.objectType.equals("SavingsAccount")))
        {
            mCurrencyButton.setVisibility(View.VISIBLE);
            mCurrencyFragment = new CurrenciesFragment(this, mAccount);
        }

        // Extras without a "tab" key give 0, which is the history tab.
        if(getIntent().getExtras() != null)
        {
            setSelectedTab(getIntent().getExtras().getInt("tab"));
        }
        else
            setSelectedTab(TAB_CURRENCIES);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up closes the screen instead of stepping back through the tab stack.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed()
    {
        // When the currencies fragment returns true, the press is consumed. Otherwise, with more
        // than one entry, the top one (such as a transaction detail) is popped. With one left, the
        // root tab is popped immediately and default handling finishes the activity.
        if(!(mSelectedTab == TAB_CURRENCIES && mCurrencyFragment.onBackPressed()))
            if(getSupportFragmentManager().getBackStackEntryCount() > 1)
                getSupportFragmentManager().popBackStack();
            else
            {
                getSupportFragmentManager().popBackStackImmediate();
                super.onBackPressed();
            }
    }

    @Override
    protected void onResume()
    {
        // Resuming with ActivityHelper's sign-out flag set signs out and closes this screen.
        ActivityHelper.activityResumed(this);
        if(ActivityHelper.isSignOutFlagActive(this))
        {
            ActivityHelper.performSignOut(this, true);
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        ActivityHelper.activityPaused(this);
        super.onPause();
    }

    /**
     * Listeners stay until unregistered; registering one twice notifies it twice.
     */
    public void registerListener(OnAccountChangeListener listener)
    {
        mListeners.add(listener);
    }

    public void unregisterListener(OnAccountChangeListener listener)
    {
        mListeners.remove(listener);
    }

    private void tryNotifyListeners()
    {
        for(OnAccountChangeListener listener : mListeners)
            listener.onAccountChange(mAccount);
    }

    public void updateAccount()
    {

        RequestManager requestManager = ((RequestManager)((RevMobileApplication)getApplication()).getSystemService(("REV_RequestManager")));
        // The request is asynchronous, and only onSuccess is overridden. It replaces mAccount with
        // a newly parsed object instead of updating the old one, then notifies the listeners.
        requestManager.get(mAccount.links.self.toString(), new JsonHttpResponseHandler()
        {

            @Override
            public void onSuccess(JSONObject response)
            {
                if(Log.LOGV)
                    Log.v("Updated account: " + response.toString());
                Gson gson = new GsonBuilder().serializeNulls().create();
                mAccount = gson.fromJson(response.toString(), CustomerAccount.class);
                tryNotifyListeners();
            }
        });
    }

    /**
     * All icons are reset before the chosen tab's pressed icon is set, so only that tab looks
     * pressed.
     */
    public void setSelectedTab(int tabId)
    {
        if(tabId != mSelectedTab)
        {
            mSelectedTab = tabId;
            mHistoryButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icn_history, 0, 0);
            mCurrencyButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icn_currencies, 0, 0);
            mCardButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icn_cards, 0, 0);
            // Pops everything down to and including the "root" entry, which removes the old tab
            // and any detail over it, before the new tab is added as "root".
            getSupportFragmentManager().popBackStackImmediate("root", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            switch (tabId)
            {
                case TAB_HISTORY:
                    mHistoryButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icn_history_press, 0, 0);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mHistoryFragment).addToBackStack("root").commit();
                    break;
                case TAB_CURRENCIES:
                    mCurrencyButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icn_currencies_press, 0, 0);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mCurrencyFragment).addToBackStack("root").commit();
                    break;
                case TAB_CARDS:
                    mCardButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icn_cards_press, 0, 0);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mManageCardsFragment).addToBackStack("root").commit();
                    break;
            }
        }
    }
    public void showTransactionDetail(HistoryEntry entry)
    {
        // The detail goes on the stack without a name, above "root", so back or a tab switch
        // removes it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new TransactionDetailFragment(this, entry)).addToBackStack(null).commit();
    }

    /**
     * Implemented by anything that needs the refreshed account once updateAccount parses a
     * response.
     */
    public interface OnAccountChangeListener
    {
        public void onAccountChange(CustomerAccount account);
    }


}
