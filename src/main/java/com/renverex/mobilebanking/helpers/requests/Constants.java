/*
 * Holds the string constants that the request helpers use to build and read REST calls: JSON field
 * names for request and response bodies, command object type names, content types, and relative
 * URL paths. Many constants share one literal under different names, such as "objectType",
 * "password", "accountId" and "/v1/login/commands", so each name stands for a use, not a unique
 * value. Templates containing %s take an id through String.format, while others end in "/", "=" or
 * "?...=" and take a value appended by concatenation. AirPointsRequestManager.airPurchase, for
 * example, puts JSON_NAME_COMMANDS_BASE_OBJECT_TYPE as the "objectType" key of its purchase body.
 */
package com.renverex.mobilebanking.helpers.requests;

/**
 * JSON Request and Response Constants for Rest Endpoints
 */

public class Constants {

	/**
	 * constants for JSON details for Errors
	 */
	public static final String JSON_NAME_DATA_TYPE_ERROR_CODE_SAMPLE_MESSAGE = "sampleMessage";
	/**
	 * "constant" and "errorConstant" are separate keys held in separate constants, so code reading
	 * an error reads whichever of the two names it asks for.
	 */
	public static final String JSON_NAME_DATA_TYPE_ERROR_CODE_CONSTANT = "constant";
	public static final String JSON_NAME_DATA_TYPE_ERROR_CODE_CODE = "code";
	public static final String JSON_NAME_DATA_TYPE_ERROR_CODE_ERROR_CONSTANT = "errorConstant";

	/**
	 * constants for JSON details for SecurityQuestions
	 */
	public static final String JSON_NAME_DATA_TYPE_SECURITY_QUESTION_OBJECT_TYPE = "objectType";
	/**
	 * Together with the "objectType" key above, which has the same literal as
	 * JSON_NAME_COMMANDS_BASE_OBJECT_TYPE, these name the fields of one security question.
	 */
	public static final String JSON_NAME_DATA_TYPE_SECURITY_QUESTION_ID = "id";
	public static final String JSON_NAME_DATA_TYPE_SECURITY_QUESTION_QUESTION_TEXT = "questionText";

	/**
	 * constants for JSON details for Password Reset
	 */
	public static final String JSON_NAME_DATA_TYPE_PASSWORD_RESET_RESPONSE_USERNAME = "username";
	/**
	 * "username" and "password" here repeat literals used by the authenticate, change and reset
	 * command groups; each constant is its own field, so editing one literal leaves the others as
	 * they are.
	 */
	public static final String JSON_NAME_DATA_TYPE_PASSWORD_RESET_RESPONSE_DATE_OF_BIRTH = "dateOfBirth";
	public static final String JSON_NAME_DATA_TYPE_PASSWORD_RESET_RESPONSE_QUESTION_ID = "questionId";
	public static final String JSON_NAME_DATA_TYPE_PASSWORD_RESET_RESPONSE_RESET_TOKEN = "resetToken";
	public static final String JSON_NAME_DATA_TYPE_PASSWORD_RESET_ANSWER = "answer";
	public static final String JSON_NAME_DATA_TYPE_PASSWORD_RESET_PASSWORD = "password";

	/**
	 * constants for JSON details for Virtual Card
	 */
	public static final String JSON_NAME_DATA_TYPE_VIRTUAL_CARD_EXPIRATION_IMAGE = "expirationImage";
	/**
	 * Each of the three keys names a separate field of the virtual card.
	 */
	public static final String JSON_NAME_DATA_TYPE_VIRTUAL_CARD_CVV2_IMAGE = "cvv2Image";
	public static final String JSON_NAME_DATA_TYPE_VIRTUAL_CARD_PAN_IMAGE = "panImage";

	/**
	 * constants for JSON details for Cards
	 */
	public static final String JSON_NAME_DATA_TYPE_CARD_ACTIVATABLE = "activatable";
	/**
	 * These keys name the card's flags and state, one key per field.
	 */
	public static final String JSON_NAME_DATA_TYPE_CARD_CAN_SET_PIN = "canSetPin";
	public static final String JSON_NAME_DATA_TYPE_CARD_BLOCKED = "blocked";
	public static final String JSON_NAME_DATA_TYPE_CARD_IS_PIN_SET = "isPinSet";
	public static final String JSON_NAME_DATA_TYPE_CARD_MASKED_PAN = "maskedPAN";
	public static final String JSON_NAME_DATA_TYPE_CARD_ACTIVATED = "activated";
	public static final String JSON_NAME_DATA_TYPE_CARD_CARD_TYPE = "cardType";
	public static final String JSON_NAME_DATA_TYPE_CARD_VISIBLE = "visible";
	public static final String JSON_NAME_DATA_TYPE_CARD_CAN_REPORT_LOST_STOLEN = "canReportLostStolen";
	public static final String JSON_NAME_DATA_TYPE_CARD_TEMPORARY = "temporary";
	public static final String JSON_NAME_DATA_TYPE_CARD_STATE = "state";

