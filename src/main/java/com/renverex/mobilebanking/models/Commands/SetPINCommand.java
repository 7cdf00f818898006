/*
 * Command model for changing a card PIN: the card id goes in targetObjectId, the main account id
 * in accountId, and the old and new PINs under oldPin and pin.
 */
package com.renverex.mobilebanking.models.Commands;

import com.google.gson.annotations.SerializedName;

/**
 * This is the SetPINCommand class.
 * <p>
 * This class is a SetPINCommand object.
 */
public class SetPINCommand extends BaseCommand {

    @SerializedName("oldPin")
    private String mOldPin;

    @SerializedName("pin")
    private String mPin;

    @SerializedName("accountId")
    private String mAccountId;

    /**
     * Parameter order is account, card, old PIN, new PIN; all are Strings, so a swapped pair
     * compiles without warning.
     */
    public SetPINCommand(String mainAccountId, String targetCardId, String oldPin, String newPin) {
        setObjectType("SetPINCommand");
        setAccountId(mainAccountId);
        setTargetObjectId(targetCardId);
        setOldPin(oldPin);
        setPin(newPin);
    }

    public String getOldPin() {
        return mOldPin;
    }

    public void setOldPin(String oldPin) {
        this.mOldPin = oldPin;
    }

    public String getPin() {
        return mPin;
    }

    public void setPin(String pin) {
        this.mPin = pin;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        this.mAccountId = accountId;
    }
}
