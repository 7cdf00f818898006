/*
 * Keeps the credentials and builds form parameters from them on request. Each
 * generateRequestParams call returns a new RequestParams with grant_type fixed to "password"
 * beside the username and password, so the same object can be sent again.
 */
package com.renverex.mobilebanking.models.Commands;

import com.loopj.android.http.RequestParams;

/**
 * Form parameters of an OAuth 2 password-grant request for an access token.
 */
public class AuthenticateCommandAccessToken {

    private String username;

    private String password;

    public AuthenticateCommandAccessToken(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public RequestParams generateRequestParams() {
        RequestParams params = new RequestParams();
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        return params;
    }
}
