package com.renverex.mobilebanking.models.Commands;

/**
 * A command for setting alerts on main accounts
 */
public class SetAccountAlertCommand extends BaseCommand
{
    public String alertType;

    /**
     * targetId names the main account whose alert is set; alertType is passed through unchecked.
     */
    public SetAccountAlertCommand(String targetId, String alertType)
    {
        super("SetAccountAlertCommand");

        this.alertType = alertType;

        // set the target object id
        setTargetObjectId(targetId);
    }
}
