/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package tr.com.bralenor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "tr.com.bralenor.permission.C2D_MESSAGE";
    }
}
