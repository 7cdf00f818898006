/*
 * Holds one security question, its id and text, for Gson JSON mapping and Java serialization; the
 * SerializedName keys fix the JSON field names.
 */
package com.renverex.mobilebanking.models.DataTypes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SecurityQuestion implements Serializable {
	@SerializedName("id")
	private String mId;
	@SerializedName("questionText")
	private String mQuestionText;
	/**
	 * Defaults to the runtime class's simple name, so a subclass reports its own name unless set.
	 */
	@SerializedName("objectType")
	private String mObjectType = getClass().getSimpleName();

	public String getObjectType() {
		return mObjectType;
	}
	public void setObjectType(String objectType) {
		mObjectType = objectType;
	}
	
	public String getId() {
		return mId;
	}
	public void setId(String id) {
		mId = id;
	}
	public String getQuestionText() {
		return mQuestionText;
	}
	public void setQuestionText(String questionText) {
		mQuestionText = questionText;
	}
}
