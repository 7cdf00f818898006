/*
 * Passes its type name as a string to BaseCommand and stores the account id through
 * setTargetObjectId; the image is a public field.
 */
package com.renverex.mobilebanking.models.Commands;

/**
 * A command for depositing a photographed check into a main account
 */
public class DepositCheckCommand extends BaseCommand
{
    /**
     * The check photo as a Base64 JPEG
     */
    public String image;

    public DepositCheckCommand(String accountId, String image)
    {
        super("DepositCheckCommand");

        this.image = image;

        setTargetObjectId(accountId);
    }
}
