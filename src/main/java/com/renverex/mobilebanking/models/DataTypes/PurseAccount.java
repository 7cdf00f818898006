package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

/**
 * Data type used by Customer model in the web service
 */

public class PurseAccount extends FinancialAccount implements Serializable {

    /**
     * The split used by getActivePurseAccounts and getInactivePurseAccounts.
     */
    public boolean active;
}
