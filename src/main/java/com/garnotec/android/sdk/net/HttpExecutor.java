/*
 * Executes GET, POST and PUT requests over HttpURLConnection. Each call first checks the URL,
 * protocol and method, throwing INVALID_REQUEST_DATA before any connection opens. It then sets
 * headers, writes any body, reads the status and the input or error stream, and disconnects in a
 * finally block. executeRequest returns an HttpResponse with headers and a text body, while
 * executeRaw copies raw bytes to the caller and returns only the status; I/O failures in either
 * become SOURCE_PROTOCOL_ERROR.
 */
package com.garnotec.android.sdk.net;

import android.os.Build;
import android.text.TextUtils;

import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.rest.DataRequest;
import com.garnotec.android.sdk.rest.DataResponse;
import com.garnotec.android.sdk.rest.RequestExecutor;
import com.garnotec.android.sdk.rest.RestException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Runs GET, PUT and POST requests over HttpURLConnection and logs each request and response.
 */
public class HttpExecutor implements RequestExecutor {

	public static final String METHOD_GET = "GET";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_POST = "POST";

	public static final String PROTOCOL_HTTP = "http";
	public static final String PROTOCOL_HTTPS = "https";

	public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 5000; //5s.

	private final int connectTimeoutMillis;

	/**
	 * Both settings apply to the whole process and are re-applied each time an executor is built.
	 * Keep-alive is turned off for every HttpURLConnection, and the default HTTPS socket factory
	 * is replaced by a NoSSLv3SocketFactory wrapping the default SSLContext's factory. A missing
	 * default context surfaces as a RuntimeException.
	 */
	public HttpExecutor(final int connectTimeoutMillis) {
		this.connectTimeoutMillis = connectTimeoutMillis;

		System.setProperty("http.keepAlive", "false");

		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3SocketFactory(
					SSLContext.getDefault().getSocketFactory()));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public HttpExecutor() {
		this(DEFAULT_CONNECT_TIMEOUT_MILLIS);
	}

	/**
	 * java.net.URL lowercases the protocol, so an upper-case scheme in the URL still passes this
	 * check.
	 */
	protected boolean isSupportedProtocol(final String protocol) {
		return PROTOCOL_HTTP.equals(protocol) || PROTOCOL_HTTPS.equals(protocol);
	}

	/**
	 * Method names must match exactly, so lower-case get is rejected.
	 */
	protected boolean isSupportedMethod(final String method) {
		return METHOD_GET.equals(method) || METHOD_POST.equals(method) || METHOD_PUT.equals(method);
	}

