package com.zentetix.miacore.attendances;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.zentetix.miacore.api.content.ApiUtils;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.attendances.data.AttendanceData;
import com.zentetix.miacore.attendances.data.AttendanceStore;
import com.zentetix.miacore.attendances.data.ServiceInfo;
import com.zentetix.miacore.attendances.errors.AttendancesServiceBadCredentialsError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceInvalidDataError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceNetworkUnreachableError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceNotFoundError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceUnauthorizedError;
import com.zentetix.miacore.attendances.listeners.RegistrationPushListener;
import com.zentetix.miacore.attendances.listeners.ServiceStartedListener;
import com.zentetix.miacore.attendances.listeners.StateChangedListener;
import com.zentetix.miacore.core.SessionProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attendance service, one shared instance started with the app. It fetches events and tickets
 * for the attendance components, with the session token, and keeps the last ones fetched
 * (AttendanceStore), so that it answers a lookup from that copy when the server cannot be reached.
 * Registrations pushed to it are queued and sent in order to the endpoint, method and headers that
 * MIAAttendanceRegistrar sets; those made offline wait and are sent when the server answers again.
 * Its sync state goes to its StateChangedListeners. Replies, push results and states come on the
 * main thread.
 */
public class MIAAttendancesService {

    /**
     * How long the paused sync waits before trying the server again.
     */
    private static final long RETRY_MILLIS = 30000;

    /**
     * The header that carries the session token, as "Bearer token".
     */
    private static final String TOKEN_HEADER = "Authorization";

    private static MIAAttendancesService service;

    private final Context context;
    private final AttendanceStore store;
    private final RequestQueue queue;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StateChangedListener> stateListeners = new CopyOnWriteArrayList<StateChangedListener>();