	/**
	 * constants for JSON details for Commands
	 */
	public static final String JSON_NAME_COMMANDS_BASE_COMPLETED_SUCCESSFULLY = "completedSuccessfully";
	/**
	 * AirPointsRequestManager.airPurchase writes this key first, with the value
	 * "AirpointsPurchase", when it builds the purchase body.
	 */
	public static final String JSON_NAME_COMMANDS_BASE_OBJECT_TYPE = "objectType";
	public static final String JSON_NAME_COMMANDS_BASE_ERROR_CODE = "errorCode";
	public static final String JSON_NAME_COMMANDS_BASE_TARGET_OBJECT_ID = "targetObjectId";
	public static final String JSON_NAME_COMMANDS_BASE_TARGET_OBJECT_LINK = "targetObjectLink";
	/**
	 * These two share their literals with the username/password keys of the other login-related
	 * groups below.
	 */
	public static final String JSON_NAME_COMMANDS_AUTHENTICATE_USERNAME = "username";
	public static final String JSON_NAME_COMMANDS_AUTHENTICATE_PASSWORD = "password";

	/// Commands Change Username/Password Request JSON Constants
	public static final String JSON_NAME_COMMANDS_CHANGE_USERNAME_AND_PASSWORD_PASSWORD = "password";
	public static final String JSON_NAME_COMMANDS_CHANGE_USERNAME_AND_PASSWORD_USERNAME = "username";
	public static final String JSON_NAME_COMMANDS_CHANGE_USERNAME_AND_PASSWORD_OLD_PASSWORD = "oldPassword";

	/// Commands Change Password Request JSON Constants
	public static final String JSON_NAME_COMMANDS_CHANGE_PASSWORD_PASSWORD = "password";
	public static final String JSON_NAME_COMMANDS_CHANGE_PASSWORD_OLD_PASSWORD = "oldPassword";

	/// Commands Change Pin Request JSON Constants
	public static final String JSON_NAME_COMMANDS_CHANGE_PIN_PIN = "pin";
	/**
	 * The change-PIN body uses "pin", "oldPin" and "accountId", the same "accountId" literal as
	 * the card command groups that follow.
	 */
	public static final String JSON_NAME_COMMANDS_CHANGE_PIN_OLD_PIN = "oldPin";
	public static final String JSON_NAME_COMMANDS_CHANGE_PIN_ACCOUNT_ID = "accountId";

	/// Commands Create Virtual Card JSON Constants
	public static final String JSON_NAME_COMMANDS_CREATE_VIRTUAL_CARD_ACCOUNT_ID = "accountId";

	/// Commands Cancel Virtual Card JSON Constants
	public static final String JSON_NAME_COMMANDS_CANCEL_VIRTUAL_CARD_ACCOUNT_ID = "accountId";

	/// Commands Report Missing/Stolen Card JSON Constants
	public static final String JSON_NAME_COMMANDS_REPORT_CARD_MISSING_ACCOUNT_ID = "accountId";
	/**
	 * Sits beside the "accountId" key of the same report command.
	 */
	public static final String JSON_NAME_COMMANDS_REPORT_CARD_MISSING_STOLEN = "stolen";

	/// Commands Order Replacement Card JSON Constants
	public static final String JSON_NAME_COMMANDS_ORDER_REPLACEMENT_CARD_ACCOUNT_ID = "accountId";

	/// Commands Add Purse Account JSON Constants
	public static final String JSON_NAME_COMMANDS_ADD_PURSE_ACCOUNT_ID = "targetObjectId";
	/**
	 * The purse account id goes under "targetObjectId", not "accountId", so it has the same
	 * literal as JSON_NAME_COMMANDS_BASE_TARGET_OBJECT_ID.
	 */
	public static final String JSON_NAME_COMMANDS_ADD_PURSE_CURRENCY_CODE = "currencyCode";

