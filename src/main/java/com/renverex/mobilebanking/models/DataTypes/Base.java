package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

/**
 * Data type used by the CustomerBase models
 */

public class Base implements Serializable {

	/**
	 * Shared fields: objectType names the concrete type, and links holds the URLs of related
	 * resources.
	 */
	public String objectType;
	public String id;
	public Links links;

}
