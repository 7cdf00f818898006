/*
 * Command model with public answer and token fields; the constructor only sets objectType, so
 * callers fill both fields.
 */
package com.renverex.mobilebanking.models.Commands;

public class CreateSecurityQuestionBypassToken extends BaseCommand {
    public String answer;
    public String securityQuestionBypassToken;

    public CreateSecurityQuestionBypassToken() {
        super();
        setObjectType("CreateSecurityQuestionBypassToken");
    }
}
