/*
 * Collects card and login fields under the JSON keys its annotations name. The setters only
 * assign, so the fields for steps not yet reached stay null, and nothing here checks the values.
 * The constructor sets the type name on BaseCommand through a setter.
 */
package com.renverex.mobilebanking.models.Commands;

import com.google.gson.annotations.SerializedName;

/**
 * Card registration command. The registration steps fill it one after another: card details,
 * date of birth, then the new username and password.
 */
public class UsernameAndPasswordReset extends BaseCommand {

    @SerializedName("pan")
    private String mPan;

    @SerializedName("securityCode")
    private String mSecurityCode;

    @SerializedName("expirationDate")
    private String mExpirationDate;

    @SerializedName("dateOfBirth")
    private String mDateOfBirth;

    @SerializedName("username")
    private String mUsername;

    @SerializedName("password")
    private String mPassword;

    public UsernameAndPasswordReset() {
        // setObjectType carries the type name here, where DepositCheckCommand passes its name to
        // the BaseCommand constructor instead.
        setObjectType("UsernameAndPasswordReset");
    }

    public void setPan(String pan) {
        this.mPan = pan;
    }

    public void setSecurityCode(String securityCode) {
        this.mSecurityCode = securityCode;
    }

    public void setExpirationDate(String expirationDate) {
        this.mExpirationDate = expirationDate;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.mDateOfBirth = dateOfBirth;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }
}
