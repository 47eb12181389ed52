package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.api.MIAApiService;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads data from the server for the components of its container: a GET of args.url with the
 * query args.params, the filters of the components that target it (their reply to "getFilters")
 * and the filter values last sent to it ("filterDataWithArgs", "performDismissFromContainer",
 * name/value pairs). It loads once all components are ready and again on each filter or reload.
 * A list's next page is a GET of the link the list gives (its rows' "next", with the query in
 * it).
 * <p>
 * Receptors: r_reload, r_load_more (a next page's link). Signals: s_data (the body of the server's
 * reply), s_more_data (that of a next page), s_error (its error).
 */
@Receptors({
        @Receptor({"r_reload", "reload"}),
        @Receptor({"r_load_more", "loadMore"})
})
@Signals({
        @Signal({"s_data", "onData"}),
        @Signal({"s_more_data", "onMoreData"}),
        @Signal({"s_error", "onError"})
})
public class MIADataSource extends MIABaseComponent {

    private final JSONObject filterArgs = new JSONObject();

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        reloadDSExternally();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        if (message instanceof MessageModel && (((MessageModel) message).getTrigger_event().equalsIgnoreCase("filterDataWithArgs")
                || ((MessageModel) message).getTrigger_event().equalsIgnoreCase("performDismissFromContainer"))
                && ((MessageModel) message).getMessage() instanceof List) {
            for (Object pair : (List<?>) ((MessageModel) message).getMessage()) {
                if (pair instanceof BasicNameValuePair) {
                    put(filterArgs, ((BasicNameValuePair) pair).getName(), ((BasicNameValuePair) pair).getValue());
                }
            }
            reloadDSExternally();
        }
        return null;
    }

    private void reload(Object value) {
        reloadDSExternally();
    }

    private void loadMore(Object link) {
        if (link instanceof String && ((String) link).length() > 0) get((String) link, null, "onMoreData");
    }

    /**
     * Loads the data again with the current filters.
     */
    public void reloadDSExternally() {
        JSONObject args = getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args") : new JSONObject();
        JSONObject query = new JSONObject();
        merge(query, args.optJSONObject("params"));
        Object replies = getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), new MessageModel(null, null, "getFilters"));
        if (replies instanceof List) {
            for (Object reply : (List<?>) replies) {
                if (reply instanceof JSONObject) merge(query, (JSONObject) reply);
            }
        }
        merge(query, filterArgs);
        get(args.optString("url"), query, "onData");
    }

    /**
     * A GET of url with the query; the body of the reply goes out on the signal.
     */
    private void get(String url, JSONObject query, final String signal) {
        if (MIAApiService.getService() == null) {
            fireSignal("onError", null);
            return;
        }
        MIAApiService.getService().call(new Request(Method.GET.getValue(), null, url, null, null, null, query, new Response() {
            @Override
            public void onSuccess(Object values) {
                fireSignal(signal, values instanceof JSONObject ? ((JSONObject) values).opt("body") : values);
            }

            @Override
            public void onError(Object error) {
                fireSignal("onError", error);
            }
        }));
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (from == null) return;
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(into, key, from.opt(key));
        }
    }

    private static void put(JSONObject into, String key, Object value) {
        try {
            into.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
