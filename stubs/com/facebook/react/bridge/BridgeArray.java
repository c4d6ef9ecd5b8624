// Stand-in backing React Native's ReadableArray: keeps the items with their ReadableType.
package com.facebook.react.bridge;

import java.util.List;

public class BridgeArray implements ReadableArray {

    private final List<Object> items;

    /** Items are null, Boolean, Number, String, ReadableMap or ReadableArray. */
    BridgeArray(List<Object> items) {
        this.items = items;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public ReadableType getType(int index) {
        return BridgeMap.typeOf(items.get(index));
    }

    @Override
    public String getString(int index) {
        return (String) items.get(index);
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) items.get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) items.get(index)).doubleValue();
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) items.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) items.get(index);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
