/*
 * Renders one account as a card: a header with the formatted available balance and account type, a
 * list of active purse accounts, and action buttons that open ExchangeActivity or
 * ManageAccountActivity. The account arrives through newInstance and is also stored in the
 * fragment arguments, so onCreate can restore it when the fragment is recreated. onCreateView
 * picks the button layout from two boolean resources, onActivityCreated builds the purse list and
 * fills the card, and onResume requests the account again and refills the card from the response.
 * setupContent is the one place that writes the balance, type label and list, and it needs the
 * views from onCreateView and the list from onActivityCreated.
 */
package com.renverex.mobilebanking.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.activities.ExchangeActivity;
import com.renverex.mobilebanking.activities.ManageAccountActivity;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.adapters.TravelCurrencyAdapter;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.DataTypes.CustomerAccount;
import com.renverex.mobilebanking.models.DataTypes.PurseAccount;
import com.renverex.mobilebanking.util.CurrencyUtils;
import com.renverex.mobilebanking.virgin.R;
import com.renverex.mobilebanking.widget.Button;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * TravelAccountCardFragment.java
 * <purpose>
 * The account card displays the account balance, its active purse accounts and the actions
 * the viewer can perform on the account.  This includes the Exchange and Manage Account
 * operations.
 * <br><li>
 * The Exchange operation section simply redirects the viewer to the ExchangeActivity.
 * <br><li>
 * The Manage Account operation section redirects the viewer to the ManageAccountActivity.
 * </purpose>
 * <p>
 */
public class TravelAccountCardFragment extends CardFragment
{
    /**
     * Account shown on the card; set by newInstance, restored from the arguments in onCreate, and
     * replaced by the parsed server response in onResume.
     */
    private CustomerAccount mAccount;

    private TextView mBalanceView;
    private TextView mAccountTypeView;

    private ListView mCurrencyList;
    private TravelCurrencyAdapter mAdapter;

    /**
     * The exchange button is the app's own Button widget and is looked up only when the exchange
     * location is not changed; the manage buttons use the platform Button.
     */
    private Button mExchangeButton;
    private android.widget.Button mManageButton;

    /**
     * Split-button pair, assigned only when both the change-location and split-button flags are
     * true; otherwise they stay null.
     */
    private android.widget.Button mManageTwoButtonLeft;
    private android.widget.Button mManageTwoButtonRight;
    
