/*
 * Adds an account type, an Amount balance and a currency code to Base's fields.
 */
package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

public class FinancialAccount extends Base implements Serializable {
	public String accountType;
	public Amount availableBalance;
	public String currency;
}
