/*
 * Card state mapped from JSON by Gson: each private field carries a SerializedName equal to its
 * own name and is read and written through plain getters and setters. CustomerAccount filters
 * arrays of these cards by their state and cardType strings, comparing them ignoring case.
 */
package com.renverex.mobilebanking.models.DataTypes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Data type used in API for Card list
 */

public class Card extends Base implements Serializable {

    private static final long serialVersionUID = -3789766651137435063L;
    /**
     * The explicit JSON key keeps the wire name fixed even if the Java field is renamed; the same
     * holds for every annotated field below.
     */
    @SerializedName("cardType")
    private String cardType;
    @SerializedName("blocked")
    private boolean blocked;
    @SerializedName("activated")
    private boolean activated;
    @SerializedName("temporary")
    private boolean temporary;
    @SerializedName("state")
    private String state;
    /**
     * Starts true, so a card built by the no-argument constructor, or by Gson from JSON with no
     * visible key, counts as visible.
     */
    @SerializedName("visible")
    private boolean visible = true;
    @SerializedName("canReportLostStolen")
    private boolean canReportLostStolen;
    @SerializedName("maskedPAN")
    private String maskedPAN;
    @SerializedName("activatable")
    private boolean activatable;
    @SerializedName("canSetPin")
    private boolean canSetPin;
    @SerializedName("isPinSet")
    private boolean isPinSet;

    /**
     * Fixed strings for comparison with state and cardType; CustomerAccount compares against its
     * own literals instead, ignoring case.
     */
    public static final String STATE_DEACTIVATED = "DEACTIVATED";
    public static final String TYPE_VIRTUAL = "VIRTUAL";

    /**
     * Returns the Base id alone, so converting a Card to a string shows only its id, or null when
     * no id is set.
     */
    public String toString() {
        return id;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String type) {
        cardType = type;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean flag) {
        blocked = flag;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean flag) {
        activated = flag;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean flag) {
        temporary = flag;
    }

    public String getState() {
        return state;
    }

    public void setState(String value) {
        state = value;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean flag) {
        visible = flag;
    }

    public boolean isCanReportLostStolen() {return canReportLostStolen;}
    public void setCanReportLostStolen(boolean value) {canReportLostStolen = value;}
    public String getMaskedPAN() {return maskedPAN;}
    public void setMaskedPAN(String value) {maskedPAN = value;}

    public boolean isActivatable() {return activatable;}
    public void setActivatable(boolean activatable) {this.activatable = activatable;}

    public boolean isCanSetPin() {return canSetPin;}
    public void setCanSetPin(boolean canSetPin) {this.canSetPin = canSetPin;}

    public boolean isPinSet() {return isPinSet;}
    public void setIsPinSet(boolean pinSet) {isPinSet = pinSet;}
}
