/*
 * Shows one history entry: sign, formatted amount with currency code, reason, memo and processing
 * time. The entry arrives through the two-argument constructor. onActivityCreated reads it after
 * onCreateView has found the text views. The time zone follows the same "display_local_time"
 * preference, defaulting to true, that the time-zone settings screen writes.
 */
package com.renverex.mobilebanking.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.models.DataTypes.HistoryEntry;
import com.renverex.mobilebanking.virgin.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TransactionDetailFragment extends SherlockFragment {
	private Context mContext;
	private TextView mPositiveView;
	private TextView mAmountView;
	private TextView mReasonView;
	private TextView mMemoView;
	private TextView mDateView;
	
	private HistoryEntry mHistoryEntry;
	
	/**
	 * For the system, which recreates fragments with it. ManageAccountActivity then returns to the
	 * tab's first screen, so a recreated detail is never shown.
	 */
	public TransactionDetailFragment() {
	}

	/**
	 * The entry is kept only in this instance; nothing goes into the arguments bundle.
	 */
	public TransactionDetailFragment(Context context, HistoryEntry entry) {
		mContext = context;
		mHistoryEntry = entry;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_transaction_details, container, false);
        
        mPositiveView = (TextView)v.findViewById(R.id.positive);
        mAmountView = (TextView)v.findViewById(R.id.amount);
        mReasonView = (TextView)v.findViewById(R.id.reason);
        mMemoView = (TextView)v.findViewById(R.id.memo);
        mDateView = (TextView)v.findViewById(R.id.date);
        
        return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // A currency format with every prefix and suffix emptied, so it prints only grouped digits
        // with no symbol or minus sign. The code text and the separate sign view supply those.
        DecimalFormat df = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        String symbol = mHistoryEntry.currencyCode;

        df.setMinimumIntegerDigits(1);
        // JPY shows no decimals and every other code shows exactly two. With a US-English default
        // locale, 1234.56 prints as "1,234.56", or as "1,235" for JPY.
        df.setMinimumFractionDigits(symbol.equals("JPY") ? 0 : 2);
        df.setMaximumFractionDigits(symbol.equals("JPY") ? 0 : 2);
        df.setPositivePrefix("");
        df.setPositiveSuffix("");
        df.setNegativePrefix("");
        df.setNegativeSuffix("");
        
		mAmountView.setText(symbol + " "+ df.format(mHistoryEntry.getAmount()));

		// Zero counts as positive. An AuthorizationHold always shows "-" in the negative colour,
		// whatever the sign of its amount.
		if (mHistoryEntry.amount >= 0 && !mHistoryEntry.objectType.equals("AuthorizationHold")) {
			mPositiveView.setText("+");
			mPositiveView.setTextColor(getResources().getColor(R.color.positive));
		} else {
			mPositiveView.setText("-");
			mPositiveView.setTextColor(getResources().getColor(R.color.negative));
		}
		
        mReasonView.setText(mHistoryEntry.transactionReason);
        mMemoView.setText(mHistoryEntry.memo);
        
        TimeZone timezone = null;
        boolean useDeviceTime = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("display_local_time", true);
        
        // With device time off, the bank zone named in a string resource is used;
        // TimeZone.getTimeZone falls back to GMT for an unknown id.
        if (!useDeviceTime) {
            // TimeZone format: local bank timezone
            String timezoneName = getString(R.string.program_data_bank_timezone);
            timezone = TimeZone.getTimeZone(timezoneName);
        }
        
        // hh is the 12-hour clock with an AM/PM marker; with no zone set, the formatter uses the
        // device default.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy - hh:mm a");

        if (timezone != null) {
            sdf.setTimeZone(timezone);
        }

        // processingTime is taken as milliseconds since the epoch.
        mDateView.setText(sdf.format(new Date(mHistoryEntry.processingTime)));
        FontHelper.setRobotoFont(this.getActivity(), getView());
	}
}
