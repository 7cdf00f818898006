package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

/**
 * Data type used by Customer model in the web service
 */

public class Phone extends Base implements Serializable {

    public final static int TYPE_PRIMARY = 0x1;
    public final static int TYPE_ALTERNATE = 0x2;
    public final static int TYPE_CELL = 0x3;


	public String number;
    public String type;
    public String countryCode;

    /**
     * New phones default to type "Primary-Cell".
     */
    public Phone() {
        super();
        objectType = "Phone";
        type = "Primary-Cell";
    }

}
