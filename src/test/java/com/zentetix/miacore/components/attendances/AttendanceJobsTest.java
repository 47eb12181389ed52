/*
 * Exercises the attendance components (events, tickets, registrar, ticket sync, error and alert
 * message) on screens opened through AttendanceScreen. They run against an HttpServer that
 * StandInServer starts from the products file. Each test logs in "operator-1" and starts the
 * server on a free port; host then carries that port into each component's args through at(host,
 * ...). The tests read back, in order, the names and values AttendanceScreen records for the
 * joined signals, where the text after '>' is the recorded name. Some tests stop the server to
 * check offline behaviour, the error codes and restarting on the same port.
 */
package com.zentetix.miacore.components.attendances;

import static com.zentetix.miacore.components.attendances.AttendanceScreen.app;
import static com.zentetix.miacore.components.attendances.AttendanceScreen.at;
import static com.zentetix.miacore.components.attendances.AttendanceScreen.call;
import static com.zentetix.miacore.components.attendances.AttendanceScreen.names;
import static com.zentetix.miacore.components.attendances.AttendanceScreen.open;
import static com.zentetix.miacore.components.attendances.AttendanceScreen.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zentetix.miacore.attendances.MIAAttendancesService;
import com.zentetix.miacore.components.base.MIABaseContainer;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/**
 * The attendance jobs on screens built from configurations, against the stand-in server (and
 * with it stopped): events, tickets, registering, offline, errors and the message.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {

    /**
     * Path relative to the working directory from which the server takes its answers.
     */
    private static final File PRODUCTS = new File("stubs/server/products.json");

    private HttpServer server;
    private String host;

    @Before
    public void setUp() throws Exception {
        AttendanceScreen.setUp("operator-1");
        // Port 0 lets the system pick a free port. host is built from the port actually bound.
        server = StandInServer.start(0, PRODUCTS);
        host = "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops with no delay. The offline test assigns a restarted server to this field, so that
        // one is stopped here too.
        server.stop(0);
    }

    @Test
    public void eventsAreListedAPageAtATimeAndOneIsGiven() throws Exception {
        // With start '1' and limit '1', a listing returns one event while "total" still counts all
        // of them (2).
        MIABaseContainer screen = open(null, "{name:'mia.attendance_events',uid:'ev',args:" + at(host, "start:'1',limit:'1'") + "}",
                "ev.s_will_begin>begin", "ev.s_result>result", "ev.s_did_end>end");
        call(screen, "ev", "r_get", null, 3);
        // r_get with null lists events. With an id it returns one event under "event", so the
        // second result is values[4], after begin at 3.
        call(screen, "ev", "r_get", "e1", 6);
        assertEquals(List.of("begin", "result", "end", "begin", "result", "end"), names);
        JSONObject list = (JSONObject) values.get(1);
        assertEquals(1, list.getJSONArray("events").length());
        assertEquals("Book Festival", list.getJSONArray("events").getJSONObject(0).getString("name"));
        assertEquals(2, list.getInt("total"));
        assertEquals("Science Fair", ((JSONObject) values.get(4)).getJSONObject("event").getString("name"));
    }

    @Test
    public void theTicketsOfTheEventAreListedFoundByCodeAndNarrowedByAText() throws Exception {
        MIABaseContainer screen = open(null, "{name:'mia.attendance_tickets',uid:'tk',args:" + at(host, "") + "}", "tk.s_result>result");
        // r_event_id only sets the event. It fires nothing, so the first result recorded is the
        // listing at values[0].
        call(screen, "tk", "r_event_id", "e1", 0);
        call(screen, "tk", "r_get", null, 1);
        // The filter narrows the event's three tickets to one. r_get with a code then returns that
        // ticket with its event "e1".
        call(screen, "tk", "r_filter_query", "HOP", 2);
        call(screen, "tk", "r_get", "T-1002", 3);
        assertEquals(3, ((JSONObject) values.get(0)).getJSONArray("tickets").length());
        JSONObject narrowed = (JSONObject) values.get(1);
        assertEquals(1, narrowed.getJSONArray("tickets").length());
        assertEquals("Grace Hopper", narrowed.getJSONArray("tickets").getJSONObject(0).getJSONObject("user").getString("complete_name"));
        JSONObject ticket = (JSONObject) values.get(2);
        assertEquals("Alan Turing", ticket.getJSONObject("user").getString("complete_name"));
        assertEquals("e1", ticket.getString("event"));
    }

    @Test
    public void entrancesExitsAndSubEventsAreRegisteredAndAnUnknownTicketIsAnError() throws Exception {
        MIABaseContainer screen = open(null, "{name:'mia.attendance_registrar',uid:'rg',args:" + at(host, "method:'post'") + "}",
                "rg.s_begin>begin", "rg.s_registered>registered", "rg.s_error>error");
        // The server keeps every registration it receives, so only those after "before" belong to
        // this test.
        int before = StandInServer.registrations().size();
        JSONObject entrance = new JSONObject("{code:'T-1001',event:'e1'}");
        // The entrance object comes back as the very same instance in the registered signal
        // (values[1]).
        call(screen, "rg", "r_register_attendance", entrance, 2);
        call(screen, "rg", "r_register_attendance", new JSONObject("{code:'T-1002',type:'exit'}"), 4);
        call(screen, "rg", "r_register_attendance", new JSONObject("{code:'T-1003',type:'subevent',subevent:{eid:'s2',name:'Planetarium'}}"), 6);
        // An unknown code fires s_error with the code itself as the value.
        call(screen, "rg", "r_register_attendance", "T-9999", 8);
        assertEquals(List.of("begin", "registered", "begin", "registered", "begin", "registered", "begin", "error"), names);
        assertSame(entrance, values.get(1));
        assertEquals("T-9999", values.get(7));
        List<Map<String, Object>> registered = StandInServer.registrations().subList(before, StandInServer.registrations().size());
        // A registration without a type is sent as "entrance". A subevent sends its eid, and
        // method 'post' arrives as "POST".
        assertEquals(List.of("T-1001 entrance null POST", "T-1002 exit null POST", "T-1003 subevent s2 POST"),
                registered.stream().map(r -> r.get("code") + " " + r.get("type") + " " + r.get("subevent") + " " + r.get("method")).toList());
        assertEquals("Ada Lovelace", registered.get(0).get("holder"));
    }

    @Test
    public void offlineTheKeptCopyAnswersAndRegistrationsWaitUntilTheServerAnswers() throws Exception {
        MIABaseContainer online = open(null, "{name:'mia.attendance_tickets',uid:'tk',args:" + at(host, "") + "},{name:'mia.attendance_ticket_sync',uid:'sync'}",
                "tk.s_result>result", "sync.s_idle>idle", "sync.s_stopped>stopped");
        // Fetching the tickets online leaves a kept copy that the offline screen below answers
        // from.
        call(online, "tk", "r_event_id", "e1", 0);
        call(online, "tk", "r_get", null, 2);
        int port = server.getAddress().getPort();
        server.stop(0);
        // The app starts again, without the server: the screen's sync hears the old service stop.
        MIAAttendancesService.startService(app(), null);
        assertEquals(List.of("idle", "result", "stopped"), names);

        // Cleared so the offline screen's record starts at index 0.
        names.clear();
        values.clear();
        MIABaseContainer offline = open(null, "{name:'mia.attendance_tickets',uid:'tk',args:" + at(host, "") + "},{name:'mia.attendance_ticket_sync',uid:'sync'},"
                        + "{name:'mia.attendance_registrar',uid:'rg',args:" + at(host, "method:'POST'") + "}",
                "tk.s_result>result", "tk.s_err>error", "rg.s_registered>registered", "rg.s_error>refused",
                "sync.s_idle>idle", "sync.s_running>running", "sync.s_paused>paused");
        call(offline, "tk", "r_event_id", "e1", 1);
        // With the server down, the kept copy finds a ticket by its code.
        call(offline, "tk", "r_get", "T-1002", 3);
        JSONObject ticket = (JSONObject) values.get(2);
        // While offline, a known ticket is reported as registered, but an unknown code is refused.
        call(offline, "rg", "r_register_attendance", ticket, 4);
        call(offline, "rg", "r_register_attendance", "T-9999", 5);
        call(offline, "tk", "r_get", null, 6);
        // Listing still returns all three tickets, and the filter "turing" leaves the one with
        // code "T-1002".
        call(offline, "tk", "r_filter_query", "turing", 7);
        assertEquals(List.of("idle", "paused", "result", "registered", "refused", "result", "result"), names);
        assertEquals("Alan Turing", ticket.getJSONObject("user").getString("complete_name"));
        assertEquals(3, ((JSONObject) values.get(5)).getJSONArray("tickets").length());
        assertEquals("T-1002", ((JSONObject) values.get(6)).getJSONArray("tickets").getJSONObject(0).getString("code"));

        int before = StandInServer.registrations().size();
        // Restarting on the same port lets the sync resume: it fires running, the lookup fires
        // result, then the sync goes idle.
        server = StandInServer.start(port, PRODUCTS);
        call(offline, "tk", "r_get", "T-1001", 10);
        assertEquals(List.of("running", "result", "idle"), names.subList(7, 10));
        // Only the registration made offline for T-1002 reaches the server. The refused unknown
        // code is never sent.
        assertEquals(List.of("T-1002"), StandInServer.registrations().subList(before, StandInServer.registrations().size()).stream().map(r -> r.get("code")).toList());
    }

    @Test
    public void withoutAServiceARegistrationIsAnErrorAndTheSyncWaits() throws Exception {
        // The service cannot open its database, so it does not start.
        File database = app().getDatabasePath("attendances.db");
        // A directory now sits where the database file was, so the service is started against a
        // path it cannot open as a file.
        database.delete();
        database.mkdirs();
        MIAAttendancesService.startService(app(), null);
        MIABaseContainer screen = open(null, "{name:'mia.attendance_registrar',uid:'rg',args:" + at(host, "") + "},{name:'mia.attendance_ticket_sync',uid:'sync'}",
                "rg.s_begin>begin", "rg.s_registered>registered", "rg.s_error>error");
        // With no service running, registering fires begin and then error, and nothing is
        // registered.
        call(screen, "rg", "r_register_attendance", "T-1001", 2);
        assertEquals(List.of("begin", "error"), names);
    }

    @Test
    public void failuresReachTheErrorComponentAsTheirCodes() throws Exception {
        MIABaseContainer screen = open(null, "{name:'mia.attendance_events',uid:'ev',args:" + at(host, "") + "},{name:'mia.attendance_error',uid:'er'},"
                        + "{name:'mia.attendance_events',uid:'bad',args:" + at(host, "basePath:'/v3/unknown'") + "},"
                        + "{name:'mia.attendance_tickets',uid:'tk',args:" + at(host, "") + "}",
                "ev.s_err>er.r_decode", "bad.s_err>er.r_decode", "tk.s_err>er.r_decode",
                "er.s_not_authorized>error", "er.s_not_found>error", "er.s_network_unreachable>error", "er.s_invalid_data>error");
        // Logged out, the events request fails; logging in again lets the later ones reach the
        // server.
        AttendanceScreen.login(null);
        call(screen, "ev", "r_get", null, 1);
        AttendanceScreen.login("operator-1");
        call(screen, "tk", "r_event_id", "e1", 1);
        call(screen, "tk", "r_get", "T-9999", 2);
        call(screen, "bad", "r_get", null, 3);
        // After the server stops, the tickets lookup and the events listing both report the same
        // code, "997".
        server.stop(0);
        call(screen, "tk", "r_get", "T-1001", 4);
        call(screen, "ev", "r_get", null, 5);
        // Each failure reaches "er" through r_decode, and er re-signals it as an object whose
        // "code" the recorder keeps, in call order.
        assertEquals(List.of("996", "995", "998", "997", "997"), values.stream().map(v -> ((JSONObject) v).optString("code")).toList());
        assertEquals("kMIAAttendancesServiceErrorDomain", ((JSONObject) values.get(0)).getString("domain"));
    }

    @Test
    public void theMessageNamesTheEventAndTheHolderOnALabel() throws Exception {
        // The first argument to open supplies the event and user objects the messages are built
        // from.
        MIABaseContainer screen = open("{\"event\":{\"name\":\"Science Fair\"},\"user\":{\"name\":\"Ada\",\"complete_name\":\"Ada Lovelace\"}}",
                "{name:'dea.attendance_alert_message',uid:'m'},{name:'mia.ui_label',uid:'l',args:{layout_params:{height:'wrap_content'}}}",
                "m.s_message>l.set_text", "m.s_message>message");
        call(screen, "m", "r_entrance", null, 1);
        // The message signal is joined both to the label's set_text and to the recorder, so the
        // label shows the same text the recorder keeps.
        assertEquals("Ada Lovelace entered Science Fair", ((TextView) screen.getComponentById("l").getView()).getText().toString());
        call(screen, "m", "r_exit", null, 2);
        // A subevent message names the subevent "at" the event.
        call(screen, "m", "r_subevent", new JSONObject("{eid:'s2',name:'Planetarium'}"), 3);
        // Once logged out, the exit message names only the holder, without the event.
        AttendanceScreen.login(null);
        call(screen, "m", "r_exit", null, 4);
        assertEquals(List.of("Ada Lovelace entered Science Fair", "Ada Lovelace left Science Fair", "Ada Lovelace entered Planetarium at Science Fair",
                "Ada Lovelace left"), values);
    }
}
