/*
 * Immutable result of one HTTP call. It holds a success flag, a message, any caught error, the
 * response body, warnings, and the status line and host of the server that answered. All fields
 * are set once in the constructor.
 */
package kd.bos.logorm.utils;

import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.StatusLine;

public class HttpResponse
{
  private final boolean ok;
  private final String msg;
  private final Throwable error;
  private final String data;
  private final List<String> warns;
  private final StatusLine statusLine;
  private final HttpHost host;

  /**
   * When a call fails with an exception, HttpUtils passes null for data, statusLine and host, so
   * check isOk or getError first.
   */
  public HttpResponse(boolean ok, String msg, Throwable error, String data, List<String> warns, StatusLine statusLine, HttpHost host)
  {
    this.ok = ok;
    this.msg = msg;
    this.error = error;
    this.data = data;
    this.warns = warns;
    this.statusLine = statusLine;
    this.host = host;
  }

  public boolean isOk() {
    return this.ok;
  }

  public String getMsg() {
    return this.msg;
  }

  public Throwable getError() {
    return this.error;
  }

  public String getData()
  {
    return this.data;
  }

  public StatusLine getStatusLine() {
    return this.statusLine;
  }

  public HttpHost getHost() {
    return this.host;
  }
}
