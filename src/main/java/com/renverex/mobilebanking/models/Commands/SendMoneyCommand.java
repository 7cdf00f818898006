/*
 * Command model for sending an amount from the account given as targetObjectId, carrying a phone
 * number and an account number.
 */
package com.renverex.mobilebanking.models.Commands;

import com.renverex.mobilebanking.models.DataTypes.Amount;

/**
 * A SendMoney Command
 */
public class SendMoneyCommand extends BaseCommand

{
    public String phoneNumber;
    public String accountNumber;
    public Amount amount;

    /**
     * Leaves amount, phoneNumber and accountNumber null for the caller to assign directly.
     */
    public SendMoneyCommand(String accountId)
    {
        super("SendMoneyCommand");

        // set the target object id
        setTargetObjectId(accountId);
    }

    public SendMoneyCommand(String fromAcountId,Amount amount,String phoneNumber,String accountNumber)
    {
        super("SendMoneyCommand");

        // set the target object id
        setTargetObjectId(fromAcountId);
        this.amount = amount;
        this.phoneNumber = phoneNumber;
        this.accountNumber = accountNumber;

    }

}
