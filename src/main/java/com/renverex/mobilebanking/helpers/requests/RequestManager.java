/*
 * Sends every backend call of the app through one shared AsyncHttpClient, set up once in the
 * constructor with a persistent cookie store, a 30-second timeout and a retry rule that never
 * resends a request with a body once it has gone out. Each public method builds a path and
 * prefixes it with the application's current server URL through getAbsoluteUrl. It then turns any
 * command object into a JSON body with serialize and queues the request, and results arrive later
 * on a handler. Callers pass either a loopj JsonHttpResponseHandler, which gets the raw callbacks,
 * or a RequestManagerResponseHandler, which createJSONResponseHandler wraps so that it restarts
 * the session timer and sends failures through handleError for a localized title and message. For
 * wrapped calls, onStart runs synchronously before the request is queued, and onFinish always
 * comes before onSuccess or onFailure.
 */
package com.renverex.mobilebanking.helpers.requests;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.models.Commands.ActivateCardCommand;
import com.renverex.mobilebanking.models.Commands.ActivatePurseAccountCommand;
import com.renverex.mobilebanking.models.Commands.AuthenticateCommand;
import com.renverex.mobilebanking.models.Commands.AuthenticateCommandAccessToken;
import com.renverex.mobilebanking.models.Commands.AuthenticateCommandSSO;
import com.renverex.mobilebanking.models.Commands.AuthenticateUsingSecurityQuestionBypass;
import com.renverex.mobilebanking.models.Commands.CancelVirtualCardCommand;
import com.renverex.mobilebanking.models.Commands.ChangePassword;
import com.renverex.mobilebanking.models.Commands.ChangeUsernameAndPassword;
import com.renverex.mobilebanking.models.Commands.ClosePurseAccountCommand;
import com.renverex.mobilebanking.models.Commands.CreateSecurityQuestionBypassToken;
import com.renverex.mobilebanking.models.Commands.CreateVirtualCardCommand;
import com.renverex.mobilebanking.models.Commands.DepositCheckCommand;
import com.renverex.mobilebanking.models.Commands.OrderReplacementCardCommand;
import com.renverex.mobilebanking.models.Commands.ReportCardMissingCommand;
import com.renverex.mobilebanking.models.Commands.SendMoneyCommand;
import com.renverex.mobilebanking.models.Commands.SetAccountAlertCommand;
import com.renverex.mobilebanking.models.Commands.SetPINCommand;
import com.renverex.mobilebanking.models.Commands.TransferMoneyCommand;
import com.renverex.mobilebanking.models.Commands.UpdateDrawdownOrderCommand;
import com.renverex.mobilebanking.models.Commands.UsernameAndPasswordReset;
import com.renverex.mobilebanking.models.Commands.YapChangePinCommand;
import com.renverex.mobilebanking.models.Commands.YapRegistrationCommand;
import com.renverex.mobilebanking.models.Commands.YapRemoveRegistrationCommand;
import com.renverex.mobilebanking.models.DataTypes.Amount;
import com.renverex.mobilebanking.models.DataTypes.ErrorCode;
import com.renverex.mobilebanking.models.DataTypes.ExchangeRate;
import com.renverex.mobilebanking.models.DataTypes.PasswordReset;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.models.DataTypes.Phone;
import com.renverex.mobilebanking.models.DataTypes.PurseTransfer;
import com.renverex.mobilebanking.models.DataTypes.SmallPerson;
import com.renverex.mobilebanking.service.SessionManagerService;
import com.renverex.mobilebanking.util.ErrorUtils;
import com.renverex.mobilebanking.virgin.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class that performs all of the backend REV requests it uses a wrapper
 * around Android Asynchronous HTTP
 */
@SuppressLint("DefaultLocale")
public class RequestManager
{
	/**
	 * The callbacks are driven by the methods that take this type. onStart is called directly,
	 * before the request is built. The wrapper from createJSONResponseHandler and handleError both
	 * call onFinish first, then onSuccess or onFailure. If onSuccess throws, handleError runs, so
	 * onFinish is called a second time, followed by onFailure. onSuccess receives a String,
	 * JSONArray or JSONObject, depending on how the body parsed, and it receives an empty String
	 * when the body was not valid JSON.
	 */
	public interface RequestManagerResponseHandler
	{
		/**
		 * Is called at the beginning of the requst
		 */
		public void onStart();

		/**
		 * Is called when there is success in the request
		 * 
		 * @param response
		 *            The response that was returned by the request
		 */
		public void onSuccess(Object response);

		/**
		 * Is called when there is a failure in the request
		 * 
		 * @param title
		 *            the title of the error
		 * @param msg
		 *            error message string
		 */
		public void onFailure(String title, String msg);

		/**
		 * Is called at the end of the request - no matter what happened
		 */
		public void onFinish();
	};

	/** The context from which the request are called **/
	private Context mContext;

	/** The HTTP Client that is used to perfom the request */
	private AsyncHttpClient mClient;

	/**
	 * 
	 * Constructor for the RequestManager
	 * 
	 * @param context
	 *            the context from which the request are called
	 */
	public RequestManager(Context context)
	{
		// The Context is kept for the life of this object. It backs every cookie store built here
		// and supplies strings and booleans from resources. Its application context also provides
		// the server URL on each call to getAbsoluteUrl.
		mContext = context;
		// There is one client per RequestManager, so every request made through this instance
		// shares its cookie store, default headers, timeout, retry handler and socket factory.
		mClient = new AsyncHttpClient();

		// Use a cookie store that is persisted across app sessions
		PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
		// Requests made by this client send and store their cookies here, which is where the
		// session cookie read by updateSession comes from.
		mClient.setCookieStore(persistentCookieStore);

		// Disable the "Expect: 100 Continue" header for POST and PUT requests
		HttpProtocolParams.setUseExpectContinue(mClient.getHttpClient().getParams(), false);

		// Set a modest timeout
		mClient.setTimeout(30000);

		// Implement our own retry policy, which retries a request up to five
		// times whatever the error. A request with a body (a POST or PUT command) is
		// retried only while it was not yet sent, since the server may already have
		// carried out a command that it received.
		HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
			// HttpClient calls this after each IOException, with executionCount equal to the
			// number of attempts so far. For a GET that fails every time, the counts 1, 2, 3 and 4
			// each return true, then 5 returns false, so it runs five times in all. A POST or PUT
			// whose request was already sent stops after its first failure.
			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
			{
				// The executor sets HTTP_REQ_SENT only once the request has gone out. When the
				// attribute is missing, Boolean.TRUE.equals(null) gives false, so the request
				// counts as not sent and may be retried.
				boolean sent = Boolean.TRUE.equals(context.getAttribute(ExecutionContext.HTTP_REQ_SENT));
				// GET requests carry no entity, so they never count as commands and are retried
				// whether or not they were sent. In this class only the POST and PUT calls build
				// requests that implement HttpEntityEnclosingRequest.
				boolean command = context.getAttribute(ExecutionContext.HTTP_REQUEST) instanceof HttpEntityEnclosingRequest;
				return (executionCount < 5) && !(sent && command);
			}
		};

		((AbstractHttpClient) mClient.getHttpClient()).setHttpRequestRetryHandler(retryHandler);

