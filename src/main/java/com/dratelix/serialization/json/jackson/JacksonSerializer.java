/*
 * Implements IJsonSerializer with one Jackson 1.x (org.codehaus) ObjectMapper, created in the
 * constructor and reused for every call.
 */
package com.dratelix.serialization.json.jackson;

import com.dratelix.serialization.json.IJsonSerializer;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

public class JacksonSerializer implements IJsonSerializer {
    private ObjectMapper objectMapper;

    public JacksonSerializer() {
        objectMapper = new ObjectMapper();
        // Lets parse accept Java/C-style comments inside the JSON text, which strict JSON forbids.
        objectMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    }

    @Override
    public Object parse(String jsonString) throws Exception {
        // Reading into Object.class gives untyped results: objects as maps, arrays as lists, and
        // scalars as Java wrappers or strings.
        return objectMapper.readValue(jsonString, Object.class);
    }

    @Override
    public String stringify(Object object) throws Exception {
        return objectMapper.writeValueAsString(object);
    }
}
