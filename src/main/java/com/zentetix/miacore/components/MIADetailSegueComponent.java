/*
 * A component with no UI that turns incoming messages into activity launches for another
 * controller screen. onMessageReceived reads the MessageModel trigger event: "dispatch_segue" and
 * "segue_perform_with_data" go to dispatchDetailData, "performSegueToContainer" builds an intent
 * from the message's instance_id or controller_class, and "getIntent" returns a prepared Intent
 * without starting it. The launch paths merge in filters from components that target this one
 * (addFilters) and extras from the current activity's intent (copyParameter). They then write the
 * data and a serialized ContextManager into the new intent's extras before NavigationFactory
 * starts it. The loyalty path instead copies the data key by key and saves the container context
 * first.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs the receptor name with seguePerformWithData, which forwards JSON data to
 * dispatchDetailData.
 */
@Receptors(@Receptor({"segue.perform_with_data", "seguePerformWithData"}))
public class MIADetailSegueComponent extends MIABaseComponent {

    // Holds the message of the last performSegueToContainer event; addHashMap writes into this
    // field, so it must be set before that call. dispatchDetailData's parameter of the same name
    // shadows it.
    private JSONObject detailData;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onComponentsReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes; readiness is reported at once because
        // there is no asynchronous setup.
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object data) {
        if (data instanceof MessageModel) {
            MessageModel m = (MessageModel) data;
            String event = m.getTrigger_event();
            Object message = m.getMessage();
            // Both event names share one dispatch, and the Boolean result of dispatchDetailData is
            // returned to the sender; a non-JSON message falls through to the null return.
            if (event.equalsIgnoreCase("dispatch_segue") || event.equalsIgnoreCase("segue_perform_with_data")) {
                if (message != null && message instanceof JSONObject) {
                    return dispatchDetailData((JSONObject) message);
                }
            } else if (event.equalsIgnoreCase("performSegueToContainer")) {
                if (message instanceof JSONObject) {
                    detailData = (JSONObject) message;
                    try {
                        // An empty message is swapped for a new empty object, whose
                        // get("instance_id") below throws JSONException; the catch at the end of
                        // this branch then skips the launch.
                        if (detailData.length() == 0) {
                            detailData = new JSONObject();
                        }
                        // Looks up by instance_id first and falls back to the controller_class
                        // name only when that lookup returns null; a missing instance_id key
                        // throws before the fallback is reached.
                        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), detailData.get("instance_id").toString());
                        if (intent == null) {
                            intent = NavigationFactory.getInstance().getIntentByName(getActivity(), detailData.get("controller_class").toString());
                        }
                        // Merges the intent's existing extras into detailData, overwriting message
                        // keys of the same name, so they are written back to the intent with
                        // everything else further down.
                        addHashMap(Utils.getBundleValues(intent));
                        ContextManager contextManager = ContextManager.getFromIntent(intent);
                        // The context is seeded with detailData before isChild, filters and copied
                        // parameters are added, so those extra keys appear only in the plain
                        // extras.
                        contextManager.addAll(detailData);
                        if (detailData.has("isChild")) {
                            detailData.remove("isChild");
                        }
                        // Whatever isChild value came in, the target always receives true.
                        detailData.put("isChild", true);
                        // Filter collection has its own try so a failing reply does not stop the
                        // launch.
                        try {
                            MessageModel dataSourceDataRequested = new MessageModel();
                            dataSourceDataRequested.setTrigger_event("getFilters");
                            addFilters(detailData, dataSourceDataRequested);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Values from the current activity's intent overwrite same-named message
                        // values, converted to strings.
                        copyParameter(detailData, "legacy_args");
                        copyParameter(detailData, "lat");
                        copyParameter(detailData, "lng");
                        copyParameter(detailData, "context_args");
                        Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(detailData), intent);
                        Utils.copyBundleValue("components_context", contextManager.get().toString(), intent);
                        HashMapUtils.printObjectMap(Utils.getBundleValues(intent));
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (event.equalsIgnoreCase("getIntent")) {
                try {
                    // The target controller comes from this component's own args, not the message;
                    // missing args cause a NullPointerException that the catch turns into a null
                    // return.
                    String cl = getComponent().optJSONObject("args").optString("controller_class");
                    Class<?> clazz = Factory.of(Controller.class).getControllerClass(cl);
                    Intent intent = new Intent(getActivity(), clazz);
                    JSONObject ei = null;
                    // A JSONObject extra_info is modified in place, so the sender's object also
                    // gains isChild and the copied parameters.
                    if (m.getExtra_info() instanceof JSONObject) {
                        ei = (JSONObject) m.getExtra_info();
                    }
                    if (ei == null || ei.length() == 0) {
                        ei = new JSONObject();
                    }

                    ei.put("isChild", true);
                    copyParameter(ei, "legacy_args");
                    copyParameter(ei, "lat");
                    copyParameter(ei, "lng");
                    copyParameter(ei, "context_args");
                    Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(ei), intent);
                    // The intent is handed back to the sender instead of being started here.
                    return intent;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // Returns true only when every step up to the launch request ran without an exception.
    // Controller names containing "loyalty" or "award" in any case, for example
    // "UserAwardsController", are routed to dispatchLoyaltyData instead.
    private boolean dispatchDetailData(JSONObject detailData) {
        boolean dispatched = false;
        try {
            if (detailData == null) detailData = new JSONObject();
            String cl = getComponent().optJSONObject("args").optString("controller_class");
            if (cl.toLowerCase().contains("loyalty") || cl.toLowerCase().contains("award"))
                return dispatchLoyaltyData(detailData);
            Logger.onChannel(Channel.DEBUG, "# MIADetailSegue component will dispatch to : "
                    + cl);
            Class<?> clazz = Factory.of(Controller.class).getControllerClass(cl);
            try {
                MessageModel dataSourceDataRequested = new MessageModel();
                dataSourceDataRequested.setTrigger_event("getFilters");
                addFilters(detailData, dataSourceDataRequested);
            } catch (Exception e) {
                e.printStackTrace();
            }
            copyParameter(detailData, "legacy_args");
            copyParameter(detailData, "lat");
            copyParameter(detailData, "lng");
            copyParameter(detailData, "context_args");
            // request_type is forwarded only on this path, not on performSegueToContainer or
            // getIntent.
            copyParameter(detailData, "request_type");
            Intent intent = new Intent(getActivity(), clazz);
            ContextManager contextManager = ContextManager.getFromIntent(intent);
            contextManager.addAll(detailData);
            Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(detailData), intent);
            // Stays empty when the new intent carries no controller_args, so the comparison below
            // then fails unless the current value is also empty.
            String detailControllerArgs = "";
            try {
                detailControllerArgs = Utils.getBundleValue(intent, "controller_args").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String thisControllerArgs = Utils.getBundleValue(getActivity().getIntent(), "controller_args").toString();
            // When the target would get the same controller_args as the current activity, they are
            // replaced by the settings entry of each active controller whose android_controller
            // equals the requested name or the class's simple name. With several matches, the last
            // one wins. A settings entry lacking one of the read keys throws and aborts the whole
            // dispatch through the outer catch.
            if (detailControllerArgs.equalsIgnoreCase(thisControllerArgs)) {
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> allControllers = SettingsManager.getInstance().getAllControllers();
                boolean matches, active;
                for (ConcurrentHashMap<String, String> controller : allControllers) {
                    matches = controller.get("android_controller").equalsIgnoreCase(cl) || controller.get("android_controller").equalsIgnoreCase(clazz.getSimpleName());
                    active = controller.get("active").equalsIgnoreCase("YES");
                    if (matches && active) {
                        try {
                            JSONObject args_json = new JSONObject(controller.get("controller_args"));
                            // The uniqueid field is dropped before the settings args are written
                            // to the intent.
                            args_json.remove("uniqueid");
                            Utils.copyBundleValue("controller_args", args_json.toString(), intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Written after the bulk copy so these two extras override any same-named keys from
            // detailData.
            Utils.copyBundleValue("isChild", true, intent);
            Utils.copyBundleValue("components_context", contextManager.get().toString(), intent);
            HashMapUtils.printObjectMap(Utils.getBundleValues(intent));
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
            dispatched = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dispatched;
    }

    // Unlike dispatchDetailData, this path neither collects filters nor copies parameters from the
    // current intent. It resolves the target by name, adds every detailData key except
    // controller_args as an individual extra, and adds isChild, the context and
    // user_loyalty_points read from IPConstants.
    private boolean dispatchLoyaltyData(JSONObject detailData) {
        boolean dispatched = false;
        try {
            String cl = getComponent().optJSONObject("args").optString("controller_class");
            Intent intent = NavigationFactory.getInstance().getIntentByName(getActivity(), cl);

            ContextManager contextManager = ContextManager.getFromIntent(intent);
            contextManager.addAll(detailData);

            try {
                String key;
                Object value;
                Iterator<String> keys = detailData.keys();
                while (keys.hasNext()) {
                    key = keys.next();
                    value = detailData.opt(key);
                    if (!key.equalsIgnoreCase("controller_args")) {
                        Utils.copyBundleValue(key, value, intent);
                    }
                }
                Utils.copyBundleValue("components_context", contextManager.get().toString(), intent);
                Utils.copyBundleValue("isChild", true, intent);
                Utils.copyBundleValue("user_loyalty_points", IPConstants.getKeySafely("user_loyalty_points"), intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs outside the inner try, so the container context is saved and the launch
            // attempted even if copying extras failed.
            ContextManager.save(getMiaBaseContainer());
            HashMapUtils.printObjectMap(Utils.getBundleValues(intent));
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
            dispatched = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dispatched;
    }

    // Adds to the data the filters of the components that target this one (their JSONObject
    // replies to the request).
    private void addFilters(JSONObject detailData, MessageModel request) throws JSONException {
        // The dispatcher returns a list of non-null replies, or null, which is ignored. Reply keys
        // overwrite existing and earlier keys; replies come in the dispatcher's map iteration
        // order, so conflicting keys have no defined winner.
        Object replies = getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), request);
        if (replies instanceof List) {
            for (Object reply : (List<?>) replies) {
                if (reply instanceof JSONObject) {
                    for (Iterator<String> keys = ((JSONObject) reply).keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        detailData.put(key, ((JSONObject) reply).opt(key));
                    }
                }
            }
        }
    }

    // Copies one extra of the current activity's intent into detailData as a string, for example a
    // lat of 40.5 becomes "40.5"; absent values leave detailData unchanged and errors are printed
    // and ignored.
    private void copyParameter(JSONObject detailData, String parameter) {
        try {
            Object value_object = Utils.getBundleValue(getActivity().getIntent(),
                    parameter);
            if (value_object != null) {
                String value = value_object.toString();
                detailData.put(parameter, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The boolean result of the dispatch is discarded here.
    private void seguePerformWithData(Object data) {
        if (data != null && data instanceof JSONObject) {
            dispatchDetailData((JSONObject) data);
        }
    }

    // Writes into the detailData field, not a parameter; a null map is ignored, and an entry that
    // put rejects, such as a non-finite number, is skipped alone.
    private void addHashMap(HashMap<String, Object> hm) {
        if (hm != null) {
            for (Map.Entry<String, Object> entry : hm.entrySet()) {
                try {
                    detailData.put(entry.getKey(), entry.getValue());
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
    }
}
