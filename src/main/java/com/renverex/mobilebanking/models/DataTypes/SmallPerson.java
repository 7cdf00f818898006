/*
 * Person data with address, email and phones, labelled "Person" rather than its class name.
 */
package com.renverex.mobilebanking.models.DataTypes;

public class SmallPerson extends Base {
	public Address address;
	public String email;
	public Phone[] phones;

	public SmallPerson() {
		objectType = "Person";
	}
}
