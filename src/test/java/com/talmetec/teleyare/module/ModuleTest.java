/*
 * Runs ModuleWebservice and UploadManager against a JDK HttpServer on a free loopback port,
 * started before and stopped after each test. /echo answers with a line describing the request it
 * received, and /missing always answers 404. That lets the asserts compare what reached the server
 * with what the listener was told. Listener callbacks are posted to the main looper, so every test
 * drives the looper through awaitResults until mResults holds enough entries.
 */
package com.talmetec.teleyare.module;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talmetec.teleyare.activities.G;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.RuntimeEnvironment.getApplication;

/** ModuleWebservice and UploadManager against a small HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    private HttpServer mServer;
    private String mBase;
    /**
     * Counts /echo requests. Each echo reply starts with this count, so a cached reply can be told
     * from a fresh one by its number.
     */
    private final AtomicInteger mHits = new AtomicInteger();
    /**
     * volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String mLastRequest;

    /** What a request ended with: "data:<fromCache>:<data>" or "fail:<message>". */
    private final ArrayList<String> mResults = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // replies "<hit number> <method> <query> <content type> <body>"
        mServer.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
                // Example: a GET with query src_num=a+b, no Content-Type header and no body
                // records "1 GET src_num=a+b null ", with the missing header printed as null and a
                // trailing space left by the empty body.
                mLastRequest = mHits.incrementAndGet() + " " + exchange.getRequestMethod() + " "
                        + exchange.getRequestURI().getRawQuery() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body;
                reply(exchange, 200, mLastRequest);
            }
        });
        mServer.createContext("/missing", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 404, "not here");
            }
        });
        mServer.start();
        // mBase ends with a slash, so tests append a context name directly.
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        mServer.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        // The declared length is the UTF-8 byte count, which differs from the character count for
        // non-ASCII text.
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        // Closing the response body ends the exchange.
        out.close();
    }

    /**
     * Each callback appends one line to mResults in the shape given on that field, so a test's
     * whole outcome can be compared as a single string.
     */
    private ModuleWebservice.ModuleWebserviceListener recorder() {
        return new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean fromCache) {
                mResults.add("data:" + fromCache + ":" + data);
            }

            @Override
            public void onFail(Exception e) {
                mResults.add("fail:" + e.getMessage());
            }
        };
    }

    /** Runs the main looper until count callbacks came (callbacks are posted to it), then a little more. */
    private void awaitResults(int count) throws InterruptedException {
        // After ten seconds the loop gives up, leaving the asserts to fail instead of hanging the
        // test.
        long end = System.currentTimeMillis() + 10000;
        while (mResults.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The extra wait and idle give an unexpected extra callback the chance to show up in
        // mResults and fail the comparison.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<NameValuePair> arguments(String name, String value) {
        ArrayList<NameValuePair> arguments = new ArrayList<>();
        arguments.add(new BasicNameValuePair(name, value));
        return arguments;
    }

    @Test
    public void getSendsTheArgumentsInTheQueryStringAndTakesTheServerTime() throws Exception {
        // Zeroed first so the check below cannot pass on a value left over from an earlier
        // request.
        G.serverTimeInMilliSecond = 0;
        new ModuleWebservice(getApplication()).url(mBase + "echo").inputArguments(arguments("src_num", "a b"))
                .setMethod(ModuleWebservice.METHOD_GET).setOnModuleWebserviceListener(recorder()).request();
        awaitResults(1);

        // The space in "a b" is form-encoded as '+', the GET carries no Content-Type and no body,
        // and fromCache is false.
        assertEquals("[data:false:1 GET src_num=a+b null ]", mResults.toString());
        assertTrue(Math.abs(System.currentTimeMillis() - G.serverTimeInMilliSecond) < 60 * 1000);
    }

    @Test
    public void postSendsTheArgumentsFormEncoded() throws Exception {
        // No setMethod call here, and the server sees a POST.
        new ModuleWebservice(getApplication()).url(mBase + "echo").inputArguments(arguments("data", "{\"mobile\":\"0912\"}"))
                .setOnModuleWebserviceListener(recorder()).request();
        awaitResults(1);

        // The JSON argument is percent-encoded as the value of a form field, and the content type
        // names UTF-8.
        assertEquals("[data:false:1 POST null application/x-www-form-urlencoded; charset=UTF-8 data=%7B%22mobile%22%3A%220912%22%7D]",
                mResults.toString());
    }

    @Test
    public void anUnexpiredCachedReplyIsAnsweredWithoutARequest() throws Exception {
        // The same request is made twice: the second answer comes from the cache, so it still
        // reads hit 1 and the server counts one hit.
        for (int i = 0; i < 2; i++) {
            new ModuleWebservice(getApplication()).url(mBase + "echo").setMethod(ModuleWebservice.METHOD_GET).enableCache(true)
                    .cacheExpireTimeInMinutes(30L).setOnModuleWebserviceListener(recorder()).request();
            awaitResults(i + 1);
        }

        assertEquals("[data:false:1 GET null null , data:true:1 GET null null ]", mResults.toString());
        assertEquals(1, mHits.get());
        assertEquals(1, new File(G.DIR_CACHE).list().length);
    }

    /** As CategoryListFragment does: a cached reply is shown, then the same module fetches a fresh one. */
    @Test
    public void setDeleteCacheFetchesAFreshReplyThatRefillsTheCache() throws Exception {
        // 60 * 24 minutes is a day, so the cached reply cannot expire during the test.
        final ModuleWebservice module = new ModuleWebservice(getApplication()).url(mBase + "echo").setMethod(ModuleWebservice.METHOD_GET)
                .enableCache(true).cacheExpireTimeInMinutes(60 * 24).setOnModuleWebserviceListener(recorder());
        module.request();
        awaitResults(1);
        // This listener answers the cached reply by asking again on the same module with
        // setDeleteCache(true) and the recorder; that fresh request becomes hit 2.
        module.setOnModuleWebserviceListener(new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean fromCache) {
                mResults.add("data:" + fromCache + ":" + data);
                module.setOnModuleWebserviceListener(recorder()).setDeleteCache(true).request();
            }

            @Override
            public void onFail(Exception e) {
                mResults.add("fail:" + e.getMessage());
            }
        }).request();
        // Three results are expected: fresh hit 1, cached hit 1 and fresh hit 2.
        awaitResults(3);
        // With deletion turned off, the answer is the cached hit 2 and not a third request, which
        // shows the fresh reply was written back to the cache.
        module.setDeleteCache(false).request();
        awaitResults(4);

        assertEquals("[data:false:1 GET null null , data:true:1 GET null null , data:false:2 GET null null , data:true:2 GET null null ]",
                mResults.toString());
    }

    @Test
    public void aNon2xxReplyIsAFailureWithAMessage() throws Exception {
        new ModuleWebservice(getApplication()).url(mBase + "missing").setMethod(ModuleWebservice.METHOD_GET)
                .setOnModuleWebserviceListener(recorder()).request();
        awaitResults(1);

        // The failure message names the status code and the full URL.
        assertEquals("[fail:HTTP 404 from " + mBase + "missing]", mResults.toString());
    }

    @Test
    public void uploadProfileAvatarPostsTheFileAndTheFieldAsMultipart() throws Exception {
        File image = new File(getApplication().getCacheDir(), "avatar.png");
        // Plain text content, so the test can find it unchanged in the echoed request body.
        FileUtils.writeStringToFile(image, "PNGDATA", "UTF-8");

        // The field name and value become a form part beside the file part, and the call returns
        // whether the upload was accepted.
        boolean accepted = UploadManager.uploadProfileAvatar(getApplication(), image.getPath(), "customerUuid", "u-1", mBase + "echo");

        assertTrue(accepted);
        // The upload is echo hit 1: a POST with no query and a multipart content type that names
        // its boundary.
        assertTrue(mLastRequest, mLastRequest.startsWith("1 POST null multipart/form-data; boundary="));
        assertTrue(mLastRequest, mLastRequest.contains("name=\"customerUuid\"\r\n\r\nu-1\r\n"));
        assertTrue(mLastRequest, mLastRequest.contains("name=\"file\"; filename=\"avatar.png\""));
        // The file content sits between the blank line that ends its part headers and the next
        // boundary.
        assertTrue(mLastRequest, mLastRequest.contains("\r\n\r\nPNGDATA\r\n--"));
    }
}
