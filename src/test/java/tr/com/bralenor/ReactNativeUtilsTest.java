/*
 * Tests the ReactNativeUtils converters, feeding each one the same sample of JS-style values from
 * jsValues. Those values reach a bridge map through Arguments.makeNativeMap, and the tests read
 * back a Java HashMap, an Android Bundle or a WritableMap. Numbers go in as doubles, the way JS
 * sends them. The HashMap and Bundle tests expect whole doubles to come back as Integer and
 * fractional ones to stay Double. Nulls must keep their key, and nested maps and arrays of maps
 * must be converted recursively.
 */
package tr.com.bralenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeUtilsTest {

    /**
     * Builds a new map on each call that covers each value kind: string, boolean, a whole and a
     * fractional double, null, a nested map, and an array holding one map.
     */
    private static HashMap<String, Object> jsValues() {
        HashMap<String, Object> item = new HashMap<>();
        item.put("q", "r");
        item.put("p", 2.0);
        item.put("d", 0.25);
        HashMap<String, Object> values = new HashMap<>();
        values.put("s", "a");
        values.put("b", true);
        values.put("whole", 3.0);
        values.put("frac", 3.5);
        values.put("nil", null);
        values.put("nested", new HashMap<>(Collections.singletonMap("k", (Object) "v")));
        values.put("arr", new ArrayList<Object>(Arrays.asList(item)));
        return values;
    }

    @Test
    public void readableMapConvertsToHashMapWithWholeNumbersNarrowed() {
        HashMap<String, Object> map = ReactNativeUtils.convertReadableMapToHashMap(Arguments.makeNativeMap(jsValues()));

        assertEquals("a", map.get("s"));
        assertEquals(true, map.get("b"));
        // assertEquals(Object, Object) compares with equals, so the value must be Integer 3; a
        // Double 3.0 would fail.
        assertEquals(3, map.get("whole"));
        // 3.5 has a fractional part, so it must stay a Double.
        assertEquals(3.5, map.get("frac"));
        // Checking containsKey as well as get separates a key kept with a null value from a key
        // that was dropped.
        assertTrue(map.containsKey("nil"));
        assertNull(map.get("nil"));
        assertEquals(Collections.singletonMap("k", "v"), map.get("nested"));
        HashMap<?, ?> item = (HashMap<?, ?>) ((List<?>) map.get("arr")).get(0);
        // Narrowing also applies inside maps held in arrays: 2.0 becomes Integer 2, while 0.25
        // stays Double.
        assertEquals(2, item.get("p"));
        assertEquals(0.25, item.get("d"));
    }

    @Test
    public void readableMapConvertsToBundleWithArraysOfMapsAsBundleLists() {
        Bundle bundle = ReactNativeUtils.convertReadableMapToBundle(Arguments.makeNativeMap(jsValues()));

        assertEquals("a", bundle.getString("s"));
        assertTrue(bundle.getBoolean("b"));
        // Bundle.get returns the stored object, so this checks for Integer 3 rather than 3.0.
        assertEquals(3, bundle.get("whole"));
        assertEquals(3.5, bundle.get("frac"));
        // The null entry must still be present as a key in the Bundle.
        assertTrue(bundle.containsKey("nil"));
        assertEquals("v", bundle.getBundle("nested").getString("k"));
        // An array of maps must become a parcelable ArrayList whose items are Bundles.
        Bundle item = (Bundle) bundle.getParcelableArrayList("arr").get(0);
        assertEquals("r", item.getString("q"));
        assertEquals(2, item.get("p"));
        assertEquals(0.25, item.get("d"));
    }

    @Test
    public void hashMapConvertsToWritableMapKeepingNesting() {
        // Goes the other way, from a Java HashMap to a WritableMap, where nested maps and lists
        // must become ReadableMap and ReadableArray.
        WritableMap map = ReactNativeUtils.convertToWritableMap(jsValues());

        assertEquals("v", map.getMap("nested").getString("k"));
        ReadableMap item = map.getArray("arr").getMap(0);
        assertEquals("r", item.getString("q"));
        // A delta of 0 demands exactly 0.25, which a double can hold exactly.
        assertEquals(0.25, item.getDouble("d"), 0);
    }
}
