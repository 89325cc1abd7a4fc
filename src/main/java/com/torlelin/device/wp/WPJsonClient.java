/*
 * Sends a JSON body by HTTP POST and returns the first line of the reply. It uses a lazily built,
 * pooled Apache HttpClient that is discarded and rebuilt after any failure. Both methods are
 * synchronized on the instance, so concurrent posts through one client run one at a time.
 */
package com.torlelin.device.wp;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class WPJsonClient
{
  protected HttpClient httpClient;
  private Logger log = Logger.getLogger(WPJsonClient.class);

  /**
   * Builds the client only when none exists: 10 s to connect, 60 s to obtain a pooled connection,
   * and at most 10 connections in total.
   */
  protected synchronized void init() {
    if (this.httpClient == null) {
      RequestConfig.Builder requestBuilder = RequestConfig.custom()
        .setConnectTimeout(10000)
        .setConnectionRequestTimeout(60000);
      HttpClientBuilder builder = HttpClientBuilder.create();
      builder.setDefaultRequestConfig(requestBuilder.build());
      PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();

      cm.setMaxTotal(10);
      // The per-route limit of 20 is above the total of 10, so the total is the effective cap.
      cm.setDefaultMaxPerRoute(20);
      builder.setConnectionManager(cm);

      this.httpClient = builder.build();
    }
  }

  public synchronized String postJson(String uri, String command) {
    int numRetries = 2;
    int retry = 0;
    while (retry < numRetries) {
      init();
      HttpPost httpPost = new HttpPost(uri);
      httpPost.setHeader("Content-type", "application/json");
      try {
        // A null command is sent as the empty JSON object.
        String outputJson = command == null ? "{}" : command;
        this.log.debug("JSon send: " + outputJson);
        httpPost.setEntity(new StringEntity(outputJson, "UTF-8"));
        HttpResponse response = this.httpClient.execute(httpPost);
        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        // Only the first line of the body is returned, or null when the body is empty.
        String output = rd.readLine();
        this.log.debug("Output: " + output);
        // Consuming the rest of the entity releases the connection back to the pool.
        EntityUtils.consume(response.getEntity());
        return output;
      } catch (Exception e) {
        if (retry == 0) {
          this.log.debug("First Windows Phone interaction (URI=" + uri + ", command ='" + (command == null ? "{}" : command.toString()) + "') failed going to retry. Excpeiton:", e);
        }
        // drop the client so the next attempt builds a fresh one
        this.httpClient = null;
        // Two attempts in total: the first failure is logged and retried, and the second is
        // wrapped in a RuntimeException.
        if (retry == numRetries-1) {
          throw new RuntimeException(e);
        }
        retry++;
      }
    }
    // Not reached, since each pass either returns or, on its second failure, throws.
    return null;
  }
}
