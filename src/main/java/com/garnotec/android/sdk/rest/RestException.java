package com.garnotec.android.sdk.rest;

import com.garnotec.android.sdk.lang.CodeException;

/**
 * Exception thrown by a RequestExecutor. Being an IOException, it reaches callers that handle
 * only IOException.
 */
public final class RestException extends CodeException {

	public enum ErrorCode {

		/** The executor does not support this request type. */
		INVALID_REQUEST,
		/** The request lacks data the executor needs, or holds data it cannot use. */
		INVALID_REQUEST_DATA,
		/** The transport failed while the request ran. */
		SOURCE_PROTOCOL_ERROR

	}

	/** Creates new instance of {@link RestException}. */
	public RestException(ErrorCode errorCode, String message, Throwable cause) {
		super(errorCode.ordinal(), message, cause);
	}

	/** Creates new instance of {@link RestException}. */
	public RestException(ErrorCode errorCode, String message) {
		this(errorCode, message, null);
	}

	/** Creates new instance of {@link RestException}. */
	public RestException(ErrorCode errorCode, Throwable cause) {
		this(errorCode, "", cause);
	}

	/** Creates new instance of {@link RestException}. */
	public RestException(ErrorCode errorCode) {
		this(errorCode, "", null);
	}

	@Override
	protected String getCodeName(int errCode) {
		if (errCode >= 0 && errCode < ErrorCode.values().length) {
			return ErrorCode.values()[errCode].toString();
		}
		return "";
	}

}