	/// Commands Authenticate Using SecurityQuestionBypass JSON REQUEST Constants
	public static final String JSON_NAME_COMMANDS_AUTHENTICATE_USING_SECURITY_QUESTION_BYPASS_USERNAME = "username";
	public static final String JSON_NAME_COMMANDS_AUTHENTICATE_USING_SECURITY_QUESTION_BYPASS_PASSWORD = "password";
	/**
	 * The bypass-token request repeats the "username" and "password" literals and adds the token
	 * and a random security question.
	 */
	public static final String JSON_NAME_COMMANDS_AUTHENTICATE_USING_SECURITY_QUESTION_BYPASS_SECURITY_QUESTION_BYPASS_TOKEN = "securityQuestionBypassToken";
	public static final String JSON_NAME_COMMANDS_AUTHENTICATE_USING_SECURITY_QUESTION_BYPASS_RANDOM_SECURITY_QUESTION = "randomSecurityQuestion";

	/// Commands Authenticate Using SecurityQuestionBypass JSON RESPONSE Constants
	public static final String JSON_NAME_COMMANDS_AUTHENTICATE_USING_SECURITY_QUESTION_BYPASS_IS_LOGIN_SUCCESSFUL = "isLoginSuccessful";

	/// Commands Password Reset JSON Constants
	public static final String JSON_NAME_COMMANDS_USERNAME_AND_PASSWORD_RESET_PAN = "pan";
	/**
	 * These name the card details (pan, expiration date, security code) and the person's date of
	 * birth, next to the new username and password.
	 */
	public static final String JSON_NAME_COMMANDS_USERNAME_AND_PASSWORD_RESET_EXPIRATION_DATE = "expirationDate";
	public static final String JSON_NAME_COMMANDS_USERNAME_AND_PASSWORD_RESET_SECURITY_CODE = "securityCode";
	public static final String JSON_NAME_COMMANDS_USERNAME_AND_PASSWORD_RESET_USERNAME = "username";
	public static final String JSON_NAME_COMMANDS_USERNAME_AND_PASSWORD_RESET_PASSWORD = "password";
	public static final String JSON_NAME_COMMANDS_USERNAME_AND_PASSWORD_RESET_DATE_OF_BIRTH = "dateOfBirth";

	/**
	 * Error message keys
	 */
	public static final String ERROR_MSG_PREFIX = "error_msg_";

	/**
	 * HEADER PARAMETER
	 */
	public static final String CONTENT_TYPE_JSON = "application/json";
	/**
	 * The JSON type names the body format; the image type is a separate value for PNG content.
	 */
	public static final String CONTENT_TYPE_IMAGE = "image/png";

	/**
	 * Object types for Commands generic commands **
	 */
	public static final String OBJECT_TYPE_UPDATE_DRAWDOWN_ORDER = "UpdateDrawdownOrderCommand";
	/**
	 * Some values end in "Command" and others do not, so each must be sent exactly as written, not
	 * built from a pattern.
	 */
	public static final String OBJECT_TYPE_SEND_MONEY = "SendMoneyCommand";
	public static final String OBJECT_TYPE_TRANSFER_MONEY = "TransferMoneyCommand";
	public static final String OBJECT_TYPE_SET_PIN_COMMAND = "SetPINCommand";
	public static final String OBJECT_TYPE_CLOSE_PURSE_ACCOUNT = "ClosePurseAccountCommand";
	public static final String OBJECT_TYPE_ACTIVATE_PURSE_ACCOUNT = "ActivatePurseAccountCommand";
	public static final String OBJECT_TYPE_REPORT_CARD_MISSING_COMMAND = "ReportCardMissingCommand";
	public static final String OBJECT_TYPE_ORDER_REPLACEMENT_CARD_COMMAND = "OrderReplacementCardCommand";
	public static final String OBJECT_TYPE_CHANGE_PASSWORD = "ChangePassword";
	public static final String OBJECT_TYPE_CHANGE_USERNAME_AND_PASSWORD = "ChangeUsernameAndPassword";
	public static final String OBJECT_TYPE_AUTHENTICATE_USING_SECURITY_QUESTION_BYPASS = "AuthenticateUsingSecurityQuestionBypass";
	public static final String OBJECT_TYPE_USERNAME_AND_PASSWORD_RESET = "UsernameAndPasswordReset";

