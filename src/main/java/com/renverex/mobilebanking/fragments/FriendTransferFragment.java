/*
 * Lets the user send money from one of their own accounts to a recipient typed as free text. The
 * accounts come from the cached Person and fill a spinner through AccountAdapter, and the chosen
 * row is kept in mSelectedAccount. Submit checks the inputs, and confirmTransfer then shows a
 * summary dialog. Its Confirm button calls doTransfer, which posts the request through
 * RequestManager behind a progress dialog. On success it refreshes the cached person and closes
 * the activity; on failure it shows an error dialog.
 */
package com.renverex.mobilebanking.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.Commands.SendMoneyCommand;
import com.renverex.mobilebanking.models.DataTypes.Amount;
import com.renverex.mobilebanking.models.DataTypes.CustomerAccount;
import com.renverex.mobilebanking.models.DataTypes.FinancialAccount;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.util.ErrorUtils;
import com.renverex.mobilebanking.virgin.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FriendTransferFragment extends SherlockFragment {
	private Spinner mSourceAccount;
	private EditText mAmount;
	private EditText mRecipient;
	private TextView mExplanation;
    private Button mSubmit;
    
    /**
     * Written only by the spinner's selection listener; confirmTransfer and doTransfer read its
     * currency, accountType and id, so it must be set before Submit is pressed.
     */
    private FinancialAccount mSelectedAccount;
    /**
     * Filled lazily by getPerson and then reused for the life of the fragment.
     */
    private Person mPerson;
    
    /**
     * Non-null only between startSpinner and stopSpinner, so it doubles as the flag that stops a
     * second progress dialog from opening.
     */
    ProgressDialog mProg;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transfer_friend, container, false);
        
        mSourceAccount = (Spinner)v.findViewById(R.id.source_account);
        mAmount = (EditText)v.findViewById(R.id.amount);
        mRecipient = (EditText)v.findViewById(R.id.recipient);
        mExplanation = (TextView)v.findViewById(R.id.explanation);
        mSubmit = (Button)v.findViewById(R.id.submit);
        
        mExplanation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});
        
        mSourceAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's items are the list built by getAccounts, so the position indexes
				// straight into it.
				mSelectedAccount = (FinancialAccount)mSourceAccount.getAdapter().getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        
        mSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty fields, and an amount that is not a number such as "." alone, are rejected
				// here. The amount text is first parsed by Double.valueOf in confirmTransfer.
				boolean number = true;
				try {
					Double.valueOf(mAmount.getText().toString());
				} catch (NumberFormatException e) {
					number = false;
				}
				if (mRecipient.getText().toString().equals("") || mAmount.getText().toString().equals("") || !number)
				{
					AlertDialog error = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.error)
						.setMessage(R.string.invalid_transfer_data)
						.create();
					
					error.show();
					
				}
				else
				{
					confirmTransfer();
				}
			}
		});
        
        return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().setTitle(R.string.send_to_friend);
		
		FontHelper.setRobotoFont(getActivity(), getView());

		// Runs after onCreateView has assigned mSourceAccount. Once an adapter is set, the spinner
		// selects its first row, which fires the listener above and sets mSelectedAccount.
		setupSourceAccounts();
	}
	
	/**
	 * Looks up the Person under the application context's "REV_Person" service key on first use;
	 * later calls return the cached field.
	 */
	private Person getPerson() {
		if(mPerson == null)
			mPerson = (Person)getActivity().getApplicationContext().getSystemService("REV_Person");
		
		return mPerson;
	}
	
	/**
	 * Each CustomerAccount is added to a list typed as FinancialAccount, so it matches
	 * AccountAdapter's item type.
	 */
	private List<FinancialAccount> getAccounts() {
		Person p = getPerson();
		
		List<FinancialAccount> ret = new ArrayList<FinancialAccount>();

		for(CustomerAccount c : p.accounts) {
			ret.add(c);
		}
		
		return ret;
	}
	
	private void setupSourceAccounts() {
		// The return value is discarded; getAccounts looks the person up again anyway.
		getPerson();
		
		// showAmount is true, so each row shows the label together with the available balance.
		mSourceAccount.setAdapter(new AccountAdapter(getActivity(), getAccounts(), true));
	}
	
	/**
	 * Only builds and shows the confirmation; nothing is sent until the positive button is
	 * pressed.
	 */
	private void confirmTransfer() {
    	LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_confirm_transfer, null, false);

		TextView amount = (TextView)v.findViewById(R.id.amount);
		TextView fromAcct = (TextView)v.findViewById(R.id.from_account);
		TextView toName = (TextView)v.findViewById(R.id.to_name);
		TextView toType = (TextView)v.findViewById(R.id.to_type);

		// Starts from the default locale's currency format, then swaps the symbol for the
		// account's currency code. For example, currency "USD" with text "12.5" displays
		// "USD12.50", and "JPY" with "950.4" rounds to "JPY950".
		DecimalFormat df = (DecimalFormat)DecimalFormat.getCurrencyInstance();
	    String symbol = mSelectedAccount.currency;
    	df.setMinimumIntegerDigits(1);
    	// JPY amounts get no decimals; every other currency gets exactly two.
    	df.setMinimumFractionDigits(symbol.equals("JPY") ? 0 : 2);
    	df.setMaximumFractionDigits(symbol.equals("JPY") ? 0 : 2);
    	df.setPositivePrefix(symbol);
    	df.setPositiveSuffix("");
    	df.setNegativePrefix("");
    	df.setNegativeSuffix("");

		amount.setText(df.format(Double.valueOf(mAmount.getText().toString())));

		// Only "SavingsAccount" gets the savings label; any other type is shown as prepaid.
		if(mSelectedAccount.accountType.equals("SavingsAccount")) {
			fromAcct.setText(R.string.savings);
		} else {
			fromAcct.setText(R.string.prepaid);
		}
		
		toName.setText(mRecipient.getText().toString());
		// The recipient is only typed text, so the dialog hides the recipient-type row.
		toType.setVisibility(View.GONE);
		
		FontHelper.setRobotoFont(getActivity(), v);

		AlertDialog dialog =
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.confirm_transfer)
			.setView(v)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel just dismisses; only Confirm reaches the network.
					doTransfer();
				}
			})
			.create();
		
		dialog.show();
	}
    
    /**
     * Parses the amount text again and wraps it in an Amount in the selected account's currency,
     * so the value sent matches the one confirmed.
     */
    private void doTransfer() {
    	RequestManager rm = (RequestManager)getActivity().getApplicationContext().getSystemService("REV_RequestManager");
    	
    	// Show the dialog
    	startSpinner("Executing transfer...");
    	
    	// Only onSuccess is handled here. Within it, the parsed SendMoneyCommand's
    	// completedSuccessfully flag decides between the success and error paths.
    	rm.sendMoney(mSelectedAccount.id, mRecipient.getText().toString(),
    			null, new Amount(Double.valueOf(mAmount.getText().toString()), mSelectedAccount.currency),
    			new JsonHttpResponseHandler() {
    				@Override
    				public void onSuccess(JSONObject response) {
    					if(Log.LOGV) {
    						Log.v("sendMoneyResponse(" + response.toString() + ")");
    					}
    					
    					Gson gson = new GsonBuilder().serializeNulls().create();
    					SendMoneyCommand resp = gson.fromJson(response.toString(), SendMoneyCommand.class);
    					
    					// The progress dialog is closed before the branch, so both outcomes
    					// dismiss it.
    					stopSpinner();
    					
    					if(resp.getCompletedSuccessfully()) {
    						if(Log.LOGV) {
            					Log.v("Successfully transferred funds.");
            				}
    						
    						// Refresh the cached person data.
    						RevMobileApplication app = (RevMobileApplication)getActivity().getApplication();
    						app.updatePerson();
    						
    						getActivity().finish();
    						Toast.makeText(getActivity(), R.string.transfer_successful, Toast.LENGTH_SHORT).show();
    					} else {
    						if(Log.LOGV) {
            					Log.v("Failed to transfer funds.");
            				}
    						
    						// The server's error-code constant and the full response are turned
    						// into a user-facing message by ErrorUtils.
    						String error = ErrorUtils.getErrorMessage(getActivity(), resp.getErrorCode().getConstant(), resp);
    						
    						displayError(error);
    					}
    				}
    			});
    }
    
    private void showHelpDialog() {
    	// The help dialog is built from two array resources, one of icons and one of copy text,
    	// for the same set of entries.
    	VirtualCardDialogFragment vcDialogFrag = VirtualCardDialogFragment.newInstance(R.string.information, R.array.friend_transfer_info_icons, R.array.friend_transfer_info_copy);

    	// Display
    	vcDialogFrag.show(getFragmentManager(), "fragment_dialog");
    }
	
    /**
     * The same text is used as both title and message. The dialog is indeterminate and not
     * cancelable, so the user waits until stopSpinner runs.
     */
    private void startSpinner(String message) {
    	if(mProg == null)
    		mProg = ProgressDialog.show(getActivity(), message, message, true, false);
    }

    /**
     * Can be called repeatedly. Clearing the field lets the next startSpinner create a fresh
     * dialog.
     */
    private void stopSpinner() {
    	if(mProg != null) {
    		mProg.cancel();
    		mProg = null;
    	}
    }
    
    private void displayError(String message) {
    	// Icon resource 0 leaves the error dialog's image empty.
    	displayError(getActivity().getString(R.string.error), message, 0);
    }
    
    private void displayError(String title, String message, int iconResId) {
    	LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_error, null, false);
		
		ImageView icon = (ImageView)v.findViewById(R.id.icon);
		TextView text = (TextView)v.findViewById(R.id.text);
		
		icon.setImageResource(iconResId);
		text.setText(message);
    	
    	new AlertDialog.Builder(getActivity())
    		.setTitle(title)
    		.setView(v)
    		.setPositiveButton(R.string.continue_, null)
    		.create()
    		.show();
    }
    
    /**
     * Renders the same text for the closed spinner and for its drop-down rows; only the row layout
     * differs.
     */
    private class AccountAdapter extends ArrayAdapter<FinancialAccount> {
    	private LayoutInflater mInflater;
    	/**
    	 * Stays false when the two-argument constructor is used, so rows show only the account
    	 * label.
    	 */
    	private boolean mShowAmount;
    	
    	/**
    	 * Builds rows from the simple spinner item layout; the label-only variant.
    	 */
    	public AccountAdapter(Context context, List<FinancialAccount> accounts) {
			super(context, android.R.layout.simple_spinner_item, android.R.id.text1, accounts);
			
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public AccountAdapter(Context context, List<FinancialAccount> accounts, boolean showAmount) {
			super(context, android.R.layout.simple_spinner_item, android.R.id.text1, accounts);
			
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mShowAmount = showAmount;
		}
		
		@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;
    		
    		// Reuses a recycled row when the spinner offers one and inflates only when none is
    		// given.
    		if(v == null) {
    			v = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
    		}
    		
    		TextView tv = (TextView)v.findViewById(android.R.id.text1);
    		
    		FinancialAccount account = getItem(position);
    		
    		setupTextView(tv, account);
    		
    		return v;
    	}
    	
		@Override
    	public View getDropDownView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;
    		if(v == null) {
    			// The custom drop-down row must contain a TextView with id android.R.id.text1,
    			// which setupTextView fills.
    			v = mInflater.inflate(R.layout.row_transfer_spinner, parent, false);
    		}

    		TextView tv = (TextView)v.findViewById(android.R.id.text1);
    		
    		FinancialAccount account = getItem(position);
    		
    		setupTextView(tv, account);

    		return v;
    	}
		
		/**
		 * Formats the available balance in the balance's own currency code rather than
		 * account.currency. The negative prefix keeps the sign, so -5 in "USD" shows "-USD5.00".
		 * The formatted text is passed into the savings or prepaid string resource through
		 * String.format.
		 */
		private void setupTextView(TextView tv, FinancialAccount account) {
			Resources res = getActivity().getResources();
			
			DecimalFormat df = (DecimalFormat)DecimalFormat.getCurrencyInstance();
	    	String symbol = account.availableBalance.currencyCode;
	    	df.setMinimumIntegerDigits(1);
	    	df.setMinimumFractionDigits(symbol.equals("JPY") ? 0 : 2);
	    	df.setMaximumFractionDigits(symbol.equals("JPY") ? 0 : 2);
	    	df.setPositivePrefix(symbol);
	    	df.setPositiveSuffix("");
	    	df.setNegativePrefix("-" + symbol);
	    	df.setNegativeSuffix("");
			
			if(account.accountType.equals("SavingsAccount")) {
				if(mShowAmount) {
					String savings = res.getString(R.string.savings_with_amount);
					
					tv.setText(String.format(savings, df.format(account.availableBalance.getValue())));
				} else {
					tv.setText(R.string.savings);
				}
			} else {
				if(mShowAmount) {
					String prepaid = res.getString(R.string.prepaid_with_amount);
					
					tv.setText(String.format(prepaid, df.format(account.availableBalance.getValue())));
				} else {
					tv.setText(R.string.prepaid);
				}
			}
		}
    }
}
