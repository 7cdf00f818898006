/*
 * Looks up the string resource named by the currency code; an unknown code gives id 0, and
 * getString then throws.
 */
package com.renverex.mobilebanking.util;

import android.content.Context;
import android.content.res.Resources;

public class CurrencyUtils {
	public static String getDisplayName(Context context, String currencyCode) {
		Resources res = context.getResources();
		int id = res.getIdentifier(currencyCode, "string", context.getPackageName());
		return context.getString(id);
	}
}