		// If we are running in test mode, then set the SSL strategy to accept
		// all SSL certificates.
		if (context.getResources().getBoolean(R.bool.build_config_is_test_mode_enabled))
		{
			// The branch depends only on the boolean resource read above. Any failure inside the
			// try block is only logged, and the client keeps the socket factory it already had.
			try
			{
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// load(null, null) initialises an empty key store. A KeyStore fresh from
				// getInstance cannot be used until it has been loaded.
				trustStore.load(null, null);

				SSLSocketFactory sf = new TrustAllSslSocketFactory(trustStore);
				// The hostname verifier is set on the factory separately from the key store, so
				// host name checks follow this call rather than the contents of trustStore.
				sf.setHostnameVerifier(TrustAllSslSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

				mClient.setSSLSocketFactory(sf);
			}
			catch (Exception e)
			{
				// Nothing is rethrown, so the constructor still completes and every request uses
				// the socket factory the client was created with.
				Log.e("Failed to create SSL Socket Factory.", e);
			}

			// No wire log: HttpClient 4.0's logging input buffer hides a closed stream from the
			// stale connection check, so a connection that the server closed would be reused.
			Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);

		}
	}

	/**
	 * Replaces the client's cookie store with a new PersistentCookieStore over the same Context.
	 * Because it loads the same persisted data, it holds the cookies already saved rather than an
	 * empty set.
	 */
	public void resetSession()
	{
		PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);

		mClient.setCookieStore(persistentCookieStore);
	}

	/**
	 * Get the updated session id - if we changed server endpoints or if we have
	 * another session id
	 */
	public void updateSession()
	{
		// A new store over the same Context exposes the persisted cookies. get(0) throws
		// IndexOutOfBoundsException when none are stored, and nothing here catches it, so the
		// exception reaches the caller.
		PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
		Cookie cookie = persistentCookieStore.getCookies().get(0);

		// The first stored cookie's value is sent under the name JSESSIONID, whatever that cookie
		// is really called. It goes out as a default header on every later request of this client.
		mClient.addHeader("Cookie", "JSESSIONID=" + cookie.getValue());
	}

	/**
	 * Get the error message matching to the specified code.
	 * 
	 * @param constant
	 *            The code to retrieve the error message for.
	 * @return The (Localized) Error Message.
	 */
	public String getErrorMessage(String constant)
	{
		// The generic message is both the starting value and the fallback, so a resource string is
		// always returned.
		String defaultMessage = mContext.getResources().getString(R.string.alert_message_generic_error);
		String message = defaultMessage;

		try
		{
			// Looks up a field of the generated R.string class by name, lower-cased with the
			// default locale, so the constant "ABC_DEF" looks for error_msg_abc_def. A missing
			// field, a null constant or any other failure lands in the catch and yields the
			// generic message.
			Field stringConstant = R.string.class.getField("error_msg_" + constant.toLowerCase());
			// String resource ids are static int fields, so getInt(null) reads them without
			// needing an instance.
			int stringID = stringConstant.getInt(null);
			message = mContext.getResources().getString(stringID);
		}
		catch (Exception e)
		{
			message = defaultMessage;
		}

		return message;
	}

	/**
	 * Perform a HTTP GET call with the specified URL and the specified response
	 * handler
	 * 
	 * @param url
	 *            URL to perform the request (no need for absolute URL)
	 * @param handler
	 *            Response handler for dealing with results of the request
	 */
	public void get(String url, JsonHttpResponseHandler handler)
	{
		// Perform the request
		mClient.get(mContext, getAbsoluteUrl(url), handler);
	}

	/**
	 * Perform a HTTP POST call with the specified url, payload and the
	 * specified response handler
	 * 
	 * @param url
	 *            URL to perform the request (no need for absolute URL)
	 * @param jsonObject
	 *            the payload of the request as Json
	 * @param handler
	 *            Response handler for dealing with results of the request
	 */
	public void post(String url, JSONObject jsonObject, JsonHttpResponseHandler handler)
	{
		// Unlike the methods that take a RequestManagerResponseHandler, this one calls no onStart
		// and reports problems straight to the loopj handler. A null jsonObject throws
		// NullPointerException below, which the catch turns into handler.onFailure(e) before this
		// method returns.
		try
		{
			// The body is the JSONObject's own toString output, not Gson output, so its keys are
			// exactly the ones the caller put into the object.
			HttpEntity httpEntity = new StringEntity(jsonObject.toString());
			// The null argument is the header array. The "application/json" type is passed
			// explicitly because a StringEntity built from a plain String defaults to a text/plain
			// type.
			mClient.post(mContext, getAbsoluteUrl(url), null, httpEntity, "application/json", handler);
		}
		catch (Exception e)
		{
			Log.e("Error in post", e);
			handler.onFailure(e);
		}
	}

	/**
	 * Perform a command to authenticate if the password is correct
	 * 
	 * @param username
	 *            the username as it was provided by the user
	 * @param password
	 *            the password as it was provided by the user
	 * @param handler
	 *            the response handler
	 */
	public void authenticate(String username, String password, final RequestManagerResponseHandler handler)
	{
		try
		{
			// onStart comes first, so the caller sees it even when building the body fails. Every
			// failure in this block then reaches handleError, which calls onFinish and then
			// onFailure with the generic message, because no response exists yet.
			handler.onStart();

			// Create the request entity
			final AuthenticateCommand entity = new AuthenticateCommand(username, password);
			// serialize uses default Gson, so a null username or password is left out of the JSON
			// body rather than sent as null.
			HttpEntity httpEntity = serialize(entity);

			if (Log.LOGV)
			{
				// Only the URL is logged, and only with verbose logging on; the credentials in the
				// body are never written to the log here.
				Log.v("authenticate(url=" + getAbsoluteUrl("/v1/login") + ")");
			}

			// createJSONResponseHandler is evaluated as an argument, before the post is queued. It
			// therefore restarts the session timer when the login is issued, not when the reply
			// arrives.
			mClient.post(mContext, getAbsoluteUrl("/v1/login"), null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in createSecurityQuestionBypassToken", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Perform a command to authenticate if the password is correct
	 * 
	 * @param accessToken
	 *            the access token provided by SSO
	 * @param handler
	 *            the response handler
	 */
	public void authenticateSSO(String accessToken, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			// Create the request entity
			final AuthenticateCommandSSO entity = new AuthenticateCommandSSO(accessToken);
			// This body comes from the command's own toJson rather than from serialize, so its
			// JSON shape is decided by AuthenticateCommandSSO. StringEntity can throw
			// UnsupportedEncodingException, which the catch passes to handleError.
			HttpEntity httpEntity = new StringEntity(entity.toJson());

			// The SSO login, the bypass-token calls and the password and username commands all
			// post to the same /v1/login/commands path, so only the JSON body tells them apart.
			mClient.post(mContext, getAbsoluteUrl("/v1/login/commands"), null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			handleError(e, null, handler);
		}
	}

	/**
	 * Perform a request to get SSO to authenticate if the password is correct
	 * and request an access token. Uses the credentials to get the user.
	 * 
	 * @param username
	 *            the username as it was provided by the user
	 * @param password
	 *            the password as it was provided by the user
	 * @param handler
	 *            the response handler
	 */
	public void requestSSOAccessToken(String username, String password, JsonHttpResponseHandler handler)
	{
		// Create the request entity
		AuthenticateCommandAccessToken entity = new AuthenticateCommandAccessToken(username, password);
		// The SSO endpoint comes from a string resource and is used as it is. It does not follow
		// the application's server URL, which getAbsoluteUrl applies to every other call.
		String url = getAbsoluteSSOUrl();
		RequestParams params = entity.generateRequestParams();

		// The credentials go as form parameters from generateRequestParams, not as a JSON body.
		// The caller's loopj handler is used directly, so there is no onStart, no session timer
		// restart and no handleError mapping.
		mClient.post(mContext, url, params, handler);
	}

	/**
	 * Perform a request using the same authentication method chosen by the user
	 * to get an bypass token for a security question required to login
	 * 
	 * @param answer
	 *            the answer to the security question as it was provided by
	 *            the user
	 * @param handler
	 *            the response handler
	 */
	public void createSecurityQuestionBypassToken(String answer, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			// Create the request entity
			final CreateSecurityQuestionBypassToken entity = new CreateSecurityQuestionBypassToken();
			// The answer is assigned after construction; a null answer is simply left out of the
			// body by serialize.
			entity.answer = answer;
			HttpEntity httpEntity = serialize(entity);

			mClient.post(mContext, getAbsoluteUrl("/v1/login/commands"), null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in createSecurityQuestionBypassToken", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Perform a command to authenticate using a bypass token by providing the
	 * token and the password (to check its validity)
	 * 
	 * @param username
	 *            the username as it was provided by the user
	 * @param password
	 *            the password as it was provided by the user
	 * @param bypassToken
	 *            the token value to bypass the security questions
	 * @param handler
	 *            the response handler
	 */
	public void authenticateWithBypassToken(String username, String password, String bypassToken, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			// Create the request entity
			final AuthenticateUsingSecurityQuestionBypass entity = new AuthenticateUsingSecurityQuestionBypass(username, password, bypassToken);
			// Username, password and token go together in one JSON body, and any of them that is
			// null is omitted from it.
			HttpEntity httpEntity = serialize(entity);

			mClient.post(mContext, getAbsoluteUrl("/v1/login/commands"), null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in authenticateWithBypassToken", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Perform the command to set the purse account to active it meaning the
	 * customer is able to use it
	 * 
	 * @param accountId
	 *            the id of the parent/holding account
	 * @param purseAccountId
	 *            the id of the purse account getting activated
	 * @param handler
	 *            the response model
	 */
	public void activatePurseAccount(String accountId, String purseAccountId, JsonHttpResponseHandler handler)
	{
		try
		{
			// Only the purse account id goes in the body; the holding account id travels in the
			// path instead.
			ActivatePurseAccountCommand command = new ActivatePurseAccountCommand(purseAccountId);

			HttpEntity httpEntity = serialize(command);
			// %s inserts the id as given, without URL encoding. accountId "123" gives
			// "/v1/accounts/123/purseAccounts/commands", and a null accountId gives
			// "/v1/accounts/null/purseAccounts/commands".
			String url = String.format("/v1/accounts/%s/purseAccounts/commands", accountId);

			mClient.post(mContext, getAbsoluteUrl(url), null, httpEntity, "application/json", handler);
		}
		catch (Exception e)
		{
			// The handler may be null. In that case a failure to serialize or queue the request is
			// dropped without any callback or log.
			if (handler != null)
			{
				handler.onFailure(e);
			}
		}
	}

	/**
	 * Perform the command to close the purse account (disabling it) meaning the
	 * customer is not able to use it
	 * 
	 * @param accountId
	 *            the id of the parent/holding account
	 * @param purseAccountId
	 *            the id of the purse account getting closed
	 * @param handler
	 *            the response model
	 */
	public void closePurseAccount(String accountId, String purseAccountId, JsonHttpResponseHandler handler)
	{
		try
		{
			// Activation posts to this same path, so the serialized command is the only difference
			// between the two calls.
			ClosePurseAccountCommand command = new ClosePurseAccountCommand(purseAccountId);

			HttpEntity httpEntity = serialize(command);
			String url = String.format("/v1/accounts/%s/purseAccounts/commands", accountId);

			mClient.post(mContext, getAbsoluteUrl(url), null, httpEntity, "application/json", handler);
		}
		catch (Exception e)
		{
			if (handler != null)
			{
				handler.onFailure(e);
			}
		}
	}

	/**
	 * Request the cards list from the server.
	 * 
	 * @param accountId
	 *            The account id used for the query.
	 * @param handler
	 *            The handler for the response to the request.
	 */
	public void getCardsList(String accountId, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			// The id is appended after the query prefix without encoding, so accountId "55" gives
			// the server URL followed by "/v1/cards?accountId=55".
			String url = getAbsoluteUrl("/v1/cards?accountId=") + accountId;

			if (Log.LOGV)
				Log.v("Get from: " + url);

			// This get overload takes no Context, unlike get and the POST calls, so the request is
			// not associated with mContext in the client.
			mClient.get(url, createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in getCardsList", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Request the Virtual card detail from the server.
	 * 
	 * @param cardId
	 *            The card id
	 * @param handler
	 *            The handler for the response to the request.
	 */
	public void getVirtualCard(String cardId, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			// cardId becomes the last path segment exactly as given, without encoding.
			String url = getAbsoluteUrl("/v1/cards/virtual/") + cardId;

			if (Log.LOGV)
				Log.v("Get from: " + url);

			mClient.get(url, createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in getVirtualCardDetail", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Creating a Virtual card related to the current account.
	 * 
	 * @param accountId
	 *            The account id that the virtual card should be associated to
	 * @param handler
	 *            The handler for the response to the request.
	 */
	public void createVirtualCard(String accountId, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			//Create VirtualCard Command
			CreateVirtualCardCommand entity = new CreateVirtualCardCommand(accountId);
			HttpEntity httpEntity = serialize(entity);
			// url is already absolute here, and the post below uses it unchanged.
			String url = getAbsoluteUrl("/v1/cards/commands");
			
			if (Log.LOGV)
			{
				Gson gson = new GsonBuilder().create();
				Log.v("Posting to: " + getAbsoluteUrl(url));
				// This Gson has the same default settings as serialize, so the logged JSON matches
				// the body that is actually sent.
				Log.v("Posting request: " + gson.toJson(entity).toString());
			}

			mClient.post(mContext, url, null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in createVirtualCard", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Cancel a Virtual Card.
	 * 
	 * @param cardId
	 *            The card id which is going to be canceled
	 * @param accountId
	 *            The account id that virtual card is associated
	 * @param handler
	 *            The handler for the response to the request.
	 */
	public void cancelVirtualCard(String cardId, String accountId, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			//Cancel VirtualCard Command
			CancelVirtualCardCommand entity = new CancelVirtualCardCommand(cardId, accountId);
			HttpEntity httpEntity = serialize(entity);
			String url = getAbsoluteUrl("/v1/cards/commands");
			
			if (Log.LOGV)
			{
				GsonBuilder builder = new GsonBuilder();
				// serializeNulls makes the log show null fields that serialize leaves out of the
				// real body, so the logged JSON can contain more keys than were sent.
				builder.serializeNulls();

				Gson gson = builder.create();
				Log.v("Posting to: " + getAbsoluteUrl(url));
				Log.v("Posting request: " + gson.toJson(entity).toString());
			}

			mClient.post(mContext, url, null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in cancelVirtualCard", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Update the Draw Down Order - in which order the accounts' balances will
	 * be used first to make a payment
	 * 
	 * @param accountId
	 *            The id of the account that the order should be updated
	 * @param order
	 *            The ordered list of account identifiers starting with the
	 *            account whose balance should be used first
	 * @param handler
	 *            the response handler
	 */
	public void updateDrawdownOrder(String accountId, String[] order, JsonHttpResponseHandler handler)
	{
		try
		{
			// 1) Create the update draw down order command
			UpdateDrawdownOrderCommand command = new UpdateDrawdownOrderCommand(order);
			// The account id is placed in the body as the command's target object and also in the
			// path.
			command.setTargetObjectId(accountId);

			// 2) Create the request
			HttpEntity httpEntity = serialize(command);
			// accountId "7" gives "/v1/accounts/7/commands". Transfers, sends, alerts and check
			// deposits share this path, and the serialized command decides which action runs.
			String url = String.format("/v1/accounts/%s/commands", accountId);

			if (Log.LOGV)
			{
				GsonBuilder builder = new GsonBuilder();
				builder.serializeNulls();

				Gson gson = builder.create();
				Log.v("Posting request: " + gson.toJson(command).toString());
			}

			// 3) Perform the request to update the draw down order
			mClient.post(mContext, getAbsoluteUrl(url), null, httpEntity, "application/json", handler);
		}
		catch (Exception e)
		{
			Log.e("Failed to update draw down order.", e);

			// With a null handler, a failure here is only logged.
			if (handler != null)
			{
				handler.onFailure(e);
			}
		}
	}

	/**
	 * Request information about the person
	 * 
	 * @param handler
	 *            the response handler
	 */
	public void me(final RequestManagerResponseHandler handler)
	{
		try
		{
			// onStart fires before the request is queued, so a caller's progress state begins even
			// if queueing throws.
			handler.onStart();

			if (Log.LOGV)
			{
				Log.v("me( GET " + getAbsoluteUrl("/v1/me") + ")");
			}

			// No account or person id is sent in the path or body; only the client's cookies and
			// default headers go with this request.
			mClient.get(getAbsoluteUrl("/v1/me"), createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error calling me", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Request information about the program
	 * 
	 * @param link
	 *            the relative link of the program
	 * @param handler
	 *            the response handler
	 */
	public void program(String link, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			if (Log.LOGV)
			{
				Log.v("program( GET " + getAbsoluteUrl(link) + ")");
			}

			// link must be relative. It is appended to the server URL as it stands, with nothing
			// inserted between the two.
			mClient.get(getAbsoluteUrl(link), createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error calling program", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Request information about the history of the account.
	 * 
	 * @param accountId
	 *            the id of the account
	 * @param handler
	 *            the response handler
	 */
	public void getAccountHistory(String accountId, JsonHttpResponseHandler handler)
	{
		try
		{
			// accountId "9" gives "/v1/accounts/9/history".
			String relativeUrl = String.format("/v1/accounts/%s/history", accountId);

			if (Log.LOGV)
			{
				Log.v("getAccountHistory( GET " + getAbsoluteUrl(relativeUrl) + ")");
			}

			mClient.get(getAbsoluteUrl(relativeUrl), null, handler);
		}
		catch (Exception e)
		{
			// Failures here are only logged, and the handler receives no callback.
			Log.e("Error calling getTransactionHistory", e);
		}

	}

	/**
	 * Request information about the transaction history of the account.
	 * 
	 * @param accountId
	 *            the id of the account
	 * @param handler
	 *            the response handler
	 */
	public void getTransactionHistory(String accountId, JsonHttpResponseHandler handler)
	{
		try
		{
			// Differs from getAccountHistory only in the "/transactions/history" suffix, and a
			// failure is likewise only logged.
			String relativeUrl = String.format("/v1/accounts/%s/transactions/history", accountId);

			if (Log.LOGV)
			{
				Log.v("getTransactionHistory( GET " + getAbsoluteUrl(relativeUrl) + ")");
			}

			mClient.get(getAbsoluteUrl(relativeUrl), null, handler);
		}
		catch (Exception e)
		{
			Log.e("Error calling getTransactionHistory", e);
		}
	}

	/**
	 * Request avatar from the person
	 * 
	 * @param person
	 *            the person information where we can get the link from
	 * @param handler
	 *            the response handler
	 */
	public void avatar(Person person, final BinaryHttpResponseHandler handler)
	{
		try
		{
			// The three nested checks report which link was missing through onFailure,
			// synchronously. Each uses a fresh Throwable with no message, so only the string names
			// the null field.
			if (person != null)
			{
				if (person.links != null)
				{
					if (person.links.avatar != null)
					{
						if (Log.LOGV)
						{
							Log.v("avatar(" + getAbsoluteUrl(person.links.avatar.toString()) + ")");
						}

						// The avatar link is converted to text and appended to the server URL, so
						// the person's links must hold a relative path.
						mClient.get(getAbsoluteUrl(person.links.avatar.toString()), null, handler);
					}
					else
					{
						handler.onFailure(new Throwable(), "person.links.avatar is null");
					}
				}
				else
				{
					handler.onFailure(new Throwable(), "person.links is null");
				}
			}
			else
			{
				handler.onFailure(new Throwable(), "person is null");
			}
		}
		catch (Exception e)
		{
			Log.e("Error calling avatar", e);
			// The caller gets a fixed English sentence rather than a resource string, because this
			// handler type bypasses handleError.
			handler.onFailure(e, "The operation cannot be completed, please try again later.");
		}
	}

	/**
	 * The command that just checks if the username is valid, extracting the
	 * security question from the response
	 * 
	 * @param username
	 *            the username to validate
	 * @param handler
	 *            the response handler
	 */
	public void validateUsername(String username, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			// Create the request URL with the username encoded as a query value
			String encodedUsername = username != null ? URLEncoder.encode(username, "UTF-8") : null;
			String url = getAbsoluteUrl("/v1/login/passwordResetRequest?username=" + encodedUsername);

			mClient.get(url, createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			handleError(e, null, handler);
		}
	}

	/**
	 * The command to reset the password of the user
	 * 
	 * @param passwordReset
	 *            the object with the new password entered by the user and the
	 *            security question and answer
	 * @param handler
	 *            the response handler
	 */
	public void resetPassword(PasswordReset passwordReset, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			// The PasswordReset object is sent as it is; default Gson drops its null fields, so
			// only the fields the caller set reach the server.
			HttpEntity httpEntity = serialize(passwordReset);
			String url = getAbsoluteUrl("/v1/login/commands");

			if (Log.LOGV)
			{
				// Only the URL is logged, never the body holding the new password.
				Log.v("Posting to: " + url);
			}

			mClient.post(mContext, url, null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			handleError(e, null, handler);
		}
	}

	/**
	 * The command to reset the password of the user directly - must be called
	 * after the password reset so we keep authentication intact
	 * 
	 * @param passwordReset
	 *            the object with the new password entered by the user
	 * @param handler
	 *            the response handler
	 */
	public void authenticateWithBypassToken(PasswordReset passwordReset, final RequestManagerResponseHandler handler)
	{
		// Same endpoint and body as resetPassword, without its logging. Java picks the overload by
		// argument types, so a PasswordReset comes here, while three strings go to the
		// bypass-token login above.
		try
		{
			handler.onStart();

			HttpEntity httpEntity = serialize(passwordReset);
			mClient.post(mContext, getAbsoluteUrl("/v1/login/commands"), null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			handleError(e, null, handler);
		}
	}

	/**
	 * Transfer money from one place to the other - checking and savings
	 * 
	 * @param accountId
	 *            the id parameter for the request - holding account id
	 * @param toChecking
	 *            the flag indicating true for from savings to checking transfer
	 *            and false for from checking to savings
	 * @param amount
	 *            the amount to be transferred from one account to the other
	 * @param handler
	 *            the response handler
	 */
	public void transferMoney(String accountId, boolean toChecking, Amount amount, JsonHttpResponseHandler handler)
	{
		// direction holds one of two fixed strings: true gives "toChecking" and false gives
		// "toSavings". The account id goes to the command constructor and into the path.
		try
		{
			// Let's create the request for the account
			// direction - the direction of the money flow (toChecking or
			// toSavings)
			TransferMoneyCommand command = new TransferMoneyCommand(accountId);

			// Specify the amount
			command.amount = amount;

			// Specify the way the transaction goes
			if (toChecking)
			{
				// FROM Savings
				command.direction = "toChecking";
			}
			else
			{
				// TO Savings
				command.direction = "toSavings";
			}

			// Create the request
			HttpEntity httpEntity = serialize(command);

			// accountId "7" gives "/v1/accounts/7/commands", the same path used by the other
			// account commands.
			String url = String.format("/v1/accounts/%s/commands", accountId);

			if (Log.LOGV)
			{
				GsonBuilder builder = new GsonBuilder();
				builder.serializeNulls();

				Gson gson = builder.create();
				// serializeNulls makes this log list fields that the sent body omits.
				Log.v("transferMoney(" + gson.toJson(command).toString() + ")");
			}

			// Make the request
			mClient.post(mContext, getAbsoluteUrl(url), null, httpEntity, "application/json", handler);
		}
		catch (Exception e)
		{
			Log.e("Error calling avatar", e);
			// handler is used here without a null check, so with a null handler this catch itself
			// throws NullPointerException to the caller.
			handler.onFailure(e, "The operation cannot be completed, please try again later.");
		}
	}

	/**
	 * Send money from one place to the other
	 * 
	 * @param accountId
	 *            the id parameter for the request - holding account id
	 * @param phoneNumber
	 *            the phone number of the recipient
	 * @param accountNumber
	 *            the account number of the recipient
	 * @param amount
	 *            the amount to be transferred from one account to the other
	 * @param handler
	 *            the response handler
	 */
	public void sendMoney(String accountId, String phoneNumber, String accountNumber, Amount amount, JsonHttpResponseHandler handler)
	{
		// The constructor takes the amount and both recipient identifiers at once; serialize omits
		// whichever recipient field is null.
		try
		{
			// Let's create the request for the account
			SendMoneyCommand command = new SendMoneyCommand(accountId, amount, phoneNumber, accountNumber);

			// Create the request
			HttpEntity httpEntity = serialize(command);

			String url = String.format("/v1/accounts/%s/commands", accountId);

			if (Log.LOGV)
			{
				GsonBuilder builder = new GsonBuilder();
				builder.serializeNulls();

				Gson gson = builder.create();
				Log.v("sendMoney(" + gson.toJson(command).toString() + ")");
			}

			// Make the request
			mClient.post(mContext, getAbsoluteUrl(url), null, httpEntity, "application/json", handler);
		}
		catch (Exception e)
		{
			Log.e("Error calling avatar", e);

			handler.onFailure(e, "The operation cannot be completed, please try again later.");

		}
	}

	/**
	 * Get list of exchange rates
	 * 
	 * @param accountId
	 *            the id parameter for the request - holding account id
	 * @param handler
	 *            the response handler
	 */
	public void exchangeRates(String accountId, String sCurrency, String destCurrency, JsonHttpResponseHandler handler)
	{
		// Create the request with the parameters
		RequestParams params = new RequestParams();
		// RequestParams turns these pairs into an encoded query string, unlike the hand-built
		// query in getCardsList.
		params.put("accountId", accountId);
		params.put("sourceCurrency", sCurrency);
		params.put("destCurrency", destCurrency);

		if (Log.LOGV)
		{
			// Only the address is logged; the request itself passes params to the client
			// separately.
			Log.v("exchangeRates(GET " + getAbsoluteUrl("/v1/exchangeRates") + "?" + params.toString());
		}

		// Do the request - the result will be a list of rates
		mClient.get(getAbsoluteUrl("/v1/exchangeRates"), params, handler);
	}

	/**
	 * Transfer money between purse accounts
	 * 
	 * @param accountId
	 *            the id of the account - the holding account id
	 * @param amount
	 *            the amount we want to transfer
	 * @param sCurrency
	 *            the source currency of the transfer
	 * @param destCurrency
	 *            the destination currency of the transfer
	 * @param quote
	 *            the quote retrieved from the exchange rates
	 * @param handler
	 *            the response handler
	 */
	public void purseTransfer(String accountId, Amount amount, String sCurrency, String destCurrency, ExchangeRate quote, JsonHttpResponseHandler handler)
	{
		// The quote must not be null, because quote.rate is read while the entity is filled. A
		// NullPointerException there is caught and reported through onFailure with a fixed
		// message.
		try
		{
			// 1) Create the request for the purse transfer
			// a) quote - the quote we got from the exchange rates query
			PurseTransfer entity = new PurseTransfer();
			entity.amount = amount;
			// The rate is copied out of the quote, and the whole quote is sent as well, so the
			// body carries the rate in two places.
			entity.rate = quote.rate;
			entity.accountId = accountId;
			entity.destCurrency = destCurrency;
			entity.sourceCurrency = sCurrency;
			entity.quote = quote;

			HttpEntity httpEntity = serialize(entity);

			if (Log.LOGV)
			{
				GsonBuilder builder = new GsonBuilder();
				builder.serializeNulls();

				Gson gson = builder.create();
				Log.v("purseTransfer(" + gson.toJson(entity) + ")");
			}

			// 2) Make the request
			mClient.post(mContext, getAbsoluteUrl("/v1/purseTransfers"), httpEntity, "application/json", handler);
		}
		catch (Exception e)
		{
			// The exception itself is not logged; only the handler receives e.
			Log.e("Error executing purse transfer");
			handler.onFailure(e, "Error executing purse transfer.");

		}
	}

	/**
	 * Get account details information
	 * 
	 * @param accountId
	 *            - the account id of the account we want to get
	 * @param handler
	 *            - the response handler
	 */
	public void getAccount(String accountId, JsonHttpResponseHandler handler)
	{
		// Create the request string for the right account
		String url = getAbsoluteUrl("/v1/accounts/%s");

		// getAbsoluteUrl runs before formatting, so the server URL and the path pass through
		// String.format together. accountId "42" gives the server URL followed by
		// "/v1/accounts/42".
		if (Log.LOGV)
		{
			// The URL is formatted twice, once for the log and once for the request, with the same
			// result.
			Log.v("getAccount(" + String.format(url, accountId) + ")");
		}

		// Do the actual request for the account information
		mClient.get(mContext, String.format(url, accountId), handler);
	}

	/**
	 * Set account alerts
	 * 
	 * @param accountId
	 *            - the id of the parent/holding account
	 * @param alertType
	 *            - the type of the alert
	 * @param handler
	 *            - the response handler
	 */
	public void setAccountAlerts(String accountId, String alertType, JsonHttpResponseHandler handler)
	{
		// Only an UnsupportedEncodingException from serialize is handled; anything thrown by the
		// constructor or by the post reaches the caller.
		SetAccountAlertCommand command = new SetAccountAlertCommand(accountId, alertType);
		HttpEntity httpEntity;

		try
		{
			// Create the entity that will be executed with the request
			httpEntity = serialize(command);
		}
		catch (UnsupportedEncodingException e)
		{
			// If we cannot serialize the alert command, then we
			// cannot send it to the server, so we fail immediately.
			Log.e("Failed to serialize SetAccountAlertCommand.", e);

			handler.onFailure(e, "Failed to serialize SetAccountAlertCommand.");
			// Returning here keeps the post below from running without an entity.
			return;
		}

		if (Log.LOGV)
		{
			GsonBuilder builder = new GsonBuilder();
			builder.serializeNulls();

			Gson gson = builder.create();
			Log.v("setAccontAlerts(" + gson.toJson(httpEntity) + ")");
		}

		// Create the string for setting the alert
		String url = String.format("/v1/accounts/%s/commands", accountId);

		// Perform the call with the handler provided
		mClient.post(mContext, getAbsoluteUrl(url), httpEntity, "application/json", handler);
	}

	/**
	 * Posts the combined username and password reset object to the login commands path. Like the
	 * other login calls, it starts the handler, logs only the URL and sends every failure through
	 * handleError.
	 */
	public void usernameAndPasswordReset(UsernameAndPasswordReset usernamePasswordReset, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			HttpEntity httpEntity = serialize(usernamePasswordReset);
			String url = getAbsoluteUrl("/v1/login/commands");

			if (Log.LOGV)
			{
				Log.v("Posting to: " + url);
			}

			mClient.post(mContext, url, null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			handleError(e, null, handler);
		}
	}

	/**
	 * Notify the server that card is missing or stolen
	 * 
	 * @param accountId
	 *            - the account id of the card
	 * @param cardId
	 *            - the card id
	 * @param stolen - bool if the card is stolen
	 * @param handler
	 *            - the response handler
	 */
	public void reportCardMissing(String accountId, String cardId, boolean stolen , final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			//Create report card missing command
			ReportCardMissingCommand entity = new ReportCardMissingCommand(accountId, cardId, stolen);
			// Gson always writes primitive booleans, so the stolen flag is sent whether it is true
			// or false.
			HttpEntity httpEntity = serialize(entity);
			String url = getAbsoluteUrl("/v1/cards/commands");
			
			if (Log.LOGV)
			{
				Gson gson = new GsonBuilder().create();
				Log.v("Posting to: " + getAbsoluteUrl(url));
				Log.v("Posting request: " + gson.toJson(entity).toString());
			}

			mClient.post(mContext, url, null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in report card missing", e);
			handleError(e, null, handler);
		}

	}
	
	/**
	 * Request for replacement card
	 * 
	 * @param accountId
	 *            - the account id of the card
	 * @param cardId
	 *            - the card id
	 * @param handler
	 *            - the response handler
	 */
	public void orderCardReplacement(String accountId, String cardId , final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			//Create order replacement card command
			OrderReplacementCardCommand entity = new OrderReplacementCardCommand(accountId, cardId);
			HttpEntity httpEntity = serialize(entity);
			// Card activation, PIN changes, loss reports and virtual-card commands share this
			// path, so the serialized command selects the action.
			String url = getAbsoluteUrl("/v1/cards/commands");
			
			if (Log.LOGV)
			{
				Gson gson = new GsonBuilder().create();
				Log.v("Posting to: " + getAbsoluteUrl(url));
				Log.v("Posting request: " + gson.toJson(entity).toString());
			}

			mClient.post(mContext, url, null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in ordering card replacement", e);
			handleError(e, null, handler);
		}
		
	}
	
	/**
	 * Create YAP registration request
	 * 
	 * @param personId
	 *            - the parent/holding person id
	 * @param accountId
	 *            - the id of the yap account
	 * @param carrierId
	 *            - The mobile carrier id
	 * @param mobileNumber
	 *            - the phone number to register
	 * @param mobilePin
	 *            - the mobile pin provided by the user
	 * @param handler
	 *            - the response handler
	 */
	public void yapRegistration(String personId, String accountId, long carrierId, String mobileNumber, String mobilePin, JsonHttpResponseHandler handler)
	{
		// Create the yap registration command
		YapRegistrationCommand command = new YapRegistrationCommand(personId);
		// Fields are set after construction. carrierId is a primitive long, so it is always
		// written to the body, even when it is 0, while null strings are dropped.
		command.accountId = accountId;
		command.mobileCarrierId = carrierId;
		command.mobilePhoneNumber = mobileNumber;
		command.mobilePin = mobilePin;

		// Create the entity that will be executed with the request
		HttpEntity httpEntity;

		try
		{
			// Create the entity that will be executed with the request
			httpEntity = serialize(command);
		}
		catch (UnsupportedEncodingException e)
		{
			// If we cannot serialize the registration data, then we
			// cannot send it to the server, so we fail immediately.
			Log.e("Failed to serialize YapRegistrationCommand.", e);

			handler.onFailure(e, "Failed to serialize YapRegistrationCommand.");
			// Returning here keeps the post below from running without an entity.
			return;
		}

		// Create the string for the registration request
		String url = String.format("/v1/people/%s/commands", personId);

		// Request the registration
		mClient.post(mContext, getAbsoluteUrl(url), httpEntity, "application/json", handler);
	}

	/**
	 * Create mobile carrier request
	 * 
	 * @param countryCode
	 *            - the two letter country code for country we want to get
	 *            carriers for
	 * @param handler
	 *            - the response handler
	 */
	public void mobileCarriers(String countryCode, JsonHttpResponseHandler handler)
	{
		// Create the carrier request string
		String url = getAbsoluteUrl("/v1/mobileCarriers");

		// Create the parameters for the request
		RequestParams params = new RequestParams();
		// The country code is sent unchanged; no case change happens here, unlike in
		// changePhoneAndEmail.
		params.put("alpha2CountryCode", countryCode);

		if (Log.LOGV)
		{
			Log.v("mobileCarriers(GET " + url + "?" + params.toString() + ")");
		}

		// Make the request
		mClient.get(url, params, handler);
	}

	/**
	 * Create YAP pin reset request
	 * 
	 * @param personId
	 *            - the parent/holding person id
	 * @param handler
	 *            - the response model
	 */
	public void requestYapPinReset(String personId, JsonHttpResponseHandler handler)
	{
		// Create the string for requesting the yap pin reset
		String url = String.format("/v1/people/%s/YAPPinResetRequest", personId);

		// Make the request
		mClient.get(getAbsoluteUrl(url), handler);
	}

	/**
	 * Create change yap pin request
	 * 
	 * @param personId
	 *            - the parent/holding person id
	 * @param accountId
	 *            - the id of the yap account
	 * @param questionId
	 *            - the id of the selected question for reset
	 * @param answer
	 *            - the answer to the security question
	 * @param pin
	 *            - the new YAP pin provided by the user
	 * @param handler
	 *            - the response model
	 */
	public void changeYapPin(String personId, String accountId, int questionId, String answer, String pin, JsonHttpResponseHandler handler)
	{
		// Create the change PIN command
		YapChangePinCommand command = new YapChangePinCommand(personId);
		// questionId is a primitive int, so a value of 0 is still written to the body.
		command.accountId = accountId;
		command.questionId = questionId;
		command.answer = answer;
		command.mobilePin = pin;

		// Create the entity that will be executed with the request
		HttpEntity httpEntity;

		try
		{
			// Create the entity that will be executed with the request
			httpEntity = serialize(command);
		}
		catch (UnsupportedEncodingException e)
		{
			// If we cannot serialize the change pin data, then we
			// cannot send it to the server, so we fail immediately.
			Log.e("Failed to serialize YapChangePinCommand.", e);

			handler.onFailure(e, "Failed to serialize SetAccountAlertCommand.");
			// Returning here keeps the post below from running without an entity.
			return;
		}

		// Create the string for the change pin request
		String url = String.format("/v1/people/%s/commands", personId);

		// Request the pin change
		mClient.post(mContext, getAbsoluteUrl(url), httpEntity, "application/json", handler);
	}

	/**
	 * Sends a ChangeUsernameAndPassword command in which the given password fills both the second
	 * and third constructor arguments. The call follows the same onStart, login-commands path and
	 * handleError flow as the other login changes.
	 */
	public void changeUsername(String newUsername, String password, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			ChangeUsernameAndPassword entity = new ChangeUsernameAndPassword(newUsername, password, password);
			HttpEntity httpEntity = serialize(entity);
			String url = getAbsoluteUrl("/v1/login/commands");

			if (Log.LOGV)
			{
				Log.v("Posting to: " + getAbsoluteUrl(url));
			}

			mClient.post(mContext, url, null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in change username", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Performs the call to change the current password to the new one provided
	 * 
	 * @param currentPassword
	 *            the current password of the user
	 * @param newPassword
	 *            the new password provided by the user
	 * @param handler
	 *            the response handler
	 */
	public void changePassword(String currentPassword, String newPassword, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			// The current and new passwords travel in one body. On failure, handleError shows the
			// server's mapped message only when the error body is a JSONObject.
			ChangePassword entity = new ChangePassword(currentPassword, newPassword);
			HttpEntity httpEntity = serialize(entity);
			String url = getAbsoluteUrl("/v1/login/commands");

			if (Log.LOGV)
			{
				Log.v("Posting to: " + getAbsoluteUrl(url));
			}

			mClient.post(mContext, url, null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in change password", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Set Pin for the card
	 * 
	 * @param accountId
	 *            - the account id of the card
	 * @param cardId
	 *            - the card id
	 * @param currentPin
	 *            - the pin currently associated (or blank for new orders)
	 * @param pin
	 *            - the new pin for order
	 * @param handler
	 *            - the response handler
	 */
	public void changePIN(String accountId, String cardId, String currentPin, String pin, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			//Create set PIN for card command
			SetPINCommand entity = new SetPINCommand(accountId, cardId, currentPin, pin);
			HttpEntity httpEntity = serialize(entity);
			String url = getAbsoluteUrl("/v1/cards/commands");
			
			if (Log.LOGV)
			{
				Log.v("Posting to: " + getAbsoluteUrl(url));
			}

			mClient.post(mContext, url, null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in change pin", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Create YAP remove registration request
	 * 
	 * @param personId
	 *            - the parent/holding person id
	 * @param accountId
	 *            - the id of the yap account
	 * @param handler
	 *            - the response handler
	 */
	public void removeYapRegistration(String personId, String accountId, JsonHttpResponseHandler handler)
	{
		// Create the yap registration command
		YapRemoveRegistrationCommand command = new YapRemoveRegistrationCommand(personId, accountId);

		// Logging runs before serialization, so the command is logged even when the serialize call
		// below fails.
		if (Log.LOGV)
		{
			GsonBuilder builder = new GsonBuilder();
			builder.serializeNulls();

			Gson gson = builder.create();
			Log.v("removeYapRegistration(" + gson.toJson(command) + ")");
		}

		// Create the entity that will be executed with the request
		HttpEntity httpEntity;

		try
		{
			// Create the entity that will be executed with the request
			httpEntity = serialize(command);
		}
		catch (UnsupportedEncodingException e)
		{
			// If we cannot serialize the remove registration data, then we
			// cannot send it to the server, so we fail immediately.
			Log.e("Failed to serialize YapRemoveRegistrationCommand.", e);

			handler.onFailure(e, "Failed to serialize YapRemoveRegistrationCommand.");
			return;
		}

		// Create the string for the YAP remove registration request
		String url = String.format("/v1/people/%s/commands", personId);

		// Request the YAP remove registration
		mClient.post(mContext, getAbsoluteUrl(url), httpEntity, "application/json", handler);
	}

	/**
	 * Create card activation request
	 * 
	 * @param accountId
	 *            - the id of the account
	 * @param cardId
	 *            - the id of the card to be activated
	 * @param pan
	 *            - the PAN - card number
	 * @param cvv2
	 *            - the cvv2 number for authentication
	 * @param expiration
	 *            - the expiration date
	 * @param handler
	 *            - the response handler
	 */
	public void activateCard(String accountId, String cardId, String pan, String cvv2, String expiration, JsonHttpResponseHandler handler)
	{

		// Create the activate card command
		ActivateCardCommand command = new ActivateCardCommand(accountId, cardId);
		// pan, cvv2 and expiration are plain strings assigned after construction; none of them is
		// logged in this method.
		command.pan = pan;
		command.cvv2 = cvv2;
		command.expiration = expiration;

		// Create the entity that will be executed with the request
		HttpEntity httpEntity;

		try
		{
			httpEntity = serialize(command);
		}
		catch (UnsupportedEncodingException e)
		{
			// If we cannot serialize the activateCard command, then we
			// cannot send it to the server, so we fail immediately.
			Log.e("Failed to serialize ActivateCardCommand.", e);

			handler.onFailure(e, "Failed to serialize ActivateCardCommand.");
			return;
		}

		// Create the string for the card activation request
		String url = getAbsoluteUrl("/v1/cards/commands");

		// Request the card activation
		mClient.post(mContext, url, httpEntity, "application/json", handler);
	}

	/**
	 * Change the phone and the email that the person owns
	 * 
	 * @param userId
	 *            The id of the user changing the phone and email
	 * @param country
	 *            The country code of the phone
	 * @param number
	 *            The number without the country code - just the local one
	 * @param email
	 *            The email address changed
	 * @param handler
	 *            the response handler
	 */
	public void changePhoneAndEmail(String userId, String country, String number, String email, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			// SmallPerson - {email, Phone[]}
			SmallPerson entity = new SmallPerson();
			// Only email and phones are set, so with default Gson the PUT body holds just those
			// two fields.
			entity.email = email;

			Phone phone = new Phone();
			phone.number = number;
			// toUpperCase uses the default locale, so "us" gives "US". A null country throws
			// NullPointerException, which handleError reports.
			phone.countryCode = country.toUpperCase();

			// The phones array always holds exactly one entry, the phone built above.
			Phone[] phones = new Phone[1];
			phones[0] = phone;

			entity.phones = phones;

			HttpEntity httpEntity = serialize(entity);
			// userId is joined to the path without encoding.
			String url = getAbsoluteUrl("/v1/people/" + userId);

			if (Log.LOGV)
			{
				Gson gson = new GsonBuilder().create();
				Log.v("Puting to: " + url);
				Log.v("Puting request: " + gson.toJson(entity).toString());
			}

			// This is a PUT to the person resource itself rather than a POST of a command.
			mClient.put(mContext, url, null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in change phone number and email", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Change the avatar of the user from what it is to a new one
	 * 
	 * @param avatar
	 *            The new avatar - a bitmap
	 * @param personId
	 *            The id of the person to be updated
	 * @param handler
	 *            the response handler
	 */
	public void changeAvatar(Bitmap avatar, String personId, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			// Interpret the bitmap as a byte array to be consumed by the
			// AsyncHttpClient
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so Android ignores the quality value 100 for this format. A null
			// avatar throws here, and handleError reports it.
			avatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();

			// The raw PNG bytes form the body, and the "image/png" type passed below labels them.
			HttpEntity entity = new ByteArrayEntity(byteArray);
			String url = getAbsoluteUrl(String.format("/v1/people/%s/avatar", personId));

			if (Log.LOGV)
			{
				Log.v("Putting to: " + getAbsoluteUrl(url));
			}

			mClient.put(mContext, url, null, entity, "image/png", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in change avatar", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Deposit a photographed check into an account
	 * 
	 * @param check
	 *            The photo of the check - a bitmap
	 * @param accountId
	 *            The id of the account the check is deposited into
	 * @param handler
	 *            the response handler
	 */
	public void depositCheck(Bitmap check, String accountId, final RequestManagerResponseHandler handler)
	{
		try
		{
			handler.onStart();

			// The photo travels in the command as a Base64 JPEG
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// JPEG at quality 90 of 100; a null check bitmap throws here, and handleError reports
			// it.
			check.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			// NO_WRAP produces one line of Base64 with no line breaks, which then travels as an
			// ordinary JSON string field of the command.
			DepositCheckCommand command = new DepositCheckCommand(accountId, Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP));

			HttpEntity httpEntity = serialize(command);
			String url = getAbsoluteUrl(String.format("/v1/accounts/%s/commands", accountId));

			if (Log.LOGV)
			{
				Log.v("Posting to: " + url);
			}

			mClient.post(mContext, url, null, httpEntity, "application/json", createJSONResponseHandler(handler));
		}
		catch (Exception e)
		{
			Log.e("Error in deposit check", e);
			handleError(e, null, handler);
		}
	}

	/**
	 * Get the absolute url for something coming from the server
	 * 
	 * @param relativeUrl
	 *            The relative path of the url - including the "/" if required
	 * 
	 * @return the complete path for that end point
	 */
	public String getAbsoluteUrl(String relativeUrl)
	{
		// The server URL is read from the application on every call, so a changed endpoint applies
		// from the next request onward. Nothing is inserted between the two parts, so "/v1/me"
		// needs its leading slash. The cast requires the application object to be a
		// RevMobileApplication.
		return ((RevMobileApplication) mContext.getApplicationContext()).getServerURL() + relativeUrl;
	}

	/**
	 * Get the absolute SSO URL for the token request
	 * 
	 * @return the complete path for that end point
	 */
	public String getAbsoluteSSOUrl()
	{
		// Read from resources on every call, and independent of the application's server URL used
		// by getAbsoluteUrl.
		return mContext.getString(R.string.program_config_sso_url);
	}

	/**
	 * Serialize an object Json
	 * 
	 * @param object
	 *            The object that should be serialized as Json
	 * 
	 * @return The Json entity as HttpEntity
	 */
	private HttpEntity serialize(Object object) throws UnsupportedEncodingException
	{
		// Serialize the data
		Gson gson = new GsonBuilder().create();
		// A new default Gson is created per call, so null fields are omitted and JSON keys come
		// from the Java field names.
		String json = gson.toJson(object);

		// Create the entity with the serialized data
		HttpEntity httpEntity = new StringEntity(json);

		// The entity holds only the text; each caller supplies the "application/json" type when it
		// posts.
		return httpEntity;
	}

	/**
	 * Create a JSON response handler that forwards the results of a request to
	 * the specified handler
	 */
	private JsonHttpResponseHandler createJSONResponseHandler(final RequestManagerResponseHandler handler)
	{
		// Restart the session timeout
		SessionManagerService.getInstance(mContext).initOrRestartTime();

		// The timer restart above happens once, when this wrapper is created just before the
		// request is queued; arriving responses do not restart it.
		return new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(String success)
			{
				try
				{
					// onFinish runs before onSuccess. If either throws, handleError calls onFinish
					// again and then onFailure, so a throwing onSuccess leads to both callbacks
					// for the same request.
					handler.onFinish();
					handler.onSuccess(success);
				}
				catch (Exception e)
				{
					Log.e("Error handling the success response:", e);
					// A String success carries no error body, so handleError falls back to the
					// generic message.
					handleError(e, null, handler);
				}
			}

			@Override
			public void onSuccess(JSONArray array)
			{
				try
				{
					handler.onFinish();
					handler.onSuccess(array);
				}
				catch (Exception e)
				{
					Log.e("Error handling the success response:", e);
					// The array is passed on, but handleError parses only JSONObject bodies, so
					// this still yields the generic message.
					handleError(e, array, handler);
				}
			}

			@Override
			public void onSuccess(JSONObject response)
			{
				try
				{
					handler.onFinish();
					handler.onSuccess(response);
				}
				catch (Exception e)
				{
					Log.e("Error handling the success response:", e);
					// The response is a JSONObject, so handleError reads it as an ErrorCode and
					// maps its constant through ErrorUtils.
					handleError(e, response, handler);
				}
			}

			@Override
			public void onFailure(final Throwable e, JSONObject error)
			{
				// A JSONException means the body could not be parsed, and that case becomes a
				// success with an empty string, so onSuccess must accept "". Any other failure is
				// logged, and the error body goes to handleError for a server-specific message.
				if (!(e instanceof JSONException))
				{
					Log.e("Error: " + error.toString(), new Exception() {
						@Override
						public Throwable fillInStackTrace()
						{
							return e;
						}
					});

					handleError(e, error, handler);
				}
				else
				{
					// A response that cannot be parsed as JSON is treated as
					// an empty successful response
					onSuccess("");
				}
			}

			@Override
			public void onFailure(final Throwable e)
			{
				// Logged here only with verbose logging, but handleError below logs every error
				// through the platform logger anyway.
				if (Log.LOGV)
				{
					Log.e("Error:", new Exception() {
						@Override
						public Throwable fillInStackTrace()
						{
							return e;
						}
					});
				}

				// No body is available, so the user sees the generic message.
				handleError(e, null, handler);
			}

			@Override
			public void onFailure(final Throwable e, final String error)
			{
				if (Log.LOGV)
				{
					Log.e("Error: " + error, new Exception() {
						@Override
						public Throwable fillInStackTrace()
						{
							return e;
						}
					});
				}

				// The error text is only logged; the user gets the generic message.
				handleError(e, null, handler);
			}
		};
	}

	/**
	 * Handle errors that happen because of Async HTTP or JSON parsing errors
	 * 
	 * @param e
	 *            The exception that occured
	 * @param errorResponse
	 *            The response that was received with the error
	 * @param handler
	 *            The handler used by the request to process the response
	 */
	private void handleError(Throwable e, Object errorResponse, RequestManagerResponseHandler handler)
	{
		// Every error is logged here, whatever the LOGV setting.
		android.util.Log.e("Error in RequestManager:", "Rev ERROR", e);
		// onFinish comes before onFailure here, matching the order on the success paths.
		handler.onFinish();
		// The generic message is the default for null bodies, arrays, strings and thrown
		// exceptions; the title shown below is always alert_title_failed_operation.
		String message = mContext.getResources().getString(R.string.alert_message_generic_error);

		// Try to parse the response
		if (errorResponse != null)
		{
			if (errorResponse instanceof JSONObject)
			{
				GsonBuilder builder = new GsonBuilder();
				builder.serializeNulls();
				Gson gson = builder.create();

				// A JSONObject body is re-read with Gson into ErrorCode, and its constant is
				// mapped through ErrorUtils rather than through getErrorMessage above.
				ErrorCode errorCode = gson.fromJson(errorResponse.toString(), ErrorCode.class);
				message = ErrorUtils.getErrorMessage(mContext, errorCode.getConstant(), null);
			}
		}

		// Show the message
		handler.onFailure(mContext.getResources().getString(R.string.alert_title_failed_operation), message);
	}
}
