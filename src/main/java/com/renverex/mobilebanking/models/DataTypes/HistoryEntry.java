/*
 * Flattened transaction row that stores its amount as a long in minor units beside the currency
 * code, converting to and from a decimal Double.
 */
package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

public class HistoryEntry extends Base implements Serializable {
	public long amount;
	public long amountOnHold;
	public String currencyCode;
	public String memo;
	public String accountId;
	public String transactionReason;
	public long processingTime;
	public String processingTimeFormatted;
	public long runningBalance;
	public boolean isFee;
	public boolean isTax;

    public HistoryEntry() {
        super();
        objectType = "HistoryEntry";
    }

    /**
     * Copies the source's objectType over the constructor's value, so an entry made from an
     * AuthorizationHold keeps that label. src.amount, its value and processingTime must be
     * non-null, because the Longs are unboxed. amountOnHold and runningBalance stay zero.
     */
    public static HistoryEntry fromFinancialTransaction(FinancialTransaction src) {
        HistoryEntry ret = new HistoryEntry();

        ret.objectType = src.objectType;
        ret.processingTime = src.processingTime;
        ret.memo = src.memo;
        ret.transactionReason = src.transactionReason;
        ret.amount = src.amount.value;
        ret.currencyCode = src.amount.currencyCode;

        return ret;
    }

    /**
     * Reverses setAmount: JPY is returned unchanged and other currencies are divided by 100, so
     * 1250 gives 12.5; currencyCode must be set first.
     */
    public Double getAmount() {
        return currencyCode.equals("JPY") ? Long.valueOf(this.amount).doubleValue() : this.amount / 100.0;
    }

    public void setAmount(Double amount) {
        // JPY and maybe other currencies don't need cents, so just send these over as whole dollar amounts
        if(currencyCode.equals("JPY")) {
            this.amount = amount.longValue();
        } else {
            // Scales to cents, rounded: 12.5 becomes 1250 and 0.29 becomes 29.
            this.amount = Math.round(amount * 100);
        }

    }

    public String toString() {
        return memo + " " + transactionReason;
    }
}
