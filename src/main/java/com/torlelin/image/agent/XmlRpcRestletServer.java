package com.torlelin.image.agent;

import java.io.IOException;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.common.XmlRpcStreamRequestConfig;
import org.apache.xmlrpc.server.XmlRpcHttpServerConfig;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.Encoding;

/**
 * XML-RPC stream server, which processes an incoming Restlet request.
 */
class XmlRpcRestletServer extends XmlRpcStreamServer {


	/**
	 * Builds per-request settings from the server config; content length may be omitted only when
	 * the server allows it and the Restlet entity reports a known size.
	 */
	protected XmlRpcHttpRequestConfigImpl createRequestConfig(Request request) {
		XmlRpcHttpRequestConfigImpl result = new XmlRpcHttpRequestConfigImpl();
		XmlRpcHttpServerConfig config = (XmlRpcHttpServerConfig) getConfig();
		result.setBasicEncoding(config.getBasicEncoding());
		result.setContentLengthOptional(config.isContentLengthOptional()
				&& request.getEntity().hasKnownSize());
		result.setEnabledForExtensions(config.isEnabledForExtensions());
		// Gzip flags come from the request itself: a gzip-encoded body means compressed input, and
		// a gzip entry among accepted encodings means the client wants a compressed reply.
		boolean gzipCompressing = request.getEntity().getEncodings().contains(Encoding.GZIP);		
		
		boolean gzipRequesting = request.getClientInfo()
				.getAcceptedEncodings().stream()
				.anyMatch(pref -> pref.getMetadata().equals(Encoding.GZIP));
		
		result.setGzipCompressing(gzipCompressing);
		result.setGzipRequesting(gzipRequesting);
		// Encoding is left null rather than taken from the server config.
		result.setEncoding(null);
		result.setEnabledForExceptions(config.isEnabledForExceptions());
		// The client names its session with its basic credentials, as on the plain XML-RPC server.
		ChallengeResponse credentials = request.getChallengeResponse();
		if (credentials != null) {
			result.setBasicUserName(credentials.getIdentifier());
			result.setBasicPassword(credentials.getSecret() == null ? null : new String(credentials.getSecret()));
		}
		return result;
	}

	/**
	 * This method should be called when an XML-RPC request is received.
	 * The request in question is being passed as a parameter.
	 * 
	 */
	public void handleRequest(Request restletRequest, Response restletResponse) throws IOException {

									
		final XmlRpcStreamRequestConfig config = createRequestConfig(restletRequest);
		ServerStreamConnection connection = new RestletStreamConnection(restletRequest,
				restletResponse);
		try {
			// Checked XML-RPC failures are rethrown unchecked, so the Restlet caller sees a
			// runtime failure instead of a response.
			super.execute(config, connection);
		} catch (XmlRpcException e) {
			throw new RuntimeException (e);
		}
		
	}

	// content length is optional only if both the server config and the request config allow it
	protected boolean isContentLengthRequired(XmlRpcStreamRequestConfig pConfig) {
		// Without extensions enabled a content length is always required, whatever either config
		// says.
		if (!pConfig.isEnabledForExtensions()) {
			return true;
		} else {
			boolean mandatory = !((XmlRpcHttpServerConfig) getConfig())
					.isContentLengthOptional();
			if (pConfig instanceof XmlRpcHttpRequestConfig) {
				mandatory |= !((XmlRpcHttpRequestConfig) pConfig)
						.isContentLengthOptional();
			}
			return mandatory;
		}
	}



}
