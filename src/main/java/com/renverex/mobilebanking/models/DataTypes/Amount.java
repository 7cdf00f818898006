package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

/**
 * Simple class that models an amount in a specific currency.
 */
public class Amount implements Serializable {

    /**
     * Holds the amount in minor units, except JPY, which is kept whole.
     */
    private static final long serialVersionUID = -6741201423825953237L;
    public Long value;
	public String currencyCode;


    /**
     * Zero with an empty currency code.
     */
    public Amount() {
        this(0L, "");
    }

    public Amount(Long val, String cur) {
        this.value = val;
        currencyCode = cur;
    }

    /**
     * currencyCode is set before setValue because setValue reads it to choose the scale.
     */
    public Amount(Double val, String cur) {
        currencyCode = cur;
        setValue(val);
    }

    /**
     * Reverses setValue: 1250 gives 12.5, but for JPY 500 gives 500.0.
     */
    public Double getValue() {
        return currencyCode.equals("JPY") ? this.value.doubleValue() : this.value / 100.0;
    }

    public void setValue(Double value) {
        // JPY and maybe other currencies don't need cents, so just send these over as whole dollar amounts
        if(currencyCode.equals("JPY")) {
            this.value = value.longValue();
        } else {
            // Scales to cents, rounded: 19.99 becomes 1999.
            this.value = Math.round(value * 100);
        }
    }
}
