/*
 * Exposes the host container's ContextManager to other components. onCreate reads "context_key"
 * from the args and caches the container's manager. "emit" fires the whole context, and
 * "add_item_context" merges a JSONObject or HashMap into the container's manager and refreshes the
 * cache. "set_context_key" changes the key that "object_from_key" looks up and fires as onValue.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.HashMap;

import org.json.JSONObject;

@Receptors({
        @Receptor({"emit", "contextEmit"}),
        @Receptor({"add_item_context", "addToContext"}),
        @Receptor({"set_context_key", "setContextKey"}),
        @Receptor({"object_from_key", "objectFromKey"})})
@Signals({
        @Signal({"context", "onContext"}),
        @Signal({"value", "onValue"})
})
public class MIAContextComponent extends MIABaseComponent {
    // Null until onCreate fetches it; after each addToContext it is a new manager built from the
    // container's merged data.
    private ContextManager context_manager = null;
    // "" by default; set to null by setContextKey(null), which silences objectFromKey.
    private String context_key = "";

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        try {
            // A missing "args" object throws, which is caught and printed, and the key stays "".
            this.context_key = this.getComponent().optJSONObject("args").optString("context_key");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.context_manager = this.getMiaBaseContainer().getContextManager();
        } catch (Exception e) {
            e.printStackTrace();
        }

        componentIsReady();
    }


    @Override
    public Object onMessageReceived(String senderId, String senderName, Object msgReceived) {
        return null;
    }

    @Override
    public void onComponentsReady() {

    }

    private void contextEmit(Object params) {
        // A null context fires nothing.
        if (this.context_manager.get() != null) {
            fireSignal("onContext", this.context_manager.get());
        }
    }

    private void addToContext(Object params) {
        ContextManager context_temp = this.getMiaBaseContainer().getContextManager();
        // Other parameter types leave the context unchanged, but it is still set back on the
        // container.
        if (params instanceof JSONObject) {
            context_temp.addAll((JSONObject) params);
        } else if (params instanceof HashMap) {
            context_temp.addAll(JSONUtils.HashMapToJSONObject((HashMap) params));
        }

        //Set new context to this container
        getMiaBaseContainer().setContextManager(context_temp);
        // The cache is rebuilt from the merged data so that later emits and lookups see the
        // additions.
        this.context_manager = new ContextManager(context_temp.get());
    }

    private void setContextKey(Object params) {
        this.context_key = params != null ? params.toString() : null;
    }

    private void objectFromKey(Object params) {
        // With a null key, nothing is fired.
        if (this.context_key != null) {
            // opt returns null for a missing key, and a null context gives null, so onValue can
            // carry null.
            Object val = this.context_manager.get() != null ? this.context_manager.get().opt(this.context_key) : null;
            fireSignal("onValue", val);
        }
    }

}
