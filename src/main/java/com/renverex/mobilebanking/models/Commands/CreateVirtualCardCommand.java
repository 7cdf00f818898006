package com.renverex.mobilebanking.models.Commands;

import com.google.gson.annotations.SerializedName;

/**
 * This class is a CreateVirtualCardCommand object.
 */
public class CreateVirtualCardCommand extends BaseCommand {

    @SerializedName("accountId")
    private String mAccountId;


    /**
     * This is a BaseCommand constructor for creating a new CreateVirtualCardCommand object.
     *
     * @param mainAccountId This is the account id the virtual card is created for.
     */
    public CreateVirtualCardCommand(String mainAccountId) {
        // No target object is set; the new card is identified only by the account it belongs to,
        // sent as accountId.
        setAccountId(mainAccountId);
        setObjectType("CreateVirtualCardCommand");
    }


    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        this.mAccountId = accountId;
    }
}
