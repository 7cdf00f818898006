package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

/**
 * Data type used in API for transaction list
 */

public class AuthorizationHold extends FinancialTransaction implements Serializable {

    /**
     * Replaces the objectType set by the parent constructor, so holds can be told apart from other
     * transactions.
     */
    public AuthorizationHold() {
        super();
        objectType = "AuthorizationHold";
    }
}
