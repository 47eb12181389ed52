/*
 * Keeps the user's favorites in FavoritesStorage and publishes them to other components through
 * signals and an optional recycler list. onCreate reads configuration from the component's args,
 * resolves the sibling components by id and builds the storage. Reads go through updateFavorites,
 * which caches the list in data; updateList emits it at once and again about half a second later
 * through a main-thread handler. Receptors toggle, delete or look up favorites. onResume and
 * paged-navigation re-enable refresh the list only after onComponentsReady has run once.
 */
package com.zentetix.miacore.components.favorites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataSource;
import com.zentetix.miacore.components.MIADetailSegueComponent;
import com.zentetix.miacore.components.MIANoDataViewComponent;
import com.zentetix.miacore.components.MIASegueToInstanceComponent;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.MIARecyclerViewComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.ReceptorNotImplementedException;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Favorites component. It provides the current favorites specified by the user. A storage_path and a uniqueness_field
 * should be specified to save the list.
 */
@Receptors({
        // The second string in each entry matches the name of a private method in this class that
        // takes one Object value.
        @Receptor({"update_list", "updateList"}),
        @Receptor({"fav.emit_faves_dictionaries", "emitDictionaries"}),
        @Receptor({"fav.perform_action", "performAction"}),
        @Receptor({"fav.delete_item_at_index", "deleteItemAt"}),
        @Receptor({"fav.action_from_content", "actionFromContent"}),
        @Receptor({"r_contains_id", "onContainsId"})
})
@Signals({
        // The second string in each entry is the name this class passes to fireSignal.
        @Signal({"fav.container_did_load", "onDidLoad"}),
        @Signal({"fav.data_saved", "onDataSaved"}),
        @Signal({"fav.faves", "onFaves"}),
        @Signal({"fav.dictionaries", "onDictionaries"}),
        @Signal({"s_queried_fave", "onQueriedFave"}),
        @Signal({"s_updated", "onUpdated"})
})
public class MIAFavorites extends MIABaseComponent
{
    // Args default to empty strings or 0, so a key that cannot be read leaves a usable value.
    private String list_component_id = "";
    private String data_source_id = "";
    private String behaviour = "";
    private String no_result_director_id = "";
    private String fave_removed_message = "";
    private String uniqueness_field = "";
    private int save_action_tag = 0;
    private String fave_saved_message = "";

    private String detail_segue_id = "";
    private String storage_path = "";
    private int segue_to_instance_id = 0;

    private MIARecyclerViewComponent miaRecyclerViewComponent;
    private MIADataSource miaDataSource;
    private MIANoDataViewComponent miaNoDataViewComponent;
    private MIADetailSegueComponent miaDetailSegueComponent;
    private MIASegueToInstanceComponent miaSegueToInstanceComponent;
    private boolean alreadyStarted;

    // Cached favorites as read by updateFavorites. Null stands both for not loaded yet and for an
    // empty list.
    private JSONArray data = null;

    private FavoritesStorage favoritesStorage;

    // Main-looper handler and a reusable runnable that emits onDictionaries with whatever data
    // holds when the runnable runs, not when it was posted.
    private Handler handler;
    private Runnable runnable;

