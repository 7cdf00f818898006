/*
 * Command model targeting a person id and carrying an accountId, both set in the constructor along
 * with objectType.
 */
package com.renverex.mobilebanking.models.Commands;

/**
 * A command to remove yap registration
 */
public class YapRemoveRegistrationCommand extends BaseCommand

{
    public String accountId;

    public YapRemoveRegistrationCommand(String personId, String accountId)
    {
        super("YAPRemoveRegistrationCommand");
        setTargetObjectId(personId);
        this.accountId = accountId;
    }
}
