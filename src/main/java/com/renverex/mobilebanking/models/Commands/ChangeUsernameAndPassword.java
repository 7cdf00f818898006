/*
 * Command model carrying a new username with an old and a new password; Gson writes them under
 * username, oldPassword and password, and the constructor sets objectType to
 * ChangeUsernameAndPassword.
 */
package com.renverex.mobilebanking.models.Commands;

import com.google.gson.annotations.SerializedName;

/**
 * This class is a ChangeUsernameAndPassword object.
 */
public class ChangeUsernameAndPassword extends BaseCommand {

    @SerializedName("oldPassword")
    private String mOldPassword;

    /**
     * Holds the new password; its key is password, not newPassword.
     */
    @SerializedName("password")
    private String mPassword;

    @SerializedName("username")
    private String mUsername;

    /**
     * Takes username first, then old and new password; all three are Strings, so a wrong order
     * compiles silently.
     */
    public ChangeUsernameAndPassword(String username, String oldPassword, String newPassword) {
        setObjectType("ChangeUsernameAndPassword");
        setOldPassword(oldPassword);
        setPassword(newPassword);
        setUsername(username);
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

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }
}
