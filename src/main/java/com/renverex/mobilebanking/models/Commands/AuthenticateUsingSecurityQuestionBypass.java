/*
 * Holds a login by username and password that carries a stored token in place of an answered
 * security question. The constructor fills those three values and sets the objectType kept by
 * BaseCommand. The random security question and the login-success flag get no constructor input
 * and stay null and false until their setters run or Gson fills them from JSON.
 */
package com.renverex.mobilebanking.models.Commands;

import com.google.gson.annotations.SerializedName;
import com.renverex.mobilebanking.models.DataTypes.SecurityQuestion;

public class AuthenticateUsingSecurityQuestionBypass extends BaseCommand {

    @SerializedName("randomSecurityQuestion")
    private SecurityQuestion mRandomSecurityQuestion;

    @SerializedName("username")
    private String mUsername;

    @SerializedName("password")
    private String mPassword;

    /**
     * Primitive boolean, so it reads false rather than null when no isLoginSuccessful key is
     * present.
     */
    @SerializedName("isLoginSuccessful")
    private boolean mIsLoginSuccessful;

    @SerializedName("securityQuestionBypassToken")
    private String mSecurityQuestionBypassToken;

    public AuthenticateUsingSecurityQuestionBypass(String username, String password, String securityQuestionBypassToken) {
        mUsername = username;
        mPassword = password;
        mSecurityQuestionBypassToken = securityQuestionBypassToken;
        // Uses the setter because BaseCommand's no-argument constructor runs implicitly here and
        // leaves objectType null.
        setObjectType("AuthenticateUsingSecurityQuestionBypass");
    }

    public SecurityQuestion getRandomSecurityQuestion() {
        return mRandomSecurityQuestion;
    }

    public void setRandomSecurityQuestion(SecurityQuestion randomSecurityQuestion) {
        this.mRandomSecurityQuestion = randomSecurityQuestion;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public boolean isLoginSuccessful() {
        return mIsLoginSuccessful;
    }

    public void setLoginSuccessful(boolean loginSuccessful) {
        this.mIsLoginSuccessful = loginSuccessful;
    }

    public String getSecurityQuestionBypassToken() {
        return mSecurityQuestionBypassToken;
    }

    public void setSecurityQuestionBypassToken(String securityQuestionBypassToken) {
        this.mSecurityQuestionBypassToken = securityQuestionBypassToken;
    }

}
