/*
 * Static helpers used across the SDK. They cache typefaces, build JSON request payloads and turn
 * maps, collections and arrays into JSON through the recursive wrap helper. startRequest sends
 * HTTP requests; when a network failure hits a stop request or a GDPR request, the payload is kept
 * in SharedPreferences, and popQueue resends the queued stop requests. Other helpers look up
 * resources by name and keep bitmaps in the private "insider_direct" directory. handleNotification
 * builds push notifications from RemoteMessage data through the shared static mBuilder. Most
 * methods catch any exception, pass it to Insider.Instance.putErrorLog and return a default value
 * instead of throwing.
 */
package com.pelteno.insider;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.dynatrace.android.callback.Callback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pelteno.insider.config.RequestType;
import com.pelteno.insider.interactive.InteractiveManager;
import com.pelteno.insider.interactive.InteractiveUtils;
import com.pelteno.insider.models.InteractivePush;
import com.pelteno.insider.pushes.PushUtils;
import com.pelteno.insider.receivers.DeleteGifReceiver;
import com.pelteno.insider.receivers.GifPlayReceiver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticUtils {
  /**
   * Maps an asset path to the Typeface already loaded from it, so each font file is read once per
   * process; getAsset reads and writes it only while holding its lock.
   */
  private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
  /**
   * Shared by handleNotification and its private helpers. handleNotification replaces it for each
   * push it builds, so prepareNotificationBuilder, getImageForPush, setLargeIcon and setPushColor
   * must run only after that assignment.
   */
  private static NotificationCompat.Builder mBuilder;

  /**
   * Empty until isClassAvailable finds an R class; from then on it holds the full class name,
   * ending in ".R", and is returned without searching again.
   */
  public static String packageNamefoundWithR = "";

  /**
   * Returns the cached Typeface for the path, loading it first if needed. If loading throws, null
   * is returned and nothing is cached, so the next call tries again.
   */
  public static Typeface getAsset(Context c, String assetPath) {
    // The containsKey check and the put happen under one lock, so two threads cannot both create a
    // Typeface for the same path.
    synchronized (cache) {
      if (!cache.containsKey(assetPath)) {
        try {
          Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
          cache.put(assetPath, t);
        } catch (Exception e) {
          Insider.Instance.putErrorLog(e);
          return null;
        }
      }
      return cache.get(assetPath);
    }
  }

  /**
   * Turns each run of whitespace into one underscore, then lowercases the result; for example "Add
   * To Cart" becomes "add_to_cart". A null name throws inside the try, and "" is returned.
   */
  public static String replaceEventName(String eventName) {
    String s = "";
    try {
      s = eventName.replaceAll("\\s+", "_").toLowerCase();
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return s;
  }

  /**
   * The event name goes into an extra whose key is the given type, and keepActivity carries the
   * flag through to InsiderInappActivity.
   */
  public static void startInappActivity(Activity activity,
                                        String type,
                                        String eventName,
                                        boolean shouldOpenActivity) {
    try {
      Intent insiderInapp = new Intent(activity, InsiderInappActivity.class);
      insiderInapp.putExtra(type, eventName);
      insiderInapp.putExtra("keepActivity", shouldOpenActivity);
      activity.startActivity(insiderInapp);
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
  }

  /**
   * A shallow, in-place merge: each top-level key of mergeObject is written into mainObject, and
   * keys present in both take mergeObject's value. Nested objects are replaced, not merged. If an
   * exception stops the loop, mainObject keeps the keys copied so far.
   */
  public static void mergeJson(JSONObject mainObject,
                               JSONObject mergeObject) {
    try {
      Iterator keys = mergeObject.keys();
      while (keys.hasNext()) {
        String key = keys.next().toString();
        mainObject.put(key, mergeObject.get(key));
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
  }

  /**
   * The first_run key is added only when firstRun is true; otherwise the key is absent rather than
   * false.
   */
  public static JSONObject setPayloadForGetInApp(Context context,
                                                 final boolean firstRun) {
    JSONObject mainJson = new JSONObject();
    try {
      mainJson.put("udid", getAndroidId(context));
      if (firstRun == true) {
        mainJson.put("first_run", true);
      }
      mainJson.put("partner_name", Config.partnerName);
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return mainJson;
  }

  /**
   * Builds the same identity fields as setPayloadForGetInApp, without first_run.
   */
  public static JSONObject createPayloadForGDPRCheck(Context context) {
    JSONObject gdprJSON = new JSONObject();
    try {
      gdprJSON.put("udid", StaticUtils.getAndroidId(context));
      gdprJSON.put("partner_name", Config.partnerName);
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return gdprJSON;
  }

  /**
   * Devices before Honeycomb only offer the text-only clipboard service; newer ones take a
   * ClipData, here with an empty label.
   */
  public static void setClipboard(Context context, String text) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
            .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
      } else {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
            .getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
  }

  /**
   * The status bar height is the gap between the top of the window's visible frame and the top of
   * the decor view; for example, a frame top of 72 with a decor top of 0 gives 72. It is 0 if
   * anything throws.
   */
  public static int getStatusBarHeight(View decorview) {
    int statusBarHeight = 0;
    try {

      Rect rectangle = new Rect();
      decorview.getWindowVisibleDisplayFrame(rectangle);
      statusBarHeight = rectangle.top - decorview.getTop();

    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return statusBarHeight;
  }

  /**
   * The navigation bar height is measured as the decor view's bottom minus the visible frame's
   * bottom.
   */
  public static int getNavigationBarHeight(View decorview) {
    int nvHeight = 0;
    try {
      Rect rectangle = new Rect();
      decorview.getWindowVisibleDisplayFrame(rectangle);
      nvHeight = decorview.getBottom() - rectangle.bottom;
      Context decorViewContext = decorview.getContext();
      // A measured gap above 180 dp (495 px at density 2.75) is not taken as the navigation bar,
      // and the height comes from the system dimension instead.
      if (nvHeight > dpToPx(decorViewContext, 180)) {
        nvHeight = getNvHeightFromResources(decorViewContext);
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return nvHeight;
  }

  /**
   * Returns the platform's navigation_bar_height dimension, but only when that resource exists and
   * the device has no permanent menu key; otherwise 0.
   */
  private static int getNvHeightFromResources(Context context) {
    // The menu key is only queried above Ice Cream Sandwich; on older versions hasMenuKey stays
    // false.
    boolean hasMenuKey = Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
        ViewConfiguration.get(context).hasPermanentMenuKey();

    int resourceId = context.getResources().getIdentifier(
        "navigation_bar_height", "dimen", "android");

    if (resourceId > 0 && !hasMenuKey) {

      return context.getResources().getDimensionPixelSize(resourceId);
    }

    return 0;
  }

  /**
   * Divides by scaledDensity and truncates to a whole number before returning it as a float; at
   * scaledDensity 1.5, 45 px gives 30.0 and 46 px also gives 30.0.
   */
  public static float pixelsToSp(Context context, float px) {
    int pixel = 0;
    try {
      float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
      pixel = (int) (px / scaledDensity);
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return pixel;
  }

  /**
   * Returns the counter's current value and advances it with a compare-and-set loop that retries
   * if another thread changed the value in between. The next value wraps from above 0xFFFFFF back
   * to 1, so a counter that starts at 1 only yields IDs from 1 to 0xFFFFFF.
   */
  private static int generateId(AtomicInteger sNextGeneratedId) {
    int result = 0;
    try {
      for (; ; ) {
        result = sNextGeneratedId.get();
        int newValue = result + 1;
        if (newValue > 0xFFFFFF) newValue = 1;
        if (sNextGeneratedId.compareAndSet(result, newValue)) {
          return result;
        }
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
      result = 0;
    }
    return result;
  }

  /**
   * Returns the package's versionName; "1.0" is only the fallback for when the lookup throws.
   */
  public static String getAppVersion(Context context) {
    String result = "1.0";
    try {
      result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return result;
  }

  /**
   * Breadth-first walk from the decor view that collects every non-ViewGroup view in visiting
   * order. Leaves without an ID get one from generateId, numbered 1, 2, 3 in that order.
   */
  public static ArrayList<View> getLeafViews(View decorView) {
    ArrayList<View> leafList = new ArrayList<>();
    try {
      // A new counter per call, so generated IDs restart at 1 on each traversal.
      AtomicInteger sNextGeneratedId = new AtomicInteger(1);

      List<View> unvisited = new ArrayList<>();
      unvisited.add(decorView);

      while (!unvisited.isEmpty()) {
        // Taking from the front of the list makes it a FIFO queue, which gives breadth-first
        // order.
        View child = unvisited.remove(0);
        if (!(child instanceof ViewGroup)) {
          if (child.getId() == View.NO_ID) {
            child.setId(generateId(sNextGeneratedId));
          }
          leafList.add(child);
        } else {
          ViewGroup group = (ViewGroup) child;
          String groupName = group.getClass().getSimpleName();
          // List-like containers are matched by exact simple class name and their children are not
          // walked; a subclass with a different simple name is still walked.
          if (groupName != null && !groupName.equals("ListView") && !groupName.equals("GridView") && !groupName.equals("RecyclerView") && !groupName.equals("ExpandableListView")) {
            for (int i = 0; i < group.getChildCount(); i++) {
              unvisited.add(group.getChildAt(i));
            }
          }
        }
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return leafList;
  }

  /**
   * Each key is cast to String, so a non-String key throws, and the partly filled object built so
   * far is returned. Values pass through wrap, so nested maps, collections and arrays become
   * nested JSON.
   */
  public static JSONObject mapToJson(Map<?, ?> data) {
    JSONObject object = new JSONObject();
    try {
      for (Map.Entry<?, ?> entry : data.entrySet()) {
        String key = (String) entry.getKey();
        object.put(key, wrap(entry.getValue()));
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return object;
  }

  /**
   * A null collection gives an empty array; each element is converted through wrap.
   */
  public static JSONArray collectionToJson(Collection data) {
    JSONArray jsonArray = new JSONArray();
    try {
      if (data != null) {
        for (Iterator it = data.iterator(); it.hasNext(); ) {
          jsonArray.put(wrap(it.next()));
        }
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return jsonArray;
  }

  /**
   * Uses java.lang.reflect.Array so primitive arrays such as int[] work as well as object arrays.
   * A non-array argument throws inside the try, and an empty array comes back.
   */
  public static JSONArray arrayToJson(Object data) throws JSONException {
    JSONArray jsonArray = new JSONArray();
    try {
      for (int i = 0, length = Array.getLength(data); i < length; i++) {
        jsonArray.put(wrap(Array.get(data, i)));
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return jsonArray;
  }

  /**
   * Converts one value into something a JSONObject or JSONArray can hold. JSON values pass
   * unchanged; collections, arrays and maps are converted recursively; boxed primitives and
   * Strings pass unchanged; other java.* classes become their toString(); anything else becomes
   * null.
   */
  private static Object wrap(Object o) {
    try {
      if (o == null) {
        return null;
      }
      // Checked first so that existing JSON values are never rebuilt by the Collection or Map
      // branches below.
      if (o instanceof JSONArray || o instanceof JSONObject) {
        return o;
      }
      if (o instanceof Collection) {
        return collectionToJson((Collection) o);
      }
      if (o.getClass().isArray()) {
        return arrayToJson(o);
      }
      if (o instanceof Map) {
        return mapToJson((Map<?, ?>) o);
      }
      if (o instanceof Boolean ||
          o instanceof Byte ||
          o instanceof Character ||
          o instanceof Double ||
          o instanceof Float ||
          o instanceof Integer ||
          o instanceof Long ||
          o instanceof Short ||
          o instanceof String) {
        return o;
      }
      // Any other JDK type, for example a java.util.Date, is kept as its string form; application
      // classes fall through and become null.
      if (o.getClass().getPackage().getName().startsWith("java.")) {
        return o.toString();
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return null;
  }

  /**
   * Sends a blocking HTTP request and returns the response body on HTTP 200, or "" otherwise.
   * Timeout and method depend on the URL: POST with 10 s by default, POST with 500 ms for
   * "social/view", and GET with 2 s for "predictive".
   */
  public static String startRequest(String postUrl, JSONObject jsonObject, Context context, boolean addToQueue, RequestType requestType) {
    String response = "";
    HttpURLConnection conn = null;
    try {
      URL url = new URL(postUrl);
      // The two branches differ only in the cast; Callback and FirebasePerfUrlConnection wrap the
      // same URLConnection in each.
      if (postUrl.startsWith("https")) {
        URLConnection connection = url.openConnection();
        Callback.openConnection(connection);
        conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(connection);
      } else {
        URLConnection connection = url.openConnection();
        Callback.openConnection(connection);
        conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(connection);
      }
      int timeOut = 10000;
      String requestMethod = "POST";
      // "social/view" is tested first, so a URL containing both substrings gets the 500 ms POST.
      if (postUrl.contains("social/view")) {
        timeOut = 500;
      } else if (postUrl.contains("predictive")) {
        timeOut = 2000;
        requestMethod = "GET";
      }
      conn.setReadTimeout(timeOut);
      conn.setConnectTimeout(timeOut);
      conn.setRequestMethod(requestMethod);
      conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      // A GET sends no body, so jsonObject is only serialized for POST.
      if (!requestMethod.equals("GET")) {
        conn.setDoInput(true);
        conn.setDoOutput(true);
        OutputStream os = Callback.getOutputStream(conn);
        BufferedWriter writer = new BufferedWriter(
            new OutputStreamWriter(os, "UTF-8"));
        writer.write(jsonObject.toString());
        writer.flush();
        writer.close();
        os.close();
      }
      int responseCode = Callback.getResponseCode(conn);
      if (responseCode == HttpsURLConnection.HTTP_OK) {
        // Lines are joined without separators, so a multi-line body such as "{" and "}" on two
        // lines comes back as "{}".
        BufferedReader br = new BufferedReader(new InputStreamReader((Callback.getInputStream(conn))));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
          result.append(line);
        }
        br.close();
        response = result.toString();
      }
    } catch (UnknownHostException | SocketTimeoutException | ConnectException | SSLHandshakeException e) {
      if (addToQueue == true) {
        // STOP payloads join the resend queue, and GDPR_SET payloads replace the single stored
        // consent; any other request type is not kept.
        switch (requestType) {
          case STOP:
            addToQueue(jsonObject, context);
            break;

          case GDPR_SET:
            saveGDPRPayload(jsonObject, context);
            break;

          default:
            break;
        }
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    } finally {
      // Runs on every path, including after a queued failure, so no connection stays open.
      if (conn != null) {
        conn.disconnect();
      }
    }
    return response;
  }

  /**
   * Stores one consent payload only; a later failure overwrites the earlier one under the same
   * key.
   */
  private static void saveGDPRPayload(JSONObject jsonObject, Context context) {
    if (context != null) {
      try {
        context.getSharedPreferences("Insider", Context.MODE_PRIVATE).edit().putString("saved_gdpr_consent", jsonObject.toString()).apply();
      } catch (Exception e) {
        Insider.Instance.putErrorLog(e);
      }
    }
  }

  /**
   * False for null and for "", true for any other string, including whitespace.
   */
  static boolean isSet(String stringToCheck) {
    return stringToCheck != null && stringToCheck.length() > 0;
  }

  /**
   * Checks the fine-location permission for this process's own pid and uid; false when the check
   * throws.
   */
  static boolean checkForPerms(Context context) {
    boolean permission = false;
    int permCode = -1;
    try {
      permCode = context.checkPermission("android.permission.ACCESS_FINE_LOCATION", android.os.Process.myPid(), android.os.Process.myUid());
      permission = (permCode == PackageManager.PERMISSION_GRANTED);
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }

    return permission;
  }

  public static boolean isEmail(String emailStr) {
    Pattern VALID_EMAIL_ADDRESS_REGEX =
        Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
    return matcher.find();
  }

  /**
   * True for 6 to 14 characters, each a digit or '+' in any position; "+905551234567" (13
   * characters) passes, while "555-1234" fails because of the hyphen. A null argument throws.
   */
  public static boolean isPhone(String emailStr) {
    Pattern VALID_PHONE_REGEX =
        Pattern.compile("^([0-9]|[+]){6,14}$", Pattern.CASE_INSENSITIVE);
    Matcher matcher = VALID_PHONE_REGEX.matcher(emailStr);
    return matcher.find();
  }

  /**
   * Resends every queued stop payload to the stop URL that getSessionUrl resolves. startRequest
   * does blocking network I/O, so this has to run off the main thread.
   */
  public static void popQueue(Context context) {
    try {
      String postUrl = getSessionUrl(context, "insider_custom_endpoint", "insider_session_custom_stop", "insider_session_stop");
      SharedPreferences sessionQueue = context.getSharedPreferences("session_queue", Context.MODE_PRIVATE);
      Set<String> sessionQueueSet = sessionQueue.getAll().keySet();
      int sessionQueueSize = sessionQueueSet.size();
      JSONObject queuedJsonObject;
      if (sessionQueueSize > 0) {
        for (String sessionQue : sessionQueueSet) {
          // If a stored entry fails to parse, the exception ends the loop, and the entries not yet
          // reached stay queued for the next call.
          queuedJsonObject = new JSONObject(sessionQueue.getString(sessionQue, ""));
          // The entry is removed before sending. Since it is sent with addToQueue true, a failed
          // resend is queued again.
          sessionQueue.edit().remove(sessionQue).apply();
          startRequest(postUrl, queuedJsonObject, context, true, RequestType.STOP);
        }
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
  }

  /**
   * Static synchronized, so two concurrent failures cannot pick the same key. It adds a
   * "timestamp" in epoch seconds to the caller's own JSONObject before storing it.
   */
  private static synchronized void addToQueue(JSONObject jsonObject, Context context) {
    if (context != null) {
      try {
        jsonObject.put("timestamp", (System.currentTimeMillis() / 1000));
        SharedPreferences sessionQueue = context.getSharedPreferences("session_queue", Context.MODE_PRIVATE);
        Set<String> sessionQueueSet = sessionQueue.getAll().keySet();
        int sessionQueueSize = sessionQueueSet.size();
        // The key is "sessionQueueSize_" plus the current number of entries. For example, with 2
        // queued it writes "sessionQueueSize_2". After popQueue removes some entries, that key can
        // still be stored, so the number goes up until the key is free.
        while (sessionQueueSet.contains("sessionQueueSize_" + sessionQueueSize)) {
          sessionQueueSize++;
        }
        sessionQueue.edit().putString("sessionQueueSize_" + sessionQueueSize, jsonObject.toString()).apply();
      } catch (Exception e) {
        Insider.Instance.putErrorLog(e);
      }
    }
  }

  /**
   * True when a raw resource with this name exists in the app package and false when the lookup
   * returns 0. If the lookup throws, the result stays true.
   */
  public static boolean getRawById(Context context, String name) {
    boolean rawId = true;
    try {
      Resources res = context.getResources();
      int stringResource = res.getIdentifier(name, "raw", context.getPackageName());
      if (stringResource == 0) {
        rawId = false;
        return rawId;
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return rawId;
  }

  /**
   * Returns Build.MODEL, or "" if reading it throws.
   */
  public static String getDevice() {
    String model = "";
    try {
      model = Build.MODEL;
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return model;
  }

  /**
   * Returns Build.VERSION.RELEASE, or "" if reading it throws.
   */
  public static String getOSVersion() {
    String os = "";
    try {
      os = Build.VERSION.RELEASE;
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return os;
  }

  /**
   * Both arguments are millisecond timestamps. If updatedAt is earlier than createdAt, the result
   * is negative.
   */
  public static int getSessionDuration(long createdAt, long updatedAt) {
    int seconds = 0;
    int minutes = 0;
    int hours = 0;
    long timeElapsed = updatedAt - createdAt;
    try {
      // The result is in whole seconds. For example, 3,725,000 ms (1 h 2 min 5 s) gives
      // 3600+2*60+5 = 3725.
      hours = (int) (timeElapsed / (3600 * 1000));
      minutes = (int) ((timeElapsed - hours * 3600 * 1000)) / (60 * 1000);
      // The sub-second rest is dropped, so a 1,999 ms span gives 1.
      seconds = (int) ((timeElapsed - hours * 3600 * 1000 - minutes * 60 * 1000) / 1000);
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return hours * 3600 + minutes * 60 + seconds;
  }

  /**
   * Resource ID of the named layout in the app package, or 0 when none exists.
   */
  public static int getLayoutById(Context context, String name) {
    int layout = 0;
    try {
      Resources res = context.getResources();
      layout = res.getIdentifier(name, "layout", context.getPackageName());
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return layout;
  }

  /**
   * Resource ID of the named view ID in the app package, or 0 when none exists.
   */
  public static int getIdByName(Context context, String name) {
    int getId = 0;
    try {
      Resources res = context.getResources();
      getId = res.getIdentifier(name, "id", context.getPackageName());
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return getId;
  }

  /**
   * Returns the named dimension in pixels for the current display metrics. A missing name makes
   * getDimension throw with ID 0, and the result is 0.
   */
  public static float getDimensionByName(Context context, String name) {
    float dimen = 0;
    try {
      Resources res = context.getResources();
      int getId = res.getIdentifier(name, "dimen", context.getPackageName());
      dimen = res.getDimension(getId);
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return dimen;
  }

  /**
   * Null when no string resource has this name, so callers can tell "missing" from an empty
   * string.
   */
  public static String getStringById(Context context, String name) {
    String getString = null;
    try {
      Resources res = context.getResources();
      int stringResource = res.getIdentifier(name, "string", context.getPackageName());
      if (stringResource == 0) {
        getString = null;
      } else {
        getString = res.getString(stringResource);
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return getString;
  }

  /**
   * Two-step lookup: the string resource called name holds the name of a color resource, and the
   * result is that color's resource ID, not its ARGB value. For example, a string "push_color"
   * holding "brand_red" yields the ID of the brand_red color; getColorWrapper turns such an ID
   * into a color.
   */
  public static int getColorById(Context context, String name) {
    int color = 0;
    try {
      Resources res = context.getResources();
      if (getStringById(context, name) == null) {
        color = 0;
      } else {
        color = res.getIdentifier(getStringById(context, name), "color", context.getPackageName());
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return color;
  }

  /**
   * 0 both when the resource is missing and when it holds 0; the two cases look the same.
   */
  public static int getIntegerById(Context context, String name) {
    int getInteger = 0;
    try {
      Resources res = context.getResources();
      int stringResource = res.getIdentifier(name, "integer", context.getPackageName());
      if (stringResource == 0) {
        getInteger = 0;
      } else {
        getInteger = res.getInteger(stringResource);
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return getInteger;
  }

  /**
   * The return type is boxed, but a value is always set, so the result is never null; missing
   * resources give false.
   */
  public static Boolean getBooleanById(Context context, String name) {
    boolean getBoolean = false;
    try {
      Resources res = context.getResources();
      int stringResource = res.getIdentifier(name, "bool", context.getPackageName());
      if (stringResource == 0) {
        getBoolean = false;
      } else {
        if (res.getBoolean(stringResource)) {
          getBoolean = true;
        } else {
          getBoolean = false;
        }
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return getBoolean;
  }

  /**
   * Starts as true, so a failing availability check reports that Play Services are available.
   */
  public static boolean checkPlayServices(Context context) {
    boolean isPlayServicesAvailable = true;
    try {
      final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
      isPlayServicesAvailable = googleAPI.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return isPlayServicesAvailable;
  }

  /**
   * Uses the Firebase token when there is one; otherwise it fetches a GCM InstanceID token for
   * Config.senderID, which is a blocking call. The token is stored under device_token in the
   * "deviceToken" preferences and returned; null is returned if any step throws.
   */
  public static String setDeviceToken(Context context) {
    try {
      String token;
      if (FirebaseInstanceId.getInstance().getToken() == null) {
        InstanceID instanceID = InstanceID.getInstance(context);
        token = instanceID.getToken(Config.senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
      } else {
        token = FirebaseInstanceId.getInstance().getToken();
      }
      context.getSharedPreferences("deviceToken", Context.MODE_PRIVATE)
          .edit().putString("device_token", token).apply();
      return token;
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return null;
  }

  /**
   * Returns the parsed response, or, for a null or unparseable response, a default object with
   * empty inapps, experiments and apps and both flags false. No error is passed to putErrorLog
   * here.
   */
  public static JSONObject validateJson(String sessionStartResponse) {
    JSONObject defaultSessionObject = null;
    try {
      defaultSessionObject = new JSONObject(sessionStartResponse);
    } catch (Exception e) {
      try {
        defaultSessionObject = new JSONObject("{" +
            "\"inapps\":[]," +
            "\"experiments\":[]," +
            "\"analytics_status\":false," +
            "\"sdk_disabled\":false," +
            "\"apps\":[]" +
            "}");
      } catch (Exception e1) {
      }
    }
    return defaultSessionObject;
  }

  /**
   * Null when the response cannot be parsed, unlike validateJson, which substitutes a default.
   */
  public static JSONObject parseGDPRJson(String gdprCheckResponse) {
    JSONObject gdprObject = null;
    try {
      gdprObject = new JSONObject(gdprCheckResponse);
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return gdprObject;
  }

  /**
   * Never null: a missing ANDROID_ID or a failure gives "".
   */
  public static String getAndroidId(Context context) {
    String androidId = "";
    try {
      androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (androidId == null)
        androidId = "";
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return androidId;
  }

  /**
   * Two-step lookup like getColorById: the string resource called name holds a drawable name,
   * which is looked for first among drawables and then among mipmaps. The result is 0 if any step
   * misses.
   */
  public static int getDrawableById(Context context, String name) {
    int drawable = 0;
    try {
      Resources res = context.getResources();
      if (getStringById(context, name) == null) {
        drawable = 0;
      } else {
        drawable = res.getIdentifier(getStringById(context, name), "drawable", context.getPackageName());
        if (drawable == 0) {
          drawable = res.getIdentifier(getStringById(context, name), "mipmap", context.getPackageName());
        }
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return drawable;
  }

  /**
   * Looks the name up directly, first as a drawable and then as a mipmap in the app package.
   */
  public static int getDrawableByString(Context context, String name) {
    int drawable = 0;
    try {
      Resources res = context.getResources();
      drawable = res.getIdentifier(name, "drawable", context.getPackageName());
      if (drawable == 0) {
        drawable = res.getIdentifier(name, "mipmap", context.getPackageName());
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return drawable;
  }

  /**
   * Overload that takes the drawable name directly and falls back to the framework "android"
   * package when the app has no such drawable; a null name gives 0.
   */
  public static int getDrawableById(String name, Activity activity) {
    int identifier = 0;
    try {
      Resources res = activity.getResources();
      if (name == null) {
        return 0;
      } else {
        identifier = res.getIdentifier(name, "drawable", activity.getPackageName());
        if (identifier == 0)
          return res.getIdentifier(name, "drawable", "android");
        else
          return identifier;
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return identifier;
  }

  /**
   * Expects three string resource names: strings[0] holds a custom base URL, strings[1] a path
   * appended to that base, and strings[2] a complete default URL. Config.customEndpoint, when set,
   * is used in place of strings[0]'s value; with no base at all, strings[2]'s value is returned.
   * Fewer than three names throw inside the try, and whatever was built so far is returned.
   */
  public static String getSessionUrl(Context context, String... strings) {
    String insiderCustomUrl = "";
    try {
      if (TextUtils.isEmpty(Config.customEndpoint)) {
        insiderCustomUrl = StaticUtils.getStringById(context, strings[0]);
      } else {
        insiderCustomUrl = Config.customEndpoint;
      }
      if (!TextUtils.isEmpty(insiderCustomUrl)) {
        insiderCustomUrl = insiderCustomUrl + StaticUtils.getStringById(context, strings[1]);
      } else {
        insiderCustomUrl = StaticUtils.getStringById(context, strings[2]);
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return insiderCustomUrl;
  }

  /**
   * Builds a broadcast PendingIntent carrying notification_id; only the
   * "delete_seperate_gif_broadcast" action is pointed at DeleteGifReceiver explicitly.
   */
  public static PendingIntent getGifDeletePendingIntent(Context context, String intentFilter, int notificationId) {
    PendingIntent pendingDeleteCarouselBroadcast = null;
    try {
      Intent deleteGifBroadcast = new Intent(intentFilter);
      if (intentFilter.equals("delete_seperate_gif_broadcast")) {
        deleteGifBroadcast.setClass(context, DeleteGifReceiver.class);
      }
      deleteGifBroadcast.putExtra("notification_id", notificationId);
      // The request code comes from the clock, so PendingIntents made at different moments stay
      // separate instead of one updating another under FLAG_UPDATE_CURRENT.
      pendingDeleteCarouselBroadcast = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), deleteGifBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return pendingDeleteCarouselBroadcast;
  }

  /**
   * When both sizes are positive, the image is decoded downsampled toward them; a zero or negative
   * size decodes it at full size.
   */
  public static Bitmap loadImageFromStorage(String imagePath, int width, int height) {
    return (width > 0 && height > 0) ? decodeSampledBitmapFromResource(imagePath, width, height) : loadImage(imagePath);
  }

  /**
   * Same size rule as loadImageFromStorage, for images fetched over HTTP.
   */
  public static Bitmap loadImageFromUrl(String imageUrl, int width, int height) {
    return (width > 0 && height > 0) ? decodeSampledBitmapFromUrl(imageUrl, width, height) : getBitmapFromURL(imageUrl);
  }

  public static void deleteExperimentFiles(Context context, int experimentId) {
    try {
      // getDir creates the private directory when it does not exist yet.
      File direct = context.getDir("insider_direct", Context.MODE_PRIVATE);
      if (direct != null && direct.exists()) {
        for (String filename : direct.list()) {
          // Deletes every file whose name contains "_" followed by the ID and then no further digit.
          // For example, experiment 1 matches "_1" and "_1_2" but not "_12".
          if (filename != null && filename.matches(".*_" + experimentId + "(\\D.*)?")) {
            File filePath = new File(direct.toString() + "/" + filename);
            filePath.delete();
          }
        }
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
  }

  /**
   * Decodes the file at full size; null for a null path or on any failure.
   */
  private static Bitmap loadImage(String imagePath) {
    Bitmap loadedBitmap = null;
    if (imagePath != null) {
      try {
        File f = new File(imagePath);
        FileInputStream fileInputStream = new FileInputStream(f);
        loadedBitmap = BitmapFactory.decodeStream(fileInputStream);
        fileInputStream.close();
      } catch (Exception e) {
        Insider.Instance.putErrorLog(e);
      }
    }
    return loadedBitmap;
  }

  /**
   * Two-pass decode: the first pass reads only the bounds into options, calculateInSampleSize
   * picks a power-of-two factor, and the second pass decodes at that reduced size.
   */
  public static Bitmap decodeSampledBitmapFromResource(String pathName, int reqWidth, int reqHeight) {
    Bitmap decodedBitmap = null;
    if (pathName != null) {
      try {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        decodedBitmap = BitmapFactory.decodeFile(pathName, options);
      } catch (Exception e) {
        Insider.Instance.putErrorLog(e);
      }
    }
    return decodedBitmap;
  }

  /**
   * The URL is fetched twice, because the first stream is used up by the bounds-only pass and
   * cannot be reread.
   */
  public static Bitmap decodeSampledBitmapFromUrl(String url, int reqWidth, int reqHeight) {
    Bitmap decodedBitmap = null;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      InputStream inputStream = getStreamFromURL(url);
      BitmapFactory.decodeStream(inputStream, null, options);
      closeSilently(inputStream);

      options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

      options.inJustDecodeBounds = false;
      inputStream = getStreamFromURL(url);
      decodedBitmap = BitmapFactory.decodeStream(inputStream, null, options);
      closeSilently(inputStream);
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return decodedBitmap;
  }

  /**
   * Ignores null and swallows anything close throws, including Errors, so it can be used on any
   * cleanup path.
   */
  public static void closeSilently(Closeable c) {
    if (c == null) return;
    try {
      c.close();
    } catch (Throwable t) {
    }
  }

  /**
   * Returns the largest power of two for which both half-dimensions divided by it still exceed the
   * request. For a 4000x3000 image and a 500x500 request: halves 2000x1500; factor 2 gives
   * 1000>500 and 750>500, so it goes to 4; factor 4 gives 500, not above 500, so the result is 4
   * and the decoded image is 1000x750.
   */
  public static int calculateInSampleSize(
      BitmapFactory.Options options, int reqWidth, int reqHeight) {
    int inSampleSize = 1;
    try {
      // An image no larger than the request in either dimension keeps the factor at 1.
      if (options.outHeight > reqHeight || options.outWidth > reqWidth) {

        final int halfHeight = options.outHeight / 2;
        final int halfWidth = options.outWidth / 2;

        while ((halfHeight / inSampleSize) > reqHeight
            && (halfWidth / inSampleSize) > reqWidth) {
          inSampleSize *= 2;
        }
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return inSampleSize;
  }

  /**
   * Writes the bitmap as a PNG at quality 100 into insider_direct under localPicId and returns the
   * absolute path. If a file with that name already exists, it is not rewritten, but its path is
   * still returned. "" means a null bitmap or a failure.
   */
  public static String saveToInternalStorage(Bitmap bitmapImage, Context context, String localPicId) {
    String savedPath = "";
    FileOutputStream fos = null;
    try {
      ContextWrapper cw = new ContextWrapper(context);
      if (cw != null && bitmapImage != null) {
        File directory = cw.getDir("insider_direct", Context.MODE_PRIVATE);
        if (directory != null) {
          savedPath = directory.getAbsolutePath() + "/" + localPicId;
          // Create imageDir
          File localPath = new File(directory, localPicId);
          if (localPath != null && !localPath.exists()) {
            try {
              fos = new FileOutputStream(localPath);
              // Use the compress method on the BitMap object to write image to the OutputStream
              bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
              savedPath = "";
              Insider.Instance.putErrorLog(e);
            } finally {
              try {
                if (fos != null) {
                  fos.close();
                }
              } catch (Exception e) {
                savedPath = "";
                Insider.Instance.putErrorLog(e);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      savedPath = "";
      Insider.Instance.putErrorLog(e);
    }
    return savedPath;
  }

  /**
   * Removes the file named by the push ID's decimal string, if it exists.
   */
  public static void deleteGifBitmap(Context context, int pushId) {
    try {
      ContextWrapper cw = new ContextWrapper(context);
      File directory = cw.getDir("insider_direct", Context.MODE_PRIVATE);
      if (directory != null) {
        File localPath = new File(directory,
            pushId + "");
        if (localPath.exists()) {
          localPath.delete();
        }
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
  }

  /**
   * Opens the file stored for the push ID; the caller owns and must close the stream. A missing
   * file gives null, and the error goes to printStackTrace rather than putErrorLog.
   */
  public static InputStream getInputStreamFromFile(Context context, int pushId) {
    InputStream inputStream = null;
    try {
      File localPath = returnLocalPath(context, pushId);
      inputStream = new FileInputStream(localPath);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return inputStream;
  }

  /**
   * Each push ID maps to one file in insider_direct named by its decimal string, which is the name
   * shared by saveBitmap, getInputStreamFromFile and deleteGifBitmap.
   */
  private static File returnLocalPath(Context context, int pushId) {
    ContextWrapper cw = new ContextWrapper(context);
    File directory = cw.getDir("insider_direct", Context.MODE_PRIVATE);
    return new File(directory, pushId + "");
  }

  /**
   * Copies the raw bytes, not a decoded image, in 1 KB chunks, and closes the given stream
   * afterwards, so the caller must not reuse it. A null stream fails on the first read, after the
   * output file has already been created empty.
   */
  public static void saveBitmap(Context context, InputStream inputStream, int pushId) {
    InputStream in = null;
    OutputStream out = null;
    try {
      File localPath = returnLocalPath(context, pushId);
      in = inputStream;
      out = new FileOutputStream(localPath);
      byte[] buffer = new byte[1024];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (in != null)
          in.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        if (out != null)
          out.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Decodes the saved file as a Movie and draws one frame at (0,0) into an ARGB_8888 bitmap of the
   * movie's size. Null is returned if the file is missing or cannot be decoded.
   */
  public static Bitmap getBitmapFromStream(Context context, int notificationId) {
    Bitmap movieBitmap = null;
    try {
      InputStream inputStream = getInputStreamFromFile(context, notificationId);
      Movie movie = Movie.decodeStream(inputStream);
      movieBitmap = Bitmap.createBitmap(movie.width(), movie.height(),
          Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(movieBitmap);
      movie.draw(canvas, 0, 0);
      closeSilently(inputStream);
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return movieBitmap;
  }

  /**
   * Turns a color resource ID into its ARGB value, with the theme-aware Context.getColor from
   * Marshmallow on and Resources.getColor before that; 0 on failure.
   */
  public static int getColorWrapper(Context context, int id) {
    int colorId = 0;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        colorId = context.getColor(id);
      } else {
        colorId = context.getResources().getColor(id);
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return colorId;
  }

  /**
   * Scans the notification ringtones for a title whose lowercase form equals sound exactly, so
   * sound must already be lowercase. When several match, the last one wins. The URI is the row's
   * base URI plus "/" plus its ID, or null when nothing matches.
   */
  public static Uri checkSound(Context context, String sound) {
    Uri customUri = null;
    try {
      RingtoneManager manager = new RingtoneManager(context);
      manager.setType(RingtoneManager.TYPE_NOTIFICATION);
      Cursor cursor = manager.getCursor();
      while (cursor.moveToNext()) {
        String id = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
        String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
        String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
        if (title.toLowerCase().equals(sound)) {
          customUri = Uri.parse(uri + "/" + id);
        }
      }
      cursor.close();
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return customUri;
  }

  /**
   * True only when a running process named exactly as the package has IMPORTANCE_FOREGROUND;
   * processes with a suffixed name, such as ":remote", are not matched.
   */
  public static boolean isAppOnForeground(Context context) {
    boolean isAppOnForeground = false;
    try {
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
      if (appProcesses != null) {
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
          if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
            isAppOnForeground = true;
            break;
          }
        }
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return isAppOnForeground;
  }

  /**
   * Downloads and decodes the whole image, then closes the stream and disconnects; null on any
   * failure.
   */
  public static Bitmap getBitmapFromURL(String urlToGetBitmap) {
    try {
      URL url = new URL(urlToGetBitmap);
      HttpURLConnection connection;
      if (urlToGetBitmap.startsWith("https")) {
        URLConnection urlConnection = url.openConnection();
        Callback.openConnection(urlConnection);
        connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(urlConnection);
      } else {
        URLConnection urlConnection = url.openConnection();
        Callback.openConnection(urlConnection);
        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlConnection);
      }
      connection.setDoInput(true);
      connection.connect();
      InputStream input = Callback.getInputStream(connection);
      Bitmap bitmap = BitmapFactory.decodeStream(input);
      closeSilently(input);
      connection.disconnect();
      return bitmap;
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return null;
  }

  /**
   * Returns the open response stream without disconnecting, so the caller must close it; null on
   * failure.
   */
  public static InputStream getStreamFromURL(String urlToGetStream) {
    try {
      URL url = new URL(urlToGetStream);
      HttpURLConnection connection;
      if (urlToGetStream.startsWith("https")) {
        URLConnection urlConnection = url.openConnection();
        Callback.openConnection(urlConnection);
        connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(urlConnection);
      } else {
        URLConnection urlConnection = url.openConnection();
        Callback.openConnection(urlConnection);
        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlConnection);
      }
      connection.setDoInput(true);
      connection.connect();
      return Callback.getInputStream(connection);
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return null;
  }

  /**
   * True only on the first call for this install's preferences. The flag is cleared right away, so
   * even a second call in the same session returns false.
   */
  public static boolean isFirstRun(Context applicationContext) {
    boolean firstRun = false;
    try {
      SharedPreferences prefs = applicationContext.getSharedPreferences(
          "com.pelteno.firstrun", Context.MODE_PRIVATE);

      if (prefs.getBoolean("firstrun", true)) {
        firstRun = true;
        prefs.edit().putBoolean("firstrun", false).apply();
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return firstRun;
  }

  /**
   * Looks for the app's R class by trying package prefixes from the shortest: for
   * "com.example.app" it tries "com.R", then "com.example.R", then "com.example.app.R". The
   * candidates are the app package and, if it does not contain the app package, the activity's own
   * package. The first class found is cached, while a failed search returns "" and is repeated on
   * the next call.
   */
  public static String isClassAvailable(Activity activity) {
    try {
      if (TextUtils.isEmpty(packageNamefoundWithR)) {
        String classPackageName = activity.getClass().getPackage().getName();
        String packageName = activity.getPackageName();
        // A HashSet has no fixed order, so with two candidates either one may be tried first.
        Set<String> packageNameList = new HashSet<>();
        packageNameList.add(packageName);
        if (!classPackageName.contains(packageName)) {
          packageNameList.add(classPackageName);
        }
        for (String s : packageNameList) {
          String[] packageSplitted = s.split("\\.");
          String splittedAppend = "";
          for (String packageSplit : packageSplitted) {
            splittedAppend += packageSplit + ".";
            try {
              Class.forName(splittedAppend + "R");
              packageNamefoundWithR = splittedAppend + "R";
              return packageNamefoundWithR;
            } catch (ClassNotFoundException ignored) {
            }
          }
        }
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return packageNamefoundWithR;
  }

  /**
   * Maps each drawable's ConstantState to its resource ID by reading, through reflection, every
   * static int field of the R inner classes whose names contain "drawable". For a
   * StateListDrawable, each state's drawable is added under the list's ID.
   */
  public static Map<Drawable.ConstantState, Integer> getDrawablesList(Activity activity) {
    Map<Drawable.ConstantState, Integer> drawableList = new HashMap<>();
    try {
      String packageName = activity.getPackageName();
      List<Class<?>> packageClasses = new ArrayList<>(Arrays.asList(Class.forName(packageName + ".R").getClasses()));
      // These hidden StateListDrawable methods are looked up by name; if either is missing, the
      // outer catch returns an empty map.
      Method getStateDrawable = StateListDrawable.class.getMethod("getStateDrawable", int.class);
      Method getStateSize = StateListDrawable.class.getMethod("getStateCount");
      for (Class<?> clazz : packageClasses) {
        if (clazz != null && clazz.getName().contains("drawable")) {
          Field[] fields = clazz.getDeclaredFields();
          for (Field field : fields) {
            try {
              int id = field.getInt(null);
              Drawable drawable = ContextCompat.getDrawable(activity, id);
              if (drawable != null) {
                if (drawable instanceof StateListDrawable) {
                  int stateSize = (Integer) getStateSize.invoke(drawable);
                  for (int j = 0; j < stateSize; j++) {
                    Drawable actualDrawable = (Drawable) getStateDrawable.invoke(drawable, j);
                    // Drawables that share a ConstantState keep the ID of whichever field was read
                    // last.
                    drawableList.put(actualDrawable.getConstantState(), id);
                  }
                } else {
                  drawableList.put(drawable.getConstantState(), id);
                }
              }
            } catch (Exception e) {
              Insider.Instance.putErrorLog(e);
            }
          }
        }
      }
    } catch (Exception e) {
      Insider.Instance.putErrorLog(e);
    }
    return drawableList;
  }

  /**
   * Truncates toward zero; for example, 180 dp at density 2.75 gives 495 px.
   */
  public static int dpToPx(Context context, float dp) {
    return (int) (dp * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Routes an incoming push three ways. An "inapp_test" push while the app is in the foreground is
   * rebroadcast. A push whose source is "Insider" is built and shown. Anything else either gets
   * its channel set up (Oreo and later, with a "channel" key) or is forwarded to another listener
   * service.
   */
  public static void handleNotification(Context context, RemoteMessage message) {
    if (message != null) {
      try {
        NotificationManager mNotificationManager = null;
        int notificationId = 0;
        Intent intent = null;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> data = message.getData();

        // An "inapp_test" push that arrives in the background falls through to the other branches.
        if (data.containsKey("inapp_test") && isAppOnForeground(context)) {
          handleTestInapp(context, data);
        } else if (data.containsKey("source") && data.get("source").equals("Insider")) {
          // With Config.pushCollapse, every push uses the same fixed ID, so a new one replaces the
          // previous.
          notificationId = getNotificationID();

          mNotificationManager.cancel(notificationId);

          intent = prepareIntent(context, data);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Oreo on, the builder is created with an empty channel ID; when the data has a
            // "channel" key, PushUtils.initChannel receives the builder further down.
            mBuilder = new NotificationCompat.Builder(context, "");
          } else {
            mBuilder = new NotificationCompat.Builder(context);
          }

          // Sets the style first; a GIF URL is not downloaded here, so such pushes get the
          // big-text style.
          getImageForPush(data);

          final int pushNotificationIcon = InteractiveUtils.getIcon(context);

          prepareNotificationBuilder(context, data, intent, notificationId, pushNotificationIcon);

          setLargeIcon(context);
          setPushColor(context);

          if (data.containsKey("channel") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PushUtils.initChannel(context, mBuilder, mNotificationManager, data.get("channel"));
          }

          // The notification is built before the interactive and GIF steps, because those modify
          // the built Notification's views rather than the builder.
          Notification notification = mBuilder.build();

          // The custom expanded views below rely on bigContentView, which exists from Jelly Bean
          // on.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            if (data.containsKey("insider_int_push"))
              generateInteractivePush(context, data, notification, notificationId, intent, pushNotificationIcon);
          }

          if (data.get("image_url") != null) {
            if (data.get("image_url").contains(".gif") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              generateGif(context, data, notificationId, intent, notification, pushNotificationIcon);
            }
          }
          // Posted last, so the changes made by generateInteractivePush and generateGif are
          // included.
          mNotificationManager.notify(notificationId, notification);
        } else {
          if (data.containsKey("channel") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PushUtils.initChannel(context, null, mNotificationManager, data.get("channel"));
          } else {
            handleEuroGCMMessage(context, data);
          }
        }
      } catch (Exception e) {
        Insider.Instance.putErrorLog(e);
      }
    }
  }

  /**
   * Interactive pushes take priority over GIF pushes for the delete intent. The two put the ID
   * into the content intent under different extra names, "notificationId" and "notification_id".
   */
  private static void prepareNotificationBuilder(Context context, Map<String, String> data, Intent intent, int notificationId, int pushNotificationIcon) {
    if (data.containsKey("insider_int_push")) {
      intent.putExtra("notificationId", notificationId);
      mBuilder.setDeleteIntent(InteractiveUtils.getInteractiveDeletePendingIntent(context, data.get("camp_id")));
    } else if (data.containsKey("image_url") && data.get("image_url").contains(".gif")) {
      intent.putExtra("notification_id", notificationId);
      mBuilder.setDeleteIntent(getGifDeletePendingIntent(context, "delete_seperate_gif_broadcast", notificationId));
    }

    // A request code taken from the clock keeps this content intent separate from earlier pushes'
    // intents under FLAG_UPDATE_CURRENT.
    PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

    // A custom sound replaces only the default sound; lights and vibration stay on in both
    // branches.
    if (data.containsKey("sound")) {
      mBuilder.setSound(PushUtils.getSound(context, data.get("sound"))).setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
    } else {
      mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
    }

    mBuilder.setSmallIcon(pushNotificationIcon)
        .setContentTitle(data.get("title"))
        .setContentText(data.get("message"))
        .setTicker(data.get("message"))
        .setContentIntent(contentIntent)
        .setAutoCancel(true);
  }

  /**
   * Copies every data entry into string extras of an InsiderActivity intent, except from,
   * collapse_key, image_url and buttons.
   */
  private static Intent prepareIntent(Context context, Map<String, String> data) {
    Intent intent = new Intent(context, InsiderActivity.class);
    String[] keysToIgnore = {"from", "collapse_key", "image_url", "buttons"};
    List<String> keysToIgnoreList = Arrays.asList(keysToIgnore);

    for (String dataKey : data.keySet()) {
      final Object dataValue = data.get(dataKey);
      if (dataValue != null && dataKey != null) {
        if (!keysToIgnoreList.contains(dataKey)) {
          intent.putExtra(dataKey, String.valueOf(dataValue));
        }
      }
    }
    return intent;
  }

  /**
   * Without collapsing, the ID is the current epoch second cast to int, so two pushes in the same
   * second share an ID and the later one replaces the earlier.
   */
  private static int getNotificationID() {
    return Config.pushCollapse ? 9873562 : (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
  }

  /**
   * Downloads a non-GIF image synchronously and shows it as a big picture with title and message.
   * When there is no image, the URL is a GIF, or the download fails, the message is shown as big
   * text.
   */
  private static void getImageForPush(Map<String, String> data) {
    Bitmap remotePicture = null;
    if (data.containsKey("image_url") && data.get("image_url") != null) {
      if (!data.get("image_url").contains(".gif")) {
        remotePicture = getBitmapFromURL(data.get("image_url"));
      }
    }
    if (remotePicture != null) {
      mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(remotePicture).setBigContentTitle(data.get("title")).setSummaryText(data.get("message")));
    } else {
      mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("message")));
    }
  }

  /**
   * A color of 0 leaves the builder's color unset.
   */
  private static void setPushColor(Context context) {
    int pushColor = PushUtils.getColor(context);
    if (pushColor != 0) {
      mBuilder.setColor(pushColor);
    }
  }

  /**
   * No large icon is set when PushUtils returns null.
   */
  private static void setLargeIcon(Context context) {
    Bitmap bitmapIcon = PushUtils.getLargeIcon(context);
    if (bitmapIcon != null)
      mBuilder.setLargeIcon(bitmapIcon);
  }

  /**
   * Parses the interactive payload and saves its files under camp_id; when it has items, type 2 is
   * shown as a discovery push and other types as an interactive push. If nothing reports saved
   * images, including an empty payload, a delete broadcast for camp_id is sent. No exception is
   * caught here, so a failure reaches handleNotification's catch and no notification is posted.
   */
  private static void generateInteractivePush(Context context, Map<String, String> data, Notification notification, int notificationId, Intent intent, int pushNotificationIcon) {
    boolean isImagesSaved = false;
    InteractivePush interactivePayload = InteractiveUtils.getInteractivePayload(data.get("insider_int_push"));
    InteractiveManager.saveFilesInternally(context, interactivePayload, data.get("camp_id"));
    int payloadSize = interactivePayload.getMapList().size();
    if (payloadSize > 0) {
      intent.putExtra("interactivePush", interactivePayload);
      switch (interactivePayload.getInteractivePushType()) {
        // discovery push
        case 2:
          intent.putExtra("interactiveType", 2);
          isImagesSaved = InteractiveManager.pushDiscovery(context, notification, intent, pushNotificationIcon);
          break;
        default:
          isImagesSaved = InteractiveManager.pushInteractive(context, notification, intent, pushNotificationIcon);
          break;
      }
    }
    if (!isImagesSaved) {
      Intent deleteCarouselBroadcast = InteractiveUtils.deleteIntent(context, data.get("camp_id"));
      context.sendBroadcast(deleteCarouselBroadcast);
    }
  }

  /**
   * Downloads the GIF, replaces any earlier file for this notification ID, saves the raw bytes and
   * decodes one frame as the still image. The expanded view shows that frame with a play button
   * that broadcasts to GifPlayReceiver with the ID, title, message and all of the content intent's
   * extras.
   */
  private static void generateGif(Context context, Map<String, String> data, int notificationId, Intent intent, Notification notification, int pushNotificationIcon) {
    InputStream inputStream = getStreamFromURL(data.get("image_url"));
    // The old file is deleted before saving, so a reused ID, such as the fixed one under
    // pushCollapse, does not keep earlier data.
    deleteGifBitmap(context, notificationId);
    saveBitmap(context, inputStream, notificationId);
    Bitmap gifBitmap = StaticUtils.getBitmapFromStream(context, notificationId);
    Intent i = new Intent("gif_play_clicked");
    i.setClass(context, GifPlayReceiver.class);
    i.putExtra("notification_id", notificationId);
    i.putExtra("title", data.get("title"));
    i.putExtra("message", data.get("message"));
    i.putExtras(intent);
    PendingIntent buttonIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_UPDATE_CURRENT);
    notification.bigContentView = new RemoteViews(context.getPackageName(),
        R.layout.ins_lay_xcv_expanded);
    notification.bigContentView.setImageViewBitmap(R.id.gifIv, gifBitmap);
    notification.bigContentView.setImageViewResource(R.id.notify_icon, pushNotificationIcon);
    notification.bigContentView.setOnClickPendingIntent(R.id.playGifBt, buttonIntent);
    notification.bigContentView.setTextViewText(R.id.notTitleTv, data.get("title"));
    notification.bigContentView.setTextViewText(R.id.notDescTv, data.get("message"));
  }

  /**
   * Copies every data entry into a Bundle and starts the explicitly named listener service with
   * the c2dm RECEIVE action through GcmReceiver.startWakefulService.
   */
  private static void handleEuroGCMMessage(Context context, Map<String, String> data) {
    Bundle bundle = new Bundle();
    for (Map.Entry<String, String> entry : data.entrySet()) {
      bundle.putString(entry.getKey(), entry.getValue());
    }
    Intent e = new Intent();
    e.putExtras(bundle);
    e.setAction("com.google.android.c2dm.intent.RECEIVE");
    e.setComponent(new ComponentName(context.getPackageName(), "euromsg.com.euromobileandroid.service.EuroGcmListenerService"));
    GcmReceiver.startWakefulService(context, e);
  }

  /**
   * Sends the inapp_test value in a broadcast whose action and extra key are both
   * Constants.TEST_INAPP.
   */
  private static void handleTestInapp(Context context, Map<String, String> data) {
    Intent testInappBroadcast = new Intent(Constants.TEST_INAPP);
    testInappBroadcast.putExtra(Constants.TEST_INAPP, data.get("inapp_test"));
    context.sendBroadcast(testInappBroadcast);
  }
}
