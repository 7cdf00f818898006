package com.renverex.mobilebanking.models.Commands;

import com.google.gson.annotations.SerializedName;

public class OrderReplacementCardCommand extends BaseCommand
{
    @SerializedName("accountId")
    private String accountId;


    /**
     * The card being replaced is the target object and the main account travels as accountId, the
     * same layout as SetPINCommand.
     */
    public OrderReplacementCardCommand(String mainAccountId, String targetCardId){

        setObjectType("OrderReplacementCardCommand");
        setAccountId(mainAccountId);
        setTargetObjectId(targetCardId);
    }

    /**
     * Returns the account ID
     * @return the account ID
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * Set the account ID
     * @param accountId the account ID
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
