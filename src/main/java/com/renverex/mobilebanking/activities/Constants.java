/*
 * Holds string keys for intent extras and bundle arguments; two of the names share the key
 * "accountId".
 */
package com.renverex.mobilebanking.activities;

public class Constants
{
	/** Intent parameters */
	public static final String AUTHORIZATION_PARAMETER_SHOW_SIGN_OUT_DIALOG = "showSignOutDialog";
	public static final String VIRTUAL_CARD_INTENT_PARAMETER_ACCOUNT_ID = "accountId";

	public static final String SECURITY_BUNDLE_PARAMETER_ACCOUNT_ID = "accountId";
}
