// Stand-in for React Native's ReadableArray: an array that JS handed to native code.
package com.facebook.react.bridge;

public interface ReadableArray {

    int size();

    ReadableType getType(int index);

    String getString(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);
}
