/*
 * Holds transactions, authorization holds and available balance for the span between the two Long
 * dates.
 */
package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

public class TransactionHistory implements Serializable {
	public FinancialTransaction[] transactions;
	public AuthorizationHold[] authorizationHolds;
	public Amount availableBalance;
	public Long fromDate;
	public Long toDate;
}