    /* Factory method to instantiate an account card with an account object. */
    public static TravelAccountCardFragment newInstance(CustomerAccount account)
    {
        // The account goes on the field for immediate use and into the arguments bundle under
        // "account", which is what survives recreation; with a null account no arguments are set
        // and onCreate leaves the field as it is.
        final TravelAccountCardFragment f = new TravelAccountCardFragment();
        f.mAccount =  account;
        if(account != null)
        {
            Bundle args = new Bundle();
            args.putSerializable("account", account);
            f.setArguments(args);
        }
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments take precedence over the field, so a recreated fragment, whose field starts
        // null, gets its account back from the bundle.
        if(getArguments() != null)
            mAccount = (CustomerAccount) getArguments().getSerializable("account");
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	final View view = super.onCreateView(inflater, container, savedInstanceState);
    	// The header layout is set before any of its views are looked up in mHeaderContainer; the
    	// type label shows the raw currency value until setupContent replaces it.
    	setHeaderView(R.layout.card_account_header);
    	mBalanceView = (TextView) mHeaderContainer.findViewById(R.id.balance);
    	mAccountTypeView = (TextView) mHeaderContainer.findViewById(R.id.account_type);
    	mAccountTypeView.setText(mAccount.currency);

        final Resources res = getActivity().getResources();
        // change moves the exchange action off the card and shows only manage buttons; dualButton,
        // used only when change is true, chooses between one manage button and a two-button split
        // whose texts and target tabs come from resources.
        final boolean change = res.getBoolean(R.bool.program_change_exchange_location);
        final boolean dualButton = res.getBoolean(R.bool.program_features_account_button_split);
    	// Both layout variants live in card_split_button, and the branches below only hide or show
    	// its sections, so setActionView must run before them.
    	setActionView(R.layout.card_split_button);

        if(change)
        {
        	// Remove button for exchange
            mActionContainer.findViewById(R.id.exchange_manage_layout).setVisibility(View.GONE);

            if(dualButton)
            {
            	// Show a two button split configuration
                mActionContainer.findViewById(R.id.manage_two_button).setVisibility(View.VISIBLE);
                mManageTwoButtonLeft = (android.widget.Button) mActionContainer.findViewById(R.id.manage_two_button_left);
                mManageTwoButtonRight = (android.widget.Button) mActionContainer.findViewById(R.id.manage_two_button_right);

                // Set up the button text for two button layout
                mManageTwoButtonLeft.setText(res.getString(R.string.program_features_account_button_left_text));
                mManageTwoButtonRight.setText(res.getString(R.string.program_features_account_button_right_text));
            }
            else
            {
            	// Show the single button
                mActionContainer.findViewById(R.id.manage_single_button).setVisibility(View.VISIBLE);
            }
        }
        else
        {
	        mExchangeButton = (Button) mActionContainer.findViewById(com.slidingmenu.lib.R.id.left);
	        mExchangeButton.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	// Example: balance 0 with active purses holding 0 and 5 fails the first test,
	            	// but the loop finds the 5, so exchange opens; balance 10 with no active
	            	// purses fails both and shows the "no other active accounts" message.
	            	boolean canEnterExchange = false;

	            	/* The exchange activity is entered only if the account has a balance > 0 and
	            	 * active purse accounts, or if one of its active purse accounts has a balance > 0. */
	            	if(mAccount.availableBalance.value > 0 && mAccount.getActivePurseAccounts().size() > 0)
	            			canEnterExchange = true;
	            	else
	            		for(PurseAccount purseAccount : mAccount.getActivePurseAccounts())
	            			if(purseAccount.availableBalance.value > 0)
	            			{
	            				canEnterExchange = true;
	            				break;
	            			}
	
	            	if(!canEnterExchange)
	            	{
	                    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
	            		OperationResultDialog operationResultDialog;
	                    // The message depends only on the main balance: a positive balance means
	                    // the lack is in the purse accounts, otherwise nothing on the account has
	                    // a balance.
	                    if(mAccount.availableBalance.value > 0)
	                    	operationResultDialog =
	                    		new OperationResultDialog("Exchange", "This account has no other active accounts with a balance.", OperationResultDialog.OperationResult.FAILURE);
	                    else
		                	operationResultDialog =
		                		new OperationResultDialog("Exchange", "This account has no active accounts with a balance.", OperationResultDialog.OperationResult.FAILURE);
	                    // Not cancelable, so the viewer must close the failure dialog through its
	                    // own button.
	                    operationResultDialog.setCancelable(false);
	                    operationResultDialog.show(fragmentManager, "fragment_dialog");
	            	}
	            	else
	            	{
		                final Intent i = new Intent(getActivity(), ExchangeActivity.class);
		                startActivity(i);
	            	}
	            }
	        });
        }
        
        // The split button exists only in the changed exchange location layout looked up above.
        if(change && dualButton)
        {
        	// Add a click listener to each button of the split button
            mManageTwoButtonLeft.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Intent i = new Intent(getActivity(), ManageAccountActivity.class);
                    // The account travels as a Serializable extra, and the "tab" extra is the
                    // integer resource for this side of the split; the right button below does the
                    // same with its own resource.
                    i.putExtra("account", mAccount);
                    i.putExtra("tab", res.getInteger(R.integer.program_features_account_button_left_dest));
                    getActivity().startActivity(i);
                }
            });

            mManageTwoButtonRight.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Intent i = new Intent(getActivity(), ManageAccountActivity.class);
                    i.putExtra("account", mAccount);
                    i.putExtra("tab", res.getInteger(R.integer.program_features_account_button_right_dest));
                    getActivity().startActivity(i);
                }
            });
        }
        else
        {
        	// Add a single button with a click listener
            mManageButton = (android.widget.Button) mActionContainer.findViewById(change ? R.id.manage_right : R.id.exchange_manage_right);
            mManageButton.setText(change ? R.string.manage_wallets : R.string.manage_account);
            mManageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Intent i = new Intent(getActivity(), ManageAccountActivity.class);
                    i.putExtra("account", mAccount);
                    getActivity().startActivity(i);
                }
            });
        }
        
        return(view);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        FontHelper.setRobotoFont(getActivity(), getView());
        // The purse list is built in code and handed to setContentView, then setupContent fills
        // the header and the list; this must follow onCreateView because setupContent writes to
        // mBalanceView and mAccountTypeView.
        mCurrencyList = new ListView(getActivity());
        mCurrencyList.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bg_card_content));
        // A transparent cache hint, overscroll footer and selector let the card background
        // drawable show through while scrolling and on touch.
        mCurrencyList.setCacheColorHint(android.graphics.Color.TRANSPARENT);
        mCurrencyList.setOverscrollFooter(getResources().getDrawable(android.R.color.transparent));
        mCurrencyList.setSelector(android.R.color.transparent);
        setContentView(mCurrencyList);
        setupContent();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
		if(Log.LOGV)
			Log.v("Updating account info");
    	RequestManager rm = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");
    	// The response may arrive after the fragment has left its activity, hence the getActivity
    	// check below; on success the fresh account replaces mAccount before the card is redrawn.
    	rm.getAccount(mAccount.id, new JsonHttpResponseHandler()
		{
			 @Override
	         public void onSuccess(JSONObject response)
			 {
				 /* This makes sure the getActivity is not null, which may occur if the viewer is
				  * changing from a tab that contains this activity. */
				 if(getActivity() != null)
				 {
					 final Gson gson = new GsonBuilder().serializeNulls().create();
					 mAccount = gson.fromJson(response.toString(), CustomerAccount.class);
					 setupContent();
				 }
	         }
		});
    }
    
    private void setupContent()
    {
        // The currency formatter keeps the default locale's grouping, but its prefixes and
        // suffixes are emptied, so it prints neither symbol nor minus sign; the code prepends the
        // currency code and, for negative values, a "-" itself. JPY gets no decimals, every other
        // code two.
        final DecimalFormat df = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        String symbol = mAccount.availableBalance.currencyCode;
        df.setMinimumIntegerDigits(1);
        df.setMinimumFractionDigits(symbol.equals("JPY") ? 0 : 2);
        df.setMaximumFractionDigits(symbol.equals("JPY") ? 0 : 2);
        df.setPositivePrefix("");
        df.setPositiveSuffix("");
        df.setNegativePrefix("");
        df.setNegativeSuffix("");
        
        // Example in a locale with comma grouping: USD 1234.5 gives "USD 1,234.50"; GBP -12.3
        // formats as "12.30" because the negative prefix is empty, and becomes "-GBP 12.30"; JPY
        // 500 gives "JPY 500".
        mBalanceView.setText(mAccount.availableBalance.getValue().doubleValue() >= 0.0 ? symbol + " " + df.format(mAccount.availableBalance.getValue()) : "-" + symbol + " " + df.format(mAccount.availableBalance.getValue()));

        // Only the "CustomerAccount" type gets a label chosen by the account_type_general flag,
        // either the prepaid label or the currency's display name; any other type is labelled as a
        // savings balance.
        if(mAccount.accountType.equals("CustomerAccount"))
        	if(getActivity().getResources().getBoolean(R.bool.account_type_general))
        		mAccountTypeView.setText(R.string.prepaid_available_balance);
        	else
                mAccountTypeView.setText(CurrencyUtils.getDisplayName(getActivity(), mAccount.currency));
        else
            mAccountTypeView.setText(R.string.savings_balance);
        
        /* Populate the purse accounts list */
        List<PurseAccount> accounts = new ArrayList<PurseAccount>();
        // Inactive purses are skipped, and a null purse list gives an empty adapter rather than no
        // adapter.
        if(mAccount.purseAccounts != null)
        	for(PurseAccount p : mAccount.purseAccounts)
        		if(p.active)
        			accounts.add(p);

		mAdapter = new TravelCurrencyAdapter(getActivity(), R.layout.row_currency_card, accounts);
		// Clearing the adapter first detaches the list from the previous adapter before the new
		// one, built from the current account, is attached.
		mCurrencyList.setAdapter(null);
		mCurrencyList.setAdapter(mAdapter);
    }

    public String getAccountId()
    {
        // Reads the id of the current mAccount, which after onResume is the id from the latest
        // server response.
        return(mAccount.id);
    }
}
