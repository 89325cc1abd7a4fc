/*
 * Sends HTTP requests through one lazily created DefaultHttpClient backed by a thread-safe pooled
 * connection manager for the default http and https schemes.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PooledHttpClient extends HttpCommandClient implements HttpExecutor {
	
	/**
	 * Builds the inherited client only on first use: 10 s connect timeout, 60 s read timeout, at
	 * most 10 pooled connections in total.
	 */
	protected synchronized void init() {
    	if (httpClient==null) {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 60*1000);

            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(SchemeRegistryFactory
					.createDefault());
            ccm.setMaxTotal(10);   ccm.setDefaultMaxPerRoute(20);
            httpClient = new DefaultHttpClient(ccm, httpParams);
            
        }
    }
	
    /**
     * Synchronized on the instance, so concurrent calls on one client run one after another.
     */
    public synchronized HttpResponse execute(HttpUriRequest req) throws IOException {
    	
    	init();
        return httpClient.execute(req);
    }
}
