/*
 * Turns HistoryEntry items into list rows inflated from a caller-supplied layout. The row's child
 * views are cached in a ViewHolder stored as the row's tag, so recycled rows skip the lookups.
 * Each row shows date, reason, memo, unsigned amount, running balance and a +/- indicator, and
 * authorization holds get a hold icon and an optional pending label. The date and pending views
 * may be missing from the layout, but the others are used without a null check.
 */
package com.renverex.mobilebanking.helpers.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.models.DataTypes.HistoryEntry;
import com.renverex.mobilebanking.virgin.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Adapter for displaying HistoryEntry objects. The row layout is supplied by the caller
 * and must use the specific view id's that the adapter looks up.
 */
public class HistoryAdapter extends ArrayAdapter<HistoryEntry> implements
        Filterable {

    private Context mContext;
    private LayoutInflater mInflater;
    private int mRowResId;
    private String mAccountId;
    private boolean mAlternate;

    public HistoryAdapter(Context context, int rowResId) {
        this(context, rowResId, new ArrayList<HistoryEntry>());
    }

    public HistoryAdapter(Context context, int rowResId, List<HistoryEntry> entries) {
        super(context, rowResId, entries);


        mContext = context;
        mRowResId = rowResId;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public void addAll(Collection<? extends HistoryEntry> collection) {
        if(collection == null) {
            return;
        }

        // Adds entries one at a time through add; a null collection is ignored instead of failing.
        for(HistoryEntry entry : collection)
        {
            super.add(entry);
        }
    }

    /**
     * When on, rows get even/odd backgrounds by position. When off, the background is left alone,
     * including whatever a recycled row already had.
     */
    public void setAlternating(boolean alternating) {
        mAlternate = alternating;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        // Views are looked up and fonts applied only when a row is first inflated; recycled rows
        // keep both.
        if (v == null) {
            v = mInflater.inflate(mRowResId, parent, false);

            holder = new ViewHolder();
            holder.date = (TextView) v.findViewById(R.id.date);
            holder.pending = (TextView) v.findViewById(R.id.pending);

            holder.reason = (TextView) v.findViewById(R.id.reason);
            holder.memo = (TextView) v.findViewById(R.id.memo);

            holder.positive = (TextView) v.findViewById(R.id.positive);
            holder.amount = (TextView) v.findViewById(R.id.amount);
            holder.balance = (TextView) v.findViewById(R.id.balance);

            holder.hold = (ImageView) v.findViewById(R.id.hold);
            v.setTag(holder);
            // Set the font
            FontHelper.setRobotoFont(mContext, v);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        if (mAlternate) {
            if (position % 2 == 0) {
                v.setBackgroundResource(R.drawable.bg_transaction_row_even);
            } else {
                v.setBackgroundResource(R.drawable.bg_transaction_row_odd);
            }
        }

        HistoryEntry entry = getItem(position);

        if (holder.date != null) {
            // Formats processingTime, read as milliseconds since the epoch, as a short month and
            // day in the default locale, such as "Mar 05".
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
            String date = sdf.format(new Date(entry.processingTime));
            holder.date.setText(date);
        }

        holder.reason.setText(entry.transactionReason);
        holder.memo.setText(entry.memo);

        // Starts from the default locale's currency format; JPY gets no decimal places and every
        // other code gets exactly two.
        DecimalFormat df = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        String symbol = entry.currencyCode;
        df.setMinimumIntegerDigits(1);
        df.setMinimumFractionDigits(symbol.equals("JPY") ? 0 : 2);
        df.setMaximumFractionDigits(symbol.equals("JPY") ? 0 : 2);

        // Negative values handled by the color instead of sign
        df.setPositivePrefix("");
        df.setPositiveSuffix("");
        df.setNegativePrefix("");
        df.setNegativeSuffix("");

        // Math.abs drops the sign and the code is prepended by hand, so an amount of -12.5 in USD
        // prints "USD 12.50" in an English locale.
        holder.amount.setText(symbol + " "
                + df.format(Math.abs(entry.getAmount().doubleValue())));

        // A running balance of exactly 0 is treated as absent and hides the balance view.
        if (entry.runningBalance != 0) {
            double balance = new Long(entry.runningBalance).doubleValue();
            // runningBalance counts minor units except for JPY, so 123456 shows as 1,234.56 for
            // USD but 123,456 for JPY.
            if (!symbol.equals("JPY")) {
                balance /= 100.0f;
            }
            // Only the negative prefix is restored, so -500 in USD shows "-USD5.00" while +500
            // shows "5.00" with no code.
            df.setNegativePrefix("-" + symbol);
            holder.balance.setText(df.format(balance));
            holder.balance.setVisibility(View.VISIBLE);
        } else {
            holder.balance.setVisibility(View.GONE);
        }

        // A hold always gets the red minus, even with a positive amount, and a zero amount also
        // gets the minus.
        if (entry.amount > 0 && !entry.objectType.equals("AuthorizationHold")) {
            holder.positive.setText("+");
            holder.positive.setTextColor(Color.GREEN);
        } else {
            holder.positive.setText("-");
            holder.positive.setTextColor(Color.RED);
        }

        if (entry.objectType.equals("AuthorizationHold")) {
            holder.hold.setVisibility(View.VISIBLE);
            if (holder.pending != null) {
                holder.pending.setVisibility(View.VISIBLE);
            }
        } else {
            holder.hold.setVisibility(View.GONE);
            if (holder.pending != null) {
                holder.pending.setVisibility(View.GONE);
            }
        }

        return v;
    }

    public static class ViewHolder {
        public TextView date;
        public TextView pending;
        public TextView reason;
        public TextView memo;
        public TextView positive;
        public TextView amount;
        public TextView balance;
        public ImageView hold;
    }
}
