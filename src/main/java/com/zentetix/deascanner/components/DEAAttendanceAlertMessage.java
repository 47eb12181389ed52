package com.zentetix.deascanner.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.deascanner.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * Component composing attendance alert messages.
 * Receptors:
 * - "r_entrance"         case entrance
 * - "r_exit"             case exit
 * - "r_subevent"         case subevent
 * Signals:
 * - "s_message"           string to show
 */
@Receptors(
    {
        // Each receptor pairs a name with a method name, so renaming the private handlers below
        // breaks the mapping.
        @Receptor({"r_entrance", "onEntrance"}),
        @Receptor({"r_exit", "onExit"}),
        @Receptor({"r_subevent", "onSubEvent"})
    }
)
@Signals(
    @Signal({"s_message", "message"})
)
public class DEAAttendanceAlertMessage extends MIABaseComponent {
    // No UI: this component only turns incoming receptor calls into the "message" signal.
    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String sender, String tag, Object data) {
        return null;
    }

    /**
     * Receptor
     * Manage entrance case, compose and send message to the user
     * @param data receptor data, can be null
     */
    private void onEntrance(Object data) {
        // The name comes from the context JSON; getName yields "" if the context or its user
        // fields are missing.
        String name = getName(getMiaBaseContainer().getContextManager().get());
        String event = getEvent();
        String message;
        // Logged-in messages take the event name and the user name; logged-out ones take only the
        // name.
        if(SessionProvider.haveLoginToken(getContext())){
            message = getResources().getString(R.string.entrance_logged,event,name);
        } else {
            message = getResources().getString(R.string.entrance_not_logged,name);
        }

        // Must match the second entry of the @Signal declaration ("message"), which is exported as
        // "s_message".
        fireSignal("message",message);
    }

    /**
     * Receptor
     * Manage exit case, compose and send message to the user
     * @param data receptor data, can be null
     */
    private void onExit(Object data) {
        String name = getName(getMiaBaseContainer().getContextManager().get());
        String event = getEvent();
        String message;
        if(SessionProvider.haveLoginToken(getContext())){
            message = getResources().getString(R.string.exit_logged,event,name);
        } else {
            message = getResources().getString(R.string.exit_not_logged,name);
        }
        fireSignal("message",message);
    }

    /**
     * Receptor
     * Manage subevent case, compose and send message to the user
     * @param data receptor data, can be JSONObject
     */
    private void onSubEvent(Object data) {
        String event = getEvent();
        String subevent = getSubEvent(data);
        String message;
        String name;
        if(SessionProvider.haveLoginToken(getContext())) {
            name = getName(getMiaBaseContainer().getContextManager().get());
            message = getResources().getString(R.string.subevent_logged, event, subevent, name);
        } else {
            // Data that is not a JSONObject becomes null, which makes getName return "" and
            // triggers the context fallback below.
            name = getName(data!=null && data instanceof JSONObject ? (JSONObject)data : null);

            if(name==null || name.length()==0)
                name = getName(getMiaBaseContainer().getContextManager().get()); // if not exists get name from context (known beforehand)
            message = getResources().getString(R.string.subevent_not_logged, subevent, name);
        }

        fireSignal("message",message);
    }


    /**
     * Retrieve user name from {user : complete_name} or {user : name} or {name : ...}
     * @param json JSONObject
     * @return name retrieved, empty string if it is not possible to retrieve the name.
     */
    private String getName(JSONObject json){
        // Tries user.complete_name, then user.name, then top-level name. Any failure, including
        // null json, falls through to the next case. It returns "" when none gives a value.
        String name = "";
        try {
            // case is {user : complete_name}
            name = json.optJSONObject("user").optString("complete_name");
            if(name==null || name.length()==0)
                throw new Exception();
        } catch (Exception e) {
            try{
                // case is {user : name}
                name = json.optJSONObject("user").optString("name");
                if(name==null || name.length()==0)
                    throw new Exception();
            } catch (Exception e2) {
                try {
                    // case is {name : ...}
                    name = json.optString("name");
                } catch (Exception e3){
                    e.printStackTrace();
                    e2.printStackTrace();
                    e3.printStackTrace();
                }
            }
        }
        return name;
    }

    // Event name from the context's "event" object; "" if the context or that object is missing.
    private String getEvent(){
        String event = "";
        try {
            event = getMiaBaseContainer().getContextManager().get().optJSONObject("event").optString("name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return event;
    }

    // "name" takes precedence over "eid". Null data, non-JSONObject data or neither key present
    // all return "".
    private String getSubEvent(Object data){
        String sub_event = "";
        try {
            if(((JSONObject) data).has("name") && ((JSONObject) data).optString("name",null)!=null){
                sub_event = ((JSONObject) data).optString("name","");
            } else if(((JSONObject) data).has("eid") && ((JSONObject) data).optString("eid",null)!=null){
                sub_event = ((JSONObject) data).optString("eid","");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sub_event;
    }
}
