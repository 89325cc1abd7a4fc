package com.torlelin.image.agent;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.XmlRpcRequestConfig;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;

/**
 * An XML-RPC request together with the client session it belongs to. Unless given, the session id
 * is the client id that the client sends as its HTTP basic credentials.
 */
class XmlRpcRequestInfo implements XmlRpcRequest {
    private final XmlRpcRequest request;
    final String sessionId;

    XmlRpcRequestInfo(XmlRpcRequest request, String sessionId) {
        this.request = request;
        // A session id that is passed in wins; only HTTP requests carry basic credentials to fall
        // back on.
        if (sessionId == null && request.getConfig() instanceof XmlRpcHttpRequestConfig) {
            XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
            // HTTP basic splits "user:password" at the first colon, so a client id such as
            // "clientID:Java:version=1.0:me" arrives in two parts: joined again here.
            sessionId = config.getBasicUserName();
            // Without a password the user name alone is the id; a null user name leaves the id
            // null.
            if (sessionId != null && config.getBasicPassword() != null) {
                sessionId += ":" + config.getBasicPassword();
            }
        }
        // Null when neither source gives an id.
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The rest delegate to the wrapped request unchanged.
     */
    @Override
    public XmlRpcRequestConfig getConfig() {
        return request.getConfig();
    }

    @Override
    public String getMethodName() {
        return request.getMethodName();
    }

    @Override
    public int getParameterCount() {
        return request.getParameterCount();
    }

    @Override
    public Object getParameter(int pIndex) {
        return request.getParameter(pIndex);
    }
}
