/*
 * Constructor sets only objectType and the person id as target; callers fill accountId, phone
 * number, PIN and carrier id.
 */
package com.renverex.mobilebanking.models.Commands;

/**
 * A Yap Registration Command
 */
public class YapRegistrationCommand extends BaseCommand
{
    public String accountId;
    public String mobilePhoneNumber;
    public String mobilePin;
    public Long mobileCarrierId;

    public YapRegistrationCommand(String personId)
    {
        super("YAPRegistrationCommand");
        setTargetObjectId(personId);
    }
}
