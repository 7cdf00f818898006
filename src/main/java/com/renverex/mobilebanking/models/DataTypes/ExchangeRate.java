/*
 * Currency conversion quote: source and destination codes, BigDecimal rates with and without
 * margin, a date, a check string and a timestamp.
 */
package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;
import java.math.BigDecimal;

public class ExchangeRate implements Serializable {

	public String sourceCurrency;
	public String destCurrency;
	public BigDecimal rate;
    public BigDecimal rateWithMargin;
	public String exchangeRateDate;
	public String quoteCheck;
	public Long timestamp;
}
