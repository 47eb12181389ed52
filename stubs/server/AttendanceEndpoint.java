package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the attendance server, from a data file of events (with their sub-events and
 * tickets) and the tickets' holders ({@code attendances.json}). Every request needs the session
 * token, {@code Authorization: Bearer <token>} (any token; without one: 401).
 * <ul>
 * <li>{@code GET /v3/events?start&limit}: {@code {"events", "start", "limit", "total"}}, the
 * events without their tickets;</li>
 * <li>{@code GET /v3/events/{event}[?start&limit]}: {@code {"event", "tickets", "start", "limit",
 * "total"}}, the event and its tickets;</li>
 * <li>{@code GET /v3/events/{event}/{ticket}}: the ticket, with its {@code event} and its holder
 * as {@code user};</li>
 * <li>{@code /v3/attendance} (any method; a JSON body, or query or form parameters): registers
 * an attendance, {@code code} (the ticket), {@code type} ({@code entrance}, the default,
 * {@code exit} or {@code subevent}, then with {@code subevent}, the eid or name of one of the
 * event's sub-events, or an object with either) and optionally {@code event}, which must be the
 * ticket's. Each registration is recorded ({@link StandInServer#registrations}), printed, and
 * answered {@code {"code": 200, "registration"}}.</li>
 * </ul>
 * A start or limit of 0 or less means from the first or all. An unknown event, ticket or
 * sub-event is {@code 404}, a bad type {@code 400}; failures are {@code {"code", "error"}}.
 */
class AttendanceEndpoint implements HttpHandler {

    static final String EVENTS_PATH = "/v3/events";

    static final String ATTENDANCE_PATH = "/v3/attendance";

    static final List<Map<String, Object>> REGISTRATIONS = new CopyOnWriteArrayList<Map<String, Object>>();

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, Object> holders;

    private final List<Map<String, Object>> events;

    @SuppressWarnings("unchecked")
    AttendanceEndpoint(File data) throws IOException {
        Map<String, Object> file = StandInServer.readJson(data, Map.class);
        holders = (Map<String, Object>) file.get("holders");
        events = (List<Map<String, Object>>) file.get("events");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).trim().isEmpty()) {
            StandInServer.replyJson(exchange, 401, error(401, "no session token"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals(ATTENDANCE_PATH)) {
            register(exchange);
        } else if (path.equals(EVENTS_PATH) || path.startsWith(EVENTS_PATH + "/")) {
            String[] ids = path.substring(EVENTS_PATH.length()).replaceFirst("^/", "").split("/");
            Map<String, String> params = StandInServer.params(exchange);
            if (ids[0].isEmpty()) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> event : events) list.add(withoutTickets(event));
                StandInServer.replyJson(exchange, 200, page("events", list, params));
            } else {
                Map<String, Object> event = event(ids[0]);
                Map<String, Object> ticket = ids.length == 2 && event != null ? ticket(event, ids[1]) : null;
                if (event == null || ids.length > 2 || (ids.length == 2 && ticket == null)) {
                    StandInServer.replyJson(exchange, 404, error(404, "no such event or ticket"));
                } else if (ticket != null) {
                    StandInServer.replyJson(exchange, 200, ticket);
                } else {
                    List<Map<String, Object>> tickets = new ArrayList<Map<String, Object>>();
                    for (Map<String, Object> item : tickets(event)) tickets.add(ticket(event, (String) item.get("code")));
                    Map<String, Object> reply = new LinkedHashMap<String, Object>();
                    reply.put("event", withoutTickets(event));
                    reply.putAll(page("tickets", tickets, params));
                    StandInServer.replyJson(exchange, 200, reply);
                }
            }
        } else {
            StandInServer.replyJson(exchange, 404, error(404, "no such path"));
        }
    }

    @SuppressWarnings("unchecked")
    private void register(HttpExchange exchange) throws IOException {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("json")) {
            fields.putAll(GSON.fromJson(new String(StandInServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), Map.class));
        } else {
            fields.putAll(StandInServer.params(exchange));
        }
        String code = fields.get("code") != null ? fields.get("code").toString() : "";
        Map<String, Object> event = null;
        for (Map<String, Object> candidate : events) {
            if (ticket(candidate, code) != null) event = candidate;
        }
        Object asked = fields.get("event");
        if (event == null || (asked != null && !asked.toString().isEmpty() && !asked.toString().equals(event.get("id")))) {
            StandInServer.replyJson(exchange, 404, error(404, "no such ticket: " + code));
            return;
        }
        String kind = fields.get("type") != null ? fields.get("type").toString() : "entrance";
        if (!kind.equals("entrance") && !kind.equals("exit") && !kind.equals("subevent")) {
            StandInServer.replyJson(exchange, 400, error(400, "unknown type: " + kind));
            return;
        }
        Map<String, Object> subevent = null;
        if (kind.equals("subevent")) {
            Object wanted = fields.get("subevent");
            if (wanted instanceof Map) {
                Map<String, Object> given = (Map<String, Object>) wanted;
                wanted = given.get("eid") != null ? given.get("eid") : given.get("name");
            }
            for (Map<String, Object> candidate : (List<Map<String, Object>>) event.get("subevents")) {
                if (wanted != null && (wanted.equals(candidate.get("eid")) || wanted.equals(candidate.get("name")))) subevent = candidate;
            }
            if (subevent == null) {
                StandInServer.replyJson(exchange, 404, error(404, "no such sub-event: " + wanted));
                return;
            }
        }
        Map<String, Object> registration = new LinkedHashMap<String, Object>();
        registration.put("code", code);
        registration.put("event", event.get("id"));
        registration.put("type", kind);
        if (subevent != null) registration.put("subevent", subevent.get("eid"));
        registration.put("holder", ((Map<String, Object>) ticket(event, code).get("user")).get("complete_name"));
        registration.put("method", exchange.getRequestMethod());
        REGISTRATIONS.add(registration);
        System.out.println("Registration: " + registration);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("code", 200);
        reply.put("registration", registration);
        StandInServer.replyJson(exchange, 200, reply);
    }

    private Map<String, Object> event(String id) {
        for (Map<String, Object> event : events) {
            if (id.equals(event.get("id"))) return event;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> tickets(Map<String, Object> event) {
        return (List<Map<String, Object>>) event.get("tickets");
    }

    /**
     * The event's ticket with that code, with the event's id and its holder as user; null when
     * the event has none.
     */
    private Map<String, Object> ticket(Map<String, Object> event, String code) {
        for (Map<String, Object> item : tickets(event)) {
            if (code.equals(item.get("code"))) {
                Map<String, Object> ticket = new LinkedHashMap<String, Object>(item);
                ticket.remove("holder");
                ticket.put("event", event.get("id"));
                ticket.put("user", holders.get(item.get("holder")));
                return ticket;
            }
        }
        return null;
    }

    private static Map<String, Object> withoutTickets(Map<String, Object> event) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>(event);
        copy.remove("tickets");
        return copy;
    }

    private static Map<String, Object> page(String name, List<Map<String, Object>> items, Map<String, String> params) {
        int start = Math.max(toInt(params.get("start")), 0);
        int limit = toInt(params.get("limit"));
        int end = limit <= 0 ? items.size() : Math.min(items.size(), start + limit);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put(name, start < end ? items.subList(start, end) : new ArrayList<Object>());
        reply.put("start", start);
        reply.put("limit", limit);
        reply.put("total", items.size());
        return reply;
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("code", code);
        reply.put("error", message);
        return reply;
    }
}
