/*
 * Command model carrying a drawdownOrder string array, stored by reference, with no targetObjectId
 * set.
 */
package com.renverex.mobilebanking.models.Commands;

/**
 * A drawdown order update
 */
public class UpdateDrawdownOrderCommand extends BaseCommand
{


    public String[] drawdownOrder;

    public UpdateDrawdownOrderCommand(String[] drawdownOrder)
    {
        super("UpdateDrawdownOrderCommand");
        this.drawdownOrder = drawdownOrder;
    }
}
