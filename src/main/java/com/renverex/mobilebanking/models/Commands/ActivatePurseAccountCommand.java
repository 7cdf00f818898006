package com.renverex.mobilebanking.models.Commands;

/**
 * A command for activating a purse account
 */
public class ActivatePurseAccountCommand extends BaseCommand

{
    /**
     * The purse account id is sent as the command's target object.
     */
    public ActivatePurseAccountCommand(String purseAccountId){
        super("ActivatePurseAccountCommand");
        setTargetObjectId(purseAccountId);
    }
}
