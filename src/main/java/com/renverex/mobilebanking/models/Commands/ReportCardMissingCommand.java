package com.renverex.mobilebanking.models.Commands;

import com.google.gson.annotations.SerializedName;

/**
 * This is the ReportCardMissingCommand class.
 * <p/>
 * This class is an ReportCardMissingCommand object.
 * <p/>
 */
public class ReportCardMissingCommand extends BaseCommand {

    /**
     * Primitive, so it always has a value; true marks the card stolen, false only missing.
     */
    @SerializedName("stolen")
    private boolean mStolen;

    @SerializedName("accountId")
    private String mAccountId;

    /**
     * This is a BaseCommand constructor for creating a new ReportCardMissingCommand object.
     *
     * @param mainAccountId This is the AccountId of a main account.
     * @param cardId        This is the id of the card being reported.
     * @param stolen        This is a boolean if a card is stolen or missing.
     */
    public ReportCardMissingCommand(String mainAccountId, String cardId, boolean stolen) {
        // The card goes into targetObjectId and its main account into accountId. objectType is set
        // explicitly because the no-argument base constructor leaves it null.
        setAccountId(mainAccountId);
        setTargetObjectId(cardId);
        setStolen(stolen);
        setObjectType("ReportCardMissingCommand");
    }

    public boolean isStolen() {
        return mStolen;
    }

    public void setStolen(boolean stolen) {
        this.mStolen = stolen;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        this.mAccountId = accountId;
    }
}
