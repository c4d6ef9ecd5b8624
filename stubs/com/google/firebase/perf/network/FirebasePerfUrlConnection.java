// Stand-in for Firebase Performance's URL connection instrumentation: nothing is measured, the connection comes back as given.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
