/*
 * Supplies a recycler view's header row as a component that has no UI of its own. The listener
 * builds one JSON item from the component's "args": a fixed marker id, title and type; the
 * resolved "data.text"; the image; every squid-valued data entry; and the height. During onCreate
 * that item is wrapped into a one-element "data" model with the bindings and turned into an
 * MIADataProvider. After componentIsReady, onComponentsReady sends the provider to the parent
 * component under the "listHeaderDataProvider" event. The parent can also ask for this component,
 * or for the raw header text, through messages.
 */
package com.zentetix.miacore.components.recycler;

import android.os.Bundle;

import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.RecyclerViewHeaderListener;
import com.zentetix.miacore.components.models.MessageModel;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIARecyclerViewHeaderComponent extends MIABaseComponent {

    /**
     * Written into the header item as its "type" and "title".
     */
    public static final String type = "header";
    public static final String title = "recycler_header_item";

    private MIADataProvider dataProvider;

    /**
     * Written as the item's "uniqueid"; MIARecyclerViewLayoutManager compares against it to give
     * the header the full row width.
     */
    public static final String unique_id = "456123";

    @Override
    public boolean hasUI() {
        return false;
    }

    /**
     * Each stage of the item is built in its own try block, so a missing "args" or "data" drops
     * only that stage's keys and keeps the ones already added.
     */
    private RecyclerViewHeaderListener recyclerViewHeaderListener = new RecyclerViewHeaderListener() {
        @Override
        public JSONObject onRecyclerViewHeaderTargetRequested() {
            JSONObject item = new JSONObject();
            try {
                item.put("uniqueid", unique_id);
                item.put("title", title);
                item.put("type", type);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            try {
                // When "args" or "data" is missing, the chained call throws, the exception is
                // caught below, and no "text" key is added.
                String text = getComponent().optJSONObject("args").optJSONObject("data").optString("text");
                // Squid text is first resolved through the activity. If that returns the text
                // unchanged (ignoring case), the container is tried, and its result is used only
                // when it is non-empty and differs; otherwise the raw text stays.
                if (text != null && MIASquid.isSquid(text)) {
                    String squid_text = MIASquid.get(getActivity(), text);
                    if (text.equalsIgnoreCase(squid_text)) {
                        squid_text = MIASquid.getContext(getMiaBaseContainer(), text);
                        if (squid_text != null && squid_text.length() > 0 && !text.equalsIgnoreCase(squid_text)) {
                            text = squid_text;
                        }
                    } else {
                        text = squid_text;
                    }
                }
                item.put("text", text);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // optString yields an empty string when "image" is absent, so the key is still
                // written.
                item.put("image", getComponent().optJSONObject("args").optJSONObject("data").optString("image"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only squid values are copied here, resolved as for "text". A result that parses as a
            // JSON object is stored as an object and anything else as a string, overwriting any
            // earlier key of the same name.
            try {
                JSONObject data = getComponent().optJSONObject("args").optJSONObject("data");
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String val = null;
                    if (data.opt(key) != null) {
                        val = data.opt(key).toString();
                    }
                    if (val != null && MIASquid.isSquid(val)) {
                        String squid_text = MIASquid.get(getActivity(), val);
                        if (val.equalsIgnoreCase(squid_text)) {
                            squid_text = MIASquid.getContext(getMiaBaseContainer(), val);
                            if (squid_text != null && squid_text.length() > 0 && !val.equalsIgnoreCase(squid_text)) {
                                val = squid_text;
                            }
                        } else {
                            val = squid_text;
                        }
                        try {
                            JSONObject valJSONObject = new JSONObject(val);
                            item.put(key, valJSONObject);
                        } catch (Exception e) {
                            item.put(key, val);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The null fallback means "height" is added only when "args" holds it, and always
                // as a string.
                String height = getComponent().optJSONObject("args").optString("height", null);
                if (height != null) {
                    item.put("height", height);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return item;
        }
    };

    public RecyclerViewHeaderListener getRecyclerViewHeaderListener() {
        return recyclerViewHeaderListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Unlike the listener, this chain is not guarded, so a component without "args" throws
        // here.
        JSONArray bindings = getComponent().optJSONObject("args").optJSONArray("bindings");
        JSONArray data_ = new JSONArray();
        JSONObject dataModel = new JSONObject();
        // The model's "data" array holds exactly one entry, the header item built by the listener.
        data_.put(recyclerViewHeaderListener.onRecyclerViewHeaderTargetRequested());
        try {
            dataModel.put("data", data_);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        try {
            dataModel.put("bindings", bindings);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        dataProvider = new MIADataProvider(getActivity(), dataModel, bindings, getComponent(), getRules(), true);
        // Signalled only after dataProvider is assigned, because onComponentsReady sends that
        // provider to the parent.
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        MessageModel listHeaderDataProvider = new MessageModel();
        listHeaderDataProvider.setTrigger_event("listHeaderDataProvider");
        listHeaderDataProvider.setExtra_info(dataProvider);
        String parentUID = onParentUidRequested();
        // The parent receives the provider as the message's extra info and is found through
        // onParentUidRequested.
        getDispatcher().dispatchMessage(parentUID, listHeaderDataProvider, MIADispatcher.Options.FORCE_ARRIVAL);
    }

    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {
        Object result = null;
        MessageModel request = new MessageModel();
        // A message that is not a MessageModel is handled as a blank MessageModel.
        if (message instanceof MessageModel) {
            request = (MessageModel) message;
        }

        String trigger_event = request.getTrigger_event();
        // The reply wraps this component itself, which gives the caller access to
        // getRecyclerViewHeaderListener.
        if (trigger_event.equalsIgnoreCase("buildRecyclerViewHeader")) {
            MessageModel model = new MessageModel();
            model.setExtra_info(this);
            result = model;
        } else if (trigger_event.equalsIgnoreCase("onRequestArgsDataText")) {
            // Returns the unresolved "data.text"; the squid resolution applies only to the built
            // item.
            return getComponent().optJSONObject("args").optJSONObject("data").optString("text");
        }
        // Null for any other trigger event.
        return result;
    }
}
