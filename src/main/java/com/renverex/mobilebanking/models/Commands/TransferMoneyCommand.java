package com.renverex.mobilebanking.models.Commands;

import com.renverex.mobilebanking.models.DataTypes.Amount;

/**
 * This is the TransferMoneyCommand class.
 * <p/>
 * This class is a TransferMoneyCommand object.
 * <p/>
 */
public class TransferMoneyCommand extends BaseCommand {

    /**
     * Allowed values for direction; the constructor sets neither direction nor amount.
     */
    public static final String DIRECTION_SAVINGS = "toSavings";
    public static final String DIRECTION_CHECKING = "toChecking";

    public Amount amount;
    public String direction;

    /**
     * accountId becomes the target object.
     */
    public TransferMoneyCommand(String accountId)
    {
        super("TransferMoneyCommand");

        // set the target object id
        setTargetObjectId(accountId);
    }
}
