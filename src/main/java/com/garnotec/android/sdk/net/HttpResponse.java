/*
 * Represents a received HTTP response as a status code plus the headers and body passed to
 * HttpContent, with a Builder that assembles one or copies an existing response. A 2xx code counts
 * as success, and in non-debug builds that also decides whether the body appears in the log text.
 */
package com.garnotec.android.sdk.net;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.rest.DataResponse;

import java.util.ArrayList;
import java.util.List;

public class HttpResponse extends HttpContent implements DataResponse {
	protected final Integer code;

	protected HttpResponse(Integer aCode, List<HttpHeader> headers, String body) {
		super(headers, body);
		code = aCode;
	}

	public Builder buildUpon() {
		return new Builder(this);
	}

	@Override
	public int responseCode() {
		// The Integer code is unboxed here; Builder always supplies an int, so responses it builds
		// never carry null.
		return code;
	}

	@Override
	public boolean successful() {
		return isSuccessfulResponseCode(responseCode());
	}

	@Override
	protected boolean logBody() {
		if (EMCApplication.isDebugBuild()) {
			return super.logBody();
		} else {
			return !successful();
		}
	}

	@Override
	public byte[] data() {
		// String.getBytes() encodes with the platform default charset.
		return getBody().getBytes();
	}

	@Override
	public String getLog() {
		return toStringBuffer().toString();
	}

	@Override
	protected StringBuffer toStringBuffer() {
		return new StringBuffer(Integer.toString(responseCode()))
				.append("\n")
				.append(super.toStringBuffer());
	}

	public final static class Builder {
		final int code;
		StringBuffer bodyBuffer;
		final ArrayList<HttpHeader> headersBuilder;

		public Builder(int code) {
			this.code = code;
			bodyBuffer = new StringBuffer();
			headersBuilder = new ArrayList<HttpHeader>();
		}

		/**
		 * Copies the code and body; the header list is new but shares the original HttpHeader
		 * instances.
		 */
		protected Builder(HttpResponse original) {
			code = original.responseCode();
			bodyBuffer = new StringBuffer(original.getBody());
			headersBuilder = new ArrayList<HttpHeader>(original.getHeaders());
		}

		public Builder addHeader(HttpHeader header) {
			headersBuilder.add(header);
			return this;
		}

		public Builder addHeader(String key, String value) {
			return addHeader(new HttpHeader(key, value));
		}

		public Builder setBody(String body) {
			bodyBuffer = new StringBuffer(body);
			return this;
		}

		public Builder appendBody(String body) {
			bodyBuffer.append(body);
			return this;
		}

		public HttpResponse build() {
			return new HttpResponse(code, headersBuilder, bodyBuffer.toString());
		}
	}

	/**
	 * Covers 200 to 299 inclusive, so 204 is successful while 199 and 300 are not.
	 */
	public static boolean isSuccessfulResponseCode(int code) {
		return code >= 200 && code < 300;
	}
}
