/*
 * Shows one account's transaction history as a sortable, searchable list. Each resume asks the
 * RequestManager for the history. Savings accounts, and any account when the multi-currency
 * feature is on, use the transaction-history request; other accounts use the account-history
 * request. Both answers are parsed with Gson into a History, which addTransactions flattens into
 * the adapter. mSortBy is the shared sort state: menu items change it, sortBy applies it after
 * every reload, and it survives recreation through the saved instance state. The search view
 * filters the adapter, and tapping a row hands its entry to the hosting ManageAccountActivity.
 */
package com.renverex.mobilebanking.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.activities.ManageAccountActivity;
import com.renverex.mobilebanking.helpers.adapters.HistoryAdapter;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.DataTypes.AuthorizationHold;
import com.renverex.mobilebanking.models.DataTypes.FinancialAccount;
import com.renverex.mobilebanking.models.DataTypes.History;
import com.renverex.mobilebanking.models.DataTypes.HistoryEntry;
import com.renverex.mobilebanking.models.DataTypes.TransactionHistory;
import com.renverex.mobilebanking.virgin.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class HistoryFragment extends SherlockListFragment {

	/**
	 * Sort codes kept in mSortBy and in the saved state; sortBy maps each code to one of the
	 * comparators at the end of the class.
	 */
	private static final int SORT_DATE = 0;
	private static final int SORT_AMOUNT = 1;
	private static final int SORT_MERCHANT = 2;
	private static final int SORT_CURRENCY = 3;
	
	protected SearchView mSearchView;
	protected HistoryAdapter mAdapter;
	protected FinancialAccount mAccount;
	private int mSortBy = SORT_DATE;
	protected Context mContext;
	
	/**
	 * For the system, which recreates fragments with it. ManageAccountActivity then replaces the
	 * recreated fragment with its own.
	 */
	public HistoryFragment() {
	}

	/**
	 * Context and account are kept only in fields, not in the arguments bundle, so they are set
	 * only when the fragment is built through this constructor.
	 */
	public HistoryFragment(Context context, FinancialAccount account) {
		mContext = context;
		mAccount = account;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Restored before the adapter is built so that the sortBy call below records the saved
		// order.
		if (savedInstanceState != null) {
			mSortBy = savedInstanceState.getInt("sortBy");
		}
		
		// Lets the list's text filtering drive the adapter's filter.
		getListView().setTextFilterEnabled(true);
		getListView().setDividerHeight(0);
		getListView().setSelector(android.R.color.transparent);
		getListView().setCacheColorHint(android.R.color.transparent);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showTransactionDetail(position);
			}
		});
		
        mAdapter = new HistoryAdapter(getActivity(), R.layout.row_transaction);
        mAdapter.setAlternating(true);
        // The adapter is still empty here, so this only records the order; addTransactions applies
        // it once entries arrive.
        sortBy(mSortBy);
        setListAdapter(mAdapter);
        // Keeps the list hidden behind the progress state until addTransactions calls
        // setListShown(true).
        setListShownNoAnimation(false);
	}
	
	@Override	
	public void onResume() {
		super.onResume();
        // Runs on every resume, so returning to the screen reloads the history from the server.
        getTransactions();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("sortBy", mSortBy);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Built with the action bar's themed context so the search field matches the action bar
		// styling.
		mSearchView = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
		mSearchView.setQueryHint(getString(R.string.transaction_history_search_hint));
		
		// Expanding the search view re-applies whatever query it already holds.
		mSearchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(mSearchView.getQuery());
			}
		});
		
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				search(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				search(query);
				return true;
			}

		});

		// With collapse-action-view the search item shows as an icon and expands into the
		// SearchView when tapped.
		menu.add(R.string.search)
			.setIcon(com.slidingmenu.lib.R.drawable.abs__ic_search)
			.setActionView(mSearchView)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW|MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Adds the sort items that onOptionsItemSelected handles.
		inflater.inflate(R.menu.account_history, menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.sort_date:
            	sortBy(SORT_DATE);
                break;
            case R.id.sort_amount:
            	sortBy(SORT_AMOUNT);
                break;
            case R.id.sort_merchant:
            	sortBy(SORT_MERCHANT);
                break;
            case R.id.sort_currency:
            	sortBy(SORT_CURRENCY);
                break;
            default:
                // Ids not matched above, such as the search item, go to the superclass, whose
                // answer is returned.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
    
    private void search(CharSequence chars){
    	// Android's Filter runs asynchronously, so the list updates after this call returns.
    	mAdapter.getFilter().filter(chars);
    }
	
	public void showTransactionDetail(int position) {
		// The host must be a ManageAccountActivity; any other host makes this cast throw.
		ManageAccountActivity activity = (ManageAccountActivity) getActivity();
		activity.showTransactionDetail(mAdapter.getItem(position));
	}
	
	public void getTransactions() {

		// RequestManager is looked up from the application context under the name
		// "REV_RequestManager".
		RequestManager rm = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");

		// The transaction-history answer is converted into a History, so both branches end in
		// addTransactions with the same type.
		if (mAccount.objectType.equals("SavingsAccount") || getResources().getBoolean(R.bool.program_features_multi_currency)) {
	    	getTransactionHistory(rm);
		} else {
			rm.getAccountHistory(mAccount.id, new JsonHttpResponseHandler(){
	        	@Override
	        	public void onSuccess(JSONObject response) {
	    			
	    	        Gson gson = new GsonBuilder().serializeNulls().create();
	    	        History history = gson.fromJson(response.toString(), History.class);
	    	        addTransactions(history);
	    	        
		    		if (Log.LOGV) Log.v("accountHistoryResponse(" + response.toString() + ")");
	        	}
	        	
	    	    @Override
	    	    public void onFailure(Throwable e, JSONObject response) {
		    		if (Log.LOGV) Log.e("accountHistoryResponse(" + response.toString() + ")");
	    	    	addTransactions(new History()); // callback to toggle progress indicator to inform that the server request completed
	    	    }
			});
		}
		
	}
	
    public void getTransactionHistory(RequestManager rm) {

        rm.getTransactionHistory(mAccount.id, new JsonHttpResponseHandler(){
        	@Override
            public void onSuccess(JSONObject response) {
	    		if (Log.LOGV) Log.v("transactionHistoryResponse(" + response.toString() + ")");
    	        Gson gson = new GsonBuilder().serializeNulls().create();
    	        TransactionHistory history = gson.fromJson(response.toString(), TransactionHistory.class);
    	        addTransactions(History.fromTransactionHistory(history));
        	}
        });
    }
	
	/**
	 * Merges every currency's entries and the authorization holds into one list, replaces the
	 * adapter contents with it and re-sorts by mSortBy. The order in which currencies come out of
	 * the map doesn't matter because the sort follows. For example, two EUR entries, one USD entry
	 * and one hold give four rows.
	 */
	private void addTransactions(History history) {
		
		List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
		
		if (history.entriesByCurrency != null) {
			Iterator<String> keys = history.entriesByCurrency.keySet().iterator();
	    	while (keys.hasNext()) {
	    		String key = keys.next();
				for (HistoryEntry e : history.entriesByCurrency.get(key)) {
					entries.add(e);
				}
	    	}
		}
		
		// Holds become HistoryEntry rows so they sort, filter and display with the other entries.
		if (history.authorizationHolds != null) {
			for (int i=0;i<history.authorizationHolds.size();i++) {
				AuthorizationHold hold = history.authorizationHolds.get(i);
				entries.add(HistoryEntry.fromFinancialTransaction(hold));
			}
		}
		
		// Each resume loads the whole history again, so the previous entries go first.
		mAdapter.clear();
		mAdapter.addAll(entries);
		sortBy(mSortBy);
		// A response that arrives while the fragment isn't resumed only fills the adapter and
		// leaves the list's shown state unchanged.
		if (isResumed()) {
            setListShown(true);
        }
	}

	private void sortBy(int sortBy) {
		// remember the chosen order so reloads and saved state keep it
		mSortBy = sortBy;
		// An unknown code is still stored but leaves the current order unchanged.
		switch (sortBy) {
		
		case SORT_DATE:
			mAdapter.sort(DATE_COMPARATOR);
			break;
		case SORT_AMOUNT:
			mAdapter.sort(AMOUNT_COMPARATOR);
			break;
		case SORT_MERCHANT:
			mAdapter.sort(MERCHANT_COMPARATOR);
			break;
		case SORT_CURRENCY:
			mAdapter.sort(CURRENCY_COMPARATOR);
			break;
		}
	}
	
	// Comparators for sorting
	private static final Comparator<HistoryEntry> DATE_COMPARATOR = new Comparator<HistoryEntry>() {
		@Override
		public int compare(HistoryEntry lhs, HistoryEntry rhs) {
			// Descending by processingTime: with lhs 500 and rhs 300, rhs<lhs gives -1, so lhs
			// comes first; equal times give 0.
			return (rhs.processingTime<lhs.processingTime ? -1 : (rhs.processingTime==lhs.processingTime ? 0 : 1));
		}
	};
	
	private static final Comparator<HistoryEntry> AMOUNT_COMPARATOR = new Comparator<HistoryEntry>() {
		@Override
		public int compare(HistoryEntry lhs, HistoryEntry rhs) {
			// Same descending pattern on amount, so 25.0 sorts before 10.0 and negative amounts
			// fall after all positive ones.
			return (rhs.amount<lhs.amount ? -1 : (rhs.amount==lhs.amount ? 0 : 1));
		}
	};
	
	private static final Comparator<HistoryEntry> MERCHANT_COMPARATOR = new Comparator<HistoryEntry>() {
		@Override
		public int compare(HistoryEntry lhs, HistoryEntry rhs) {
			// Ascending String.compareTo on transactionReason, which is case-sensitive, so "Zeta"
			// sorts before "alpha".
			return lhs.transactionReason.compareTo(rhs.transactionReason);
		}
	};
	
	private static final Comparator<HistoryEntry> CURRENCY_COMPARATOR = new Comparator<HistoryEntry>() {
		@Override
		public int compare(HistoryEntry lhs, HistoryEntry rhs) {
			// Ascending by currency code, so "EUR" comes before "USD".
			return lhs.currencyCode.compareTo(rhs.currencyCode);
		}
	};
}
