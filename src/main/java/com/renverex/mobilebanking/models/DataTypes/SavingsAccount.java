package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

/**
 * Data type used by Customer model in the web service
 */

public class SavingsAccount extends CustomerAccount implements Serializable {

    /**
     * Replaces the objectType so savings accounts are not tagged as customer accounts.
     */
    public SavingsAccount() {
        super();
        objectType = "SavingsAccount";
    }


}
