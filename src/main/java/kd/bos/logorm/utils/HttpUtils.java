/*
 * Executes an HttpRequest on its own RestClient and turns the outcome into an HttpResponse, so
 * failures come back as values and are not thrown.
 */
package kd.bos.logorm.utils;

import java.io.IOException;

import kd.bos.api.Probe;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;

public class HttpUtils
{
  private HttpUtils()
  {
  }

  public static HttpResponse request(HttpRequest request)
  {
    try
    {
      Probe.touch("http");
      Response esResponse = request.getClient().performRequest(request.getESRequest());
      String rspString = null;

      HttpEntity httpEntity = esResponse.getEntity();
      if (httpEntity != null) {
        rspString = EntityUtils.toString(httpEntity);
      }
      // Only status 200 counts as success. A 201, for example, gives ok=false with the message
      // "fail,status code: 201", and the body is still kept.
      if (esResponse.getStatusLine().getStatusCode() == 200) {
        return new HttpResponse(true, "success", null, rspString, null, esResponse.getStatusLine(), esResponse.getHost());
      }
      return new HttpResponse(false, "fail,status code: " + esResponse.getStatusLine().getStatusCode(), null, rspString, null, esResponse.getStatusLine(), esResponse.getHost());
    } catch (IOException | IllegalStateException e) {
      return new HttpResponse(false, e.getMessage(), e, null, null, null, null);
    }
  }
}
