package com.zentetix.miacore.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the app's settings once loaded: the app settings and beacons (in IPConstants) and the
 * list of the app's controllers (screens), which it also stores by instance id in SQLiteHelper.
 */
public class SettingsManager {

    private static SettingsManager instance;

    private final Context context;

    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

    private SettingsManager(Context context) {
        this.context = context;
    }

    public static void createInstance(Context context) {
        instance = new SettingsManager(context);
    }

    /**
     * Null until createInstance has run.
     */
    public static SettingsManager getInstance() {
        return instance;
    }

    /**
     * Takes the settings {"app_settings": {...}, "ibeacons": [{...}], "controllers": [{...}]}. Each
     * value is kept as text; an object or a list as its JSON text (controller_args, for example).
     */
    @SuppressWarnings("unchecked")
    public void load(JSONObject settings) throws JSONException {
        HashMap<String, String> appSettings = toStrings(settings.getJSONObject("app_settings"), new HashMap<String, String>());

        HashMap<String, String>[] beacons = null;
        JSONArray beaconList = settings.optJSONArray("ibeacons");
        if (beaconList != null) {
            beacons = new HashMap[beaconList.length()];
            for (int i = 0; i < beacons.length; i++) {
                beacons[i] = toStrings(beaconList.getJSONObject(i), new HashMap<String, String>());
            }
        }

        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> list = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        JSONArray controllerList = settings.getJSONArray("controllers");
        for (int i = 0; i < controllerList.length(); i++) {
            list.add(toStrings(controllerList.getJSONObject(i), new ConcurrentHashMap<String, String>()));
        }
        SQLiteHelper.getInstance(context).replaceControllers(list);

        controllers = list;
        IPConstants.ibeacons_settings = beacons;
        IPConstants.app_settings = appSettings;
    }

    /**
     * The beacon regions of the settings (the same array as IPConstants.ibeacons_settings).
     */
    public HashMap<String, String>[] getBeaconsSettings() {
        return IPConstants.ibeacons_settings;
    }

    /**
     * The app's controllers in the order of the settings; the live list, empty before loading.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getAllControllers() {
        return controllers;
    }

    private static <M extends Map<String, String>> M toStrings(JSONObject object, M map) throws JSONException {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.get(key).toString());
        }
        return map;
    }
}
