/*
 * Runs a transfer between a prepaid account and its savings account. onCreateView wires the two
 * spinners and the submit button, onActivityCreated fills the source spinner, and each source
 * selection rebuilds the destination list, so mSelectedAccount and mSelectedDestAccount track the
 * current picks. Submit checks the amount and confirmTransfer shows a summary dialog; its confirm
 * button calls doTransfer, which sends the request through a RequestManager and shows a progress
 * dialog until the response arrives. On success the application's person data is refreshed and the
 * activity finishes, and on failure a message is shown in an error dialog.
 */
package com.renverex.mobilebanking.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.renverex.mobilebanking.models.Commands.TransferMoneyCommand;
import com.renverex.mobilebanking.models.DataTypes.Amount;
import com.renverex.mobilebanking.models.DataTypes.CustomerAccount;
import com.renverex.mobilebanking.models.DataTypes.ErrorCode;
import com.renverex.mobilebanking.models.DataTypes.FinancialAccount;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.util.ErrorUtils;
import com.renverex.mobilebanking.virgin.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AccountTransferFragment extends SherlockFragment {
	private Spinner mSourceAccount;
	private EditText mAmount;
	private Spinner mDestAccount;
	private Button mSubmit;

	/**
	 * Cached on first use by getPerson, and both account lists are built from it.
	 */
	private Person mPerson;
	/**
	 * Set by the spinner listeners and read by confirmTransfer and doTransfer.
	 */
	private FinancialAccount mSelectedAccount;
	private FinancialAccount mSelectedDestAccount;

	/**
	 * The single progress dialog that may be open, or null when none is shown.
	 */
	ProgressDialog mProg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_transfer_account, container, false);
		mSourceAccount = (Spinner) v.findViewById(R.id.source_account);
		mAmount = (EditText) v.findViewById(R.id.amount);
		mDestAccount = (Spinner) v.findViewById(R.id.dest_account);
		mSubmit = (Button) v.findViewById(R.id.submit);

		mSourceAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView,
					View view, int i, long l) {
				// A new source choice rebuilds the destination spinner, because which destinations
				// are valid depends on the source.
				mSelectedAccount = (FinancialAccount) mSourceAccount.getAdapter().getItem(i);
				setupDestAccounts();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});

		mDestAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView,
					View view, int i, long l) {
				mSelectedDestAccount = (FinancialAccount) mDestAccount.getAdapter().getItem(i);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});

		mSubmit.setOnClickListener(new View.OnClickListener() {
			// String.isEmpty, used below, needs API level 9.
			@TargetApi(9)
			public void onClick(View v) {
				// An empty amount, or one that is not a number such as "." alone, is rejected
				// here. The text is parsed as a double later, in confirmTransfer and doTransfer.
				boolean number = true;
				try {
					Double.valueOf(mAmount.getText().toString());
				} catch (NumberFormatException e) {
					number = false;
				}
				if(mAmount.getText().toString().isEmpty() || !number) {
					AlertDialog error =
						new AlertDialog.Builder(getActivity())
							.setTitle(R.string.error)
							.setMessage(R.string.invalid_transfer_data)
							.create();

					error.show();
				} else {
					confirmTransfer();
				}
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.between_accounts);

		FontHelper.setRobotoFont(getActivity(), getView());
		setupSourceAccounts();
	}

	/**
	 * Fetched once through a named system service on the application context, then reused.
	 */
	private Person getPerson() {
		if(mPerson == null){
			mPerson = (Person) getActivity().getApplicationContext().getSystemService("REV_Person");
		}
		return mPerson;
	}

	private List<FinancialAccount> getAccounts() {
		Person p = getPerson();
		List<FinancialAccount> ret = new ArrayList<FinancialAccount>();

		// Flattens the accounts so each customer account is followed by its savings account, if it
		// has one. For example, A with savings S and B without savings give [A, S, B].
		for(CustomerAccount c : p.accounts) {
			ret.add(c);
			if(c.savingsAccount != null) ret.add(c.savingsAccount);
		}

		return ret;
	}

	private void setupSourceAccounts() {
		getPerson();
		// Rows show balances. The source listener fills the destination list once the spinner
		// reports its first selection.
		mSourceAccount.setAdapter(new AccountAdapter(getActivity(), getAccounts(), true));
	}

	private void setupDestAccounts() {
		List<FinancialAccount> dest = new ArrayList<FinancialAccount>();
		for(FinancialAccount a : getAccounts()) {
			// The transfer moves money only between a prepaid account and its own savings account,
			// so only that counterpart is offered. Compared by reference, which works because both
			// lists are built from the same cached Person objects.
			if((mSelectedAccount instanceof CustomerAccount && ((CustomerAccount) mSelectedAccount).savingsAccount == a)
					|| (a instanceof CustomerAccount && ((CustomerAccount) a).savingsAccount == mSelectedAccount)) dest.add(a);
		}

		// With [A, S, B], source A gives [S], source S gives [A], and source B, which has no
		// savings, gives an empty list.
		mDestAccount.setAdapter(new AccountAdapter(getActivity(), dest, true));
	}

	private void confirmTransfer(){
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_confirm_transfer, null, false);

		TextView amount = (TextView) v.findViewById(R.id.amount);
		TextView fromAcct = (TextView) v.findViewById(R.id.from_account);
		TextView toName = (TextView) v.findViewById(R.id.to_name);
		TextView toType = (TextView) v.findViewById(R.id.to_type);

		// Formats in the device locale's currency, so an entry of 25 shows as $25.00 in a US
		// locale. The amount text was already checked to parse.
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		amount.setText(nf.format(Double.valueOf(mAmount.getText().toString())));

		// Any accountType other than SavingsAccount is labelled prepaid.
		if(mSelectedAccount.accountType.equals("SavingsAccount")) {
			fromAcct.setText(R.string.savings);
		} else {
			fromAcct.setText(R.string.prepaid);
		}

		if(mSelectedDestAccount.accountType.equals("SavingsAccount")) {
			toName.setText(R.string.savings);
		} else {
			toName.setText(R.string.prepaid);
		}

		toType.setText(R.string.account);

		FontHelper.setRobotoFont(getActivity(), v);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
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
					// Only the confirm button sends the request. Cancel just closes the dialog.
					doTransfer();        	
				}
			})
			.create();

		dialog.show();
	}

	private void doTransfer(){
		RequestManager rm = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");

		startSpinner("Executing transfer...");
		// The request carries the id of the non-savings side, plus a flag that is true when money
		// leaves savings. For example, going from A to S sends A's id with false, and going from S
		// to A sends A's id again with true.
		rm.transferMoney(
				(!mSelectedAccount.accountType.equals("SavingsAccount")) ? mSelectedAccount.id : mSelectedDestAccount.id,
			    (mSelectedAccount.accountType.equals("SavingsAccount")),
				new Amount(Double.valueOf(mAmount.getText().toString()), mSelectedAccount.currency),
				new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(JSONObject response){
						Gson gson = new GsonBuilder().serializeNulls().create();
						TransferMoneyCommand resp =  gson.fromJson(response.toString(), TransferMoneyCommand.class);

						// The HTTP call can succeed while the command itself reports failure, so
						// completion is checked before treating the transfer as done.
						if(resp.getCompletedSuccessfully()){
							if(Log.LOGV) Log.v("Successfully transferred funds.");
							
							//Update Person Data
							((RevMobileApplication) getActivity().getApplication()).updatePerson();
							
							getActivity().finish();
							Toast.makeText(getActivity(), R.string.transfer_successful, Toast.LENGTH_SHORT).show();
						}
						else{
							if(Log.LOGV) Log.v("Failed to transfer funds.");

							String error = ErrorUtils.getErrorMessage(getActivity(), resp.getErrorCode().getConstant(), null);
							displayError(error);
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse){
						if(Log.LOGV) Log.e("Error: " + errorResponse.toString());
						Gson gson = new GsonBuilder().serializeNulls().create();
						// The error body is decoded as an ErrorCode, and ErrorUtils maps its
						// constant to a message, as in the command failure above.
						ErrorCode error = gson.fromJson(errorResponse.toString(), ErrorCode.class);

						String errString = ErrorUtils.getErrorMessage(getActivity(), error.getConstant(), null);
						displayError(errString);
					}

					@Override
					public void onFinish(){
						// onFinish runs after either outcome, so the progress dialog is dismissed
						// on both paths.
						stopSpinner();
					}
				});
	}

	private View getInfoView() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.fragment_transfer_info, null, false);
				
		ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
		pager.setAdapter(new InfoPagerAdapter());
		// A limit of 2 with three pages keeps every page alive. The adapter below relies on this,
		// because it never recreates pages.
		pager.setOffscreenPageLimit(2);
		CirclePageIndicator pageInd = (CirclePageIndicator) v.findViewById(R.id.page_indicator);
		pageInd.setViewPager(pager);

		return v;
	}

	private void startSpinner(String message){
		// A call made while a dialog is showing does nothing, so at most one progress dialog
		// exists. The dialog is indeterminate and cannot be cancelled, and the message is used as
		// both its title and its text.
		if(mProg == null){
			mProg = ProgressDialog.show(getActivity(), message, message, true, false);
		}
	}

	private void stopSpinner(){
		if(mProg != null){
			// Clearing the field lets the next startSpinner create a new dialog.
			mProg.cancel();
			mProg = null;
		}
	}

	private void displayError(String message){
		// Uses the standard error title and passes 0 as the icon, so no icon resource is given.
		displayError(getActivity().getString(R.string.error), message, 0);
	}

	private void displayError(String title, String message, int iconResId){
		LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v  = inflater.inflate(R.layout.dialog_error, null, false );

		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		TextView text = (TextView) v.findViewById(R.id.text);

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
	 * Spinner adapter for FinancialAccount items. The closed spinner uses the platform's simple
	 * item layout and the open list uses row_transfer_spinner, and setupTextView fills both. A
	 * convert view is reused when one is given.
	 */
	private class AccountAdapter extends ArrayAdapter<FinancialAccount> {
		private LayoutInflater mInflater;
		private boolean mShowAmount;

		/**
		 * This constructor leaves mShowAmount false, so rows show only the account kind.
		 */
		public AccountAdapter(Context context, List<FinancialAccount> accounts) {
			super(context, android.R.layout.simple_spinner_item,
					android.R.id.text1, accounts);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
		
		public AccountAdapter(Context context, List<FinancialAccount> accounts,
				boolean showAmount) {
			super(context, android.R.layout.simple_spinner_item,
					android.R.id.text1, accounts);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mShowAmount = showAmount;
	    }

		public View getView(int position, View convertView,
				ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				v = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			}

			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			FinancialAccount account = getItem(position);

			setupTextView(tv, account);

			return v;
		}
		
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				v = mInflater.inflate(R.layout.row_transfer_spinner, parent, false);
			}

			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			FinancialAccount account = getItem(position);

			setupTextView(tv, account);

			return v;
		}

		private void setupTextView(TextView tv, FinancialAccount account) {
			Resources res = getActivity().getResources();
			// Built from the device locale. Only the negative form is changed, so that it leads
			// with the account's currency code: -5 in USD shows as -USD5.00 in a US locale, while
			// positive values keep the locale's own prefix.
			DecimalFormat df = (DecimalFormat) DecimalFormat.getCurrencyInstance();
			String symbol = account.availableBalance.currencyCode;
			df.setNegativePrefix("-" + symbol);
			df.setNegativeSuffix("");
			// JPY balances show no fraction digits, so 1500 has no decimal part. Every other
			// currency code shows exactly two.
			df.setMinimumFractionDigits(symbol.equals("JPY") ? 0 : 2);
			df.setMaximumFractionDigits(symbol.equals("JPY") ? 0 : 2);

			if (account.accountType.equals("SavingsAccount")) {
				if (mShowAmount) {
					String savings = res.getString(R.string.savings_with_amount);

					// The resource is a format string that takes the formatted balance as its
					// argument.
					tv.setText(String.format(savings, df
							.format(account.availableBalance.getValue())));
				} else {
					tv.setText(R.string.savings);
				}
			} else {
				if (mShowAmount) {
					String prepaid = res.getString(R.string.prepaid_with_amount);

					tv.setText(String.format(prepaid, df
							.format(account.availableBalance.getValue())));
				} else {
					tv.setText(R.string.prepaid);
				}
			}
		}
	}

	/**
	 * Does not create pages. instantiateItem returns the existing child with id page_1, page_2 or
	 * page_3 from the container, and destroyItem leaves them in place. isViewFromObject compares
	 * by identity because the returned object is the view itself.
	 */
	public static class InfoPagerAdapter extends PagerAdapter{
		public Object instantiateItem(ViewGroup container, int position) {
			int itemId = 0;
			switch(position) {
			case 0: itemId = R.id.page_1; break;
			case 1: itemId = R.id.page_2; break;
			case 2: itemId = R.id.page_3; break;
			}

			return container.findViewById(itemId);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return ((View) object) == view;
		}

		@Override
		public int getCount() {
			// Must match the three ids handled in instantiateItem.
			return 3;
		}
	}
}
