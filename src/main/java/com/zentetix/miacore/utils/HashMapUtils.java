package com.zentetix.miacore.utils;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map converters (null in, null out; shallow copies) and a map printer for the debug log.
 */
public class HashMapUtils {

    public static HashMap<String, Object> linkedTreeMapToHashMap(LinkedTreeMap<String, Object> map) {
        return map != null ? new HashMap<>(map) : null;
    }

    public static HashMap<String, String> concurrentHashMapToHashMap_StringValued(ConcurrentHashMap<String, String> map) {
        return map != null ? new HashMap<>(map) : null;
    }

    /**
     * Logs each entry as "key : value" on the debug channel.
     */
    public static void printObjectMap(HashMap<String, Object> map) {
        if (map == null) return;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Logger.onChannel(Channel.DEBUG, entry.getKey() + " : " + entry.getValue());
        }
    }
}
