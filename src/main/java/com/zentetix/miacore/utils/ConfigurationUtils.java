/*
 * Finds a controller's instance id and JSON configuration from the extras of an Android Intent or
 * from a stored controller row, and picks which controller, if any, to show at startup. The
 * configuration comes from the controller_args extra when that parses, otherwise from the
 * SQLiteHelper row found by instance id. Each getConfiguration result passes through parse, which
 * strips a "parent." prefix from split-view container names. getStartUpControllerInstanceId reads
 * each stored row's start_up_execution settings and keeps a per-controller counter in ObjectStore
 * for controllers shown only once.
 */
package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.Intent;

import com.zentetix.miacore.core.SQLiteHelper;
import com.zentetix.miacore.objectstore.ObjectStore;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationUtils {
    /**
     * Prefers the controller_instance_id extra and falls back to instance_id; an empty string
     * counts as absent, so with both empty or missing, or with no intent or extras, the result is
     * null.
     */
    public static String getInstanceId(Intent intent) {
        String controller_instance_id = null, instance_id = null;

        try {
            controller_instance_id = intent != null && intent.getExtras() != null ? intent.getExtras().getString("controller_instance_id") : null;
            instance_id = intent != null && intent.getExtras() != null ? intent.getExtras().getString("instance_id") : null;
            if (controller_instance_id == null || controller_instance_id.equalsIgnoreCase("") || (controller_instance_id.length() <= 0)) {
                if (instance_id == null || instance_id.equalsIgnoreCase("") || (instance_id.length() <= 0)) {
                    controller_instance_id = null;
                } else {
                    controller_instance_id = instance_id;
                }
            }
        } catch (Exception e) {
            controller_instance_id = null;
        }

        return controller_instance_id;
    }

    public static JSONObject getContext(Intent intent) {
        JSONObject contextObject = null;
        String controller_context = null;

        try {
            controller_context = intent != null && intent.getExtras() != null ? intent.getExtras().getString("controller_context") : null;
            // Any exception here, such as one from malformed text, ends in an empty object, so
            // this method never returns null.
            contextObject = new JSONObject(controller_context);
        } catch (Exception e) {
            contextObject = new JSONObject();
        }

        return contextObject;
    }

    public static JSONObject getConfiguration(Intent intent, Context context) {
        JSONObject configurationObject = null;
        String configuration = null;
        String instance_id = getInstanceId(intent);

        try {
            // A non-empty "instance_id" extra replaces the id from getInstanceId; without one,
            // the id from "controller_instance_id" stays.
            String extra = intent.getExtras().getString("instance_id");
            if (extra != null && extra.length() > 0) instance_id = extra;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A null intent or missing extras throws here; the catch logs it and leaves
            // configuration null, so the database fallback below is tried.
            configuration = intent.getExtras().getString("controller_args");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (configuration != null) {
            try {
                configurationObject = new JSONObject(configuration);
            } catch (JSONException je) {
                je.printStackTrace();
                configurationObject = null;
            }
        }

        // The database fallback runs only when the extra gave nothing usable; a row without
        // controller_args, or with text that fails to parse, gives an empty object.
        if (configurationObject == null && instance_id != null) {
            SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(context);
            ConcurrentHashMap<String, String> controller = sqLiteHelper.getControllerByInstanceId(instance_id);

            try {
                configurationObject = new JSONObject(controller.get("controller_args"));
            } catch (Exception e) {
                e.printStackTrace();
                configurationObject = new JSONObject();
            }
        }

        if (configurationObject == null) {
            configurationObject = new JSONObject();
        }

        //parse config components because of wrong inputs
        configurationObject = parse(configurationObject);

        return configurationObject;
    }

    public static JSONObject getConfiguration(ConcurrentHashMap<String, String> controller) {
        JSONObject configurationObject = null;

        try {

            String configuration = controller.get("controller_args");

            // Missing args become an empty string, which JSONObject rejects, so the result is null
            // and parse passes that null through; callers must handle a null result.
            if (configuration == null) {
                configuration = "";
            }

            configurationObject = new JSONObject(configuration);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
            configurationObject = null;
        }

        //parse config components because of wrong inputs
        configurationObject = parse(configurationObject);

        return configurationObject;
    }

    public static JSONObject parse(JSONObject configurationObject) {

        try {

            // A null object, or one with no components array, throws here and is caught, so the
            // input comes back unchanged.
            JSONArray componentsJsonArray = configurationObject.optJSONArray("components");

            //loop trough all components of controller
            for (int i = 0; i < componentsJsonArray.length(); i++) {

                JSONObject component = componentsJsonArray.optJSONObject(i);

                // Only the first mia.split_view component is rewritten, in place, and the method
                // returns right after it; for example "parent.left" becomes "left", and a missing
                // container name is stored as an empty string.
                if (component.optString("name").equalsIgnoreCase("mia.split_view")) {

                    //background split view
                    component.optJSONObject("args").put("background_container", component.optJSONObject("args").optString("background_container", "").replace("parent.", ""));
                    //foreground split view
                    component.optJSONObject("args").put("foreground_container", component.optJSONObject("args").optString("foreground_container", "").replace("parent.", ""));

                    return configurationObject;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return configurationObject;
    }

    public static String getStartUpControllerInstanceId(Context context, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> allConfigurations) {
        if (allConfigurations == null) {
            return null;
        }

        if (allConfigurations.size() == 0) {
            return null;
        }

        // Rows are checked in list order and the first that qualifies wins, so the order decides
        // between several startup controllers.
        for (ConcurrentHashMap<String, String> controller : allConfigurations) {

            if (controller == null) {
                continue;
            }

            JSONObject configurationJsonObject = getConfiguration(controller);

            if (configurationJsonObject == null) {
                continue;
            }

            if (!configurationJsonObject.has("start_up_execution") || configurationJsonObject.opt("start_up_execution") == null) {
                continue;
            }

            JSONObject start_up_execution = configurationJsonObject.optJSONObject("start_up_execution");

            if (!start_up_execution.has("show_on_load") || start_up_execution.opt("show_on_load") == null) {
                continue;
            }

            // Parsed as a float and then truncated, so "1", "1.0" and "1.9" all enable the show
            // while "0.5" truncates to 0 and is skipped; text that is not a number throws
            // NumberFormatException out of this method.
            int show_on_load = (int) Float.parseFloat(start_up_execution.optString("show_on_load"));

            if (show_on_load == 0) {
                continue;
            }

            if (!start_up_execution.has("show_frequency") || start_up_execution.opt("show_frequency") == null) {
                continue;
            }

            String show_frequency = start_up_execution.optString("show_frequency");

            if (show_frequency.length() == 0 || show_frequency.equalsIgnoreCase("")) {
                continue;
            }

            // "always" returns the id on every call, "once" checks the counter below, and any
            // other frequency skips the row.
            if (show_frequency.equalsIgnoreCase("always")) {
                if (controller.get("instance_id") != null) {
                    return controller.get("instance_id");
                }
            } else if (show_frequency.equalsIgnoreCase("once")) {
                int times = 0;

                int requiredTimes = 1;

                ObjectStore objectStore = new ObjectStore(context);

                if (controller.get("instance_id") == null) {
                    continue;
                }

                // The counter key is the instance id followed by _executed_on_startup_times. On
                // the first call it is absent, so times goes from 0 to 1 and is stored; later
                // calls find 1 and skip this controller.
                if (objectStore.contains(controller.get("instance_id") + "_executed_on_startup_times")) {
                    times = objectStore.get(controller.get("instance_id") + "_executed_on_startup_times", Integer.class);
                }

                if (times < requiredTimes) {
                    objectStore.store(controller.get("instance_id") + "_executed_on_startup_times", ++times);
                    return controller.get("instance_id");
                }
            }
        }

        return null;
    }
}
