package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** The engine's HTTP requests (HttpCallback), against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpCallbackTest {
    private HttpServer server;
    private int port;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/route", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Client") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Answer", "42");
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
        EngineTrace.clear();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static String awaitDone(long handle) throws Exception {
        // Polls the trace up to 100 times at 50 ms, about five seconds, for state 4 of this
        // handle, then returns whatever the trace holds.
        for (int i = 0; i < 100 && !EngineTrace.text().contains("dispatchState(" + handle + ", 4,"); i++) Thread.sleep(50);
        return EngineTrace.text();
    }

    @Test
    public void aRequestReportsItsStatesAndBodyToTheEngine() throws Exception {
        HttpCallback http = new HttpCallback(77);
        assertTrue(http.open("POST", "http://127.0.0.1:" + port + "/route", true, "", ""));
        // A header is given as one name:value string, and one without a colon is refused.
        assertTrue(http.setRequestHeader("X-Client:arthur"));
        assertFalse(http.setRequestHeader("no header"));
        http.send("hello");
        String trace = awaitDone(77);
        // "POST arthur hello": 17 bytes
        assertTrue(trace, trace.contains("dispatchState(77, 1, 0)\n"));
        assertTrue(trace, trace.contains("dispatchState(77, 2, 0)\ndispatchState(77, 3, 17)\ndispatchState(77, 4, 201)\n"));
        // Response header lookup ignores case: X-ANSWER finds X-Answer.
        assertEquals("42", http.getResponseHeader("X-ANSWER"));
        // The status text is the standard reason phrase for 201.
        assertEquals("Created", http.getStatusText());
        http.destroy();
    }

    @Test
    public void aPostWithoutDataIsSentWithAnEmptyBody() throws Exception {
        HttpCallback http = new HttpCallback(80);
        http.open("POST", "http://127.0.0.1:" + port + "/route", true, "", "");
        http.send(null);
        // "POST null ": 10 bytes
        assertTrue(awaitDone(80).contains("dispatchState(80, 3, 10)\ndispatchState(80, 4, 201)\n"));
    }

    @Test
    public void anAbortedRequestIsDoneOnce() throws Exception {
        // The handler holds the request open until release, so abort hits a request that is still
        // in flight.
        CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
        server.createContext("/slow", exchange -> {
            arrived.countDown();
            try { release.await(); } catch (InterruptedException e) { }
            exchange.close();
        });
        HttpCallback http = new HttpCallback(81);
        http.open("GET", "http://127.0.0.1:" + port + "/slow", true, "", "");
        http.send(null);
        arrived.await();
        http.abort();
        // the canceled call's failure comes later, on OkHttp's thread
        Thread.sleep(500);
        release.countDown();
        // Splitting on the state-4 prefix and subtracting one counts its lines, and exactly one is
        // expected even though the canceled call also fails later.
        assertEquals(1, EngineTrace.text().split("dispatchState\\(81, 4,", -1).length - 1);
        // The aborted request leaves the status text empty.
        assertEquals("", http.getStatusText());
    }

    @Test
    public void aProxyCarriesTheRequest() throws Exception {
        HttpCallback http = new HttpCallback(78);
        // The .invalid host cannot resolve, so the request only succeeds by going through the
        // proxy to the local server.
        http.open("GET", "http://maps.example.invalid/route", true, "", "");
        http.setProxy("127.0.0.1", port);
        http.send(null);
        // The body is 9 bytes, "GET null ", because no X-Client header is sent and the body is
        // empty.
        assertTrue(awaitDone(78).contains("dispatchState(78, 3, 9)\ndispatchState(78, 4, 201)\n"));
    }

    @Test
    public void aFailedConnectionEndsWithNoStatus() throws Exception {
        // With the server stopped, the connection fails. State 4 then carries status 0, and the
        // status text is not empty.
        server.stop(0);
        HttpCallback http = new HttpCallback(79);
        http.open("GET", "http://127.0.0.1:" + port + "/route", true, "", "");
        http.send(null);
        assertTrue(awaitDone(79).contains("dispatchState(79, 4, 0)\n"));
        assertFalse(http.getStatusText().isEmpty());
    }
}
