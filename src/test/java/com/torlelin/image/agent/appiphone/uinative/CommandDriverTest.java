/*
 * Checks that the network command driver sends the view index along with the query, using a local
 * HTTP server that plays the app's query server. The server's /map handler decodes each posted
 * command, applies setText: or a touch to every one of three fake text fields that the query
 * selects, and replies with a SUCCESS outcome listing the matched fields' texts. The test then
 * types into field 1 and touches field 2. It asserts that only those fields changed, which holds
 * only if the driver narrowed the query to a single index.
 */
package com.torlelin.image.agent.appiphone.uinative;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlelin.imagestudio.model.AppConfiguration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Commands to the query server of an app on a device reached over the network: a touch or a typed
 * text acts on the index-th view that the query matches, not on all of them.
 */
@Timeout(30)
class CommandDriverTest {
    @Test
    void aTouchOrATypedTextReachesTheIndexedViewAlone(@TempDir File settings) throws Exception {
        // The settings folder goes under the JUnit temp directory, so AppConfiguration.init must
        // run after tmpdir is redirected or it would write into the real temp folder.
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        AppConfiguration.init("commanddrivertest");
        // The app shows three text fields; its server runs each command on every view that the query selects.
        String[] texts = {"", "", ""};
        List<Integer> touched = new ArrayList<>();
        HttpServer app = HttpServer.create(new InetSocketAddress("localhost", 37265), 0);
        app.createContext("/map", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The body is a form field "key=value"; everything after the first '=' is URL-decoded
            // and parsed as one JSON object carrying "query" and "operation".
            JsonObject command = JsonParser.parseString(URLDecoder.decode(form.substring(form.indexOf('=') + 1), StandardCharsets.UTF_8)).getAsJsonObject();
            // "view:'UITextField' index:1" matches with group 1 = "1", while a bare
            // "view:'UITextField'" leaves group 1 null; any other query matches nothing and gets
            // an empty result list.
            Matcher query = Pattern.compile("view:'UITextField'(?: index:(\\d+))?").matcher(command.get("query").getAsString());
            JsonObject operation = command.getAsJsonObject("operation");
            JsonArray results = new JsonArray();
            if (query.matches()) {
                for (int i = 0; i < texts.length; i++) {
                    // A null index selects all three fields, so an unindexed setText: would
                    // overwrite every field and the assertions below would fail.
                    if (query.group(1) == null || Integer.parseInt(query.group(1)) == i) {
                        if ("setText:".equals(operation.get("method_name").getAsString())) {
                            texts[i] = operation.getAsJsonArray("arguments").get(0).getAsString();
                        } else {
                            touched.add(i);
                        }
                        // Each selected field's text goes into the result list after the
                        // operation, so a setText: reply already shows the new value.
                        results.add(texts[i]);
                    }
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("outcome", "SUCCESS");
            reply.add("results", results);
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        app.start();
        try {
            CommandDriver driver = new CommandDriver(null, "localhost", null, 0, false, null);

            driver.typeText("view:'UITextField'", 1, "hello");
            driver.clickElement("view:'UITextField'", 2);

            // Only field 1 may hold "hello" and only field 2 may be touched; an unindexed query
            // would give ["hello","hello","hello"] and [0,1,2].
            assertEquals(Arrays.asList("", "hello", ""), Arrays.asList(texts));
            assertEquals(List.of(2), touched);
        } finally {
            // Stopping with no delay frees the fixed port even when an assertion above has thrown.
            app.stop(0);
        }
    }
}