    public MIAFavorites()
    {
        super();
        data = null;
        alreadyStarted = false;
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                fireSignal("onDictionaries", data);
            }
        };
    }

    @Override
    public boolean hasUI()
    {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Each arg is read in its own try. If args is absent, optJSONObject returns null and the
        // call throws, which only leaves that field at its default.
        try {
            list_component_id = (getComponent().optJSONObject("args").optString("list_component_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            data_source_id = (getComponent().optJSONObject("args").optString("data_source_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            behaviour = (getComponent().optJSONObject("args").optString("behaviour"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            no_result_director_id = (getComponent().optJSONObject("args").optString("no_result_director_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            fave_removed_message = (getComponent().optJSONObject("args").optString("fave_removed_message"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            uniqueness_field = (getComponent().optJSONObject("args").optString("uniqueness_field"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Numeric args are parsed as float and truncated, so "3.0" gives 3 and "3.9" gives 3.
            // An empty or non-numeric string throws and keeps 0.
            save_action_tag = ((int) Float.parseFloat(getComponent().optJSONObject("args").optString("save_action_tag")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            fave_saved_message = (getComponent().optJSONObject("args").optString("fave_saved_message"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            detail_segue_id = (getComponent().optJSONObject("args").optString("detail_segue_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Persistence specific args
        try {
            storage_path = (getComponent().optJSONObject("args").optString("storage_path"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Segue To instance ID.
        try {
            segue_to_instance_id = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("segue_to_instance_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reset so the resume hooks wait for onComponentsReady again after a re-create.
        alreadyStarted = false;
        // Sibling components are looked up only after all ids are read; a blank id still goes
        // through getComponentById.
        miaRecyclerViewComponent = (MIARecyclerViewComponent) getMiaBaseContainer().getComponentById(list_component_id);
        miaDataSource = (MIADataSource) getMiaBaseContainer().getComponentById(data_source_id);
        miaNoDataViewComponent = (MIANoDataViewComponent) getMiaBaseContainer().getComponentById(no_result_director_id);
        miaDetailSegueComponent = (MIADetailSegueComponent) getMiaBaseContainer().getComponentById(detail_segue_id);
        // The numeric id is looked up as its decimal string, so the default 0 looks for a
        // component with id "0".
        miaSegueToInstanceComponent = (MIASegueToInstanceComponent) getMiaBaseContainer().getComponentById(segue_to_instance_id + "");

        // Storage needs the path and uniqueness field read above, so it is created only after
        // parsing.
        favoritesStorage = new FavoritesStorage(this.getContext(),storage_path,uniqueness_field);

        //Component is ready to begin.
        componentIsReady();

        // onDidLoad fires after componentIsReady, with no payload.
        fireSignal("onDidLoad", null);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Loads the cache before any components-ready refresh; only onUpdated fires here, not
        // onFaves.
        updateFavorites();
    }

    @Override
    public Object onMessageReceived(String requester_uid, String message_name, Object message)
    {
        MessageModel message_model = new MessageModel();
        // Any other message type is replaced by an empty MessageModel before its trigger event is
        // read.
        if (message instanceof MessageModel)
        {
            message_model = (MessageModel) message;
        }

        String message_id = message_model.getTrigger_event();
        // removeFav needs the unique id as a String in extra info. The cache is reloaded straight
        // from storage, without the empty-to-null step of updateFavorites.
        if (message_id.equalsIgnoreCase("removeFav"))
        {
            if (message_model.getExtra_info() != null && message_model.getExtra_info() instanceof String)
            {
                String uniqueid = message_model.getExtra_info().toString();
                favoritesStorage.removeFavoriteById(uniqueid);
                data = favoritesStorage.getFavorites();
            }

        }
        else if (message_id.equalsIgnoreCase("isFavorites"))
        {
            // isFavorites answers with the literal "YES"; every other case returns null.
            return "YES";
        }

        return null;
    }

    @Override
    public void onEnabledFromPagedNavigation()
    {
        super.onEnabledFromPagedNavigation();
        // Refreshes only once onComponentsReady has set alreadyStarted; before that, this hook
        // adds nothing.
        if(alreadyStarted)
        {
            onComponentsReady();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(alreadyStarted)
        {
            onComponentsReady();
        }
    }

    @Override
    public void onComponentsReady()
    {
        updateList(null);

        // Fresh data is pushed into the list unless behaviour is "passive" in any letter case.
        // When there are no favorites, null is passed on as is.
        if(miaRecyclerViewComponent != null && !behaviour.equalsIgnoreCase("passive"))
        {
            miaRecyclerViewComponent.setDataExternally(data);
        }
        alreadyStarted = true;
    }

    //Aux methods
    private void updateFavorites()
    {
        try
        {
            data = favoritesStorage.getFavorites();
            // An empty array becomes null, so listeners see one value for no favorites. If reading
            // throws, data keeps its previous value and onUpdated still fires.
            if (data != null && data.length() == 0)
                data = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        fireSignal("onUpdated", null);
    }

    //Receptor methods
    private void updateList(Object value)
    {
        updateFavorites();
        fireSignal("onFaves", data);
        // Each call posts another delayed onDictionaries, so two quick calls emit twice. The
        // payload is data at the moment the runnable runs.
        handler.postDelayed(runnable, 500);
    }

    private void emitDictionaries(Object value)
    {
        updateFavorites();
        // Same refresh as updateList, but without the immediate onFaves signal.
        handler.postDelayed(runnable, 500);
    }

    private void performAction(Object value)
    {
        // This receptor always throws ReceptorNotImplementedException naming this class.
        throw new ReceptorNotImplementedException(this.getClass().getSimpleName(), "performAction");
    }

    private void actionFromContent(Object value)
    {
        if(value != null && value instanceof JSONObject)
        {
            JSONObject content = (JSONObject) value;
            // Toggles by the value of the uniqueness field; content without it, or with an empty
            // one, is ignored. A stored id is removed and any other is added. data is not
            // refreshed here.
            if(content.optString(uniqueness_field).length() > 0)
            {
                boolean removeFave = favoritesStorage.isFavoriteById(content.optString(uniqueness_field));
                if (removeFave)
                {
                    favoritesStorage.removeFavoriteById(content.optString(uniqueness_field));
                    onRemoved(content);
                }
                else
                {
                    favoritesStorage.addFavorite(content);
                    onAdded(content);
                }
            }
        }
    }

    private void deleteItemAt(Object value)
    {
        if(value != null)
        {
            if(value instanceof Integer)
            {
                // The Integer is turned into an int through its string form. A negative index
                // returns before updateList, while an index past the end removes nothing but still
                // refreshes.
                int position = Integer.parseInt(value + "");
                if(position < 0)
                    return;
                if (data != null && data.length() > position)
                {
                    favoritesStorage.removeFavoriteByObject(data.optJSONObject(position));
                }
            }
            else if(value instanceof JSONObject)
            {
                JSONObject valueJSON = (JSONObject) value;
                // A JSONObject is removed by matching the object itself in storage. Any other
                // value type removes nothing but still refreshes and re-emits.
                favoritesStorage.removeFavoriteByObject(valueJSON);
            }
            updateList(value);
        }
    }

    private void onContainsId(Object value)
    {
        if(value != null && value instanceof String)
        {
            // Looks up the favorite for a String id and sends the result on s_queried_fave;
            // non-String values fire nothing.
            String aux = value.toString();
            JSONObject auxJSON = favoritesStorage.getFavoriteById(aux);
            fireSignal("onQueriedFave", auxJSON);
        }
    }

    private void onAdded(final JSONObject content)
    {
        // The dialog is built and shown on the UI thread through runOnUiThread.
        this.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String localizedMessage = StringUtils.localizeRaw(getContext(), fave_saved_message);

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(localizedMessage);
                dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // These signals fire only when the user taps OK: first s_queried_fave,
                        // then fav.data_saved, both carrying the added content.
                        fireSignal("onQueriedFave", content);
                        fireSignal("onDataSaved",content);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    private void onRemoved(final JSONObject content)
    {
        this.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String localizedMessage = StringUtils.localizeRaw(getContext(), fave_removed_message);

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(localizedMessage);
                dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // After a removal only s_queried_fave fires, with null rather than the
                        // removed content.
                        fireSignal("onQueriedFave", null);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }
}
