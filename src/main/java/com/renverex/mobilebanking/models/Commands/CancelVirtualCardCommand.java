package com.renverex.mobilebanking.models.Commands;

import com.google.gson.annotations.SerializedName;

/**
 * This class is a CancelVirtualCardCommand object.
 */
public class CancelVirtualCardCommand extends BaseCommand {

    @SerializedName("accountId")
    private String mAccountId;

    /**
     * This is a BaseCommand constructor for creating a new CancelVirtualCardCommand object.
     *
     * @param cardId    This is the card id to cancel.
     * @param accountId This is the account id of the card.
     */
    public CancelVirtualCardCommand(String cardId, String accountId) {
        // The card id goes into targetObjectId, while the owning account is sent separately as
        // accountId.
        setTargetObjectId(cardId);
        setAccountId(accountId);
        // The no-argument base constructor runs here, so the type is set explicitly.
        setObjectType("CancelVirtualCardCommand");
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        this.mAccountId = accountId;
    }

}