    /**
     * The registrations pushed and not yet answered, by their id in the queue.
     */
    private final Map<Long, Pending> pending = new LinkedHashMap<Long, Pending>();

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            sync();
        }
    };

    private ServiceInfo.State state = ServiceInfo.State.IDLE;
    private boolean sending;

    private String endpoint;
    private String method;
    private JSONObject headers;

    private static class Pending {
        final JSONObject registration;
        final RegistrationPushListener listener;

        Pending(JSONObject registration, RegistrationPushListener listener) {
            this.registration = registration;
            this.listener = listener;
        }
    }

    private MIAAttendancesService(Context context) {
        this.context = context;
        this.store = new AttendanceStore(context);
        this.queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        this.queue.start();
    }

    public static boolean isServiceRunning() {
        return service != null;
    }

    /**
     * Starts the shared instance (stopping one already running, as a new process would not have
     * it), which sends the registrations an earlier run left queued; then tells the listener,
     * which may be null.
     */
    public static void startService(Context context, ServiceStartedListener listener) {
        if (service != null) {
            service.stop();
            service = null;
        }
        try {
            service = new MIAAttendancesService(context.getApplicationContext());
            service.sync();
        } catch (Exception e) {
            e.printStackTrace();
            service = null;
            if (listener != null) listener.onStartError();
            return;
        }
        if (listener != null) listener.onStartSuccess();
    }

    /**
     * The shared instance, null before it is started.
     */
    public static MIAAttendancesService getService() {
        return service;
    }

    /**
     * The URL registrations are sent to.
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * The HTTP verb registrations are sent with (GET when it names none); POST, PUT and PATCH
     * send the registration as a JSON body, the others as query parameters.
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * The headers registrations are sent with (null: none but the token).
     */
    public void setHeaders(JSONObject headers) {
        this.headers = headers;
    }

    public void addStateListener(StateChangedListener listener) {
        stateListeners.add(listener);
        listener.onChanged(state);
    }

    public void removeStateListener(StateChangedListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Requests the url (method null: GET; headers, fields as the body and params as the query may
     * be null; encoding null: UTF-8) and answers with the reply's body, whose tickets are narrowed
     * to those that match data's query (by code or holder's name). What the reply holds is kept;
     * when the server cannot be reached, the kept copy answers for data (paged as the url says).
     * A failure is an AttendancesService*Error, or any other server reply as it came.
     */
    public void call(final AttendanceData data, Method method, String encoding, final String url, Object headers, Object fields, Object params, final Response response) {
        send(method != null ? method : Method.GET, encoding, url, headers, fields, params, new Response() {
            @Override
            public void onSuccess(Object values) {
                JSONObject body = ((JSONObject) values).optJSONObject("body");
                keep(data, body);
                // The server answers: send what waits.
                sync();
                response.onSuccess(narrow(body, data.getQuery()));
            }

            @Override
            public void onError(Object error) {
                Object failure = failureOf(error);
                if (failure instanceof AttendancesServiceNetworkUnreachableError) {
                    if (!sending) pause();
                    Object copy = copy(data, url);
                    if (copy instanceof JSONObject) {
                        response.onSuccess(narrow((JSONObject) copy, data.getQuery()));
                        return;
                    }
                    if (copy != null) failure = copy;
                }
                response.onError(failure);
            }
        });
    }

    /**
     * Queues the registration (a JSON object, or the code of a ticket) and sends the queue. The
     * listener hears whether the server took it, or, while the server cannot be reached, whether
     * the kept copy knows its ticket (then it waits in the queue).
     */
    public void push(Object registration, RegistrationPushListener listener) {
        JSONObject body = registration instanceof JSONObject ? (JSONObject) registration : new JSONObject();
        try {
            if (!(registration instanceof JSONObject)) body.put("code", String.valueOf(registration));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (endpoint == null) {
            listener.onPushedWithError();
            return;
        }
        pending.put(store.queue(endpoint, method, headers, body), new Pending(body, listener));
        if (state == ServiceInfo.State.PAUSED) {
            pause();
            answerOffline();
        } else {
            sync();
        }
    }

    /**
     * Sends the oldest queued registration, then the next, until none is left (IDLE), the server
     * cannot be reached (PAUSED, retried later) or refuses the token (FATAL). A registration the
     * server refuses otherwise is dropped.
     */
    private void sync() {
        if (sending) return;
        handler.removeCallbacks(retry);
        final AttendanceStore.Registration next = store.next();
        if (next == null) {
            setState(ServiceInfo.State.IDLE);
            return;
        }
        sending = true;
        setState(ServiceInfo.State.RUNNING);
        Method method = Method.GET;
        for (Method m : Method.values()) if (m.name().equalsIgnoreCase(next.method)) method = m;
        boolean inBody = method == Method.POST || method == Method.PUT || method == Method.PATCH;
        send(method, null, inBody ? next.endpoint : withQuery(next.endpoint, next.registration), next.headers, inBody ? next.registration : null, null, new Response() {
            @Override
            public void onSuccess(Object values) {
                sending = false;
                store.remove(next.id);
                Pending pushed = pending.remove(next.id);
                if (pushed != null) pushed.listener.onPushedCorrectly();
                sync();
            }

            @Override
            public void onError(Object error) {
                sending = false;
                Object failure = failureOf(error);
                int code = failure instanceof JSONObject ? ((JSONObject) failure).optInt("code") : 0;
                if (failure instanceof AttendancesServiceUnauthorizedError || failure instanceof AttendancesServiceBadCredentialsError) {
                    setState(ServiceInfo.State.FATAL);
                    for (Map.Entry<Long, Pending> refused : answered()) {
                        store.remove(refused.getKey());
                        refused.getValue().listener.onPushedWithError();
                    }
                } else if (failure instanceof AttendancesServiceNetworkUnreachableError || failure instanceof AttendancesServiceInvalidDataError || code >= 500) {
                    pause();
                    answerOffline();
                } else {
                    store.remove(next.id);
                    Pending refused = pending.remove(next.id);
                    if (refused != null) refused.listener.onPushedWithError();
                    sync();
                }
            }
        });
    }

    /**
     * PAUSED, trying again later if anything is queued.
     */
    private void pause() {
        setState(ServiceInfo.State.PAUSED);
        handler.removeCallbacks(retry);
        if (store.next() != null) handler.postDelayed(retry, RETRY_MILLIS);
    }

    /**
     * Answers the pushed registrations while the server cannot be reached: those of a ticket the
     * copy knows wait in the queue, the others are dropped as errors.
     */
    private void answerOffline() {
        for (Map.Entry<Long, Pending> waiting : answered()) {
            JSONObject registration = waiting.getValue().registration;
            String event = registration.optString("event", null);
            if (store.getTicket(event != null && event.length() > 0 ? event : null, registration.optString("code")) != null) {
                waiting.getValue().listener.onPushedCorrectly();
            } else {
                store.remove(waiting.getKey());
                waiting.getValue().listener.onPushedWithError();
            }
        }
    }

    /**
     * The pending registrations, no longer pending.
     */
    private List<Map.Entry<Long, Pending>> answered() {
        List<Map.Entry<Long, Pending>> result = new ArrayList<Map.Entry<Long, Pending>>(pending.entrySet());
        pending.clear();
        return result;
    }

    private void setState(ServiceInfo.State state) {
        if (this.state == state) return;
        this.state = state;
        for (StateChangedListener listener : stateListeners) listener.onChanged(state);
    }

    private void stop() {
        handler.removeCallbacks(retry);
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(com.android.volley.Request<?> request) {
                return true;
            }
        });
        queue.stop();
        store.close();
        setState(ServiceInfo.State.STOPPED);
        stateListeners.clear();
    }

    private void send(Method method, String encoding, String url, Object headers, Object body, Object query, Response response) {
        JSONObject all = new JSONObject();
        try {
            if (headers instanceof JSONObject) all = new JSONObject(headers.toString());
            String token = SessionProvider.getSessionToken(context);
            if (token.length() > 0 && !all.has(TOKEN_HEADER)) all.put(TOKEN_HEADER, "Bearer " + token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(new Request(method.getValue(), encoding, url, null, all, body, query, response) {
            @Override
            public void deliverError(VolleyError error) {
                // A server that does not answer in time is out of reach too.
                super.deliverError(error instanceof TimeoutError ? new NoConnectionError(error) : error);
            }
        });
    }

    /**
     * The error class of a failed request: no connection, 401, 403, 404 or an unreadable reply;
     * any other reply as it came.
     */
    private static Object failureOf(Object error) {
        if (error instanceof NoConnectionError) return new AttendancesServiceNetworkUnreachableError("the server cannot be reached");
        if (error == null) return new AttendancesServiceInvalidDataError("the reply cannot be read");
        int code = error instanceof JSONObject ? ((JSONObject) error).optInt("code") : 0;
        if (code == 401) return new AttendancesServiceUnauthorizedError("no session token");
        if (code == 403) return new AttendancesServiceBadCredentialsError("the session token was refused");
        if (code == 404) return new AttendancesServiceNotFoundError("not found");
        return error;
    }

    /**
     * Keeps what the reply holds: a list of events, an event with its tickets, or a ticket.
     */
    private void keep(AttendanceData data, JSONObject body) {
        if (body == null) return;
        JSONArray events = body.optJSONArray("events");
        JSONObject event = body.optJSONObject("event");
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {
                JSONObject item = events.optJSONObject(i);
                if (item != null) store.putEvent(item.optString("id"), item);
            }
        } else if (event != null) {
            String id = event.optString("id", data.getEvent());
            store.putEvent(id, event);
            JSONArray tickets = body.optJSONArray("tickets");
            for (int i = 0; tickets != null && i < tickets.length(); i++) {
                JSONObject ticket = tickets.optJSONObject(i);
                if (ticket != null) store.putTicket(id, ticket);
            }
        } else if (data.getTicket() != null) {
            store.putTicket(body.optString("event", data.getEvent()), body);
        }
    }

    /**
     * The kept copy's answer, in the server's shape: the ticket, the event with its tickets or
     * the events; a not-found error when the copy lacks the event, null when it lacks the ticket
     * (which the server may know) or has no events at all.
     */
    private Object copy(AttendanceData data, String url) {
        try {
            if (data.getTicket() != null) return store.getTicket(data.getEvent(), data.getTicket());
            Map<String, String> paging = ApiUtils.getParamsFromFullUrl(url);
            int start = toInt(paging.get("start"));
            int limit = toInt(paging.get("limit"));
            JSONObject answer = new JSONObject();
            List<JSONObject> items;
            if (data.getEvent() == null) {
                items = store.getEvents();
                if (items.isEmpty()) return null;
                answer.put("events", page(items, start, limit));
            } else {
                JSONObject event = store.getEvent(data.getEvent());
                if (event == null) return new AttendancesServiceNotFoundError("no event " + data.getEvent() + " offline");
                items = store.getTickets(data.getEvent());
                answer.put("event", event).put("tickets", page(items, start, limit));
            }
            return answer.put("start", start).put("limit", limit).put("total", items.size());
        } catch (JSONException e) {
            return new AttendancesServiceInvalidDataError(e.getMessage());
        }
    }

    /**
     * The reply with its tickets narrowed to those whose code or holder's name contains the
     * query, ignoring case (all of them for a null query).
     */
    private static JSONObject narrow(JSONObject reply, String query) {
        JSONArray tickets = reply != null ? reply.optJSONArray("tickets") : null;
        if (query == null || tickets == null) return reply;
        JSONArray matching = new JSONArray();
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = tickets.optJSONObject(i);
            JSONObject user = ticket != null ? ticket.optJSONObject("user") : null;
            String text = ticket == null ? "" : ticket.optString("code") + " " + (user != null ? user.optString("name") + " " + user.optString("complete_name") : "");
            if (text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) matching.put(ticket);
        }
        try {
            reply.put("tickets", matching).put("total", matching.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reply;
    }

    /**
     * The items from start, at most limit of them (all for a limit of 0).
     */
    private static JSONArray page(List<JSONObject> items, int start, int limit) {
        JSONArray result = new JSONArray();
        for (int i = Math.max(start, 0); i < items.size() && (limit <= 0 || i < start + limit); i++) result.put(items.get(i));
        return result;
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The url with the registration's values as its query.
     */
    private static String withQuery(String url, JSONObject registration) {
        StringBuilder query = new StringBuilder();
        try {
            for (Iterator<String> keys = registration.keys(); keys.hasNext(); ) {
                String key = keys.next();
                query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(registration.optString(key), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
    }
}
