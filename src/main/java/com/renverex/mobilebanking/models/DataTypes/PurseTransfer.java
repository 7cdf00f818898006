/*
 * Currency transfer between purses; the Amount defaults to zero with an empty currency, and the
 * quote defaults to an empty ExchangeRate.
 */
package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;
import java.math.BigDecimal;

public class PurseTransfer implements Serializable {

	public Amount amount = new Amount();
	public String destCurrency;
	public String status;
	public String sourceCurrency;
	public BigDecimal rate;
	public String accountId;
	public ExchangeRate quote = new ExchangeRate();
	/**
	 * True when the amount's currency equals sourceCurrency ignoring case; a null sourceCurrency
	 * gives false.
	 */
	public boolean amountIsSource() {
		if (amount.currencyCode.equalsIgnoreCase(sourceCurrency)) {
			return true;
		} else {
			return false;
		}
	}
}