	/**
	 * Only the connect timeout is applied here; subclasses can override this method to configure
	 * the connection further.
	 */
	protected HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(connectTimeoutMillis);
		return connection;
	}

	protected void closeConnection(HttpURLConnection connection) {
		if (connection != null)
      connection.disconnect();
	}

  /**
   * readLine drops line terminators, so a multi-line body arrives joined without newlines.
   * Decoding uses the platform default charset.
   */
  private void tryReadBody(HttpResponse.Builder httpResponseBuilder, InputStream inputStream) throws IOException {
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
    String line;
    while ((line = bufferedReader.readLine()) != null)
      httpResponseBuilder.appendBody(line);
  }

  /**
   * Copies bytes unchanged until read signals the end of the stream.
   */
  private void tryReadBody(ByteArrayOutputStream output, InputStream inputStream) throws IOException {
    byte[] buffer = new byte[512];
    int len;
    while ((len = inputStream.read(buffer)) > 0)
      output.write(buffer, 0, len);
  }

	@Override
	public DataResponse executeRequest(final DataRequest request) throws RestException {
		// Only HttpRequest instances are accepted; anything else fails with INVALID_REQUEST.
		if (!(request instanceof HttpRequest))
			throw new RestException(RestException.ErrorCode.INVALID_REQUEST);

		return executeRequest((HttpRequest)request);
	}

	public HttpResponse executeRequest(final HttpRequest request) throws RestException {
		String url = request.getUrl();
		String method = request.getMethod();
    String body = request.getBody();

		URL urlObject;

		if (TextUtils.isEmpty(url))
			throw new RestException(RestException.ErrorCode.INVALID_REQUEST_DATA, "Url missing");

		try {
			urlObject = new URL(url);
		} catch (MalformedURLException e) {
			throw new RestException(RestException.ErrorCode.INVALID_REQUEST_DATA, e);
		}

		if (!isSupportedProtocol(urlObject.getProtocol()))
			throw new RestException(RestException.ErrorCode.INVALID_REQUEST_DATA, "Unsupported protocol");

		if (TextUtils.isEmpty(method))
			throw new RestException(RestException.ErrorCode.INVALID_REQUEST_DATA, "Missing method");

		if (!isSupportedMethod(method))
			throw new RestException(RestException.ErrorCode.INVALID_REQUEST_DATA, "Unsupported method");

		List<HttpHeader> headers = request.getHeaders();
		HttpURLConnection connection = null;
    HttpResponse.Builder httpResponseBuilder;

    try {
      ServiceLog.i(logName(), request.toString());
      ServiceLog.i(logName(), request.getLog());

      connection = openConnection(urlObject);
			connection.setRequestMethod(method);

			// setRequestProperty replaces any earlier value, so when two headers share a name only
			// the last one is sent.
			if (headers != null && !headers.isEmpty())
        for (HttpHeader header : headers)
					connection.setRequestProperty(header.getName(), header.getValue());

			// Output is enabled only for a non-empty body, and setDoOutput must come before
			// getOutputStream. The body is encoded with the platform default charset.
			if (!TextUtils.isEmpty(body)) {
				connection.setDoOutput(true);
				BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream());
				output.write(body.getBytes());
				output.flush();
				output.close();
			}

      try {
          // getResponseCode sends the request and waits for the status. The fixed 500 ms pause
          // after it adds to every call; an interrupt only cuts the pause short and is logged.
          httpResponseBuilder = new HttpResponse.Builder(connection.getResponseCode());
          try {
            Thread.sleep(500);
          } catch (InterruptedException ie) {
            ServiceLog.e(logName(), ie);
          }
          tryReadBody(httpResponseBuilder, connection.getInputStream());
      } catch (IOException e) {
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          throw e;
        } else {
          httpResponseBuilder = new HttpResponse.Builder(connection.getResponseCode());
          if (connection.getErrorStream() != null)
            tryReadBody(httpResponseBuilder, connection.getErrorStream());
          else
            httpResponseBuilder.setBody("");
        }
      }

      // The map can hold the status line under a null key, which is copied like any other header.
      Map<String, List<String>> rawHeaders = connection.getHeaderFields();
			if (rawHeaders != null && !rawHeaders.isEmpty()) {
				for (Map.Entry<String, List<String>> e : rawHeaders.entrySet()) {
          String key = e.getKey();
					for (String v: e.getValue())
            httpResponseBuilder.addHeader(key, v);
				}
			}
		} catch (IOException e) {
			throw new RestException(RestException.ErrorCode.SOURCE_PROTOCOL_ERROR, e);
		} finally {
			closeConnection(connection);
		}

    // Building and logging use only data that was read before the disconnect.
    HttpResponse httpResponse = httpResponseBuilder.build();
    ServiceLog.i(logName(), httpResponse.toString());
    ServiceLog.i(logName(), httpResponse.getLog());

		return httpResponse;
	}

  /**
   * Follows the same validation and sending steps as executeRequest, but writes the body bytes
   * unchanged into byteArrayOutputStream, including the error body for non-200 statuses. Only the
   * status code is returned, and response headers are not collected.
   */
  public int executeRaw(HttpRequest httpRequest, ByteArrayOutputStream byteArrayOutputStream) throws RestException {
    String url = httpRequest.getUrl();
    String method = httpRequest.getMethod();
    String body = httpRequest.getBody();

    URL urlObject;

    if (TextUtils.isEmpty(url))
      throw new RestException(RestException.ErrorCode.INVALID_REQUEST_DATA, "Url missing");

    try {
      urlObject = new URL(url);
    } catch (MalformedURLException e) {
      throw new RestException(RestException.ErrorCode.INVALID_REQUEST_DATA, e);
    }

    if (!isSupportedProtocol(urlObject.getProtocol()))
      throw new RestException(RestException.ErrorCode.INVALID_REQUEST_DATA, "Unsupported protocol");

    if (TextUtils.isEmpty(method))
      throw new RestException(RestException.ErrorCode.INVALID_REQUEST_DATA, "Missing method");

    if (!isSupportedMethod(method))
      throw new RestException(RestException.ErrorCode.INVALID_REQUEST_DATA, "Unsupported method");

    List<HttpHeader> headers = httpRequest.getHeaders();
    HttpURLConnection connection = null;
    int responseCode;
    try {
      ServiceLog.i(logName(), "RAW REQUEST");
      ServiceLog.i(logName(), httpRequest.toString());
      ServiceLog.i(logName(), httpRequest.getLog());

      connection = openConnection(urlObject);
      connection.setRequestMethod(method);

      if (headers != null && !headers.isEmpty())
        for (HttpHeader header : headers)
          connection.setRequestProperty(header.getName(), header.getValue());

      if (!TextUtils.isEmpty(body)) {
        connection.setDoOutput(true);
        BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream());
        output.write(body.getBytes());
        output.flush();
        output.close();
      }

      try {
        responseCode = connection.getResponseCode();
        // Here the 500 ms pause applies only on API level 19 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
        {
          try {
            Thread.sleep(500);
          } catch (InterruptedException ie) {
            ServiceLog.e(logName(), ie);
          }

        }
        tryReadBody(byteArrayOutputStream, connection.getInputStream());
      } catch (IOException e) {
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          throw e;
        } else {
          // When there is no error stream nothing is written, so the caller's stream may stay
          // empty.
          responseCode = connection.getResponseCode();
          if (connection.getErrorStream() != null)
            tryReadBody(byteArrayOutputStream, connection.getErrorStream());
        }
      }

    } catch (IOException e) {
      throw new RestException(RestException.ErrorCode.SOURCE_PROTOCOL_ERROR, e);
    } finally {
      closeConnection(connection);
    }

    ServiceLog.i(logName(), "RAW RESPONSE: " + Integer.toString(responseCode));

    return responseCode;
  }

  /**
   * Tag for every log line in this class; subclasses can override it.
   */
  protected String logName() {
    return HttpExecutor.class.getSimpleName();
  }
}
