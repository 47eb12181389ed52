/*
 * Requests attendance tickets from a remote API through the attendances service and reports the
 * outcome as signals. onCreate sets the endpoint parts, HTTP method, paging values and headers
 * from defaults, each overridden by the component's "args" JSON. The r_event_id receptor only
 * stores the event id. r_get and r_filter_query store their value and then start a request. call
 * builds the URL, picks the HTTP method, fires willBegin and hands an AttendanceData description
 * to the service. The response fires result or error, and then didEnd. The event id is read when a
 * request is built, so it must arrive before the receptor that triggers the request.
 */
package com.zentetix.miacore.components.attendances;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.api.content.ApiUtils;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.attendances.MIAAttendancesService;
import com.zentetix.miacore.attendances.data.AttendanceData;
import com.zentetix.miacore.attendances.data.Quantity;
import com.zentetix.miacore.attendances.data.Type;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Receptors({@Receptor({"r_get", "onGet"}), @Receptor({"r_event_id", "onEventId"}), @Receptor({"r_filter_query", "onFilterQuery"})})
@Signals({@Signal({"s_will_begin", "willBegin"}), @Signal({"s_did_end", "didEnd"}), @Signal({"s_result", "result"}), @Signal({"s_err", "error"})})
public class MIAAttendanceTickets extends MIABaseComponent {
  private String scheme;
  private String host;
  private String method;
  private String path;
  // Start and limit stay strings and are appended as they are to the query of a list request.
  private String start;
  private String limit;

  private String event;
  private String ticket;
  private String filterQuery;
  private JSONObject headers;
  @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.scheme = "https";
        this.host = "api.service.example";
        this.method = "GET";
        this.path = "/v3/events";
        this.start = "0";
        this.limit = "0";
        this.headers = new JSONObject();
        // Each setting is read in its own try, so a missing "args" object, which throws a
        // NullPointerException, keeps that default and does not stop the other settings from
        // loading.
        try {
            this.scheme = getComponent().optJSONObject("args").optString("scheme", this.scheme);
        } catch (Exception e) {

            e.printStackTrace();
        }
        try
        {
            this.host = getComponent().optJSONObject("args").optString("host", this.host);
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }
        try {
            this.method = getComponent().optJSONObject("args").optString("method", this.method);
        } catch (Exception e) {

            e.printStackTrace();
        }
        try {

            // The path comes from the "basePath" key, not "path".
            this.path = getComponent().optJSONObject("args").optString("basePath", this.path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try
        {
            this.start = getComponent().optJSONObject("args").optString("start", this.start);
        } catch (Exception e) {

            e.printStackTrace();
        }
        try {
            this.limit = getComponent().optJSONObject("args").optString("limit", this.limit);
        } catch (Exception e) {

            e.printStackTrace();
        }

        try
        {
            this.headers = getComponent().optJSONObject("args").optJSONObject("headers");
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }

        setRetainInstance(true);

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        return null;
    }

    // A null or non-string value clears the ticket, which turns the request into a paged list of
    // all tickets. The filter is passed as null here even if one was stored.
    private void onGet(Object object) {
        if (object == null) this.ticket = null;
        else if (!(object instanceof String)) this.ticket = null;
        else this.ticket = object.toString();

        call(this.ticket, null);
    }

    // Only stores the id; the next request built by onGet or onFilterQuery places it in the path.
    private void onEventId(Object object) {
        if (object == null) this.event = null;
        else if (!(object instanceof String)) this.event = null;
        else this.event = object.toString();
    }

    // The request reuses whatever ticket the last r_get left, so it asks for one ticket or for the
    // list, with the filter attached.
    private void onFilterQuery(Object object) {
        if (object == null) this.filterQuery = null;
        else if (!(object instanceof String)) this.filterQuery = null;
        else this.filterQuery = object.toString();

        call(this.ticket, this.filterQuery);
    }

    private void call(String ticket, String filterQuery) {
        String endpoint = scheme.concat("://").concat(this.host).concat(this.path);
        if(this.event != null) endpoint = endpoint.concat("/" + event);

        if(ticket == null) {
          // The separator is chosen by looking at the configured path, not the built endpoint: "?"
          // if the path has none, nothing if it ends in "?", otherwise "&". The defaults with
          // event 42 give ".../v3/events/42?start=0&limit=0".
          endpoint = endpoint.concat((path.contains("?") ? path.endsWith("?") ? "" : "&" : "?")).concat("start=" + start + "&limit=" + limit);
        } else {
          // A ticket "7" with event 42 gives ".../v3/events/42/7", with no paging query.
          endpoint = endpoint.concat("/" + ticket);
        }

        Method method = null;

        // The configured method name is matched case-insensitively against the Method constants,
        // so "get" selects GET. If no constant matches, method stays null.
        for(Method m : Method.values()) if(m.name().equalsIgnoreCase(this.method)) method = m;

        fireSignal("willBegin", null);

        // ALL is used only when both ticket and filter are null; a filter without a ticket still
        // counts as SINGLE.
        AttendanceData data = new AttendanceData(Type.TICKETS, (ticket == null && filterQuery == null ? Quantity.ALL : Quantity.SINGLE), event, ticket, filterQuery);

        // The headers are passed through ApiUtils.squidResolve with this component's context
        // before the call.
        MIAAttendancesService.getService().call(data, method, null, endpoint, ApiUtils.squidResolve(getContext(), headers), null, null, new Response() {
            @Override public void onSuccess(Object object) {
              // didEnd always follows the outcome signal, so its receptors run after the result or
              // error receptors.
              fireSignal("result", object);
              fireSignal("didEnd", object);
            }

            @Override public void onError(Object object) {
              fireSignal("error", object);
              fireSignal("didEnd", object);
            }
        });
    }
}
