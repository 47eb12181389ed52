/*
 * Routes messages between the components of one container and tracks when they have all reported
 * ready. Components register with a uid, name, target uid and listener. Once every queued uid has
 * called onComponentReady, the controller listener is notified and the pending list is dropped.
 * Messages go to one uid (dispatchMessage), to all components whose target uid matches
 * (dispatchMessageToAllTargeting), or to the children of a recipient's uid
 * (dispatchMessageToAllChilds). All three need the container to be enabled, and only
 * dispatchMessage can be forced past that with FORCE_ARRIVAL.
 */
package com.zentetix.miacore.components;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.listeners.ComponentListener;
import com.zentetix.miacore.components.listeners.ControllerListener;
import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MIADispatcher implements DispatcherListener {

    private MIABaseContainer miaBaseContainer;
    private ControllerListener controllerListener;
    /**
     * Keyed by exact uid, while lookups scan and compare uids case-insensitively.
     */
    private HashMap<String, MIAComponentInfo> items;
    /**
     * Set to null once the controller has been told all components are ready.
     */
    private ArrayList<String> componentsNotReady;

    public MIADispatcher(MIABaseContainer miaBaseContainer, ControllerListener controllerListener) {
        this.miaBaseContainer = miaBaseContainer;
        this.controllerListener = controllerListener;
        items = new HashMap<>();
        componentsNotReady = new ArrayList<>();
    }

    /**
     * Null uid, name or listener is silently ignored. Registering a uid twice replaces its info
     * but queues it twice as not ready; once all were ready, a late component is not queued.
     */
    public void registerComponent(String uid, String name, String targetUid, ComponentListener componentListener) {
        if (uid != null && name != null && componentListener != null) {
            MIAComponentInfo info = new MIAComponentInfo(uid, name, targetUid, componentListener);
            items.put(uid, info);
            if (componentsNotReady != null) componentsNotReady.add(uid);
        }
    }

    /**
     * Removes the first case-insensitive match and returns at once, so iteration does not continue
     * over the modified map. The pending-ready list is not touched.
     */
    public void unregisterComponent(String uid) {
        if (uid != null && items != null) {
            for (Map.Entry<String, MIAComponentInfo> item : items.entrySet()) {
                if (item.getKey().equalsIgnoreCase(uid)) {
                    items.remove(item.getKey());
                    return;
                }
            }
        }
    }

    public void onComponentReady(String uid) {
        if (uid != null && componentsNotReady != null) {
            // remove drops one occurrence per call, so this loop clears duplicates left by
            // registering a uid twice; matching here is exact, not case-insensitive.
            while (componentsNotReady.contains(uid)) {
                componentsNotReady.remove(uid);
            }

            Logger.onChannel(Channel.DEBUG, "# component \"" + uid + "\" is ready: "
                    + componentsNotReady.size() + " remaining " + ": " + getComponentsNotReadyText());

            // Without a controller listener the list stays non-null, so later registrations keep
            // being queued.
            if (componentsNotReady.size() == 0 && controllerListener != null) {
                controllerListener.onComponentsReady();
                componentsNotReady = null;
            }
        }
    }

    /**
     * Joins the pending uids with commas, for example ["a","b"] gives "a,b".
     */
    private String getComponentsNotReadyText() {
        String ret = "";
        if (componentsNotReady == null || componentsNotReady.size() == 0) return ret;
        for (int i = 0; i < componentsNotReady.size(); i++) {
            if (ret.length() > 0) ret += ",";
            ret += componentsNotReady.get(i);
        }
        return ret;
    }

    @Override
    public Object dispatchMessage(String uid, Object object, String... options) {
        Object ret = null;
        ArrayList<String> optionList = getOptions(options);
        // Returns the reply of the first component whose uid matches case-insensitively, or null
        // for a null uid or object, no components, or a disabled container without FORCE_ARRIVAL.
        if (miaBaseContainer.isEnabled() || optionList.contains(MIADispatcher.Options.FORCE_ARRIVAL)) {
            if (items != null && items.size() != 0) {
                if (uid == null) return ret;
                if (object == null) return ret;
                for (MIAComponentInfo item : items.values()) {
                    if (item != null && item.getUid().equalsIgnoreCase(uid)) {
                        return item.getComponentListener().onMessageReceived(item.getUid(), item.getName(), object);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public Object dispatchMessageToAllTargeting(String uid, Object object, String... options) {
        // Returns null when disabled, empty or given a null uid; otherwise a list, possibly empty,
        // of the non-null replies. Options are not consulted.
        ArrayList<Object> ret = null;
        if (miaBaseContainer.isEnabled()) {
            if (items != null && items.size() != 0) {
                if (uid == null) return ret;
                ret = new ArrayList<>();
                for (MIAComponentInfo item : items.values()) {
                    if (item != null && item.getTargetUid().equalsIgnoreCase(uid)) {
                        Object reply = item.getComponentListener().onMessageReceived(item.getUid(), item.getName(), object);
                        if (reply != null) ret.add(reply);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public Object dispatchMessageToAllChilds(JSONObject recipient, Object object, String... options) {
        ArrayList<Object> ret = null;
        if (miaBaseContainer.isEnabled()) {
            // The recipient needs a "components" array and a uid resolving to a live component; an
            // empty array yields null.
            if (recipient == null || recipient.optJSONArray("components") == null) return ret;
            MIABaseComponent target = miaBaseContainer.getComponentById(recipient.optString("uid"));
            if (target == null) return ret;
            if (recipient.optJSONArray("components").length() > 0) {
                ret = new ArrayList<>();
                for (MIAComponentInfo item : items.values()) {
                    MIABaseComponent current = miaBaseContainer.getComponentById(item.getUid());
                    // A child is any registered component whose parent uid equals the target's
                    // uid, ignoring case.
                    if (current != null && current.onParentUidRequested().equalsIgnoreCase(target.onUidRequested())) {
                        Object objRet = item.getComponentListener().onMessageReceived(item.getUid(), item.getName(), object);
                        if (objRet != null) ret.add(objRet);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Collects the non-null options into a new list; null or empty input gives an empty list.
     */
    public ArrayList<String> getOptions(String... ops) {
        ArrayList<String> options = new ArrayList<>();
        if (ops != null && ops.length > 0) {
            for (int i = 0; i < ops.length; i++) {
                if (ops[i] != null && ops.length > 0) {
                    options.add(ops[i]);
                }
            }
        }
        return options;
    }

    /**
     * Option flag that lets dispatchMessage deliver while the container is disabled.
     */
    public static class Options {
        public static final String FORCE_ARRIVAL = "FORCE_ARRIVAL";
    }
}
