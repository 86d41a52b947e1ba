/*
 * Holds an HTTP message's headers and body. It offers case-insensitive header lookup, integer
 * header parsing, log text that hides content outside debug builds, and parsing of the Date
 * header. Subclasses may replace headers and body through the protected setters.
 */
package com.garnotec.android.sdk.net;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.CollectionsUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HttpContent extends RuntimeObjectBase {

  private List<HttpHeader> headers;
  private String body;
  /**
   * One formatter is shared by all instances. Because SimpleDateFormat keeps parse state,
   * getServerDate synchronizes on it, and the static block fixes its zone to GMT.
   */
  private static final DateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.US);
  static {
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  HttpContent(List<HttpHeader> headers, String body) {
    this.headers = headers;
    this.body = body;
  }

  public List<HttpHeader> getHeaders() {
    return headers;
  }

  public HttpHeader getHeader(final String name) {
    return CollectionsUtils.find(headers, new CollectionsUtils.Filter<HttpHeader>() {
      @Override
      public boolean accept(final HttpHeader header) {
        return name.equalsIgnoreCase(header.getName());
      }
    });
  }

  /**
   * Returns null when no header matches. A non-numeric value makes Integer.valueOf throw
   * NumberFormatException.
   */
  public Integer integerHeader(final String name) {
    HttpHeader header = CollectionsUtils.find(headers, new CollectionsUtils.Filter<HttpHeader>() {
      @Override
      public boolean accept(final HttpHeader header) {
        return name.equalsIgnoreCase(header.getName());
      }
    });
    return header == null ? null : Integer.valueOf(header.getValue());
  }

  public String getBody() {
    return body;
  }

  protected void setBody(String body) {
    this.body = body;
  }

  protected void setHeaders(List<HttpHeader> headers) {
    this.headers = headers;
  }

  protected boolean logBody() {
    return EMCApplication.isDebugBuild();
  }

  /**
   * Debug builds print every header and the full body; other builds print only the header count
   * and the body length.
   */
  protected StringBuffer toStringBuffer() {
    StringBuffer sb = new StringBuffer("");
    if (logBody()) {
      for (HttpHeader h : headers)
        sb.append(h.toString()).append("\n");
      sb.append(getBody());
    } else {
      sb.append("Headers: ").append(headers.size()).append("\n");
      sb.append("Body: ").append(body.length()).append("\n");
    }

    return sb;
  }

  /**
   * Matches on getKey rather than getName. Returns null when headers are empty, when no Date
   * header exists, or when parsing fails; a parse failure is also logged as a warning.
   */
  public Date getServerDate() {
    if (!CollectionsUtils.isEmpty(headers)) {
      HttpHeader dateHeader = CollectionsUtils.find(headers, new CollectionsUtils.Filter<HttpHeader>() {
        @Override
        public boolean accept(final HttpHeader httpHeader) {
          return "Date".equalsIgnoreCase(httpHeader.getKey());
        }
      });

      if (dateHeader != null) {
        try {
          synchronized (dateFormat) {
            return dateFormat.parse(dateHeader.getValue());
          }
        } catch (ParseException e) {
          ServiceLog.w(e);
        }
      }
    }

    return null;
  }
}
