package com.renverex.mobilebanking.helpers.requests;

import android.os.Message;

import com.loopj.android.http.BinaryHttpResponseHandler;

/**
 * overrides BinaryHttpResponseHandler.handleMessage() implementation to accept the response body
 * message as an array of bytes.
 */
public class BinaryHttpResponseHandlerForRev extends BinaryHttpResponseHandler {

	public BinaryHttpResponseHandlerForRev() {
		super();
	}

	public BinaryHttpResponseHandlerForRev(String[] allowedContentTypes) {
		super(allowedContentTypes);
	}

	/**
	 * this is an override of the super-class implementation. success messages carry the body
	 * as a byte array; failure messages carry the body converted to a string.
	 */
	@Override
	protected void handleMessage(Message msg) {
		Object[] response;

		switch (msg.what) {
		case SUCCESS_MESSAGE:
			response = (Object[]) msg.obj;
			// The success payload is {status code as Integer, body as byte[]}.
			handleSuccessMessage(((Integer) response[0]).intValue(), (byte[]) response[1]);
			break;
		case FAILURE_MESSAGE:
			response = (Object[]) msg.obj;
			// Null bodies become "" and others become their toString(), written back into the
			// message's array, so handleFailureMessage always receives a non-null String.
			if (response[1] == null) response[1] = "";
			else response[1] = response[1].toString();
			handleFailureMessage((Throwable) response[0], (String) response[1]);
			break;
		default:
			// Any other message type keeps the superclass handling.
			super.handleMessage(msg);
		}
	}
}
