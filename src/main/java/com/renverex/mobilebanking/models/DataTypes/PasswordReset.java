/*
 * Password-reset request body that adds the security answer and the new password to the inherited
 * response fields, each mapped to a JSON key by Gson.
 */
package com.renverex.mobilebanking.models.DataTypes;

import com.google.gson.annotations.SerializedName;

/**
 * Data type used in API for password reset
 */
public class PasswordReset extends PasswordResetResponse {

    @SerializedName("answer")
    private String mAnswer;

    @SerializedName("password")
    private String mPassword;

    /**
     * Sets the object type through the inherited setter rather than a field of this class.
     */
    public PasswordReset() {
        setObjectType("PasswordReset");
    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setAnswer(String answer) {
        this.mAnswer = answer;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }
}
