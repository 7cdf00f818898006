package com.renverex.mobilebanking.helpers.logic;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringHelper {
	/**
	 * get a date string in the 'yyyy-mm-dd' format
	 * or in the locale's medium date format (like 'Jan 1, 2000'), for display
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getDateString(int yearInteger, int monthInteger, int dayInteger, boolean forDisplay) {
		// Stays empty if parsing fails, so callers get "" rather than null.
		String dateString = "";

		// monthInteger is zero-based, so 0 becomes "01" and 11 becomes "12".
		String month = getDatePartString(monthInteger + 1);
		String day = getDatePartString(dayInteger);

		if (forDisplay) {
			try {
				DateFormat outputFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				// The pattern must match the day-month-year order built below. The parser is
				// lenient by default, so an out-of-range day such as 31 April rolls into the next
				// month.
				DateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy");
				Date date = inputFormat.parse(day + "-" + month + "-" + yearInteger);
				dateString = outputFormat.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			dateString = yearInteger + "-" + month + "-" + day;
		}

		return dateString;
	}

	/**
	 * helper method to build a date part string for date-part of a date string (like the MM,
	 * in YYYY-MM-DD for example). ensures that the date part string is proper (i.e. two chars long)
	 */
	public static String getDatePartString(int datePartInteger) {
		String result =  "" + datePartInteger;
		// Only single digits are padded: 7 gives "07", while 12 and 2000 pass through unchanged.
		if (datePartInteger < 10) {
			result = "0" + datePartInteger;
		}

		return result;
	}
}
