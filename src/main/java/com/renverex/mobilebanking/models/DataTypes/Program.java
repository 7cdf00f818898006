/*
 * Program settings from the service: name, country codes, parent program, brand, VAT rate as a
 * string, feature flags and a maximum currency count.
 */
package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

public class Program extends Base implements Serializable {

	public String name;
	public String countryCode;
	public String countryCodeAlpha3;
	public String parentProgramId;
	public String vatRate;
    public String brandId;
	public boolean isHasSavings;
	public boolean isMultiCurency;
	public boolean isHasVirtualCard;
	public boolean isGiftCard;
	public int maxNumCurrencies;

}
