/*
 * Keeps an authenticated session with a qcbin REST server and reads and updates test runs through
 * it. login first sends Basic credentials to the authentication point to get the LWSSO cookie. It
 * then opens a site session to get the QCSession cookie and stores both cookies in a shared header
 * object that later requests send. Domain and project names are only kept in fields and spliced
 * into request URLs, so loginDomain and loginProject must run before the run methods. Requests
 * after login go through exchangeWithRestServer, which logs in again and retries once on a 401.
 */
package com.torlelin.lcmt.qcrest;

import com.torlelin.lcmt.connect.AuthenticationException;
import com.torlelin.lcmt.connect.ServerConfig;
import com.torlelin.lcmt.connect.SslSetup;
import com.torlelin.lcmt.tool.ToolSupport;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class QCRestClient {
	public static final String TOOL_NAME = "HP Application Lifecycle Management";
	public String getToolName() { return TOOL_NAME; }

	public String getHost() {return host;}

	public int getPort() {return port;}

	public String getUser() {return user;}

	public String getPass() {return pass;}
	
	private static final Logger log = Logger.getLogger(QCRestClient.class);
	
	/**
	 * Replaced by a new instance on every login, with an SSL-configured client when the host
	 * contains "https"; disconnect sets it to null.
	 */
	private RestTemplate restTemplate = new RestTemplate();
	private int port;
	private String
		host,
		user,
		pass,
		currentDomainName,
		currentProjectName;
	/**
	 * Whole "name=value" segments cut from Set-Cookie by extractCookieFromHeaders, or null when no
	 * segment matched.
	 */
	private String lwssoCookie, qcsessionCookie; 
	/**
	 * Rebuilt as a new object at the end of each login, so an HttpEntity that captured the old
	 * object keeps the old cookies; the 401 retry copies the new Cookie values over for that
	 * reason.
	 */
	private HttpHeaders headersWithSessionAndLWSSOCookies = null;

	/**
	 * Lombok's SneakyThrows lets checked exceptions leave without a throws clause. The two
	 * requests must run in this order because the site-session request sends the LWSSO cookie from
	 * the first one. The fields are overwritten before any request, so a failed login still leaves
	 * the new host and credentials in place.
	 */
	@SneakyThrows
	public void login(String host, int port, String user, String pass) {
		
		restTemplate = new RestTemplate();

		this.host = host; this.port = port; this.user = user; this.pass = pass;

		// need to build the proper ssl cntx in order to work with https
		if(host.toLowerCase().contains("https"))
		{
	        try {
	        	// Uses an Apache HttpClient whose socket factory takes the SSL context from
	        	// SslSetup, wrapped in a request factory for RestTemplate.
	        	CloseableHttpClient httpClient =
				        HttpClients.custom()
				                .setSSLSocketFactory(new SSLConnectionSocketFactory(SslSetup.createSslContext("SSL")))
				                .build();
	        	restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
	        	
	        } catch (Exception e) {
	              log.error("Error setting sslContext", e);
	        }
		}
		
		// get the lwsso cookie
		ResponseEntity<byte[]> response;
		{
			try {
				// Sends no body, only the Authorization header; any failure, including an HTTP
				// error status, becomes an AuthenticationException naming the endpoint.
				HttpEntity<byte[]> httpEntity = new HttpEntity<>((byte[])null, createAuthorizationHeader(user, pass));
				response = restTemplate.exchange(host + ":" + port + "/qcbin/authentication-point/authenticate", HttpMethod.GET, httpEntity, byte[].class);
			} catch (Exception exception) {
				throw new AuthenticationException("Authentication to qcbin/authentication-point failed", exception);
			}
			// Only the LWSSO_COOKIE_KEY segment is kept; it becomes the sole cookie of the
			// site-session request below.
			lwssoCookie = extractCookieFromHeaders(response.getHeaders(), "LWSSO_COOKIE_KEY");
		}
		
		// create qc session
		{
			try {
				HttpEntity<byte[]> httpEntity = new HttpEntity<>((byte[])null, createCookiesHeader(new LinkedList<>(Arrays.asList(lwssoCookie))));
				response = restTemplate.exchange(host + ":" + port + "/qcbin/rest/site-session", HttpMethod.POST, httpEntity, byte[].class);
			} catch (Exception exception) {
				throw new AuthenticationException("Authentication to qcbin/rest/site-session failed", exception);
			}
			qcsessionCookie = extractCookieFromHeaders(response.getHeaders(), "QCSession");
			// From here on the shared headers carry both cookies, LWSSO first.
			headersWithSessionAndLWSSOCookies = createCookiesHeader();
		}
	}
	
	/**
	 * The response body is converted to DomainsContainer by the template; a non-2xx result
	 * surfaces as QCRestClientException.
	 */
	public DomainsContainer getAvailableDomains() {
		HttpEntity<byte[]> httpEntity = new HttpEntity<>((byte[])null, headersWithSessionAndLWSSOCookies);
		return (DomainsContainer) exchangeWithRestServer(host + ":" + port + "/qcbin/rest/domains", HttpMethod.GET,
				httpEntity, DomainsContainer.class).getBody();
	}
	
	/**
	 * Only records the name for later URLs; no request is sent.
	 */
	public void loginDomain(String domainName) {
		currentDomainName = domainName;
	}
	
	public String getCurrentDomainName() {
		return currentDomainName;
	}

	public void logoutDomain() {
		currentDomainName = null;
	}
	
	public void loginProject(String projectName) {
		currentProjectName = projectName;
	}
	
	/**
	 * Takes the domain as an argument instead of using currentDomainName.
	 */
	public ProjectsContainer getAvailableProjects(String domainName) {
		HttpEntity<byte[]> httpEntity = new HttpEntity<>((byte[])null, headersWithSessionAndLWSSOCookies);
		return (ProjectsContainer) exchangeWithRestServer(host + ":" + port + "/qcbin/rest/domains/" + domainName + "/projects/", HttpMethod.GET,
				httpEntity, ProjectsContainer.class).getBody();
	}
	
	/**
	 * A 401, whether returned or thrown, triggers one full re-login and one retry. Any other 4xx
	 * is rethrown wrapped in a QCRestClientException.
	 */
	@SneakyThrows
	@SuppressWarnings({"rawtypes"})
	private ResponseEntity exchangeWithRestServer(String url, HttpMethod method, HttpEntity<?> httpEntity,
			Class c, MediaType mediaType) {
		// The first attempt ends in one of these two variables, a response or a 4xx exception; any
		// other throwable, such as a 5xx or an I/O error, is wrapped at once with no retry.
		ResponseEntity response = null;
		HttpClientErrorException ex = null;

		try {
			response = restTemplate.exchange(url, method, httpEntity, c);
		} catch (HttpClientErrorException e) {
			ex = e;
		} catch (Throwable thr) {
			throw new QCRestClientException(thr);
		}

		// if the session is no longer valid
		if ((response != null && response.getStatusCode().value() == 401)
				|| (ex != null && ex.getStatusCode().value() == 401))
			try {
				// re-login
				login(getHost(), getPort(), getUser(), getPass());
				// change the respective httpHeaders to have the updated cookie field
				HttpHeaders retryHeaders = new HttpHeaders();
				// The caller's entity still holds the cookies from before the re-login, so its
				// headers are copied and only the Cookie values are replaced with those of the new
				// shared header object.
				retryHeaders.putAll(httpEntity.getHeaders());
				retryHeaders.put(HttpHeaders.COOKIE, headersWithSessionAndLWSSOCookies.get(HttpHeaders.COOKIE));
				httpEntity = new HttpEntity<Object>(httpEntity.getBody(), retryHeaders);
				// There is only one retry; a failure here is wrapped and not retried again.
				response = restTemplate.exchange(url, method, httpEntity, c);

			} catch (Throwable thr) {
				throw new QCRestClientException(thr);
			}
		else if (response == null && ex != null)
			throw new QCRestClientException(ex);
		// Reached only with a response in hand; any status outside 200 to 299, such as a 3xx, is
		// reported with the response attached to the exception.
		if(response.getStatusCode().value()<200 || response.getStatusCode().value()>=300) {
			throw new QCRestClientException("REST Request has failed. The response is attached in this exception.", response);
		}
		
		return response;
	}
	
	@SuppressWarnings({"rawtypes"})
	private ResponseEntity exchangeWithRestServer(String url, HttpMethod method, HttpEntity<?> httpEntity,
			Class c) {
		return exchangeWithRestServer(url, method, httpEntity, c, null);
	}
	
	public String getCurrentProjectName() {
		return currentProjectName;
	}

	public void logoutProject() {
		currentProjectName = null;
	}
	
	/**
	 * Returns the runs the server lists for the current domain and project, flattened into Entity
	 * objects by processRawEntities.
	 */
	public List<Entity> getAvailableRuns() {
		HttpEntity<byte[]> httpEntity = new HttpEntity<>((byte[])null, headersWithSessionAndLWSSOCookies);
		return processRawEntities(
				(RawEntities) exchangeWithRestServer(
						host + ":" + port + "/qcbin/rest/domains/" + currentDomainName + "/projects/" + currentProjectName + "/runs", HttpMethod.GET,
						httpEntity, RawEntities.class).getBody());
	}
	
	/**
	 * Sends the whole file, read fully into memory, as the raw body with its file name in the Slug
	 * header. It builds a fresh Cookie header from the current cookies instead of using the shared
	 * object, so it carries no Content-Type set by updateField. A read failure is wrapped in
	 * QCRestClientException.
	 */
	@SneakyThrows
	public boolean attachToRun(String runId, String filePath) {
		Path p = Paths.get(filePath);
		HttpHeaders headers = createCookiesHeader();
		headers.add("Slug", p.getFileName().toString());
		byte[] fileBytes = null;
		try {
			fileBytes = Files.readAllBytes(p);
		} catch (Exception exception) {
			throw new QCRestClientException(exception);
		} 

		HttpEntity<byte[]> httpEntity = new HttpEntity<>(fileBytes, headers);

		ResponseEntity<byte[]> response = exchangeWithRestServer(
				host + ":" + port + "/qcbin/rest/domains/" + currentDomainName + "/projects/" + currentProjectName + "/runs/" + runId + "/attachments", HttpMethod.POST,
				httpEntity, byte[].class);

		if (response.getStatusCode().value() >= 200 && response.getStatusCode().value() < 300) {
			return true;
		}

		return false;
	}
	
	/**
	 * Field names used both in run update bodies and as keys into an Entity's fields; toString
	 * returns the name, for example COMMENTS_FIELD gives "comments".
	 */
	public static enum Fields {
		STATUS_FIELD("status"), COMMENTS_FIELD("comments");
		
		private final String name;
		
		private Fields(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}
	private HttpHeaders createAuthorizationHeader(String user, String pass) {
		HttpHeaders headers = new HttpHeaders();
		headers.add(HttpHeaders.AUTHORIZATION, createAuthorizationHeaderValue(user, pass));
		return headers;
	}
	
	/**
	 * User "bob" and pass "pw" give "bob:pw", encoded as US-ASCII bytes and then Base64, so the
	 * result is "Basic Ym9iOnB3"; characters outside US-ASCII are replaced during encoding.
	 */
	private String createAuthorizationHeaderValue(String user, String pass) {
		// convert {user}:{password} to base64
		String valueBeforeConversionString = user + ":" + pass;
		byte[] valueBeforeConversionBytes =	valueBeforeConversionString.getBytes(Charset.forName("US-ASCII"));
		byte[] converted = Base64.encodeBase64(valueBeforeConversionBytes);

		return "Basic " + new String(converted);
	}
	
	/**
	 * Cookie header with the LWSSO cookie first, then QCSession, one value each.
	 */
	private HttpHeaders createCookiesHeader() {
		return createCookiesHeader(new LinkedList<>(Arrays.asList(lwssoCookie, qcsessionCookie)));
	}

	/**
	 * Anonymous HttpHeaders subclass whose instance initializer adds each list entry as a separate
	 * Cookie value in list order; the serialVersionUID is there because HttpHeaders is
	 * serializable.
	 */
	private HttpHeaders createCookiesHeader(List<String> cookies) {
		return new HttpHeaders() {        
			private static final long serialVersionUID = -6490471732374883945L;

		{
	        for (String cval : cookies) {
	            add(HttpHeaders.COOKIE, cval);
			}
	    }};
	}
	
	/**
	 * Splits each Set-Cookie value on semicolons with surrounding whitespace and returns the first
	 * segment that starts with the name, for example "QCSession=abc; Path=/" gives
	 * "QCSession=abc"; matching is by prefix, and null comes back when nothing matches.
	 */
	private String extractCookieFromHeaders(MultiValueMap<String, String> headers, String cookieName) {
		for (String headerValue : headers.get("Set-Cookie")) {
			for (String cookie : Arrays.asList(headerValue.split("\\s*;\\s*"))) {
				if (cookie.startsWith(cookieName)) {
					return cookie;
				}
			}
		} 
		return null;
	}
	
	// use to convert xml to an easier-to-use object
	private List<Entity> processRawEntities(RawEntities rawEntities) {
		// Each raw entity becomes one Entity; every value of every field is added under the
		// field's name in document order, so a multi-valued field keeps all its values and a field
		// with no values adds nothing.
		List<Entity> processedEntities = new LinkedList <Entity>();
		for(RawEntity rawEntity : rawEntities.getEntity())
		{
			Entity entity = new Entity();
			for(RawEntity.Fields.Field rawField : rawEntity.getFields().getField())
			{
				for(RawEntity.Fields.Field.Value value : rawField.getValue())
				{
					entity.addValue(rawField.getName(), value.getValue());
				}
			}
			
			processedEntities.add(entity);
		}
		
		return processedEntities;
	}

	/**
	 * Set only by connect after a successful login and cleared by disconnect; attach, fetch and
	 * updateField refuse to run while it is false.
	 */
	private boolean connected = false;

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Connect to a service end point. Blocks until connection is completed.
	 */
	public void connect(ServerConfig config) {
		if (isConnected()) {
			throw new IllegalStateException("Already Connected");
		}
		
		// If login throws, connected stays false, so connect can be called again.
		login(config.getHost(), config.getPort(), config.getUserName(), config.getPassword());
		connected = true;
	}

	/**
	 * Disconnect from the service end point. Blocks until disconnection is completed.
	 */
	public void disconnect() {
		if (!isConnected()) {
			throw new IllegalStateException("Not Connected");
		}

		// The template and cookies are dropped, but the shared header object, credentials and
		// domain and project names stay until a later connect logs in again.
		restTemplate = null;
		lwssoCookie = null;
		qcsessionCookie = null;
		
		connected = false;
	}

	/**
	 * Attach the test run to an entity in the tool service end point. Blocks until attachment is completed.
	 */
	public boolean attach(Entity entity,  File attachment) {
		if (!isConnected()) {
			throw new IllegalStateException("Not Connected");
		}

		// The first value of the entity's "id" field is taken as the run id.
		String testRunId = entity.getFields().get("id").get(0);
		return attachToRun(testRunId, attachment.getAbsolutePath());
	}

	/**
	 * Fetches the runs of the current domain and project. Blocks until the fetch is completed.
	 * The support argument is not used.
	 */
	public List<Entity> fetch(ToolSupport support) {
		if (!isConnected()) {
			throw new IllegalStateException("Not Connected");
		}
		
		return getAvailableRuns();
	}
	
	public void updateField(Entity entity, String field, String value) {
		updateField(entity.getFields().get("id").get(0), field, value);
	}
	
	public void updateField(String runId, String field, String value) {
		// <?xml version="1.0" encoding="utf-8" standalone="yes" /> 
		// <Entity Type="run"> 
		//    <Fields> 
		//        <Field Name="status"> 
		//            <Value>Not Completed</Value>  
		//        </Field> 
		//    </Fields> 
		// </Entity>

		if (!isConnected()) {
			throw new IllegalStateException("Not Connected");
		}
		
		// Builds the run update body by hand with field name and value escaped; for example field
		// "comments" and value "A<B" give Field Name="comments" with Value A&lt;B.
		String entity=
			"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?> \n" +
			"<Entity Type=\"run\">\n" +
			"<Fields>\n" + 
			"<Field Name=\"" + escapeXml(field) + "\">\n" + 
			"<Value>" + escapeXml(value) + "</Value> \n" +
			"</Field>\n" +
			"</Fields>\n" + 
			"</Entity>\n";

		// Sets the content type on the shared header object itself, so later requests that reuse
		// it also send application/xml until the next login replaces it.
		headersWithSessionAndLWSSOCookies.setContentType(MediaType.APPLICATION_XML);
		HttpEntity<String> httpEntity = new HttpEntity<String>(entity, headersWithSessionAndLWSSOCookies);
		// PUT to the run's URL; the response body is read as a String and not used, and a failure
		// leaves as QCRestClientException.
		exchangeWithRestServer(host + ":" + port + "/qcbin/rest/domains/" + currentDomainName + "/projects/" + currentProjectName + "/runs/" + runId, HttpMethod.PUT, 
				httpEntity, String.class, MediaType.APPLICATION_XML);
	}

	// escapes XML markup characters so that names and values cannot change the structure of the request document
	private static String escapeXml(String text) {
		// Ampersands are replaced first so the entities added afterwards are not escaped twice,
		// for example "R&D <x>" becomes "R&amp;D &lt;x&gt;"; a null text becomes the string "null"
		// through String.valueOf.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

}
