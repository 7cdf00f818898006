/*
 * Runs a currency exchange screen between the purses of the signed-in person's first account.
 * Picking a source purse rebuilds the destination list without that currency, and picking a
 * destination does the same for the source list. Once both are set, a rate is requested and the
 * two amount fields convert into each other through the rate with margin. A pair of flags stops
 * each field's programmatic update from converting back. Submit opens a confirmation dialog with a
 * 20-second countdown: expiry cancels it and fetches a fresh rate, while confirming sends the
 * transfer. A small pager adapter maps three positions to existing child views.
 */
package com.renverex.mobilebanking.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.renverex.mobilebanking.models.DataTypes.Amount;
import com.renverex.mobilebanking.models.DataTypes.ExchangeRate;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.models.DataTypes.PurseAccount;
import com.renverex.mobilebanking.models.DataTypes.PurseTransfer;
import com.renverex.mobilebanking.util.ErrorUtils;
import com.renverex.mobilebanking.virgin.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeFragment extends SherlockFragment {

	private FragmentActivity mActivity;
	private Button mSourceAccount;
	private EditText mAmountSent;
	private EditText mAmountReceived;
	private Button mDestAccount;
	private Button mSubmit;
	private TextView mSentCurrency;
	private TextView mReceivedCurrency;
	private TextView mExchangeRateLabel;
    /**
     * Set by one watcher just before its value lands in the other field; the other watcher sees it
     * on the resulting callback, clears it and skips converting, so one user edit converts once
     * instead of bouncing between fields.
     */
    private boolean mSentChangedText;
    private boolean mReceivedChangedText;
	/**
	 * Non-null only while a progress dialog is up; startSpinner and stopSpinner use it so dialogs
	 * never stack.
	 */
	ProgressDialog mProg;
	private Person mPerson;
	private TextView mExplanation;
	private PurseAccount mSelectedSourcePurse;
	private PurseAccount mSelectedDestPurse;
	private AccountAdapter mSourceAdapter;
	private AccountAdapter mDestAdapter;
	private ExchangeRate mExchangeRate;
	/**
	 * Reset to zero in the purse's currency whenever that purse is picked, then updated by the
	 * text watchers; mSrcAmount is the amount doTransfer sends, mDestAmount tracks the converted
	 * figure.
	 */
	private Amount mSrcAmount;
	private Amount mDestAmount;
	private AlertDialog mConfirmationDialog;
	/**
	 * Countdown label inside the current confirmation dialog, replaced each time confirmTransfer
	 * builds a new one.
	 */
	private TextView mTimerText;
	/**
	 * Bound to the looper of the thread that constructs the fragment; onDetach and the dialog
	 * listeners remove its pending countdown posts.
	 */
	private Handler mHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_transfer_exchange,
				container, false);
		mSourceAccount = (Button) v.findViewById(R.id.source_account);
		mAmountSent = (EditText) v.findViewById(R.id.amount_sent);
		mAmountReceived = (EditText) v.findViewById(R.id.amount_received);
		mDestAccount = (Button) v.findViewById(R.id.dest_account);
		mSubmit = (Button) v.findViewById(R.id.submit);
		mSentCurrency = (TextView) v.findViewById(R.id.sent_currency);
		mReceivedCurrency = (TextView) v.findViewById(R.id.received_currency);
		mExchangeRateLabel = (TextView) v.findViewById(R.id.exchange_rate);

		mSourceAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setTitle(mSourceAccount.getHint())
						.setAdapter(mSourceAdapter,
								new AlertDialog.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										mSelectedSourcePurse = mSourceAdapter
												.getItem(which);
										// Rebuilding the destination list here drops the newly
										// chosen source currency from it.
										setupDestAccounts();
										mSrcAmount = new Amount(0L, mSelectedSourcePurse.currency);
										mSentCurrency.setHint(mSelectedSourcePurse.currency.toUpperCase());
										setupTextView(mSourceAccount,
												mSelectedSourcePurse);
										// Fetches only once a destination is also chosen;
										// updateExchangeRate returns early otherwise.
										updateExchangeRate();
										// mDestAdapter is first built by the setupDestAccounts
										// call above, so the destination picker has a list once
										// this enables it.
										mDestAccount.setEnabled(true);
										
										dialog.dismiss();
									}
								}).create();
				dialog.show();
			}
		});

		mDestAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setTitle(mDestAccount.getHint())
						.setAdapter(mDestAdapter,
								new AlertDialog.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										mSelectedDestPurse = mDestAdapter
												.getItem(which);
										// The rebuilt source list excludes the chosen destination
										// currency, so a later source pick cannot match it.
										setupSourceAccounts();
										mDestAmount = new Amount(0L, mSelectedDestPurse.currency);
										mReceivedCurrency.setHint(mSelectedDestPurse.currency.toUpperCase());
										setupTextView(mDestAccount,
												mSelectedDestPurse);
										updateExchangeRate();
										// Amounts become editable only after both purses exist,
										// since the watchers write into both Amount models.
										mAmountSent.setEnabled(true);
										mAmountReceived.setEnabled(true);
										dialog.dismiss();
									}
								}).create();
				dialog.show();
			}
		});

		mAmountSent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A set mReceivedChangedText means this change came from the received watcher's
				// setText, so the flag is consumed and nothing is converted back.
				if (mReceivedChangedText)
					mReceivedChangedText = false;
				else {
					mSentChangedText = true;
					// Without a rate nothing can be converted, so typed text is cleared; on the
					// re-entry that clear causes, the length is zero and the loop stops.
					if (mExchangeRate == null) {
						if (mAmountSent.getText().toString().length() > 0)
							mAmountSent.setText("");
					} else {
						if (mSelectedDestPurse != null
								&& s.toString().length() > 0) {
							BigDecimal src;
							try {
								// Text that is not a number, such as a lone ".", is logged and
								// ignored, leaving the received field as it was.
								src = BigDecimal
										.valueOf(Double.parseDouble(s
												.toString()));
							} catch (NumberFormatException e) {
								if (Log.LOGV)
									Log.e("Failed to parse string: "
											+ s.toString(), e);
								return;
							}
							// The stored source amount is cut to cents through %.2f, so typing
							// 10.567 stores 10.57.
							String roundedSrcText = String.format(Locale.US, "%.2f", (src.doubleValue()));
							double srcValue = Double.parseDouble(roundedSrcText);
							mSrcAmount.setValue(srcValue);
							String destAmountString;
							if (mSelectedDestPurse.currency.equals("JPY")) {
								// Yen has no minor unit, so the received amount is truncated to a whole number.
								int destValueInt = src.multiply(mExchangeRate.rateWithMargin).intValue();
								mDestAmount.setValue((double) destValueInt);
								destAmountString = String.format("%d", (destValueInt));
							}
							else {
								// Other currencies keep the full product in the model and round
								// only the shown text: 10 at 0.91234 stores 9.1234 and displays
								// 9.12.
								double destValue = Double.parseDouble(src.multiply(mExchangeRate.rateWithMargin).toString());
								mDestAmount.setValue(destValue);
								destAmountString = String.format(Locale.US, "%.2f", (destValue));
							}
							// This setText re-enters the received watcher, which sees
							// mSentChangedText and only clears it.
							mAmountReceived.setText(destAmountString);
						}
					}
				}
			}
		});

		mAmountReceived.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Mirror of the sent side: a set mSentChangedText marks this change as the echo of
				// the sent watcher's own setText.
				if (mSentChangedText)
					mSentChangedText = false;
				else {
					mReceivedChangedText = true;
					if (mExchangeRate == null) {
						if (mAmountReceived.getText().toString().length() > 0)
							mAmountReceived.setText("");
					} else {
						if (mSelectedSourcePurse != null
								&& s.toString().length() > 0) {
							BigDecimal src;
							try {
								src = BigDecimal.valueOf(Double.parseDouble(s.toString()));
							} catch (NumberFormatException e) {
								if (Log.LOGV)
									Log.e("Failed to parse string: "
											+ s.toString(), e);
								return;
							}
							src.multiply(new BigDecimal(1).divide(
									mExchangeRate.rateWithMargin, 2,
									BigDecimal.ROUND_HALF_UP));
							// Converts back by multiplying with the reciprocal of the rate in
							// double arithmetic: 9.12 received at 0.91234 gives about 9.9963,
							// stored and shown as 10.00.
							double convertedSrc = src.doubleValue()
									* (1 / mExchangeRate.rateWithMargin.doubleValue())
									;
							String roundedSrcText = String.format(Locale.US, "%.2f",
									(convertedSrc));
							mSrcAmount.setValue(Double.parseDouble(roundedSrcText));
							// The destination model takes the typed figure as parsed; only the
							// source side is rounded to cents.
							mDestAmount.setValue(Double.parseDouble(src.toString()));
							src.multiply(new BigDecimal(1).divide(
									mExchangeRate.rateWithMargin, 2,
									BigDecimal.ROUND_HALF_UP));
							// Re-enters the sent watcher, which consumes mReceivedChangedText
							// instead of converting again.
							mAmountSent.setText(roundedSrcText);
						}
					}
				}
			}
		});

		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty sent field is rejected here; confirmTransfer reads both selected
				// purses and mSrcAmount.
				if (mAmountSent.getText().toString().isEmpty()) {
					AlertDialog error = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.error)
							.setMessage(R.string.invalid_transfer_data).create();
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
		// Builds the first source list once the activity exists, since getPerson and the adapter
		// need it. The activity is saved in mActivity, which doTransfer's success path uses in
		// place of getActivity().
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.exchange_money);
		FontHelper.setRobotoFont(getActivity(), getView());
		setupSourceAccounts();
		mActivity = getActivity();
	}

	@Override
	public void onDetach() {
		// Stops a pending countdown so the task cannot fire against a fragment that has no
		// activity.
		super.onDetach();
		mHandler.removeCallbacks(mCountdownTimerTask);
	}
	
	/**
	 * Looks up the Person through the application context's getSystemService under a custom name
	 * and caches it; all account data in this class comes from its first account.
	 */
	private Person getPerson() {
		if (mPerson == null) {
			mPerson = (Person) getActivity().getApplicationContext()
					.getSystemService("REV_Person");
		}
		return mPerson;
	}

	/**
	 * Puts the first account's main purse, converted with toPurseAccount, at position 0
	 * unconditionally, then adds its active purses that have a positive available balance, or all
	 * of them when allowEmpty is true.
	 */
	private List<PurseAccount> getActivePurses(boolean allowEmpty) {
		Person p = getPerson();
		List<PurseAccount> ret = new ArrayList<PurseAccount>();
		ret.add(p.accounts[0].toPurseAccount());
		for (PurseAccount c : p.accounts[0].getActivePurseAccounts()) {
			if (c.availableBalance.value > 0 || allowEmpty) {
				ret.add(c);
			}
		}
		return ret;
	}

	/**
	 * Keeps funded purses only and, once a destination is chosen, skips those in its currency; the
	 * positive-balance test here also filters the main purse that getActivePurses always adds.
	 */
	private void setupSourceAccounts() {
		getPerson();
		List<PurseAccount> src = new ArrayList<PurseAccount>();
		for (PurseAccount a : getActivePurses(false)) {
			if (mSelectedDestPurse != null
					&& TextUtils.equals(a.currency, mSelectedDestPurse.currency)) {
				continue;
			}
			if (a.availableBalance.value > 0) {
				src.add(a);
			}
		}
		mSourceAdapter = new AccountAdapter(getActivity(), src, true);
	}

	/**
	 * Destination candidates include empty purses but never the selected source currency;
	 * mSelectedSourcePurse must be set before this runs.
	 */
	private void setupDestAccounts() {
		List<PurseAccount> dest = new ArrayList<PurseAccount>();
		for (PurseAccount a : getActivePurses(true)) {
			if (!TextUtils.equals(a.currency, mSelectedSourcePurse.currency)) {
				dest.add(a);
			}
		}
		mDestAdapter = new AccountAdapter(getActivity(), dest, true);
	}

	/**
	 * Does nothing until both purses are chosen; otherwise requests the rate for the
	 * source-to-destination pair on the first account, behind a spinner that onFinish removes.
	 */
	private void updateExchangeRate() {
		if (mSelectedSourcePurse == null || mSelectedDestPurse == null) {
			return;
		}
		RequestManager rm = (RequestManager) getActivity()
				.getApplicationContext().getSystemService(
						"REV_RequestManager");
		startSpinner("Updating Exchange Rates...");
		rm.exchangeRates(getPerson().accounts[0].id,
				mSelectedSourcePurse.currency, mSelectedDestPurse.currency,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (Log.LOGV)
							Log.v("exchangeRatesResponse(" + response.toString()
									+ ")");
						Gson gson = new GsonBuilder().serializeNulls().create();
						// The conversions in this class read only rateWithMargin from this object;
						// doTransfer sends the whole object with the transfer.
						mExchangeRate = gson.fromJson(response.toString(),
								ExchangeRate.class);
						mSubmit.setEnabled(true);
						// These two lines run in this order on purpose. When neither flag is set,
						// clearing the sent field sets mSentChangedText, and clearing the received
						// field then uses it up, so the flags end balanced and nothing is
						// converted.
						mAmountSent.setText(null);
						mAmountReceived.setText(null);
						// A currency format with every prefix and suffix removed, so it prints
						// only digits with exactly five decimals, for example 0.91234, using the
						// default locale's separators.
						DecimalFormat df = (DecimalFormat) DecimalFormat
								.getCurrencyInstance();
						String sourceCurrency = mSelectedSourcePurse.currency;
						String destCurrency = mSelectedDestPurse.currency;
						df.setMinimumIntegerDigits(1);
						df.setMinimumFractionDigits(5);
						df.setMaximumFractionDigits(5);
						df.setPositivePrefix("");
						df.setPositiveSuffix("");
						df.setNegativePrefix("");
						df.setNegativeSuffix("");
						// The label pairs one unit of source currency with its price in the
						// destination, for example "EUR 1.00" against "USD 1.08500".
						String sourceRate = sourceCurrency + " 1.00";
						String destRate = destCurrency
								+ " "
								+ df.format((new BigDecimal(1).multiply(
										mExchangeRate.rateWithMargin))
										.doubleValue());
						mExchangeRateLabel.setText(getString(
								R.string.exchange_rate, sourceRate, destRate));
					}

					@Override
					public void onFinish() {
						stopSpinner();
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						// Keeps the previous mExchangeRate but disables submit, and shows the
						// sampleMessage field of the error body in the dialog.
						View v = getActivity().getLayoutInflater()
								.inflate(R.layout.dialog_error, null, false);
						TextView text = (TextView) v
								.findViewById(R.id.text);
						text.setText(errorResponse.optString("sampleMessage"));
						mSubmit.setEnabled(false);
						new AlertDialog.Builder(getActivity())
								.setTitle("Error getting exchange rates")
								.setView(v)
								.setPositiveButton(R.string.continue_, null)
								.create().show();
					}
				});
	}

	private void confirmTransfer() {
		// Fills a confirmation view from the current rate label, amount and currencies, restarts
		// the countdown and shows the dialog.
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_confirm_transfer, null, false);
		mTimerText = (TextView) v.findViewById(R.id.countdown);
		TextView exchangeRate = (TextView) v.findViewById(R.id.exchange_rate);
		TextView amount = (TextView) v.findViewById(R.id.amount);
		TextView fromAcct = (TextView) v.findViewById(R.id.from_account);
		TextView toName = (TextView) v.findViewById(R.id.to_name);
		TextView toType = (TextView) v.findViewById(R.id.to_type);
		exchangeRate.setText(mExchangeRateLabel.getText());
		exchangeRate.setVisibility(View.VISIBLE);
		mTimerText.setVisibility(View.VISIBLE);
		DecimalFormat currencyInstance = (DecimalFormat) DecimalFormat.getCurrencyInstance();
		String sourceCurrency = mSelectedSourcePurse.currency;
		String destCurrency = mSelectedDestPurse.currency;
		// JPY source amounts show no decimals, others two; this format call uses the default
		// locale's decimal separator.
		String amountText = String.format(sourceCurrency.equals("JPY") ? "%.0f" : "%.2f" ,mSrcAmount.getValue());
		amount.setText(amountText);
		// The to_name field shows the received amount text as typed or converted.
		toName.setText(mAmountReceived.getText().toString());
		fromAcct.setText(sourceCurrency);
		toType.setText(destCurrency);
		FontHelper.setRobotoFont(getActivity(), v);
		// Resetting expiry makes the task's next run set a fresh deadline, and removing pending
		// posts first keeps only one timer chain alive.
		expiry = -1;
		mHandler.removeCallbacks(mCountdownTimerTask);
		// First tick after 100 ms; the task then reschedules itself.
		mHandler.postDelayed(mCountdownTimerTask, 100);
		mConfirmationDialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.confirm_transfer).setView(v)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				mHandler.removeCallbacks(mCountdownTimerTask);
				expiry = -1;
			}
		}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The button click also dismisses the dialog, so the dismiss listener stops the
				// countdown while the transfer runs.
				doTransfer();
			}
		}).create();
		// However the confirmation closes, its countdown stops with it.
		mConfirmationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mHandler.removeCallbacks(mCountdownTimerTask);
				expiry = -1;
			}
		});
		
		mConfirmationDialog.show();
	}
	
	/**
	 * -1 means no deadline yet; otherwise the wall-clock time in milliseconds at which the quote
	 * expires.
	 */
	private long expiry = -1;
	/**
	 * Shows the time left as m:ss and reschedules itself at each whole second of uptime until the
	 * deadline passes, then hands over to quoteExpired.
	 */
	private Runnable mCountdownTimerTask = new Runnable() {
		@Override
		public void run() {
			if (expiry == -1) {
				expiry = System.currentTimeMillis() + 20 * 1000;
			}
			long now = System.currentTimeMillis();
			long millis = expiry - now;
			if (millis <= 0) {
				quoteExpired();
			} else {
				// With 15,400 ms left this shows 0:15; with 5,400 ms, 0:05.
				int seconds = (int) (millis / 1000);
				int minutes = seconds / 60;
				seconds = seconds % 60;
				if (mTimerText != null) {
					if (seconds < 10)
						mTimerText.setText(minutes + ":0" + seconds);
					else
						mTimerText.setText(minutes + ":" + seconds);
				}
				// Aligns the next tick to the next whole second of uptime: at 12,345 ms the drift
				// is 655 and the task runs at 13,000.
				long updateTime = SystemClock.uptimeMillis();
				long drift = 1000 - (updateTime % 1000);
				long targetTime = updateTime + drift;
				mHandler.postAtTime(this, targetTime);
			}
		}
	};
	
	/**
	 * Cancels a still-open confirmation with a toast, which also fires its dismiss listener, then
	 * requests a new rate; a successful refresh clears both amount fields, so the amount must be
	 * entered again.
	 */
	private void quoteExpired() {
		mHandler.removeCallbacks(mCountdownTimerTask);
		if (mConfirmationDialog != null && mConfirmationDialog.isShowing()) {
			mConfirmationDialog.cancel();
			Toast.makeText(getActivity(), R.string.quote_expired, Toast.LENGTH_SHORT).show();
		}
		// fetch a fresh quote
		updateExchangeRate();
	}

	/**
	 * Sends the source amount, both currencies and the current ExchangeRate for the first account.
	 * A PREPARED, SUBMITTED or COMPLETED status refreshes the person, finishes the activity and
	 * shows a toast; any other status shows a generic transfer error.
	 */
	private void doTransfer() {
		RequestManager rm = (RequestManager) getActivity()
				.getApplicationContext().getSystemService(
						"REV_RequestManager");
		startSpinner("Executing transfer...");
		rm.purseTransfer(getPerson().accounts[0].id, mSrcAmount,
				mSelectedSourcePurse.currency, mSelectedDestPurse.currency,
				mExchangeRate, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						Gson gson = new GsonBuilder().serializeNulls().create();
						PurseTransfer resp = gson.fromJson(response.toString(),
								PurseTransfer.class);
						if (Log.LOGV)
							Log.v("purseTransferResponse(" + response.toString()
									+ ")");
						// The spinner is stopped here and in onFailure, as this handler has no
						// onFinish override.
						stopSpinner();
						if (resp.status.equals("PREPARED")
								|| resp.status.equals("SUBMITTED")
								|| resp.status.equals("COMPLETED")) {
							if (Log.LOGV)
								Log.v("Successfully exchanged funds.");
							((RevMobileApplication) mActivity.getApplication())
									.updatePerson();
							mActivity.finish();
							Toast.makeText(mActivity,
									R.string.exchange_successful,
									Toast.LENGTH_SHORT).show();
						} else {
							if (Log.LOGV)
								Log.v("Failed to transfer funds.");
							String error = ErrorUtils.getErrorMessage(
									getActivity(), "purse_transfer_error", null);
							displayError(error);
						}
					}

					@Override
					public void onFailure(Throwable t, JSONObject errorResponse) {
						stopSpinner();
						Log.e("Error: " + t.getMessage());
						String error;
						try {
							// getString throws JSONException when sampleMessage is absent, which
							// falls back to a fixed message.
							error = errorResponse.getString("sampleMessage");
							displayError(error);
						} catch (JSONException e) {
							Log.e("Failed to get sampleMessage from json response.");
							displayError("An unknown error occurred.");
						}
					}

				});
	}

	/**
	 * Writes the currency code and available balance through the currency_with_amount template,
	 * with no decimals for JPY and two otherwise. Because the format drops all signs, the minus is
	 * added in front: a balance of -12.5 in USD gives "-" followed by the template filled with USD
	 * and 12.50.
	 */
	private void setupTextView(TextView tv, PurseAccount account) {
		int template = R.string.currency_with_amount;
		DecimalFormat df = (DecimalFormat) DecimalFormat
				.getCurrencyInstance();
		String symbol = account.currency;
		df.setMinimumIntegerDigits(1);
		df.setMinimumFractionDigits((symbol.equals("JPY") ? 0 : 2));
		df.setMaximumFractionDigits((symbol.equals("JPY") ? 0 : 2));
		df.setPositivePrefix("");
		df.setPositiveSuffix("");
		df.setNegativePrefix("");
		df.setNegativeSuffix("");
		String sign = account.availableBalance.getValue().doubleValue() < 0 ? "-" : "";
		String balance = df.format(account.availableBalance.getValue());
		tv.setText(sign
				+ getString(template, symbol, balance));
	}

	/**
	 * Shows an indeterminate, non-cancelable dialog with the message as both title and text; a
	 * call while one is showing is ignored, so the first message stays.
	 */
	private void startSpinner(String message) {
		if (mProg == null) {
			mProg = ProgressDialog.show(getActivity(), message, message, true,
					false);
		}
	}

	private void stopSpinner() {
		if (mProg != null) {
			// Nulling the field lets the next startSpinner show a new dialog.
			mProg.cancel();
			mProg = null;
		}
	}

	private void displayError(String message) {
		// Uses the generic error title and passes 0 as the icon resource.
		displayError(getActivity().getString(R.string.error), message, 0);
	}

	private void displayError(String title, String message, int iconResId) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_error, null, false);
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		TextView text = (TextView) v.findViewById(R.id.text);
		icon.setImageResource(iconResId);
		text.setText(message);
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(title).setView(v)
				.setPositiveButton(R.string.continue_, null).create();
		dialog.show();
	}

	/**
	 * Renders each PurseAccount through setupTextView in both the closed view and the dropdown
	 * rows, reusing convertView when one is given.
	 */
	private class AccountAdapter extends ArrayAdapter<PurseAccount> {
		private LayoutInflater mInflater;
		private boolean mShowAmount;

		public AccountAdapter(Context context, List<PurseAccount> accounts) {
			super(context, android.R.layout.simple_spinner_item,
					android.R.id.text1, accounts);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public AccountAdapter(Context context, List<PurseAccount> accounts,
				boolean showAmount) {
			super(context, android.R.layout.simple_spinner_item,
					android.R.id.text1, accounts);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mShowAmount = showAmount;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			}
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			PurseAccount account = this.getItem(position);
			setupTextView(tv, account);
			return v;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.row_transfer_spinner, parent, false);
			}
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			PurseAccount account = this.getItem(position);
			setupTextView(tv, account);
			return v;
		}
	}

	/**
	 * Pages are never created: each of the three positions returns an existing child of the
	 * container found by id, and destroyItem leaves it in place.
	 */
	public static class InfoPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int itemId = 0;
			switch (position) {
			case 0:
				itemId = R.id.page_1;
				break;
			case 1:
				itemId = R.id.page_2;
				break;
			case 2:
				itemId = R.id.page_3;
				break;
			default:
				break;
			}

			return container.findViewById(itemId);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			// A page matches only when the object is the very view instance that instantiateItem
			// returned.
			return (View) object == view;
		}

		@Override
		public int getCount() {

			return 3;
		}

	}
}
