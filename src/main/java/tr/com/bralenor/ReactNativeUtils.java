/*
 * Converts React Native bridge maps and arrays into Android Bundles and plain Java collections,
 * and adds a few thin read and write helpers. The map and list converters recurse into nested maps
 * and arrays. Each number is read as a double and becomes an Integer when isContainsDoubleValue
 * finds its fractional text is "0". InsiderManager relies on convertReadableMapToHashMap for all
 * its map input.
 */
package tr.com.bralenor;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class ReactNativeUtils {

    public static Bundle convertReadableMapToBundle(ReadableMap readableMap) {
        Bundle bundle = new Bundle();

        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);
            if (type == ReadableType.String) {
                //noinspection ConstantConditions
                bundle.putString(key, readableMap.getString(key));
            } else if (type == ReadableType.Boolean) {
                //noinspection ConstantConditions
                bundle.putBoolean(key, readableMap.getBoolean(key));
            } else if (type == ReadableType.Array) {
                //noinspection ConstantConditions
                ArrayList list = convertReadableArrayToBundleArrayList(readableMap.getArray(key));
                // Arrays are handled only as lists of maps, each turned into a Bundle; if storing
                // fails, the error is printed and the key is left out.
                try {
                    bundle.putParcelableArrayList(key, list);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (type == ReadableType.Map) {
                // Nested maps recurse into nested Bundles.
                bundle.putBundle(key, convertReadableMapToBundle(readableMap.getMap(key)));
            } else if (type == ReadableType.Number) {
                Double number = readableMap.getDouble(key);
                // Whole values are stored as int, so 3.0 becomes 3 and -2.0 becomes -2, while 3.5
                // stays a double.
                if (!isContainsDoubleValue(number)) {
                    bundle.putInt(key, number.intValue());
                } else {
                    bundle.putDouble(key, number);
                }
            } else if (type == ReadableType.Null) {
                // A JSON null keeps the key, stored as a null string.
                bundle.putString(key, null);
            }
        }

        return bundle;
    }

    public static HashMap<String, Object> convertReadableMapToHashMap(ReadableMap readableMap) {
        HashMap<String, Object> map = new HashMap<>();

        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            // Stays null for ReadableType.Null, so the key is kept with a null value.
            Object value = null;
            ReadableType type = readableMap.getType(key);
            if (type == ReadableType.String) {
                value = readableMap.getString(key);
            } else if (type == ReadableType.Boolean) {
                value = readableMap.getBoolean(key);
            } else if (type == ReadableType.Array) {
                value = convertReadableArrayToArrayList(readableMap.getArray(key));
            } else if (type == ReadableType.Map) {
                value = convertReadableMapToHashMap(readableMap.getMap(key));
            } else if (type == ReadableType.Number) {
                value = readableMap.getDouble(key);

                if (!isContainsDoubleValue((Double) value)) {
                    // A whole number such as 4.0 becomes Integer 4, while 4.25 stays a Double.
                    value = ((Double) value).intValue();
                }
            }

            map.put(key, value);
        }

        return map;
    }

    public static ArrayList<Object> convertReadableArrayToArrayList(ReadableArray readableArray) {
        ArrayList<Object> list = new ArrayList<>();

        for (int i = 0; i < readableArray.size(); i++) {
            // Null elements stay null, so the list keeps the size and positions of the input.
            Object item = null;
            ReadableType type = readableArray.getType(i);
            if (type == ReadableType.String) {
                item = readableArray.getString(i);
            } else if (type == ReadableType.Boolean) {
                item = readableArray.getBoolean(i);
            } else if (type == ReadableType.Array) {
                item = convertReadableArrayToArrayList(readableArray.getArray(i));
            } else if (type == ReadableType.Map) {
                item = convertReadableMapToHashMap(readableArray.getMap(i));
            } else if (type == ReadableType.Number) {
                item = readableArray.getDouble(i);

                if (!isContainsDoubleValue((Double) item)) {
                    item = ((Double) item).intValue();
                }
            }
            list.add(item);
        }

        return list;
    }

    public static ArrayList<Object> convertReadableArrayToBundleArrayList(ReadableArray readableArray) {
        ArrayList<Object> list = new ArrayList<>();

        for (int i = 0; i < readableArray.size(); i++) {
            Bundle bundle = new Bundle();

            // Each element must be a map. Only strings, booleans and numbers inside it are copied;
            // nested arrays, maps and nulls are skipped.
            ReadableMapKeySetIterator iterator = readableArray.getMap(i).keySetIterator();
            while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                ReadableType type = readableArray.getMap(i).getType(key);

                if (type == ReadableType.String) {
                    bundle.putString(key, readableArray.getMap(i).getString(key));
                } else if (type == ReadableType.Boolean) {
                    bundle.putBoolean(key, readableArray.getMap(i).getBoolean(key));
                } else if (type == ReadableType.Number) {
                    Double number = readableArray.getMap(i).getDouble(key);
                    if (isContainsDoubleValue(number)) {
                        bundle.putDouble(key, number);
                    } else {
                        // A whole number is read again as an int instead of being cast from the
                        // double.
                        bundle.putInt(key, readableArray.getMap(i).getInt(key));
                    }
                }
            }
            list.add(bundle);
        }

        return list;
    }

    public static WritableMap convertToWritableMap(HashMap<String, Object> map) {
        // Arguments.makeNativeMap builds a native map from the Java map, so it can be passed back
        // across the bridge.
        return Arguments.makeNativeMap(map);
    }

    public static double readDoubleFromDynamic(ReadableMap map, String key) {
        // These three are thin wrappers over the ReadableMap getters, with no defaults or checks
        // added.
        return map.getDouble(key);
    }

    public static int readIntegerFromDynamic(ReadableMap map, String key) {
        return map.getInt(key);
    }

    public static String readStringFromDynamic(ReadableMap map, String key) {
        return map.getString(key);
    }

    private static boolean isContainsDoubleValue(double d) {
        String text = String.valueOf(d);
        // split takes a regex, and quoting stops the dot from matching every character.
        String[] item = text.split(Pattern.quote("."));

        // 2.0 splits into "2" and "0" and returns false, while 2.5 gives "5" and returns true.
        // Values of ten million and above print in exponent form, such as "1.0E7", whose part
        // "0E7" is not "0", so they stay doubles.
        return !item[1].equals("0");
    }
}
