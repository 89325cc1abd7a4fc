/*
 * Talks to an agent on a Windows Phone device over HTTP, and reads an app package's manifest.
 * sendCommand routes by URI: visual-dump paths use a plain GET through openWithRetry and
 * closeConnection, /checkConnectivity only probes the root path, and every other URI is POSTed as
 * JSON through a new WPJsonClient. The manifest helpers extract the manifest entry into a temp
 * file, parse it with XPath and return title, product id and version in an AppManifest.
 */
package com.torlelin.device.wp;

import com.torlelin.utils.FileUtils;
import com.torlelin.utils.TaskTimer;
import com.torlelin.utils.TempFileManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class WPDeviceClient
{
  private Logger log = Logger.getLogger(WPDeviceClient.class);
  /**
   * Single shared instance; the constructor is private, so callers go through getInstance.
   */
  private static WPDeviceClient instance = new WPDeviceClient();
  /**
   * Resolved against the working directory when the class loads, e.g. user.dir/bin/wp/WP8.exe;
   * stcuteDir below follows the same pattern.
   */
  private static File wp8ExeFile = new File(new File(new File(System.getProperty("user.dir"), "bin"), "wp"), "WP8.exe");
  private static File stcuteDir = new File(new File(new File(System.getProperty("user.dir"), "bin"), "wp"), "STCUTe");
  private static File stcuteProjectDll = new File(stcuteDir, "STCUTeProject.dll");
  private static File settingsXmlFile = new File(stcuteDir, "settings.xml");
  private static AtomicInteger requestCounter = new AtomicInteger();
  protected static String[] visualStudioVersions = { "Microsoft Visual Studio 12.0", "Microsoft Visual Studio 14.0" };
  private static File cachedManifestFile = null;
  private static Gson gson = new Gson();

  public static WPDeviceClient getInstance() {
    return instance;
  }

  private WPDeviceClient()
  {
  }

  /**
   * The port comes from the system property wp.agent.port, falling back to 31213 when the property
   * is absent or not a valid integer.
   */
  public String sendCommand(String ip, String uri, String command) {
    return sendCommand(ip, uri, command, Integer.getInteger("wp.agent.port", 31213));
  }

  public String sendCommand(String ip, String uri, String command, int port) {
    this.log.debug("Send command to Windows Phone device: " + uri);
    // The three visual-dump URIs are fetched with GET, and the command argument is not sent.
    if ((uri != null) && ((uri.equals("/v")) || (uri.equals("/vu")) || (uri.equals("/vs")))) {
      return fetchVisualDump(ip, uri, command, port);
    }if ((uri != null) && (uri.equals("/checkConnectivity"))) {
      try {
        checkConnectivity(ip, port);
        return "{}";
      } catch (Exception e) {
        return "No connection to host: " + ip + " port: " + port;
      }
    }

    // Each call creates a fresh WPJsonClient, so each call builds its own HTTP client and pool;
    // the round-trip time is logged.
    TaskTimer taskTimer = new TaskTimer(this.log);
    taskTimer.start();
    String result = new WPJsonClient().postJson("http://" + ip + ":" + port + uri, command);
    taskTimer.logRuntime("Send command " + uri);
    return result;
  }

  /**
   * Reads the whole response body as UTF-8 text. Any failure is logged and rethrown as a
   * RuntimeException.
   */
  private String fetchVisualDump(String ip, String uri, String command, int port)
  {
    Pair connection = null;
    try {
      connection = openWithRetry(new URL("http://" + ip + ":" + port + uri));
      return IOUtils.toString((InputStream)connection.getLeft(), "UTF-8");
    } catch (Exception e) {
      this.log.error("Cannot get visual dump from Windows Phone device", e);
      throw new RuntimeException("Cannot get visual dump from Windows Phone device", e);
    } finally {
      // If openWithRetry failed, connection is still null and closeConnection throws. That
      // exception is swallowed here along with close errors, so the original failure is what
      // reaches the caller.
      try {
        closeConnection(connection);
      }
      catch (Exception ignored)
      {
      }
    }
  }

  /**
   * Expects a non-null pair. Closes the stream when there is one, logging rather than throwing on
   * a close failure, then disconnects if the connection is HTTP.
   */
  void closeConnection(Pair<InputStream, URLConnection> connection)
  {
    if (connection.getLeft() != null) {
      try {
        ((InputStream)connection.getLeft()).close();
      } catch (IOException e) {
        this.log.error("Failed to close the input stream of URLConnection " + connection.getRight(), e);
      }
    }
    if ((connection.getRight() instanceof HttpURLConnection))
      ((HttpURLConnection)connection.getRight()).disconnect();
  }

  // tries the connection once more after a failure, then rethrows the last error
  @SneakyThrows
  private Pair<InputStream, URLConnection> openWithRetry(URL url)
  {
    IOException lastException = null;
    // Starting at 1 with the >= 0 test gives two attempts in total: the first try and one retry.
    int retriesLeft = 1;
    while (retriesLeft >= 0) {
      // A new URLConnection is opened on each attempt; connecting times out after 2000 ms and
      // reading after 10000 ms.
      URLConnection urlConnection = url.openConnection();
      urlConnection.setConnectTimeout(2000);
      urlConnection.setReadTimeout(10000);
      try {
        return Pair.of(urlConnection.getInputStream(), urlConnection);
      } catch (IOException e) {
        lastException = e;
        // The failed connection has no stream, so only the disconnect part of closeConnection
        // applies.
        closeConnection(Pair.of((InputStream)null, urlConnection));
        retriesLeft--;
      }
    }
    // Reached only after both attempts failed; @SneakyThrows lets this checked IOException leave
    // without a throws clause.
    throw lastException;
  }

  /**
   * Probes the agent's root path with short limits (500 ms connect, 2000 ms read) and closes at
   * once. Any failure is thrown, and sendCommand catches it for /checkConnectivity.
   */
  @SneakyThrows
  public void checkConnectivity(String ip, int port)
  {
    URLConnection urlConnection = new URL("http://" + ip + ":" + port + "/").openConnection();
    urlConnection.setConnectTimeout(500);
    urlConnection.setReadTimeout(2000);
    closeConnection(Pair.of(urlConnection.getInputStream(), urlConnection));
  }

  /**
   * Chooses the parser by extension, ignoring case: App.XAP goes to the XAP parser, and any other
   * name goes to the AppX parser.
   */
  public static AppManifest parseAppManifest(File file) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
    if (file.getName().toLowerCase().endsWith(".xap")) {
      return parseXapManifest(file);
    }
    return parseAppxManifest(file);
  }

  /**
   * Extracts WMAppManifest.xml into a temp file and reads the Title, ProductID and Version
   * attributes of /Deployment/App, stopping with a RuntimeException on a null value.
   */
  private static AppManifest parseXapManifest(File file) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException
  {
    File manifestFile = TempFileManager.getInstance().createTempFile2("xap", ".data", null, true);
    // Backs up the explicit delete at the end, which is skipped whenever parsing or a check
    // throws.
    manifestFile.deleteOnExit();

    FileUtils.extractEntry(file, manifestFile, "WMAppManifest.xml");

    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    // External general and parameter entities are turned off before the builder is created, so the
    // parser does not fetch external content referenced by the manifest.
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    AppManifest manifest = new AppManifest();
    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
    Document document = documentBuilder.parse(manifestFile);

    XPath xPath = XPathFactory.newInstance().newXPath();

    manifest.setTitle(((Attr)xPath.evaluate("/Deployment/App/@Title", document, XPathConstants.NODE)).getNodeValue());

    if (manifest.getTitle() == null) {
      throw new RuntimeException("Failed to identify application title.");
    }

    manifest.setProductId(((Attr)xPath.evaluate("/Deployment/App/@ProductID", document, XPathConstants.NODE)).getNodeValue());

    if (manifest.getProductId() == null) {
      throw new RuntimeException("Failed to identify application ProductID.");
    }

    // strip the surrounding braces of the GUID
    if (manifest.getProductId().startsWith("{")) {
      manifest.setProductId(manifest.getProductId().substring(1));
    }

    // Each brace is checked on its own, so {1234-ABCD} becomes 1234-ABCD, and a lone leading or
    // trailing brace is also dropped.
    if (manifest.getProductId().endsWith("}")) {
      manifest.setProductId(manifest.getProductId().substring(0, manifest.getProductId().length() - 1));
    }

    manifest.setVersion(((Attr)xPath.evaluate("/Deployment/App/@Version", document, XPathConstants.NODE)).getNodeValue());

    if (manifest.getVersion() == null) {
      throw new RuntimeException("Failed to identify application Version.");
    }
    manifestFile.delete();
    return manifest;
  }

  private static AppManifest parseAppxManifest(File file) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException
  {
    File manifestFile = TempFileManager.getInstance().createTempFile2("appx", ".data", null, true);
    manifestFile.deleteOnExit();

    FileUtils.extractEntry(file, manifestFile, "AppxManifest.xml");

    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    AppManifest manifest = new AppManifest();
    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
    Document document = documentBuilder.parse(manifestFile);

    XPath xPath = XPathFactory.newInstance().newXPath();

    manifest.setTitle((String)xPath.evaluate("/Package/Properties/DisplayName", document, XPathConstants.STRING));

    if (manifest.getTitle() == null) {
      throw new RuntimeException("Failed to identify application title.");
    }

    manifest.setProductId(((Attr)xPath.evaluate("/Package/PhoneIdentity/@PhoneProductId", document, XPathConstants.NODE)).getNodeValue());

    if (manifest.getProductId() == null) {
      throw new RuntimeException("Failed to identify application ProductID.");
    }

    // strip the surrounding braces of the GUID
    if (manifest.getProductId().startsWith("{")) {
      manifest.setProductId(manifest.getProductId().substring(1));
    }

    if (manifest.getProductId().endsWith("}")) {
      manifest.setProductId(manifest.getProductId().substring(0, manifest.getProductId().length() - 1));
    }

    manifest.setVersion(((Attr)xPath.evaluate("/Package/Identity/@Version", document, XPathConstants.NODE)).getNodeValue());

    if (manifest.getVersion() == null) {
      throw new RuntimeException("Failed to identify application Version.");
    }
    manifestFile.delete();
    return manifest;
  }
}
