/*
 * Routes React Native's logging through one shared delegate that writes to logcat and forwards
 * warnings and errors to Crashlytics. Every level method funnels into one of two println helpers,
 * with wtf treated as ERROR. Each tag is prefixed with the application tag. The minimum level only
 * affects what isLoggable reports, because the helpers print whatever they receive.
 */
package tr.com.bralenor;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.common.logging.LoggingDelegate;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ReactNativeFabricLogger implements LoggingDelegate {
    public static final ReactNativeFabricLogger sInstance = new ReactNativeFabricLogger();
    /**
     * Default prefix: the tag ReactNative becomes unknown:ReactNative. When this is set to null,
     * tags are used unchanged.
     */
    private String mApplicationTag = "unknown";
    private int mMinimumLoggingLevel = Log.WARN;

    private ReactNativeFabricLogger(){ }

    /**
     * Returns the same eagerly created instance as sInstance; the private constructor allows no
     * other.
     */
    public static ReactNativeFabricLogger getInstance() {
        return sInstance;
    }

    public void setApplicationTag(String tag) {
        mApplicationTag = tag;
    }

    @Override
    public void setMinimumLoggingLevel(int level) {
        mMinimumLoggingLevel = level;
    }

    @Override
    public int getMinimumLoggingLevel() {
        return mMinimumLoggingLevel;
    }

    @Override
    public boolean isLoggable(int level) {
        // True when level is at or above the minimum. With the default WARN (5), ERROR (6) passes
        // and DEBUG (3) does not.
        return mMinimumLoggingLevel <= level;
    }

    @Override
    public void v(String tag, String msg) {
        println(Log.VERBOSE, tag, msg);
    }

    @Override
    public void v(String tag, String msg, Throwable throwable) {
        println(Log.VERBOSE, tag, msg, throwable);
    }

    @Override
    public void d(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    @Override
    public void d(String tag, String msg, Throwable throwable) {
        println(Log.DEBUG, tag, msg, throwable);
    }

    @Override
    public void i(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }

    @Override
    public void i(String tag, String msg, Throwable throwable) {
        println(Log.INFO, tag, msg, throwable);
    }

    @Override
    public void w(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    @Override
    public void w(String tag, String msg, Throwable throwable) {
        println(Log.WARN, tag, msg, throwable);
    }

    @Override
    public void e(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    @Override
    public void e(String tag, String msg, Throwable throwable) {
        println(Log.ERROR, tag, msg, throwable);
    }

    @Override
    public void wtf(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    @Override
    public void wtf(String tag, String msg, Throwable throwable) {
        println(Log.ERROR, tag, msg, throwable);
    }

    @Override
    public void log(int priority, String tag, String msg) {
        println(priority, tag, msg);
    }

    /**
     * WARN and ERROR go to Crashlytics as well as logcat, under the same prefixed tag.
     */
    private void println(int priority, String tag, String msg) {
        Log.println(priority, prefixTag(tag), msg);
        switch(priority) {
            case Log.WARN:
            case Log.ERROR:
                Crashlytics.log(priority, prefixTag(tag), msg);
                break;
            default:
                Log.println(priority, prefixTag(tag), msg);
                break;
        }
    }

    /**
     * Logcat gets the message followed by the stack trace, but Crashlytics receives only the bare
     * message.
     */
    private void println(int priority, String tag, String msg, Throwable throwable) {
        Log.println(priority, prefixTag(tag), getMsg(msg, throwable));
        switch(priority) {
            case Log.WARN:
            case Log.ERROR:
                Crashlytics.log(priority, prefixTag(tag), msg);
                break;
            default:
                Log.println(priority, prefixTag(tag), msg);
                break;
        }
    }

    private String prefixTag(String tag) {
        return mApplicationTag != null ? mApplicationTag + ":" + tag : tag;
    }

    private static String getMsg(String msg, Throwable throwable) {
        return msg + "\n" + getStackTraceString(throwable);
    }

    /**
     * A null throwable yields an empty string, so getMsg still appends a trailing newline.
     */
    private static String getStackTraceString(Throwable throwable) {
        String stackTrace;
        if (throwable == null) {
            stackTrace = "";
        } else {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            stackTrace = sw.toString();
        }

        return stackTrace;
    }
}
