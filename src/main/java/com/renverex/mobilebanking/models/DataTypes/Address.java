package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

/**
 * Data type used by Customer model in the web service
 */

public class Address implements Serializable {

	/**
	 * Plain field holder; with no annotations, each field is read and written under its own name,
	 * so renaming a field changes its key.
	 */
	public String streetAddress;
	public String addressLine2;
	public String addressLine3;
	public String locality;
	public String neighborhood;
	public String stateOrProvince;
	public String city;
	public String country;
	public String postalCode;

}
