/*
 * Runs a JDK HttpServer on a free loopback port and points GcmSender.sendUrl at it. It then checks
 * that send posts a JSON body whose to field is the registration id and whose data.message holds
 * the message string unchanged. The handler stores the method and body in fields that the
 * assertions read after send returns.
 */
package com.talmetec.teleyare.controllers.push.notification;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GcmSenderTest {

    private HttpServer server;
    private String method;
    private String body;

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postsTheMessageForTheRegistrationIdToTheSendAddress() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the send
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gcm/send", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                method = exchange.getRequestMethod();
                body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
                // A length of -1 sends the 200 status with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        GcmSender.sendUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/gcm/send";

        // The handler fills method and body on a server thread, so the assertions rely on send
        // returning only after the response arrives.
        GcmSender.send("device-1", "{\"command\":\"notification\"}");

        assertEquals("POST", method);
        JSONObject post = new JSONObject(body);
        assertEquals("device-1", post.getString("to"));
        assertEquals("{\"command\":\"notification\"}", post.getJSONObject("data").getString("message"));
    }
}
