/*
 * Checks JSONSerializer in both directions. The no-argument serializer parses JSON holding a block
 * comment into a map and a list and writes it back compactly. One built with null rejects both
 * parse and stringify with the same message.
 */
package com.dratelix.serialization.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class JSONSerializerTest {

    @Test
    public void jacksonParsesJsonWithCommentsAndStringifiesBack() throws Exception {
        JSONSerializer serializer = new JSONSerializer();

        Map<?, ?> parsed = (Map<?, ?>) serializer.parse("{\"a\": 1, /* note */ \"b\": [true, \"x\"]}");

        assertEquals(1, parsed.get("a"));
        assertEquals(Arrays.asList(true, "x"), parsed.get("b"));
        // The expected text fixes both the key order, a then b, and the absence of spaces.
        assertEquals("{\"a\":1,\"b\":[true,\"x\"]}", serializer.stringify(parsed));
    }

    @Test
    public void withoutSerializerBothCallsThrow() {
        JSONSerializer serializer = new JSONSerializer(null);
        try {
            serializer.parse("{}");
            fail();
        } catch (Exception e) {
            assertEquals("IJsonSerializer is empty, please set serializer", e.getMessage());
        }
        try {
            serializer.stringify("x");
            fail();
        } catch (Exception e) {
            assertEquals("IJsonSerializer is empty, please set serializer", e.getMessage());
        }
    }
}
