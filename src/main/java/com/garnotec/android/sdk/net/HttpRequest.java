/*
 * Represents an outgoing HTTP request as a method and URL on top of the headers and body passed to
 * HttpContent. Its Builder either starts from a URL or copies an existing request, collecting
 * query parameters in a Uri.Builder, headers in a list and the body in a StringBuffer. build()
 * creates a new request from that state, while update() writes the same state back into an
 * existing request. getLog renders the method, then the URL, then the text produced by
 * HttpContent.
 */
package com.garnotec.android.sdk.net;

import android.net.Uri;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.rest.DataRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HttpRequest extends HttpContent implements DataRequest {
	protected String method;
	protected String url;
	protected Class<?> issuerClass;

	protected HttpRequest(String url, String method, String body,
			List<HttpHeader> headers) {
		super(headers, body);
		this.method = method;
		this.url = url;
		this.issuerClass = null;
	}

	public Builder buildUpon() {
		return new Builder(this);
	}

	public String getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public Uri getUri() {
		return Uri.parse(getUrl());
	}

	@Override
	protected StringBuffer toStringBuffer() {
		return new StringBuffer().append(getMethod()).append(" ")
				.append(EMCApplication.isDebugBuild() ? getUrl() : getUri().getPath())
				.append("\n")
				.append(super.toStringBuffer());
	}

	@Override
	public String toString() {
		// Deliberately short, naming only the uuid; the full request text comes from getLog.
		return "HttpRequest (" + uuid() + ")";
	}

	@Override
	public String getLog() {
		return toStringBuffer().toString();
	}

	public final static class Builder {
		final Uri.Builder uriBuilder;
		final ArrayList<HttpHeader> headersBuilder;
		StringBuffer bodyBuffer;
		String method;

		public Builder(String url) {
			uriBuilder = Uri.parse(url).buildUpon();
			headersBuilder = new ArrayList<HttpHeader>();
			bodyBuffer = new StringBuffer();
			method = null;
		}

		/**
		 * Re-parses the original URL and copies its headers, body and method. The header list is
		 * new, but it holds the same HttpHeader instances, so setValue on one of them is visible
		 * in both requests.
		 */
		protected Builder(HttpRequest original) {
			this(original.url);
			headersBuilder.addAll(original.getHeaders());
			bodyBuffer = new StringBuffer(original.getBody());
			method = original.getMethod();
		}

		public Builder appendQueryParameter(String key, String value) {
			uriBuilder.appendQueryParameter(key, value);
			return this;
		}

		/**
		 * Replaces the whole query string, including any parameters appended earlier through
		 * appendQueryParameter.
		 */
		public Builder query(String query) {
			uriBuilder.query(query);
			return this;
		}

		public Builder addHeader(HttpHeader header) {
			headersBuilder.add(header);
			return this;
		}

		public Builder addHeader(String key, String value) {
			return addHeader(new HttpHeader(key, value));
		}

		/**
		 * Clears the collected headers first, so earlier addHeader calls are dropped.
		 */
		public Builder setHeaders(Collection<HttpHeader> headers) {
			headersBuilder.clear();
			headersBuilder.addAll(headers);
			return this;
		}

		public Builder setBody(String body) {
			// Discards any text gathered by earlier setBody or appendBody calls.
			bodyBuffer = new StringBuffer(body);
			return this;
		}

		public Builder appendBody(String body) {
			bodyBuffer.append(body);
			return this;
		}

		public Builder setMethod(String newMethod) {
			method = newMethod;
			return this;
		}

		/**
		 * The method stays null unless setMethod was called or the builder was copied from a
		 * request.
		 */
		public HttpRequest build() {
			return new HttpRequest(uriBuilder.build().toString(), method,
					bodyBuffer.toString(), headersBuilder);
		}

		/**
		 * Mutates the given request in place rather than creating one, overwriting its URL,
		 * method, body and headers, and returns that same instance.
		 */
		public HttpRequest update(HttpRequest request) {
			request.url = uriBuilder.build().toString();
			request.method = method;
			request.setBody(bodyBuffer.toString());
			request.setHeaders(headersBuilder);
			return request;
		}
	}
}
