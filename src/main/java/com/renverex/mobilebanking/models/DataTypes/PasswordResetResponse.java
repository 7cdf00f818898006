/*
 * Gson-mapped reset data holding a question id, username, reset token and date of birth, all as
 * strings, on top of BaseCommand. PasswordReset extends it with the answer and the new password,
 * so both classes share these fields.
 */
package com.renverex.mobilebanking.models.DataTypes;

import com.google.gson.annotations.SerializedName;
import com.renverex.mobilebanking.models.Commands.BaseCommand;

/**
 * Data type used in API for password reset
 */

public class PasswordResetResponse extends BaseCommand {

    @SerializedName("questionId")
    private String mQuestionId;
    @SerializedName("username")
    private String mUsername;
    @SerializedName("resetToken")
    private String mResetToken;
    /**
     * Kept as the raw JSON string; no date format is parsed or checked here.
     */
    @SerializedName("dateOfBirth")
    private String mDateOfBirth;

    /**
     * Leaves every field null until Gson or the setters fill it.
     */
    public PasswordResetResponse() {

    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getResetToken() {
        return mResetToken;
    }

    public void setResetToken(String resetToken) {
        this.mResetToken = resetToken;
    }

    public String getDateOfBirth() {
        return mDateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.mDateOfBirth = dateOfBirth;
    }

    public String getQuestionId() {
        return mQuestionId;
    }

    public void setQuestionId(String questionId) {
        this.mQuestionId = questionId;
    }
}
