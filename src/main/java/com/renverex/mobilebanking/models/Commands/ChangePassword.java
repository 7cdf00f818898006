/*
 * Command model carrying an old and a new password under the keys oldPassword and password, with
 * objectType ChangePassword.
 */
package com.renverex.mobilebanking.models.Commands;

import com.google.gson.annotations.SerializedName;

/**
 * This class is a ChangePassword object.
 */
public class ChangePassword extends BaseCommand {

    @SerializedName("password")
    private String mPassword;

    @SerializedName("oldPassword")
    private String mOldPassword;

    /**
     * Argument order is old then new; both are Strings, so swapping them at a call site still
     * compiles.
     */
    public ChangePassword(String oldPassword, String newPassword) {
        setObjectType("ChangePassword");
        setPassword(newPassword);
        setOldPassword(oldPassword);
    }

    public String getOldPassword() {
        return mOldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.mOldPassword = oldPassword;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }
}
