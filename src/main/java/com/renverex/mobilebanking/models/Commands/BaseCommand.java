/*
 * Common base of the command models, holding the fields Gson maps to shared JSON keys: target
 * object id and link, objectType, a success flag and an error code. Subclasses set objectType
 * through the one-argument constructor or setObjectType, and usually set targetObjectId to the
 * object the command acts on. completedSuccessfully, targetObjectLink and errorCode have setters
 * but no constructor input.
 */
package com.renverex.mobilebanking.models.Commands;

import com.google.gson.annotations.SerializedName;
import com.renverex.mobilebanking.models.DataTypes.ErrorCode;

/**
 * This is the BaseCommand class.
 * <p/>
 * This class is used to initiate different variables and properties for parsing JSON.
 * <p/>
 */
public class BaseCommand {

    @SerializedName("targetObjectId")
    private String mTargetObjectId;

    /**
     * Boxed Boolean, so it stays null rather than false while unset.
     */
    @SerializedName("completedSuccessfully")
    private Boolean mCompletedSuccessfully;

    @SerializedName("targetObjectLink")
    private String mTargetObjectLink;

    @SerializedName("objectType")
    private String mObjectType;

    @SerializedName("errorCode")
    private ErrorCode mErrorCode;

    /**
     * Leaves every field null; subclasses that use it must call setObjectType themselves.
     */
    public BaseCommand() {
    }

    public BaseCommand(String objectType) {
        mObjectType = objectType;
    }

    public String getTargetObjectId() {
        return mTargetObjectId;
    }

    public void setTargetObjectId(String targetObjectId) {
        this.mTargetObjectId = targetObjectId;
    }

    public Boolean getCompletedSuccessfully() {
        return mCompletedSuccessfully;
    }

    public void setCompletedSuccessfully(Boolean completedSuccessfully) {
        this.mCompletedSuccessfully = completedSuccessfully;
    }

    public String getTargetObjectLink() {
        return mTargetObjectLink;
    }

    public void setTargetObjectLink(String targetObjectLink) {
        this.mTargetObjectLink = targetObjectLink;
    }

    public String getObjectType() {
        return mObjectType;
    }

    public void setObjectType(String objectType) {
        this.mObjectType = objectType;
    }

    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.mErrorCode = errorCode;
    }
}
