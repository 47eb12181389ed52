/*
 * Holds filter values for one datasource component and triggers its reloads. onCreate reads
 * datasource_uid and output_filter_name from the args and registers with the dispatcher together
 * with datasource_uid. Messages answer "getFilters" and "adapter.get_filter_name", and turn
 * "adapter.did_perform" or "setValue" into parameter-list messages sent to the datasource. The
 * receptors replace the stored filters, may fire onEmitData, and then call reloadDSExternally on
 * the datasource.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({"filter.perform", "filterPerform"}),
        @Receptor({"filter.perform_filters", "filterPerformFilters"}),
        @Receptor({"filter.perform_from_event", "filterPerformFromEvent"})
})
@Signals(
        @Signal({"filter.emitData", "onEmitData"})
)
public class MIADataSourceFilter extends MIABaseComponent {
    // Null until a receptor sets it; "getFilters" returns it as it is.
    JSONObject filters;
    String datasource_uid;
    // Used as the key of both filters and setValue's pair; optString gives "" when absent.
    String output_filter_name;


    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        this.datasource_uid = getComponent().optJSONObject("args").optString("datasource_uid");
        this.output_filter_name = getComponent().optJSONObject("args").optString("output_filter_name");

        // Passes this component's uid and name together with datasource_uid to the dispatcher.
        getMiaBaseContainer().getDispatcher().registerComponent(onUidRequested(), onNameRequested(), datasource_uid, this);

        componentIsReady();
    }


    @Override
    public void onComponentsReady() {
        //Ready
    }


    @Override
    public Object onMessageReceived(String senderId, String senderName, Object msgReceived) {
        MessageModel msgModel = new MessageModel();
        Object output = null;

        // Anything that is not a MessageModel is replaced by an empty model.
        if (msgReceived instanceof MessageModel) {
            msgModel = (MessageModel) msgReceived;

        }

        String event = msgModel.getTrigger_event();

        // The returned value is the reply to the sender; unmatched events return null.
        if (event.equalsIgnoreCase("getFilters")) {
            output = filters;
        } else if (event.equalsIgnoreCase("adapter.get_filter_name")) {
            output = this.output_filter_name;
        } else if (event.equalsIgnoreCase("adapter.did_perform")) {
            Logger.onChannel(Channel.DEBUG, "# CATEGORY FILTERED. MIADataSourceFilter, with id : " + getComponent().optString("uid") + ", will filter this request (instanceid=" + getMiaBaseContainer().getInstanceId() + ")");
            // A single pair is wrapped in a one-item list and sent as "filterDataWithArgs".
            if (msgModel.getMessage() != null && msgModel.getMessage() instanceof BasicNameValuePair) {
                BasicNameValuePair value = (BasicNameValuePair) msgModel.getMessage();

                ArrayList<BasicNameValuePair> params = new ArrayList<>();

                params.add(value);

                MessageModel datasourceOutputMessage = new MessageModel(params, null, "filterDataWithArgs");
                getDispatcher().dispatchMessage(this.datasource_uid, datasourceOutputMessage);


            }
        } else if (event.equalsIgnoreCase("setValue")) {
            if (msgModel.getMessage() != null) {
                ArrayList<BasicNameValuePair> params = new ArrayList<>();

                Logger.onChannel(Channel.DEBUG, "# ENCODED STRING WILL BE : " + msgModel.getMessage().toString());
                // Example: output_filter_name "category" and message 12 give the pair ("category",
                // "12"), sent as "performDismissFromContainer".
                params.add(new BasicNameValuePair(this.output_filter_name, msgModel.getMessage().toString()));

                MessageModel datasourceOutputMessage = new MessageModel(params, null, "performDismissFromContainer");
                getDispatcher().dispatchMessage(this.datasource_uid, datasourceOutputMessage);


            }
        }

        return output;
    }

    private void filterPerform(Object object) {
        if (object != null) {
            // Previous filters are discarded. Example: name "category" and object "books" give
            // {"category":"books"}.
            try {
                filters = new JSONObject();
                filters.put(this.output_filter_name, object);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            // filters was just assigned, so this check always passes; if put failed, the empty
            // object is still emitted.
            if (filters != null) {
                //EMITIMOS LA SEÑAL QUE INDICA QUE TENEMOS LOS FILTROS y COMO USARLOS
                this.fireSignal("onEmitData", filters);
            }
            //FILTRO HACIENDO RELOAD DE DS
            reloadDataSource();
        }
    }

    private void filterPerformFilters(Object object) {
        if (object != null && object instanceof JSONObject) {
            filters = (JSONObject) object;

            //EMITIMOS LA SEÑAL QUE INDICA QUE TENEMOS LOS FILTROS y COMO USARLOS
            this.fireSignal("onEmitData", filters);

            //FILTRO HACIENDO RELOAD DE DS
            reloadDataSource();
        }
    }

    // Unlike filterPerformFilters, this fires no signal and only reloads.
    private void filterPerformFromEvent(Object object) {
        if (object != null && object instanceof JSONObject) {
            filters = (JSONObject) object;

            //FILTRO HACIENDO RELOAD DE DS
            reloadDataSource();
        }
    }

    private void reloadDataSource() {
        // A missing component skips the reload; the cast expects the component at datasource_uid
        // to be an MIADataSource.
        MIADataSource dataSource = (MIADataSource) getMiaBaseContainer().getComponentById(this.datasource_uid);
        if (dataSource != null) {
            dataSource.reloadDSExternally();
        }
    }

}
