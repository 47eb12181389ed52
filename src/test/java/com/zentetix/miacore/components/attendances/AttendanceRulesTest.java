package com.zentetix.miacore.components.attendances;

import static com.zentetix.miacore.components.attendances.AttendanceScreen.at;
import static com.zentetix.miacore.components.attendances.AttendanceScreen.call;
import static com.zentetix.miacore.components.attendances.AttendanceScreen.names;
import static com.zentetix.miacore.components.attendances.AttendanceScreen.open;
import static com.zentetix.miacore.components.attendances.AttendanceScreen.values;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zentetix.miacore.attendances.errors.AttendancesServiceBadCredentialsError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceInvalidDataError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceNetworkUnreachableError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceNotFoundError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceUnauthorizedError;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.MainLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/**
 * The rules the attendance jobs rest on: the request each component builds from its args, how
 * failures become the error classes and their codes, and how the sync goes on after the server
 * cannot be reached or refuses the token.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceRulesTest {

    /**
     * Clears the shared logs and stores the token before each test, so every request made while it
     * is stored carries "Bearer operator-1".
     */
    @Before
    public void setUp() throws Exception {
        AttendanceScreen.setUp("operator-1");
    }

    /**
     * A server that keeps each request as "METHOD uri gate token body" and answers the status
     * that ends a path /status/N (else 200) with {"code": N}.
     */
    private static HttpServer recorder(List<String> requests) throws Exception {
        // Port 0 lets the system pick a free loopback port; callers read the real one back from
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getFirst returns null for a missing header, and string concatenation prints it as
            // "null". The body is appended only when non-empty, so a GET line ends at the token.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Gate")
                    + " " + exchange.getRequestHeaders().getFirst("Authorization") + (body.isEmpty() ? "" : " " + body));
            String path = exchange.getRequestURI().getPath();
            // substring(8) drops the eight characters of "/status/", so "/status/403" answers 403.
            // Any other path answers 200, and a non-numeric tail makes parseInt throw.
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
            byte[] reply = ("{\"code\":" + status + "}").getBytes(StandardCharsets.UTF_8);
            // Passing the exact reply length sends a fixed-length body, so the client gets the
            // whole {"code": N} before the exchange closes.
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void eachComponentBuildsItsUrlAndSendsItsMethodAndHeaders() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = recorder(requests);
        String host = "127.0.0.1:" + server.getAddress().getPort();
        // The header value '{{gate}}' is expected to arrive as "north", read from this app
        // setting.
        IPConstants.app_settings.put("gate", "north");
        // All five done signals feed one log, "end", so each call below waits for one more entry
        // than the call before it.
        MIABaseContainer screen = open(null, "{name:'mia.attendance_events',uid:'query',args:" + at(host, "basePath:'/list?day=2',method:'post',headers:{'X-Gate':'{{gate}}'}") + "},"
                        + "{name:'mia.attendance_events',uid:'open',args:" + at(host, "basePath:'/list?'") + "},"
                        + "{name:'mia.attendance_events',uid:'paged',args:" + at(host, "basePath:'/ev',start:'5',limit:'10'") + "},"
                        + "{name:'mia.attendance_tickets',uid:'tk',args:" + at(host, "") + "},"
                        + "{name:'mia.attendance_registrar',uid:'rg',args:" + at(host, "headers:{'X-Gate':'{{gate}}'}") + "}",
                "query.s_did_end>end", "open.s_did_end>end", "paged.s_did_end>end", "tk.s_did_end>end", "rg.s_registered>end");
        call(screen, "query", "r_get", null, 1);
        call(screen, "open", "r_get", null, 2);
        call(screen, "paged", "r_get", null, 3);
        // A value given to r_get is appended to basePath as a path segment, and start and limit
        // are left out ("/ev/7").
        call(screen, "paged", "r_get", 7, 4);
        call(screen, "tk", "r_get", null, 5);
        // The count stays at 5 because r_event_id logs nothing. It only sets the event id that the
        // next r_get puts into "/v3/events/e1/T-1".
        call(screen, "tk", "r_event_id", "e1", 5);
        call(screen, "tk", "r_get", "T-1", 6);
        // The JSON object's fields become the query string, and the space in 'sub event' is
        // encoded as '+'.
        call(screen, "rg", "r_register_attendance", new JSONObject("{code:'T-1',type:'sub event'}"), 7);
        // Stopping before the assertion frees the port even when the comparison fails.
        server.stop(0);
        // Request order matches call order because each call waits for its own signal before the
        // next starts.
        assertEquals(List.of(
                "POST /list?day=2&start=0&limit=0 north Bearer operator-1",
                "GET /list?start=0&limit=0 null Bearer operator-1",
                "GET /ev?start=5&limit=10 null Bearer operator-1",
                "GET /ev/7 null Bearer operator-1",
                "GET /v3/events?start=0&limit=0 null Bearer operator-1",
                "GET /v3/events/e1/T-1 null Bearer operator-1",
                "GET /v3/attendance?code=T-1&type=sub+event north Bearer operator-1"), requests);
    }

    @Test
    public void aRegistrarWithoutASchemeSendsNothingInClear() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = recorder(requests);
        // The args here skip at(), so no scheme:'http' is given, unlike every other component in
        // these tests.
        MIABaseContainer screen = open(null, "{name:'mia.attendance_registrar',uid:'rg',args:{host:'127.0.0.1:" + server.getAddress().getPort() + "'}}",
                "rg.s_registered>registered", "rg.s_error>error");
        call(screen, "rg", "r_register_attendance", "T-1", 1);
        // The handshake that the plain server never answers ends at the request's timeouts.
        MainLooper.runUntil(() -> names.size() >= 1);
        server.stop(0);
        assertEquals(List.of("error"), names);
        // The recorder kept no request, so the ticket code never reached the plain server as
        // readable HTTP.
        assertEquals(List.of(), requests);
    }

    @Test
    public void failuresBecomeTheErrorClassesWhichDecodeToTheirCodes() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = recorder(requests);
        String host = "127.0.0.1:" + server.getAddress().getPort();
        // Both event components fail: 'refused' gets 403 and 'failed' gets 500. Only 'failed' also
        // logs its raw error, under "raw".
        MIABaseContainer screen = open(null, "{name:'mia.attendance_error',uid:'er'},"
                        + "{name:'mia.attendance_events',uid:'refused',args:" + at(host, "basePath:'/status/403'") + "},"
                        + "{name:'mia.attendance_events',uid:'failed',args:" + at(host, "basePath:'/status/500'") + "}",
                "refused.s_err>er.r_decode", "failed.s_err>raw", "failed.s_err>er.r_decode",
                "er.s_not_authorized>code", "er.s_not_found>code", "er.s_bad_credentials>code", "er.s_network_unreachable>code",
                "er.s_invalid_data>code", "er.s_generic>code");
        call(screen, "refused", "r_get", null, 1);
        call(screen, "failed", "r_get", null, 3);
        server.stop(0);
        // The raw error is the JSON body the server sent back with the 500.
        assertEquals(500, ((JSONObject) values.get(names.indexOf("raw"))).getInt("code"));
        for (Object error : new Object[]{new AttendancesServiceUnauthorizedError(""), new AttendancesServiceNotFoundError(""), new AttendancesServiceBadCredentialsError(""),
                new AttendancesServiceNetworkUnreachableError(""), new AttendancesServiceInvalidDataError(""), "error", null}) {
            // Waiting for one more log entry each time keeps the decoded codes in the same order
            // as the array.
            call(screen, "er", "r_decode", error, names.size() + 1);
        }
        // Removing the raw value leaves only decoded codes. The 403 decodes to 994, the same code
        // as the bad-credentials error, while the 500, the plain string and null each decode to
        // 999.
        values.remove(names.indexOf("raw"));
        assertEquals(List.of("994", "999", "996", "995", "994", "997", "998", "999", "999"), values.stream().map(v -> ((JSONObject) v).optString("code")).toList());
    }

    @Test
    public void theSyncWaitsOfflineTriesAgainLaterAndStopsAtARefusedTokenUntilOneIsTaken() throws Exception {
        File products = new File("stubs/server/products.json");
        // Port 0 picks a free port. It is saved below so the server can come back on the same
        // address that the components already hold.
        HttpServer server = StandInServer.start(0, products);
        int port = server.getAddress().getPort();
        String host = "127.0.0.1:" + port;
        MIABaseContainer screen = open(null, "{name:'mia.attendance_tickets',uid:'tk',args:" + at(host, "") + "},{name:'mia.attendance_ticket_sync',uid:'sync'},"
                        + "{name:'mia.attendance_registrar',uid:'rg',args:" + at(host, "method:'POST'") + "}",
                "tk.s_result>result", "rg.s_registered>registered", "rg.s_error>refused",
                "sync.s_idle>idle", "sync.s_running>running", "sync.s_paused>paused", "sync.s_fatal>fatal");
        // The count of 1 is met by the "idle" the sync logs, since r_event_id itself logs nothing.
        call(screen, "tk", "r_event_id", "e1", 1);
        call(screen, "tk", "r_get", "T-1001", 2);
        server.stop(0);
        // With the server down, the registration still ends in "registered", after the sync
        // reports running and then paused.
        call(screen, "rg", "r_register_attendance", "T-1001", 5);
        assertEquals(List.of("idle", "result", "running", "paused", "registered"), names);

        server = StandInServer.start(port, products);
        // Clearing the token makes the sync's next attempt go out without one.
        AttendanceScreen.login(null);
        int before = StandInServer.registrations().size();
        // Moving the main looper's clock forward 30 seconds lets the sync's delayed retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The two new entries are "running" then "fatal": the retry without a token stops the
        // sync.
        MainLooper.runUntil(() -> names.size() == 7);
        AttendanceScreen.login("operator-1");
        call(screen, "rg", "r_register_attendance", "T-1003", 10);
        server.stop(0);
        assertEquals(List.of("running", "fatal", "running", "registered", "idle"), names.subList(5, 10));
        // T-1001 was kept through the offline spell and the fatal stop, and reaches the server
        // ahead of T-1003 once a token is stored again.
        assertEquals(List.of("T-1001", "T-1003"), StandInServer.registrations().subList(before, StandInServer.registrations().size()).stream().map(r -> r.get("code")).toList());
    }
}
