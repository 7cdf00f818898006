/*
 * Gson-mapped error description with a numeric code, a constant and a sample message.
 */
package com.renverex.mobilebanking.models.DataTypes;

import com.google.gson.annotations.SerializedName;

public class ErrorCode {
    @SerializedName("code")
    private int mCode;
    @SerializedName("constant")
    private String mConstant;
    @SerializedName("errorConstant")
    private String mErrorConstant;
    @SerializedName("sampleMessage")
    private String mSampleMessage;

    public String getSampleMessage() {
        return mSampleMessage;
    }

    public void setSampleMessage(String sampleMessage) {
        this.mSampleMessage = sampleMessage;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        this.mCode = code;
    }

    /**
     * Falls back to the errorConstant key when constant is absent, so either JSON name fills the
     * result; a value set through setConstant therefore wins over errorConstant.
     */
    public String getConstant() {
        return mConstant != null ? mConstant : mErrorConstant;
    }

    public void setConstant(String constant) {
        this.mConstant = constant;
    }
}
