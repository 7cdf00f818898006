/*
 * Maps a server error constant to display text by looking up a field of the generated R.string
 * class by name at run time, and falls back to the generic error message.
 */
package com.renverex.mobilebanking.util;

import android.content.Context;

import com.renverex.mobilebanking.helpers.requests.Constants;
import com.renverex.mobilebanking.models.Commands.BaseCommand;
import com.renverex.mobilebanking.virgin.R;

import java.lang.reflect.Field;

public class ErrorUtils {
    /**
     * Same rule as RequestManager.getErrorMessage: the text of R.string.error_msg_ followed by the
     * constant in lower case, or the generic error message when there is no such string or the
     * constant is null. The command is not read.
     */
    public static String getErrorMessage(Context context, String constant, BaseCommand command) {
        String defaultMessage = context.getResources().getString(R.string.alert_message_generic_error);
        String message = defaultMessage;

        try {
            // Example: "CARD_DETAILS_MISMATCH" looks up ERROR_MSG_PREFIX followed by
            // "card_details_mismatch"; a null constant throws here before any lookup.
            Field stringConstant = R.string.class.getField(Constants.ERROR_MSG_PREFIX + constant.toLowerCase());
            int stringID = stringConstant.getInt(null);
            message = context.getResources().getString(stringID);
        }
        catch (Exception e) {
            // One catch covers NoSuchFieldException for an unknown name and the
            // NullPointerException of a null constant.
            message = defaultMessage;
        }

        return message;
    }
}
