/*
 * Pluggable JSON contract: parse text into objects and stringify objects back to text.
 */
package com.dratelix.serialization.json;

public interface IJsonSerializer {
    Object parse(String json) throws Exception;
    String stringify(Object object) throws Exception;
}
