/*
 * Holds the login credentials for Gson. The SerializedName annotations set the JSON keys, so the
 * body reads {"username": ..., "password": ...} whatever the field names are.
 */
package com.renverex.mobilebanking.models.Commands;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the POST to /v1/login: the username and password as the user typed them.
 */
public class AuthenticateCommand {

    @SerializedName("username")
    private String mUsername;

    @SerializedName("password")
    private String mPassword;

    public AuthenticateCommand(String username, String password) {
        mUsername = username;
        mPassword = password;
    }
}
