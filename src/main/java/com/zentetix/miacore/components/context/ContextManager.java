package com.zentetix.miacore.components.context;

import android.content.Intent;

import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Reads and stores arguments received from intents.
 */
public class ContextManager
{
    private JSONObject context;

    public ContextManager()
    {
        context = new JSONObject();
    }

    public ContextManager(JSONObject context)
    {
        this.context = context;
    }

    /**
     * Add a new value for a key.
     * @param key Key name
     * @param value Value
     * @return true if added successfully.
     */
    public boolean add(String key, Object value)
    {
        boolean return_value = false;
        try
        {
            // put returns this JSONObject, so the result is true whenever put does not throw, for
            // example on a null key. A null value removes the key.
            if(context.put(key, value) != null)
                return_value = true;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return return_value;
    }

    /**
     * Add all the key value pairs in a JSONObject to the context
     * @param new_context JSONObject holding new context.
     */
    public void addAll(JSONObject new_context)
    {
        if(new_context != null)
        {
            // Existing keys are overwritten, so on a duplicate key the new context wins.
            Iterator<String> keys = new_context.keys();
            while(keys.hasNext())
            {
                String key = keys.next();
                Object value = new_context.opt(key);
                add(key, value);
            }
        }
    }

    /**
     * Remove the value associated with a key
     * @param key Key name to remove.
     * @return true if a value was removed.
     */
    public boolean remove(String key)
    {
        // JSONObject.remove returns the removed value, or null when the key was absent.
        return context.remove(key) != null;
    }

    /**
     * Check if a key is present in the context.
     * @param key Key name to check.
     * @return true if key is present, false otherwise.
     */
    public boolean has(String key)
    {
        return context.has(key);
    }

    /**
     * Clear all stored arguments.
     */
    public void clear()
    {
        // A new object replaces the old one, so a JSONObject returned earlier by get() keeps the
        // old entries.
        context = new JSONObject();
    }

    /**
     * Return context object.
     * @return JSONObject with stored key/values.
     */
    public JSONObject get()
    {
        // This returns the live object, not a copy, so changes to it change the stored context.
        return context;
    }

    /**
     * Static access method to save arguments provided to MIABaseContainer to its intent.
     * @param container MIABaseContainer to save.
     */
    public static void save(MIABaseContainer container)
    {
        if(container != null)
        {
            // The container must have a non-null activity, or this throws.
            saveToIntent(container, container.getActivity().getIntent());
        }
    }

    /**
     * Static access method to load arguments provided to MIABaseContainer from its intent.
     * @param container MIABaseContainer to load from.
     */
    public static void load(MIABaseContainer container)
    {
        if(container != null)
        {
            loadFromIntent(container, container.getActivity().getIntent());
        }
    }

    /**
     * From a MIABaseContainer object, save UI context information and store it to an intent.
     * @param container MIABaseContainer to load arguments.
     * @param intent Intent to store arguments to.
     */
    public static void saveToIntent(MIABaseContainer container, Intent intent)
    {
        if(container != null)
        {
            // The whole context is stored as one JSON string under "components_context", which
            // getFromIntent parses back.
            String context_string = container.getContextManager().get().toString();
            Utils.copyBundleValue("components_context", context_string, intent);
        }
    }

    /**
     * Get a ContextManager instance with the parameters stored in the intent.
     * @param intent Intent with parameters
     * @return ContextManager instance with the components context and controller arguments.
     */
    public static ContextManager getFromIntent(Intent intent)
    {
        ContextManager contextManager = new ContextManager();
        // components_context is read first and controller_args second, so a key present in both
        // ends up with the controller_args value.
        injectIntentKey(intent, "components_context", contextManager);
        injectIntentKey(intent, "controller_args", contextManager);
        return contextManager;
    }

    /**
     * From an intent, reads the stored parameters and applies them to a MIABaseContainer
     * @param container MIABaseContainer to apply.
     * @param intent Intent providing parameters.
     */
    private static void loadFromIntent(MIABaseContainer container, Intent intent)
    {
        if(container != null)
        {
            container.setContextManager(getFromIntent(intent));
        }
    }

    private static void injectIntentKey(Intent intent, String key, ContextManager contextManager)
    {
        if(intent != null && key != null && contextManager != null)
        {
            // The stored value may be of any type. Only its toString() form is parsed as JSON.
            Object contextObject = Utils.getBundleValue(intent, key);
            if(contextObject != null)
            {
                String contextString = contextObject.toString();
                if(contextString != null)
                {
                    //Check if contextString is a valid JSONObject.
                    try
                    {
                        JSONObject contextJSONObject = new JSONObject(contextString);
                        contextManager.addAll(contextJSONObject);
                    }
                    catch (Throwable t){ }
                }
            }
        }
    }
}
