package com.zentetix.miacore.junctions;

import com.zentetix.miacore.components.base.MIABaseComponent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIAJunctionProcessor {

    public MIAJunctionProcessor(){}

    //-------------------------------------------------------------------------------------------------------------------------------
    /**
     * Collega i componenti tra loro, a partire da una lista di Junctions.
     * Le singole juntions vengono validate one by one e poi processate.
     * */
    public void linkJunctions(JSONArray junctions, ArrayList<MIABaseComponent> components){

        // There is nothing to link when either list is null or empty.
        if(junctions == null || components == null || junctions.length() == 0 || components.size() == 0)
            return;

        for(int i = 0; i < junctions.length(); i++){
            // An entry that is not a JSON object comes back null here and fails validation. It is
            // skipped and the loop carries on.
            JSONObject junction = junctions.optJSONObject(i);

            if(isJunctionValid(junction)){
                MIABaseComponent sender = getSender(junction, components);
                MIABaseComponent receiver = getReceiver(junction, components);

                // A junction naming an unknown sender or receiver, or a signal or receptor id the
                // component lacks, is skipped without any error.
                if(sender != null && receiver != null){
                    Signal.Runtime signal = getSignal(junction, sender);
                    Receptor.Runtime receptor = getReceptor(junction, receiver);

                    if(signal != null && receptor != null){
                        // Linking the same junction twice adds the receptor twice, so it then
                        // fires twice and needs two unlink calls to be fully removed.
                        signal.addReceptorExpl(receptor);
                    }
                }
            }
        }
    }
    //-------------------------------------------------------------------------------------------------------------------------------
    /**
     * Scollega o sblocca delle Junctions già presenti (utile ad esempio nel caso in cui si voglia
     * scollegare un receptor o un receiver da un componente che abbia già effettuato la junction)
     * */
    public void unlinkJunctions(JSONArray junctions, ArrayList<MIABaseComponent> components){

        if(junctions == null || components == null || junctions.length() == 0 || components.size() == 0)
            return;

        for(int i = 0; i < junctions.length(); i++){
            JSONObject junction = junctions.optJSONObject(i);

            if(isJunctionValid(junction)){
                MIABaseComponent sender = getSender(junction, components);
                MIABaseComponent receiver = getReceiver(junction, components);

                if(sender != null && receiver != null){
                    Signal.Runtime signal = getSignal(junction, sender);
                    Receptor.Runtime receptor = getReceptor(junction, receiver);

                    if(signal != null && receptor != null){
                        // Only one occurrence of the receptor is removed. A junction linked twice
                        // is still linked once after a single unlink.
                        signal.removeReceptorExpl(receptor);
                    }
                }
            }
        }
    }
    //-------------------------------------------------------------------------------------------------------------------------------
    public boolean isJunctionValid(JSONObject junction){

        // A junction is usable only when all four keys are present: sender, signal, receiver and
        // receptor. Their values are not checked further here.
        return junction != null
                && junction.optString("sender", null) != null
                && junction.optString("signal", null) != null
                && junction.optString("receiver", null) != null
                && junction.optString("receptor", null) != null;
    }
    //-------------------------------------------------------------------------------------------------------------------------------
    /**
     * Dato un array di componenti, ricerca il componente la cui Uid corrisponde a quello di sender in una junction json
     * */
    private MIABaseComponent getSender(JSONObject junction, ArrayList<MIABaseComponent> components){

        // Validation is repeated so that this helper also returns null for an incomplete junction
        // when it is called on its own.
        if(this.isJunctionValid(junction)){

            Iterator<MIABaseComponent> iterator = components.iterator();
            while(iterator.hasNext()){
                MIABaseComponent component = iterator.next();
                // Uids match ignoring case. When several components share a uid, the first one in
                // list order wins. onUidRequested must not return null for a non-null component.
                if(component != null && component.onUidRequested().equalsIgnoreCase(junction.optString("sender"))){
                    return component;
                }
            }
        }

        return null;
    }
    //-------------------------------------------------------------------------------------------------------------------------------
    /**
     * Dato un array di componenti, ricerca il componente la cui Uid corrisponde a quello di receiver in una junction json
     * */
    private MIABaseComponent getReceiver(JSONObject junction, ArrayList<MIABaseComponent> components){

        if(this.isJunctionValid(junction)){

            Iterator<MIABaseComponent> iterator = components.iterator();
            while(iterator.hasNext()){
                MIABaseComponent component = iterator.next();
                if(component != null && component.onUidRequested().equalsIgnoreCase(junction.optString("receiver"))){
                    return component;
                }
            }
        }

        return null;
    }
    //-------------------------------------------------------------------------------------------------------------------------------
    /**
     * Dato un componente, ricerca il signal explicitness il cui id corrisponde a quello di signal in una junction json
     * */
    private Signal.Runtime getSignal(JSONObject junction, MIABaseComponent component){

        if(this.isJunctionValid(junction) && component != null){
            return component.getSignalExplById(junction.optString("signal"));
        }

        return null;
    }
    //-------------------------------------------------------------------------------------------------------------------------------
    /**
     * Dato un componente, ricerca il receptor explicitness il cui id corrisponde a quello di receptor in una junction json
     * */
    private Receptor.Runtime getReceptor(JSONObject junction, MIABaseComponent component){

        if(this.isJunctionValid(junction) && component != null){
            return component.getReceptorExplById(junction.optString("receptor"));
        }

        return null;
    }
    //-------------------------------------------------------------------------------------------------------------------------------
}
