package com.renverex.mobilebanking.models.Commands;

/**
 * A command for closing an account
 */
public class ClosePurseAccountCommand extends BaseCommand

{
    /**
     * The purse account to close is sent as the target object.
     */
    public ClosePurseAccountCommand(String purseAccountId){
        super("ClosePurseAccountCommand");
        setTargetObjectId(purseAccountId);
    }
}
