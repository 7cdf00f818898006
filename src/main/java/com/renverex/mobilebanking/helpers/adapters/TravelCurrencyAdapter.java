/*
 * Displays PurseAccount balances as list rows, one per currency, with a ViewHolder cached in each
 * row's tag. The optional flag, home-currency marker, sign indicator and drag handle are filled
 * only when the row layout has them; the name and amount views must be present. Setters choose
 * pretty names, which currency counts as home and whether handles show. Setters only affect rows
 * drawn afterwards, so the list must be refreshed after changing them.
 */
package com.renverex.mobilebanking.helpers.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.models.DataTypes.PurseAccount;
import com.renverex.mobilebanking.util.CurrencyUtils;
import com.renverex.mobilebanking.virgin.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TravelCurrencyAdapter extends
        ArrayAdapter<PurseAccount> {

    private Context mContext;
    private LayoutInflater mInflater;
    private int mRowResId;
    private String mAccountId;
    /**
     * Defaults to the display name from CurrencyUtils instead of the raw currency code.
     */
    private boolean mUsePrettyName = true;
    private String mHomeCurrency;
    private boolean mShowDragHandle = false;

    public TravelCurrencyAdapter(Context context) {
        this(context, R.layout.row_currency);
    }

    public TravelCurrencyAdapter(Context context, int rowResId) {
        this(context, rowResId, new ArrayList<PurseAccount>());
    }

    public TravelCurrencyAdapter(Context context, int rowResId,
                                 List<PurseAccount> entries) {
        super(context, rowResId, entries);


        mContext = context;
        mRowResId = rowResId;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public void addAll(Collection<? extends PurseAccount> collection) {
        if(collection == null) {
            return;
        }

        // Adds entries one at a time through add; a null collection is ignored instead of failing.
        for(PurseAccount entry : collection)
        {
            super.add(entry);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        if (v == null) {
            v = mInflater.inflate(mRowResId, parent, false);

            holder = new ViewHolder();
            holder.flag = (ImageView) v.findViewById(R.id.flag);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.homeCurrency = (TextView) v.findViewById(R.id.home_currency);
            holder.amount = (TextView) v.findViewById(R.id.amount);
            holder.positive = (TextView) v.findViewById(R.id.positive);
            holder.dragHandle = (ImageView) v.findViewById(R.id.drag_handle);
            v.setTag(holder);
            // Set the font
            FontHelper.setRobotoFont(mContext, v);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        PurseAccount account = getItem(position);
        if (holder.flag != null) {
            // Builds a drawable name from the first two letters of the currency code, so "NZD"
            // looks up flag_nz. The currency code must have at least two characters.
            String countryCode = account.currency.substring(0,2).toLowerCase();
            int id = mContext.getResources().getIdentifier("flag_" + countryCode,
                    "drawable",
                    mContext.getPackageName());
            holder.flag.setImageResource(id);
        }

        if (mUsePrettyName) {
            holder.name.setText(CurrencyUtils.getDisplayName(mContext, account.currency));
        } else {
            holder.name.setText(account.currency);
        }

        if (holder.homeCurrency != null) {
            // A null home currency hides the marker on every row.
            if (mHomeCurrency != null && mHomeCurrency.equals(account.currency)) {
                holder.homeCurrency.setVisibility(View.VISIBLE);
            } else {
                holder.homeCurrency.setVisibility(View.GONE);
            }
        }

        // JPY amounts get no decimal places; every other currency gets exactly two.
        DecimalFormat df = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        String symbol = account.currency;
        df.setMinimumIntegerDigits(1);
        df.setMinimumFractionDigits(symbol.equals("JPY") ? 0 : 2);
        df.setMaximumFractionDigits(symbol.equals("JPY") ? 0 : 2);

        // The sign is shown by the separate indicator view when the row has one
        df.setPositivePrefix("");
        df.setPositiveSuffix("");
        df.setNegativePrefix("-");
        df.setNegativeSuffix("");

        // With a sign view, a balance of -40 in EUR shows "EUR 40.00" beside a red minus; a zero
        // balance hides the indicator.
        if (holder.positive != null) {
            holder.amount.setText(symbol + " "
                    + df.format(Math.abs(account.availableBalance.getValue().doubleValue())));

            if (account.availableBalance.value > 0) {
                holder.positive.setVisibility(View.VISIBLE);
                holder.positive.setText("+");
                holder.positive.setTextColor(Color.GREEN);
            } else if (account.availableBalance.value < 0) {
                holder.positive.setVisibility(View.VISIBLE);
                holder.positive.setText("-");
                holder.positive.setTextColor(Color.RED);
            }
            else {
                holder.positive.setVisibility(View.GONE);
            }

        } else {
            // Without a sign view, the value keeps a leading minus and has no code or symbol, so
            // -40 shows "-40.00".
            holder.amount.setText(df.format(account.availableBalance.getValue()));
        }

        if (holder.dragHandle != null) {
            if (mShowDragHandle) {
                holder.dragHandle.setVisibility(View.VISIBLE);
            } else {
                holder.dragHandle.setVisibility(View.GONE);
            }
        }

        return v;
    }

    public void setUsePrettyName(boolean use) {
        mUsePrettyName = use;
    }

    public void setHomeCurrency(String currency) {
        mHomeCurrency = currency;
    }

    /**
     * The handle appears only in row layouts that include the drag_handle view.
     */
    public void setShowDragHandle(boolean show) {
        mShowDragHandle = show;
    }

    /**
     * Holder for the child view elements from the view information provided by the
     * parent classes. It helps to improve the performance of the list adapter by caching reference
     * to the child views.
     */
    public static class ViewHolder {
        public ImageView flag;
        public TextView name;
        public TextView positive;
        public TextView amount;
        public TextView homeCurrency;
        public ImageView dragHandle;
    }
}
