package com.renverex.mobilebanking.helpers.requests;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.models.DataTypes.Amount;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AirPointsRequestManager {

	/**
	 * Multiplier applied to the amount in airPurchase before sending. An amount of 25 goes out as
	 * value 2500.
	 */
	private static int SERVER_AMOUNT_FIX = 100;

	/**
	 * An object corresponding to a person's external account
	 * that holds AirPoints from a specific airline.
	 */
	public static class ExternalCustomerAccountNumber {

		/**
		 * The name of the object type.
		 * Valid value: AirpointsAccount
		 */
		public String objectType = "AirpointsAccount";

		/**
		 * the value in this field will be displayed as the card number
		 */
		public String accountNumber;

		/**
		 * Used together with family balance.
		 */
		public float advancedAmount;

		/**
		 * boolean indicating if the balance information is not currently available
		 */
		public boolean balanceTemporarilyUnavailable;

		/**
		 * the current balance on the account.
		 * This should always be positive or 0.
		 * Negative balances are handled with the advancedAmount field.
		 * Actual balance on the account = currentBalance + advancedAmount
		 */
		public float currentBalance;

		/**
		 * the value of the family balance.
		 * This balance is available if
		 * hasFamilyBalance is true.
		 * The family balance is still
		 * subject to the same limits as
		 * the regular balance
		 */
		public float familyBalance;

		/**
		 * indicates if there are advances that have been made against the balance on this account
		 */
		public boolean hasAdvances;

		/**
		 * indicates if there is a family balance on this account
		 */
		public boolean hasFamilyBalance;
		public float totalBalance;
	}

	/**
	 * An object corresponding to an AirPoints purchase.
	 */
	public static class Purchase implements Serializable {
		/**
		 * Changing this value makes previously serialized Purchase instances fail to deserialize.
		 */
		private static final long serialVersionUID = 1356984669966156853L;

		/**
		 * The name of the object type.
		 * Valid value: AirpointsPurchase
		 */
		public String objectType = "AirpointsPurchase";

		/**
		 * The amount of money being transferred;
		 * the currency will be the same as the currency
		 * of the associated external account.
		 */
		public Amount amount;

		/**
		 * Frequent flyer number if the AirPoints will be applied to someone else's account. Nullable.
		 */
		public String frequentFlyerNumber;

		/**
		 * Last name of the recipient if the AirPoints will be applied to someone else's account. Nullable.
		 */
		public String recipientLastName;

		/**
		 * Indicates if the AirPoints will be applied to someone else's account
		 */
		public boolean purchasingForOtherMember = true;
	}

	/**
	 * The %s takes the account id; for purchases, URL_PURCHASES is appended to the formatted
	 * result.
	 */
	public static final String URL_AIRPOINTS = "/v1/accounts/%s/externalAccounts/airPoints";
	public static final String URL_PURCHASES = "/airPointsPurchases";

	/**
	 * requests for airline account details for the currently logged-in user
	 */
	public static void airPoints(Context context, String accountId, JsonHttpResponseHandler handler) {
		// The cast relies on the application context returning a RequestManager for this service
		// name. Any other type throws ClassCastException.
		RequestManager rm = (RequestManager) context.getApplicationContext().getSystemService("REV_RequestManager");

		String url = String.format(URL_AIRPOINTS, accountId);
		if (Log.LOGV) Log.v("airPoints(GET " + url + ")");

		rm.get(url, handler);
	}

	/**
	 * purchases airpoints for the currently logged-in user
	 */
	public static void airPurchase(Context context, String accountId, long amount, String currencyCode, boolean forOther, String flyerNumber, String recipientLastName, JsonHttpResponseHandler handler) {
		RequestManager rem = (RequestManager) context.getApplicationContext().getSystemService("REV_RequestManager");

		// With account "abc" this gives
		// "/v1/accounts/abc/externalAccounts/airPoints/airPointsPurchases".
		String url = String.format(URL_AIRPOINTS, accountId) + URL_PURCHASES;

		JSONObject json = new JSONObject();

		// Content Type JSON
		try {
			json.put(Constants.JSON_NAME_COMMANDS_BASE_OBJECT_TYPE, "AirpointsPurchase");

			// Amount
			JSONObject amountObject = new JSONObject();
			amountObject.put("objectType", "Amount");
			amountObject.put("currencyCode", currencyCode);
			// long times int stays long, so the product is not cut to int range; 25 becomes 2500.
			amountObject.put("value", SERVER_AMOUNT_FIX * amount);
			json.put("amount", amountObject);

			// Recipient Info
			if (forOther) {
				json.put("frequentFlyerNumber", flyerNumber);
				json.put("recipientLastName", recipientLastName);
				json.put("purchasingForOtherMember", true);
			} else {
				// JSONObject.put with a null value removes the key, so these fields are left out
				// of the body rather than sent as JSON null.
				json.put("frequentFlyerNumber", null);
				json.put("recipientLastName", null);
				json.put("purchasingForOtherMember", false);
			}
		} catch (JSONException e) {
			// A JSONException is only logged. The request is still posted with whatever was added
			// before the failure.
			e.printStackTrace();
		}

		rem.post(url, json, handler);
	}
}
