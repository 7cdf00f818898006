package com.renverex.mobilebanking.models.Commands;

/**
 * A command to change yap pin
 */
public class YapChangePinCommand extends BaseCommand

{
    public Integer questionId;
    public String mobilePin;
    public String answer;
    public String accountId;

    /**
     * The person, not the account, is the target; accountId and PIN fields start null.
     */
    public YapChangePinCommand(String personId)
    {
        super("YAPChangePinCommand");

        // set the target object id
        setTargetObjectId(personId);
    }
}
