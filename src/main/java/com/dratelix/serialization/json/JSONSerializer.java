/*
 * Forwards parse and stringify to a replaceable IJsonSerializer, with JacksonSerializer as the
 * default. The setter can swap the backend at any time. Both operations check for a null backend
 * first and throw a plain Exception with a message instead of a NullPointerException.
 */
package com.dratelix.serialization.json;

import com.dratelix.serialization.json.jackson.JacksonSerializer;

/**
 * JSON Serializer Class For The SDK
 */
public class JSONSerializer {
    private IJsonSerializer _jsonSerializer;

    public JSONSerializer() {
        this(new JacksonSerializer());
    }

    /**
     * Null is accepted here, and the failure shows up only on the first parse or stringify.
     */
    public JSONSerializer(IJsonSerializer jsonSerializer) {
        jsonSerializer(jsonSerializer);
    }

    public IJsonSerializer jsonSerializer() {
        return _jsonSerializer;
    }

    /**
     * The setter shares the getter's name; the parameter type tells the two apart.
     */
    public void jsonSerializer(IJsonSerializer jsonSerializer) {
        _jsonSerializer = jsonSerializer;
    }

    /**
     * Parse The Json Object
     *
     * @param jsonString
     * @return
     * @throws Exception
     */
    public Object parse(String jsonString) throws Exception {
        if (jsonSerializer() == null) {
            throw new Exception("IJsonSerializer is empty, please set serializer");
        }

        // The result type depends on the backend. With JacksonSerializer, a JSON object comes back
        // as a Map and an array as a List.
        return jsonSerializer().parse(jsonString);
    }

    /**
     * Stringify The Passed Object
     *
     * @param object
     * @return
     * @throws Exception
     */
    public String stringify(Object object) throws Exception {
        if (jsonSerializer() == null) {
            throw new Exception("IJsonSerializer is empty, please set serializer");
        }

        return jsonSerializer().stringify(object);
    }
}
