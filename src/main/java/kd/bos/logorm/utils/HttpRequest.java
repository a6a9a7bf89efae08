/*
 * Holds the parts of one Elasticsearch HTTP call (client, method, endpoint, headers, query
 * parameters and a body string), filled in through setters. getESRequest turns these fields into a
 * low-level client Request. HttpUtils then executes that Request on the client returned by
 * getClient. toString renders the same fields as readable text. requestType must be set before
 * getESRequest is called.
 */
package kd.bos.logorm.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;

public class HttpRequest
{
  private RestClient client;
  private String endpoint;
  private RequestType requestType;
  private ContentType contentType;
  private String data;
  private Map<String, String> header;
  private Map<String, String> params;
  private int socketTimeout = 300;
  private int connectTimeoutSeconds = 60;

  public String getEndpoint()
  {
    return this.endpoint;
  }

  public RequestType getRequestType() {
    return this.requestType;
  }

  public ContentType getContentType() {
    return this.contentType;
  }

  public Map<String, String> getHeader() {
    return this.header;
  }

  public int getSocketTimeout() {
    return this.socketTimeout;
  }

  public int getConnectTimeoutSeconds() {
    return this.connectTimeoutSeconds;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public void setRequestType(RequestType requestType) {
    this.requestType = requestType;
  }

  public void setContentType(ContentType contentType) {
    this.contentType = contentType;
  }

  public void setData(String data) {
    this.data = data;
  }

  public void setHeader(Map<String, String> header) {
    this.header = header;
  }

  public void setSocketTimeout(int socketTimeout) {
    this.socketTimeout = socketTimeout;
  }

  public void setConnectTimeoutSeconds(int connectTimeoutSeconds)
  {
    this.connectTimeoutSeconds = connectTimeoutSeconds;
  }

  public RestClient getClient() {
    return this.client;
  }

  public void setClient(RestClient client) {
    this.client = client;
  }

  public Map<String, String> getParams() {
    return this.params;
  }

  public void setParams(Map<String, String> params) {
    this.params = params;
  }

  /**
   * The enum name becomes the HTTP method, so POST is sent as "POST". Headers go into
   * RequestOptions, params become query parameters, and data becomes a JSON entity. A null
   * requestType makes name() throw.
   */
  public Request getESRequest() throws IOException {
    Request inner = new Request(this.requestType.name(), this.endpoint);

    RequestOptions.Builder reqOpsBuilder = RequestOptions.DEFAULT.toBuilder();
    // The request options are replaced only when headers exist; otherwise the request keeps the
    // client's default options.
    if (this.header != null) {
      this.header.forEach(reqOpsBuilder::addHeader);
      inner.setOptions(reqOpsBuilder);
    }
    if (this.params != null) {
      this.params.forEach(inner::addParameter);
    }
    // The body is always sent as a JSON entity, whatever contentType holds.
    inner.setJsonEntity(this.data);
    return inner;
  }

  /**
   * Builds a multi-line text dump. For example, params {a=1, b=2} appear as "queryParam:a=1&b=2"
   * in the map's iteration order, and headers are joined with ";".
   */
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("endpoint:").append(this.endpoint).append("\r\n");
    builder.append("queryParam:").append(map2String("&", this.params)).append("\r\n");
    builder.append("headers:").append(map2String(";", this.header)).append("\r\n");
    builder.append("body:\r\n").append(this.data);

    return builder.toString();
  }

  /**
   * A null or empty map returns the literal "null", so no line of the dump is left blank.
   */
  private String map2String(String delimiter, Map<String, String> map) {
    if ((map == null) || (map.isEmpty())) {
      return "null";
    }
    List<String> kvs = new ArrayList<>(map.size());
    BiConsumer<String, String> c = (k, v) -> kvs.add(k + "=" + v);

    map.forEach(c);
    return String.join(delimiter, kvs);
  }

  public static enum ContentType
  {
    JSON;
  }

  /**
   * Each constant name doubles as the HTTP method string in getESRequest.
   */
  public static enum RequestType
  {
    PUT, GET, POST, HEAD;
  }

  public String getData()
  {
    return this.data;
  }
}