	/**
	 * parameterized URL's (for actual use, need to interpolate in the actual id for the url)
	 * WITHOUT the leading host + context path
	 */
	public static final String URL_RELATIVE_ACCOUNT = "/v1/accounts/%s";
	/**
	 * Each template has one %s for an id; String.format(URL_RELATIVE_ACCOUNT_HISTORY, "42") gives
	 * "/v1/accounts/42/history".
	 */
	public static final String URL_RELATIVE_CUSTOMER_ACCOUNT_COMMANDS = "/v1/accounts/%s/commands";
	public static final String URL_RELATIVE_ACCOUNT_HISTORY = "/v1/accounts/%s/history";
	public static final String URL_RELATIVE_TRANSACTION_HISTORY = "/v1/accounts/%s/transactions/history";
	public static final String URL_RELATIVE_UPDATE_AVATAR = "/v1/people/%s/avatar";
	public static final String URL_RELATIVE_PERSON_COMMANDS = "/v1/people/%s/commands";
	/**
	 * Unlike the templates above, this path has no %s and ends in "/", so the id is appended by
	 * concatenation: "/v1/people/" + "7" gives "/v1/people/7".
	 */
	public static final String URL_RELATIVE_UPDATE_PERSON = "/v1/people/";
	public static final String URL_RELATIVE_YAP_PIN_RESET_REQUEST = "/v1/people/%s/YAPPinResetRequest";
	/**
	 * Also ends in "/" and takes the card id appended after it.
	 */
	public static final String URL_RELATIVE_VIRTUAL_CARD_DETAIL = "/v1/cards/virtual/";
	/**
	 * Ends in "=", so the account id is appended as the query value: "/v1/cards?accountId=" + "42"
	 * gives "/v1/cards?accountId=42".
	 */
	public static final String URL_RELATIVE_CARDS_LIST = "/v1/cards?accountId=";

	/**
	 * other URL's, WITHOUT the leading host + context path
	 */
	public static final String URL_RELATIVE_PROGRAM = "/v1/programs/";
	/**
	 * Several constants in this block hold the same "/v1/cards/commands" literal, and others the
	 * same "/v1/login/commands" literal; changing one path means changing each constant that
	 * shares it.
	 */
	public static final String URL_RELATIVE_REPORT_CARD_MISSING = "/v1/cards/commands";
	public static final String URL_RELATIVE_ORDER_CARD_REPLACEMENT = "/v1/cards/commands";
	public static final String URL_RELATIVE_LOGIN = "/v1/login";
	public static final String URL_RELATIVE_CHANGE_PASSWORD = "/v1/login/commands";
	public static final String URL_RELATIVE_CHANGE_USERNAME = "/v1/login/commands";
	public static final String URL_RELATIVE_MOBILE_CARRIERS = "/v1/mobileCarriers";
	public static final String URL_RELATIVE_PURSE_TRANSFERS = "/v1/purseTransfers";
	/**
	 * The only template in this block; it needs String.format with the account id before use.
	 */
	public static final String URL_RELATIVE_PURSE_ACCOUNT_COMMANDS = "/v1/accounts/%s/purseAccounts/commands";
	public static final String URL_RELATIVE_CREATE_VIRTUAL_CARD = "/v1/cards/commands";
	public static final String URL_RELATIVE_LOGIN_COMMANDS = "/v1/login/commands";
	/**
	 * The username is appended after "="; the constant itself adds no encoding to that value.
	 */
	public static final String URL_RELATIVE_VALID_USERNAME = "/v1/login/passwordResetRequest?username=";
	public static final String URL_RELATIVE_PASSWORD_RESET = "/v1/login/commands";
	public static final String URL_RELATIVE_CREATE_SECURITY_QUESTION_BYPASS_TOKEN = "/v1/login/commands";
	public static final String URL_RELATIVE_CARD_COMMAND = "/v1/cards/commands";
	public static final String URL_RELATIVE_ME = "/v1/me";
	public static final String URL_RELATIVE_LOGIN_WITH_BYPASS_TOKEN = "/v1/login/commands";
	public static final String URL_RELATIVE_CANCEL_VIRTUAL_CARD = "/v1/cards/commands";
	public static final String URL_RELATIVE_EXCHANGE_RATES = "/v1/exchangeRates";
	public static final String URL_RELATIVE_USERNAME_AND_PASSWORD_RESET = "/v1/login/commands";
	public static final String URL_RELATIVE_SET_PIN = "/v1/cards/commands";
}
