/*
 * Tests that a string is neither null nor empty; whitespace counts.
 */
package tr.com.bralenor.utils;

public class TextUtils {

    public static boolean checkNotEmpty(String string) {
        return !(string == null || string.equals(""));
    }
}
