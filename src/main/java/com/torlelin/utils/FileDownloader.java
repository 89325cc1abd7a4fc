/*
 * Downloads from a URL to local disk. downloadFile streams through a plain URL connection with no
 * credentials. downloadFromServer and downloadLocalization both call fetchBytes, which takes the
 * port, user, decrypted password and scheme from a ServerConfig, sends a GET with Basic
 * authentication and holds the whole body in memory before it is written. fetchBytes rethrows
 * every failure through sneakyThrow, so an IOException can reach callers without being declared.
 */
package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.ServerConfig;
import com.torlelin.imagestudio.app.AppPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;

import lombok.Lombok;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class FileDownloader {

    /**
     * The config holds the password encrypted and it is decrypted just for this request; the file
     * at destFileName is created if missing and then overwritten with the response bytes.
     */
    public static void downloadFromServer(URL url, String destFileName, ServerConfig config) throws IOException {

        byte[] response = fetchBytes(url, config.getPort(), config.getUserName(), EncryptUtils.decrypt(config.getPassword(), "ENCRYPTION_KEY_PLACEHOLDER"), config.isSecure());
        File file = new File(destFileName);
        if (!file.exists())
            file.createNewFile();
        FileOutputStream fileOutputStream = new FileOutputStream(destFileName);
        fileOutputStream.write(response);
        fileOutputStream.close();
    }

    public static void downloadFile(URL url, String destFileName) throws IOException {

        // Copies in 4096-byte chunks until read reports end of stream; the output file is created
        // or truncated, and both streams close even when a read or write fails.
        byte[] buffer = new byte[4096];
        try (InputStream in = url.openConnection().getInputStream();
             FileOutputStream out = new FileOutputStream(destFileName)) {
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }

    }

    /**
     * A BasicScheme is cached for targetHost, so the credentials go out with the first request to
     * that host, port and scheme instead of after a 401 challenge. The host comes from the URL,
     * but the port and the http or https scheme come from the arguments.
     */
    private static byte[] fetchBytes(URL url, int port, String userName, String password, boolean isSecure) {
        try {
            HttpHost targetHost = new HttpHost(url.getHost(), port, "http" + (isSecure ? "s" : ""));
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
            AuthCache authCache = new BasicAuthCache();
            authCache.put(targetHost, new BasicScheme());
            HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(credsProvider);
            context.setAuthCache(authCache);

            try (CloseableHttpClient httpclient = HttpClientBuilder.create().build()) {
                HttpResponse response = httpclient.execute(new HttpGet(url.toString()), context);
                // Only status 200 counts as success; any other code, other 2xx codes included,
                // becomes an IOException carrying the reason phrase.
                if (response.getStatusLine().getStatusCode() == 200)
                    return EntityUtils.toByteArray(response.getEntity());
                else {
                    throw new IOException(response.getStatusLine().getReasonPhrase());
                }
            } catch (SocketTimeoutException | ConnectException e) {
                // Timeouts and refused connections become an InternalException with a localized
                // message, which the outer catch rethrows unchanged.
                throw new InternalException(e, Resources.getString("collect.Support.cloud.notfound"), InternalException.OPERATION_FAILURE);
            }
        } catch (Throwable e) {
            throw Lombok.sneakyThrow(e);
        }
    }


    public static void downloadLocalization(URL url, String destFolderName, ServerConfig config, AppPackage app) throws IOException {

        byte[] response = fetchBytes(url, config.getPort(), config.getUserName(), EncryptUtils.decrypt(config.getPassword(), "ENCRYPTION_KEY_PLACEHOLDER"), config.isSecure());
        File localizationPath = new File(destFolderName);
        File file = localizationPath;

        // The app name has '/', '.' and ':' replaced by '_', so "a/b.c:d" gives
        // "a_b_c_d_Localization.zip"; destFolderName must already exist or createNewFile throws an
        // IOException.
        String appLocalizationName = app.getAppName().replace('/', '_').replace('.', '_').replace(':', '_') + "_Localization.zip";
        file = new File(file, appLocalizationName);
        if (!file.exists())
            file.createNewFile();
        FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath());
        fileOutputStream.write(response);
        fileOutputStream.close();
    }

}
