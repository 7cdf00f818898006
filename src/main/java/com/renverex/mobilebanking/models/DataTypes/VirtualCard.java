/*
 * Extends a card with three Base64-encoded images for the number, CVV2 and expiry, which Gson
 * fills from JSON. Each getDecoded method passes its string through one private decoder that turns
 * it into a drawable for the given context's resources. For Parcelable transfer, writeToParcel and
 * the private Parcel constructor move the three strings, and CREATOR rebuilds instances through
 * that constructor.
 */
package com.renverex.mobilebanking.models.DataTypes;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class VirtualCard extends Card implements Parcelable{
	private static final long serialVersionUID = -5815922093910605674L;
	
	@SerializedName("panImage")
	private String mPanImage;
	@SerializedName("cvv2Image")
	private String mCvv2Image;
	@SerializedName("expirationImage")
	private String mExpirationImage;

	public String getPanImage() {
		return mPanImage;
	}
	public String getCvv2Image() {
		return mCvv2Image;
	}
	public String getExpirationImage() {
		return mExpirationImage;
	}
	public void setPanImage(String panImage) {
		mPanImage = panImage;
	}
	public void setCvv2Image(String cvv2Image) {
		mCvv2Image = cvv2Image;
	}
	public void setExpirationImage(String expirationImage) {
		mExpirationImage = expirationImage;
	}
	public BitmapDrawable getDecodedCvv2Image(Context context) {
		return decodeImage(mCvv2Image, context);
	}
	public BitmapDrawable getDecodedPanImage(Context context) {
		return decodeImage(mPanImage, context);
	}
	public BitmapDrawable getDecodedExpirationImage(Context context) {
		return decodeImage(mExpirationImage, context);
	}
	
	/**
	 * Returns null when the string is null; otherwise decodes Base64 to bytes, where each 4
	 * characters give 3 bytes, so 8 characters give 6. It then lets BitmapDrawable decode those
	 * bytes as an image for the context's resources.
	 */
	private BitmapDrawable decodeImage(String encodedImage, Context context) {
		BitmapDrawable decodedImage = null;
		if (encodedImage != null) {
			byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
			InputStream is = new ByteArrayInputStream(decodedString);
			decodedImage = new BitmapDrawable(context.getResources(), is);
		}
		return decodedImage;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Writes the three image strings in a fixed order that the Parcel constructor reads back in
	 * the same order; changing one side alone shifts every value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPanImage);
		dest.writeString(mCvv2Image);
		dest.writeString(mExpirationImage);
	}
	
	public VirtualCard() {
	}
	
	private VirtualCard(Parcel in) {
		mPanImage = in.readString();
		mCvv2Image = in.readString();
		mExpirationImage = in.readString();
	}
	/**
	 * Android looks up this static field to rebuild VirtualCard objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<VirtualCard> CREATOR = new Parcelable.Creator<VirtualCard>() {
		public VirtualCard createFromParcel(Parcel in) {
			return new VirtualCard(in);
		}
		
		public VirtualCard[] newArray(int size) {
			return new VirtualCard[size];
		}
	};
}
