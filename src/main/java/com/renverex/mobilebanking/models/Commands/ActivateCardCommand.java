package com.renverex.mobilebanking.models.Commands;

/**
 * A command for activating a Card
 */
public class ActivateCardCommand extends BaseCommand{

    public String pan;
    public String cvv2;
    public String expiration;
    public String accountId;


    /**
     * The card to activate becomes the target object; the main account travels separately in
     * accountId.
     */
    public ActivateCardCommand(String mainAccountId, String targetObjectId)
    {
        super("ActivateCardCommand");

        // set the target object id
        setTargetObjectId(targetObjectId);
        accountId = mainAccountId;
    }
}
