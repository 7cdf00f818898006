/*
 * One transaction's Amount, times, account ids, memo, type and reason; the constructor labels it
 * FinancialTransaction, and subclasses such as AuthorizationHold overwrite that label.
 */
package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

public class FinancialTransaction extends  Base implements Serializable {

	public Amount amount;
    public Long time;
    public String accountId;
    public String customerAccountId;
    public Long processingTime;
	public String memo;
    public String transactionType;
    public String transactionReason;
    public String processingDateFormatted;
    
    public FinancialTransaction() {
        super();
        objectType = "FinancialTransaction";
    }
    
}
