/*
 * Checks JsonUtils' conversions both ways between org.json values and Java maps and lists: nested
 * objects and arrays come out as Maps and Lists, and a Map holding a List of Maps goes back in as
 * a JSONObject holding a JSONArray of objects.
 */
package com.taldarel.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Test
    public void nestedObjectsAndArraysBecomeMapsAndLists() throws Exception {
        Map<String, Object> map = JsonUtils.jsonObjectToMap(
                new JSONObject("{\"a\":{\"b\":[1,{\"c\":null}]},\"d\":\"x\"}"));
        List list = (List) ((Map) map.get("a")).get("b");
        // assertEquals compares objects here, so the 1 has to come back as an Integer; a Long 1
        // would not be equal.
        assertEquals(1, list.get(0));
        Map inner = (Map) list.get(1);
        // A JSON null keeps its key and becomes a plain Java null rather than JSONObject.NULL.
        assertTrue(inner.containsKey("c"));
        assertNull(inner.get("c"));
        assertEquals("x", map.get("d"));
    }

    @Test
    public void listOfMapsIsWrappedAsJsonObjects() throws Exception {
        // The inner Map sits inside a List, so this checks that wrapping reaches maps nested in
        // lists and does not stop at the top level.
        List<Map<String, Object>> list = Arrays.asList(
                Collections.<String, Object>singletonMap("addonid", "7"));
        JSONObject body = (JSONObject) JsonUtils.wrapJsonValue(
                Collections.singletonMap("downloaded", list));
        JSONArray json = body.getJSONArray("downloaded");
        assertEquals("7", json.getJSONObject(0).getString("addonid"));
    }
}
