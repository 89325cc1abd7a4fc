package com.torlelin.image.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.representation.InputRepresentation;

/** The tm-only /xmlrpc route names the client's session by its HTTP basic credentials, as the plain server does. */
class XmlRpcRestletServerTest {

    /**
     * Only the session id matters here: the handler set below answers every method name the same
     * way, so this call needs no parameters.
     */
    private static final String CALL = "<?xml version=\"1.0\"?><methodCall><methodName>agent.pingServer</methodName>"
            + "<params></params></methodCall>";

    private String call(ChallengeResponse credentials) throws Exception {
        XmlRpcRestletServer server = new XmlRpcRestletServer();
        // String.valueOf turns a missing session id into the text "null", which the second
        // assertion relies on.
        server.setHandlerMapping(name -> request -> String.valueOf(new XmlRpcRequestInfo(request, null).getSessionId()));
        Request request = new Request(Method.POST, "http://127.0.0.1/xmlrpc",
                new InputRepresentation(new ByteArrayInputStream(CALL.getBytes(StandardCharsets.UTF_8)), MediaType.TEXT_XML));
        request.setChallengeResponse(credentials);
        Response response = new Response(request);
        server.handleRequest(request, response);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getEntity().write(out);
        // The reply is XML-RPC text; it is decoded as UTF-8 to match the bytes the request was
        // written with.
        return out.toString("UTF-8");
    }

    @Test
    void basicCredentialsBecomeTheSessionId() throws Exception {
        // HTTP basic splits the client id "clientID:JavaUI:version=1.0:me" at its first colon.
        String reply = call(new ChallengeResponse(ChallengeScheme.HTTP_BASIC, "clientID", "JavaUI:version=1.0:me"));
        assertTrue(reply.contains("<value>clientID:JavaUI:version=1.0:me</value>"), reply);
        // Without credentials there is no session id, not an empty one.
        assertEquals(true, call(null).contains("<value>null</value>"));
    }
}
