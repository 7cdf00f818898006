/*
 * Shows one customer account as a card: a header with balance and account-type label, a
 * manage-account button, and a transaction history list. The account is passed through
 * newInstance's arguments and restored in onCreate. onActivityCreated builds the list and calls
 * setAccount, which fills the header and starts a history fetch. onResume fetches the account from
 * the server again and passes it to setAccount, refreshing both the header and the history.
 * History comes from one of two endpoints, is normalised to History, and is flattened into the
 * adapter.
 */
package com.renverex.mobilebanking.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.activities.ManageAccountActivity;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.adapters.HistoryAdapter;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.DataTypes.AuthorizationHold;
import com.renverex.mobilebanking.models.DataTypes.CustomerAccount;
import com.renverex.mobilebanking.models.DataTypes.History;
import com.renverex.mobilebanking.models.DataTypes.HistoryEntry;
import com.renverex.mobilebanking.models.DataTypes.TransactionHistory;
import com.renverex.mobilebanking.virgin.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeneralAccountCardFragment extends CardFragment {
	/**
	 * Restored from the arguments in onCreate and replaced on every setAccount call.
	 */
	protected CustomerAccount mAccount;

	protected TextView mBalanceView;
	protected TextView mAccountTypeView;

	protected ListView mHistoryList;
	protected HistoryAdapter mAdapter;

	protected Button mActionButton;

	/**
	 * Sets the field directly and also saves the account in the arguments. onCreate reads it back
	 * from there, so the fragment keeps its account after recreation.
	 */
	public static GeneralAccountCardFragment newInstance(CustomerAccount account)
	{
		GeneralAccountCardFragment f = new GeneralAccountCardFragment();
		f.mAccount = account;

		if(account != null) {
			Bundle args = new Bundle();
			args.putSerializable("account", account);
			f.setArguments(args);
		}

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mAccount = (CustomerAccount)getArguments().getSerializable("account");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The superclass builds the card frame; the header and action containers used below are
		// filled into it afterwards.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		/*--------------------------------------------
			Set up the header.
		  --------------------------------------------*/
		setHeaderView(R.layout.card_account_header);

		// Fill in the header view
		mBalanceView = (TextView)mHeaderContainer.findViewById(R.id.balance);
		mAccountTypeView = (TextView)mHeaderContainer.findViewById(R.id.account_type);

		/*--------------------------------------------
			Set up the action button.
		  --------------------------------------------*/
		setActionView(R.layout.card_button);
		mActionButton = (Button)mActionContainer.findViewById(R.id.button);
		mActionButton.setText(R.string.manage_account);
		mActionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ManageAccountActivity.class);
				// The account goes to ManageAccountActivity as an extra, using the same
				// Serializable form used for the arguments.
				i.putExtra("account", mAccount);
				startActivity(i);
			}
		});

		/*--------------------------------------------
			Formally return the view.
		  --------------------------------------------*/
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FontHelper.setRobotoFont(getActivity(), getView());

		/*--------------------------------------------
			Set up the history list.
		  --------------------------------------------*/
		mHistoryList = new ListView(getActivity());
		// The transparent cache hint, overscroll footer and selector let the card background show
		// through and remove row highlights.
		mHistoryList.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bg_card_content));
		mHistoryList.setCacheColorHint(android.R.color.transparent);
		mHistoryList.setOverscrollFooter(getResources().getDrawable(android.R.color.transparent));
		mHistoryList.setSelector(android.R.color.transparent);
		// The list is created here, not in onCreateView, and is set as the card's content.
		setContentView(mHistoryList);
		mAdapter = new HistoryAdapter(getActivity(), R.layout.row_transaction_card);
		mHistoryList.setAdapter(mAdapter);

		// setAccount needs mAdapter and the header views, so it must run after both are created.
		setAccount(mAccount);
	}

	/**
	 * Every call rewrites the header and issues a new history request, so calls from
	 * onActivityCreated and onResume each reload the list.
	 */
	public void setAccount(CustomerAccount account)
	{
		mAccount = account;

		// A "CustomerAccount" shows either the prepaid label or its currency code, depending on a
		// boolean resource; any other type shows the savings label.
		if(mAccount.accountType.equals("CustomerAccount")) {
			if(getActivity().getResources().getBoolean(R.bool.account_type_general)) {
				mAccountTypeView.setText(R.string.prepaid_available_balance);
			} else {
				mAccountTypeView.setText(mAccount.currency);
			}
		} else {
			mAccountTypeView.setText(R.string.savings_balance);
		}

		// Update  the balances
		DecimalFormat df = (DecimalFormat)DecimalFormat.getCurrencyInstance();
    	String symbol = mAccount.availableBalance.currencyCode;
    	df.setMinimumIntegerDigits(1);
    	df.setMinimumFractionDigits(symbol.equals("JPY") ? 0 : 2);
    	df.setMaximumFractionDigits(symbol.equals("JPY") ? 0 : 2);
    	df.setPositivePrefix("");
    	df.setPositiveSuffix("");
    	df.setNegativePrefix("");
    	df.setNegativeSuffix("");
		mBalanceView.setText( mAccount.availableBalance.getValue().doubleValue() >= 0 ?
				symbol + " " + df.format(mAccount.availableBalance.getValue()) :
					"-" + symbol + " " + df.format(mAccount.availableBalance.getValue()));

		getTransactions();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refresh the account details
		RequestManager rm = (RequestManager)getActivity().getApplicationContext().getSystemService("REV_RequestManager");
		// The refetched account replaces mAccount through setAccount, which also reloads the
		// history.
		rm.getAccount(mAccount.id, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response)
			{
				if(Log.LOGV) {
					Log.v("getAccountResponse(" + response.toString() + ")");
				}

				// The fragment may have been detached before the request finished
				if(getActivity() != null) {
					Gson gson = new GsonBuilder().serializeNulls().create();
					CustomerAccount account = gson.fromJson(response.toString(), CustomerAccount.class);

					// Update the view
					setAccount(account);
				}
			}
		});
	}

	public void getTransactions() {
		// Get the list of transactions associated with this account.
		RequestManager rm = (RequestManager)getActivity().getApplicationContext().getSystemService("REV_RequestManager");

		// Check the account type to see if it is a savings account
		if( mAccount.objectType.equals("SavingsAccount") || getResources().getBoolean(R.bool.program_features_multi_currency)) {
			getTransactionHistory(rm);
		} else {
			rm.getAccountHistory(mAccount.id, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject response)
				{
					if(Log.LOGV) {
						Log.v("accountHistoryResponse(" + response.toString() + ")");
					}

					// Parse it
					Gson gson = new GsonBuilder().serializeNulls().create();
					History history = gson.fromJson(response.toString(), History.class);

					// Add to adapter
					addTransactions(history);
				}

				// Failure is only logged, and the list keeps whatever entries it already had.
				@Override
				public void onFailure(Throwable e, JSONObject response) {
					if(Log.LOGV) {
						Log.e("accountHistoryResponse(" + response + ")");
					}
				}
			});
		}
	}

	public void getTransactionHistory(RequestManager rm) {
		rm.getTransactionHistory(mAccount.id, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response)
			{
				if(Log.LOGV) {
					Log.v("transactionHistoryResponse(" + response.toString() + ")");
				}

				// Parse it
				Gson gson = new GsonBuilder().serializeNulls().create();
				// The result is converted to History, so addTransactions handles both endpoints
				// the same way.
				TransactionHistory history = gson.fromJson(response.toString(), TransactionHistory.class);

				// Add to adapter
				addTransactions(History.fromTransactionHistory(history));
			}
		});
	}

	/**
	 * Clears the adapter first, so each fetch replaces the rows instead of appending. Entries from
	 * each currency bucket come in the map's key order, and authorization holds are appended after
	 * them. entriesByCurrency may be null, but authorizationHolds is read without a check.
	 */
	private void addTransactions(History history) {
		mAdapter.clear();

		// Flatten the mapping down
		List<HistoryEntry> entries = new ArrayList<HistoryEntry>();

		if(Log.LOGV) {
			Log.v("Flattening the map of entries");
		}

		if(history.entriesByCurrency != null) {
			for(String key : history.entriesByCurrency.keySet()) {
				for(HistoryEntry e : history.entriesByCurrency.get(key)) {
					entries.add(e);
				}
			}
		}

		// Add the authorization holds to the entries array.
		if(Log.LOGV) {
			Log.v("Adding authorization holds.");
		}
		
		for(int i=0; i<history.authorizationHolds.size(); i++) {
			AuthorizationHold hold = history.authorizationHolds.get(i);
			entries.add(HistoryEntry.fromFinancialTransaction(hold));
		}
		
		mAdapter.addAll(entries);
	}

	/**
	 * Returns the id of whichever account setAccount last stored.
	 */
	public String getAccountId() {
		return mAccount.id;
	}
}
