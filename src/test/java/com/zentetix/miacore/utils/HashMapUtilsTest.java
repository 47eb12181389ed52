package com.zentetix.miacore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.internal.LinkedTreeMap;

import org.junit.Test;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class HashMapUtilsTest {

    @Test
    public void mapsAreCopiedIntoHashMaps() {
        LinkedTreeMap<String, Object> linked = new LinkedTreeMap<>();
        linked.put("price", 2.5);
        HashMap<String, Object> copy = HashMapUtils.linkedTreeMapToHashMap(linked);
        linked.put("price", 3.0);
        assertEquals(2.5, copy.get("price"));
        assertNull(HashMapUtils.linkedTreeMapToHashMap(null));

        ConcurrentHashMap<String, String> controller = new ConcurrentHashMap<>();
        controller.put("instance_id", "news");
        assertEquals("news", HashMapUtils.concurrentHashMapToHashMap_StringValued(controller).get("instance_id"));
    }
}
