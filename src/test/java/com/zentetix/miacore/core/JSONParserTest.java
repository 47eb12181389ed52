/*
 * Pins down the types JSONParser returns for untyped JSON, which callers have to cast to: nested
 * objects come back as Gson LinkedTreeMap, arrays as ArrayList, and numbers as Double even when
 * written as integers, so 200 reads as 200.0. It also checks that encode writes a string map as
 * compact JSON.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.internal.LinkedTreeMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class JSONParserTest {

    @Test
    public void untypedJsonGivesLinkedTreeMapsListsAndDoubles() {
        JSONParser parser = JSONParser.getInstance();
        // Only the top level takes the requested HashMap class; the nested cart object is a
        // LinkedTreeMap.
        HashMap<?, ?> reply = parser.parse("{\"code\":200,\"cart\":{\"items\":[{\"qty\":\"2\"}]}}", HashMap.class);
        assertEquals(200.0, reply.get("code"));
        Map<?, ?> cart = (LinkedTreeMap<?, ?>) reply.get("cart");
        assertTrue(cart.get("items") instanceof ArrayList);
        assertTrue(((List<?>) cart.get("items")).get(0) instanceof LinkedTreeMap);

        LinkedTreeMap<?, ?> args = parser.parse("{\"page\":1}", LinkedTreeMap.class);
        assertEquals(1.0, args.get("page"));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", "7");
        assertEquals("{\"id\":\"7\"}", parser.encode(params));
    }
}
