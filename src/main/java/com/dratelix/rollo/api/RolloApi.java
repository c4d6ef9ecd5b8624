/*
 * Keeps one HTTP client and the state stored through RolloDataProvider, and uses them to talk to a
 * remote service and keep a downloaded package of web content on the device. configure must run
 * first to build the singleton and its OkHttpClient. setup then supplies the base address,
 * platform identifier and bundled package version, and decides whether the bundled assets or an
 * earlier download are the active content. Most calls go through dispatch, which builds the URL
 * from the base address plus a controller path, sends form or query parameters with the access
 * token, parses the JSON reply and hands an HTTPResponse to a private APICallback that maps it
 * onto the public callback interfaces. downloadPackage uses a copy of the client with its own
 * timeouts and a progress-reporting body, stages the zip in the cache directory and extracts it
 * into the files directory.
 */
package com.dratelix.rollo.api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dynatrace.android.callback.OkCallback;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dratelix.rollo.api.errors.ApiError;
import com.dratelix.rollo.api.errors.NetworkError;
import com.dratelix.rollo.api.errors.SerializationError;
import com.dratelix.rollo.api.models.Package;
import com.dratelix.rollo.api.models.Platform;
import com.dratelix.rollo.api.notification.NotificationMessage;
import com.dratelix.rollo.utils.Check;
import com.dratelix.rollo.utils.DeviceHardware;
import com.dratelix.rollo.utils.DeviceSoftware;
import com.dratelix.rollo.utils.EncryptionManager;
import com.dratelix.rollo.utils.Tls12SocketFactory;
import com.dratelix.rollo.utils.Version;
import com.dratelix.serialization.json.JSON;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import net.lingala.zip4j.core.ZipFile;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.internal.http.HttpMethod;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.codehaus.jackson.map.ObjectMapper;

public class RolloApi {

    /**
     * Set only by configure; each configure call replaces it with a new instance and a new client,
     * so in-memory authorization state starts over.
     */
    private static RolloApi INSTANCE;
    /**
     * Holds the application context rather than the one passed in, so the long-lived singleton
     * never keeps an Activity alive.
     */
    private Context context;
    public Context getContext(){
        return context;
    }

    /**
     * Reflects only this instance's last authorize outcome; it starts false after every configure
     * even when a token is stored.
     */
    private boolean _isAuthorized = false;
    /**
     * In-memory token that dispatch and downloadPackage add as the AccessToken header whenever it
     * is non-null; only authorize assigns it, so requests sent before authorize carry no token.
     */
    private String accessToken = null;

    private Uri apiURL;
    private String platformIdentifier;
    private String bundlePackageVersion;
    /**
     * True while content is served from the bundled assets; setup may set it from the stored
     * PackageIsBundle flag, and downloadPackage changes it on success or failure.
     */
    private boolean _isActiveRolloPathBundle = false;

    /**
     * Shared by every dispatch call; downloadPackage derives its own client from it with
     * newBuilder, which keeps the same cookie jar and TLS settings.
     */
    private OkHttpClient client;
    /**
     * Sent as the Content-Type header with every form body built in dispatch.
     */
    private MediaType formEncodedMediaType = MediaType.parse("application/x-www-form-urlencoded");
    /**
     * Used only for Platform and Package, which are mapped from the raw response text.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Without a custom socket factory the constructor chooses TLS handling by API level.
     */
    public static void configure(@NonNull Context context){
        RolloApi.configure(context, null, null);
    }

    /**
     * Both the socket factory and the trust manager must be given; if either is null the pair is
     * ignored and the constructor's default path applies.
     */
    public static void configure(@NonNull Context context, SSLSocketFactory sslSocketFactory, X509TrustManager x509TrustManager){
        INSTANCE = new RolloApi(context, sslSocketFactory, x509TrustManager);
    }

    /**
     * Callers must run configure once, usually from the Application class, before any use;
     * otherwise this throws.
     */
    public static RolloApi getInstance(){
        if(INSTANCE == null){
            throw new IllegalStateException("Call configure function at your Application class before to use RolloApi instance");
        }
        return INSTANCE;
    }

    private RolloApi(@NonNull Context context, SSLSocketFactory sslSocketFactory, X509TrustManager x509TrustManager){
        this.context = context.getApplicationContext();

        OkHttpClient.Builder okClientBuild = new OkHttpClient.Builder();

        // A caller-supplied pair wins; otherwise API levels 16 through 21 get an explicit TLS 1.2
        // setup, since those releases support TLS 1.2 without enabling it by default.
        if(sslSocketFactory != null && x509TrustManager != null) {
            okClientBuild.sslSocketFactory(sslSocketFactory, x509TrustManager);
        }else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)) {
            try {

                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                okClientBuild.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                // OkHttp tries the specs in list order: TLS 1.2 only, then the compatible TLS set,
                // and CLEARTEXT keeps plain http URLs working once an explicit list is set.
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                okClientBuild.connectionSpecs(specs);
            } catch (Exception e) {
                // On failure the error is only logged and the client is built with OkHttp's
                // default TLS settings.
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", e);
            }

        }

        // A null store gives CookieManager its in-memory store, so cookies last only for the
        // process and are accepted only from the server that set them.
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        okClientBuild.cookieJar(new JavaNetCookieJar(cookieManager));

        client = okClientBuild.build();
    }

    /**
     * Must be called after configure and before any request, since dispatch builds every URL from
     * apiURL.
     */
    public void setup(@NonNull String apiURL, @NonNull String platformIdentifier, @NonNull String bundlePackageVersion){
        this.apiURL = Check.NonNull(Uri.parse(apiURL));
        this.platformIdentifier = Check.NonNull(platformIdentifier);
        this.bundlePackageVersion = Check.NonNull(bundlePackageVersion);

        // Stored versions default to "0" when nothing has been saved yet.
        String rolloPackageVersion = RolloDataProvider.getInstance().getValue(RolloDataProvider.PackageVersion, "0").toString();
        String rolloAppVersion = RolloDataProvider.getInstance().getValue(RolloDataProvider.AppVersion, "0").toString();
        String appVersion = String.valueOf(DeviceSoftware.AppVersionCode());
        // The download is discarded when the installed app's version code is newer than the
        // recorded one, or the bundled package version is newer than the recorded package version;
        // for example, recorded app version 12 with current code 13 resets, and so does bundled
        // 1.3 against recorded 1.2.
        if(new Version(appVersion).compareTo(new Version(rolloAppVersion)) == 1){
            resetDownloadedRolloPackage();
        }else if (new Version(bundlePackageVersion).compareTo(new Version(rolloPackageVersion)) == 1){
            resetDownloadedRolloPackage();
        }

        // Read after any reset, so a reset leaves the bundle active; with no stored value the
        // default true also selects the bundle.
        if(((Boolean) RolloDataProvider.getInstance().getValue(RolloDataProvider.PackageIsBundle, true))){
            _isActiveRolloPathBundle = true;
        }
    }

    public boolean isAuthorized(){ return _isAuthorized; }

    public String apiURL() { return apiURL.toString(); }

    public String platformIdentifier() { return platformIdentifier; }

    /**
     * Reads the stored token, giving an empty string when none is saved; after a 401 this can be
     * empty while the in-memory token is still set.
     */
    public String authorizationToken(){ return (String)RolloDataProvider.getInstance().getValue(RolloDataProvider.AccessToken, ""); }

    /**
     * These getters return what the last confirmed saveUserPreference stored, with empty strings
     * or false when nothing was saved.
     */
    public String notificationToken() { return (String)RolloDataProvider.getInstance().getValue(RolloDataProvider.NotificationDeviceToken, ""); }

    public String userId() { return (String) RolloDataProvider.getInstance().getValue(RolloDataProvider.NotificationUserId, ""); }

    public boolean isGeneralNotificationAllowed() {
        return (Boolean)RolloDataProvider.getInstance().getValue(RolloDataProvider.NotificationGeneral, false);
    }

    public boolean isPersonalNotificationAllowed() {
        return (Boolean)RolloDataProvider.getInstance().getValue(RolloDataProvider.NotificationPersonal, false);
    }

    /**
     * Chooses between APK assets and extracted files by the current bundle flag, so the same
     * relative name works for either source.
     */
    public InputStream activeRolloPath(String file) throws IOException {
        if(isActiveRolloPathBundle())
            return rolloBundlePath(file);
        else
            return rolloLibraryPath(file);
    }

    /**
     * Opens the asset under www/; a missing file raises IOException.
     */
    public InputStream rolloBundlePath(String file) throws IOException {
        return context.getAssets().open("www/" + file);
    }

    /**
     * The name is resolved under the folder downloadPackage extracts into, and it may include
     * subfolders.
     */
    public InputStream rolloLibraryPath(String file) throws IOException {
        return new BufferedInputStream(new FileInputStream(new File(rolloLibraryPathFile(), file)));
    }

    public boolean isActiveRolloPathBundle() { return _isActiveRolloPathBundle; }

    /**
     * Resolves to files/Rollo/external-www inside the app's private storage.
     */
    public File rolloLibraryPathFile(){
        return new File(context.getFilesDir(), "Rollo/external-www/");
    }

    /**
     * Internal contract for dispatch: onResponse gets the parsed body wrapped in HTTPResponse, and
     * onFailure gets a null Call when the request body could not be built.
     */
    private interface APICallback {
        void onFailure(Call call, IOException e);
        void onResponse(Call call, HTTPResponse response);
    }

    /**
     * authorize calls exactly one of these two methods when a callback is given.
     */
    public interface AuthorizationCallback {
        void onAuthorizationFail(Error error);
        void onAuthorize();
    }

    /*
      * Register device to Rollo
      * @param  callback   Callback will be called when Authorize process is finished.
      */
    public void authorize(final AuthorizationCallback callback){

        // A stored token skips the network: the instance is marked authorized and onAuthorize runs
        // at once on the caller's thread. Otherwise the device id and platform identifier are
        // posted, and a reply whose JSON object holds a non-null AccessToken is kept both in
        // memory and in RolloDataProvider.
        String deviceId = DeviceSoftware.DeviceID();
        accessToken = (String)RolloDataProvider.getInstance().getValue(RolloDataProvider.AccessToken, null);
        if(accessToken != null){
            _isAuthorized = true;
            if(callback != null) callback.onAuthorize();
        }else {
            HashMap<String, Object> data = new HashMap<>();
            data.put("deviceId", deviceId);
            data.put("platformIdentifier", platformIdentifier);

            dispatch("authorize", "POST", data, new APICallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    _isAuthorized = false;
                    if (callback != null) {
                        callback.onAuthorizationFail(new NetworkError());
                    }
                }

                @Override
                public void onResponse(Call call, HTTPResponse response) {
                    if (response.isSuccessful()) {
                        // A successful status whose body is not a JSON object, such as text left
                        // unparsed, still counts as a failure and goes through ApiError.parse.
                        if (response.body() instanceof HashMap && ((HashMap) response.body()).get("AccessToken") != null) {
                            _isAuthorized = true;
                            accessToken = (String)((HashMap) response.body()).get("AccessToken");
                            RolloDataProvider.getInstance().setValue(RolloDataProvider.AccessToken, accessToken);

                            if (callback != null) callback.onAuthorize();
                        } else {
                            _isAuthorized = false;
                            if (callback != null) callback.onAuthorizationFail(ApiError.parse(response));
                        }
                    } else {
                        _isAuthorized = false;
                        if (callback != null) callback.onAuthorizationFail(ApiError.parse(response));
                    }
                }
            });
        }
    }

    /*
     * Save last saved customer informations with current deviceToken on Server
     * @param  deviceToken   Push notification device token.
     */
    public void saveUserPreference(String deviceToken){
        // Resends the last stored user id and notification choices with a new device token; with
        // nothing stored the user id is null and is sent as empty, and both choices default to
        // true. No callback is passed, so the outcome is not reported.
        String userID = (String)RolloDataProvider.getInstance().getValue(RolloDataProvider.NotificationUserId, null);
        boolean personelNotification = (Boolean)RolloDataProvider.getInstance().getValue(RolloDataProvider.NotificationPersonal, true);
        boolean generalNotification = (Boolean)RolloDataProvider.getInstance().getValue(RolloDataProvider.NotificationGeneral, true);

        saveUserPreference(userID, deviceToken, personelNotification, generalNotification, null);
    }

    public interface SaveUserPreferenceCallback {
        void onSaved();
        void onSaveUserPreferenceFailed(Error error);
    }

    /*
      * Save Customer informations into Rollo
      * @param  userId                           Customer id who's registered with login.
      * @param  deviceToken                      Push notification device token.
      * @param  recivePersonalNotification       Is customer get a personal notification ?
      * @param  reciveGeneralNotification        Is customer get a general notification ?
      */
    public void saveUserPreference(final String userId, final String deviceToken, final boolean recivePersonalNotification, final boolean reciveGeneralNotification, final SaveUserPreferenceCallback callback){
        // A null user id or token becomes an empty string, and that substituted value is also what
        // gets stored on success.
        String nullValue = "";

        final String finalUserId = userId != null ? userId : nullValue;
        final String finalDeviceToken = deviceToken != null ? deviceToken : nullValue;

        HashMap<String, Object> data = new HashMap<>();
        data.put("userId", finalUserId);
        data.put("deviceToken", finalDeviceToken);
        data.put("enablePersonelNotification", recivePersonalNotification);
        data.put("enableGeneralNotification", reciveGeneralNotification);
        data.put("deviceModel", DeviceHardware.DeviceModel());
        data.put("appVersion", DeviceSoftware.AppVersionCode());

        // RolloDataProvider compares the outgoing map with what it holds; when nothing changed no
        // request is made and onSaved runs at once on the caller's thread.
        if(RolloDataProvider.getInstance().isNotificationSettingsChanged(data) == false){
            if(callback != null) callback.onSaved();
        }else {

            dispatch("pushnotification/SaveUserPreferenceWithDeviceInfo", "POST", data, new APICallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(callback != null) callback.onSaveUserPreferenceFailed(new NetworkError());
                }

                @Override
                public void onResponse(Call call, HTTPResponse response) {
                    // Success needs a successful status, a JSON object and a Success field whose
                    // text parses as true; Boolean.parseBoolean treats anything other than a
                    // case-insensitive "true" as false.
                    if(response.isSuccessful() == false || !(response.body() instanceof HashMap) ||
                            (Boolean.parseBoolean(((HashMap) response.body()).get("Success").toString()) == false)){
                        if(callback != null) callback.onSaveUserPreferenceFailed(ApiError.parse(response));
                        return;
                    }

                    // Values are stored only after the server confirms, so a failed save leaves
                    // the previous settings in place.
                    RolloDataProvider.getInstance().setValue(RolloDataProvider.NotificationUserId, finalUserId);
                    RolloDataProvider.getInstance().setValue(RolloDataProvider.NotificationDeviceToken, finalDeviceToken);
                    RolloDataProvider.getInstance().setValue(RolloDataProvider.NotificationGeneral, reciveGeneralNotification);
                    RolloDataProvider.getInstance().setValue(RolloDataProvider.NotificationPersonal, recivePersonalNotification);
                    // Recording the app version here also feeds the app-version check in setup.
                    RolloDataProvider.getInstance().setValue(RolloDataProvider.AppVersion, String.valueOf(DeviceSoftware.AppVersionCode()));

                    if(callback != null) callback.onSaved();
                }
            });
        }
    }

    public interface PlatformCallback {
        void onPlatform(Platform p);
        void onPlatformFailed(Error error);
    }

    /*
      * Gets all Platform values from Rollo Server.
      * @param callback    this will callback when response is arrived.
      */
    public void platform(final PlatformCallback callback){
        // Asks for the raw body because Jackson maps the JSON text itself into Platform. If
        // mapping fails, onPlatformFailed runs and onPlatform is skipped because platform stays
        // null, so exactly one callback fires.
        Check.NonNull(callback);

        HashMap<String, Object> data = new HashMap<>();
        data.put("platformIdentifier", platformIdentifier);

        this.dispatch("platform", "GET", data, new APICallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onPlatformFailed(new NetworkError());
            }

            @Override
            public void onResponse(Call call, HTTPResponse response) {
                if(response.isSuccessful()) {
                    Platform platform = null;
                    try {
                        platform = objectMapper.readValue((String) response.body(), Platform.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onPlatformFailed(new SerializationError());
                    }

                    if (platform != null) callback.onPlatform(platform);
                }else{
                    callback.onPlatformFailed(ApiError.parse(response));
                }
            }
        }, true);
    }

    public interface CheckPackageCallback {
        void onPackage(Package p);
        void onPackageError(Error error);
    }

    /*
      * Checks Is any updated Rollo package on Server and takes Package info.
      * @param callback    this will callback when response is arrived.
      */
    public void checkPackage(final CheckPackageCallback callback){
        // Reports the package only when its version is newer than the stored one (default "0"),
        // and otherwise calls onPackage(null), meaning nothing to download. For example, server
        // 1.4 against stored 1.3 yields the package, while equal versions yield null.
        Check.NonNull(callback);

        HashMap<String, Object> data = new HashMap<>();
        data.put("platformIdentifier", platformIdentifier);

        this.dispatch("packages", "GET", data, new APICallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onPackageError(new NetworkError());
            }

            @Override
            public void onResponse(Call call, HTTPResponse response) {
                if(response.isSuccessful()) {
                    Package p = null;
                    try {
                        p = objectMapper.readValue((String) response.body(), Package.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onPackageError(new SerializationError());
                    }

                    if (p != null){
                        String currentVersion = (String)RolloDataProvider.getInstance().getValue(RolloDataProvider.PackageVersion, "0");
                        if(new Version(p.PackageVersion).compareTo(new Version(currentVersion)) == 1) {
                            callback.onPackage(p);
                        }else{
                            callback.onPackage(null);
                        }
                    }
                }else{
                    callback.onPackageError(ApiError.parse(response));
                }
            }
        }, true);
    }

    public interface DownloadPackageCallback {
        void onProgress(float downloadProgress);
        void onComplete();
        void onError(Error error);
    }

    /*
     * Start to download "Rollo" package from Rollo Server.
     * @param pack        this is package object instance.
     * @param callback    this will callback when response is arrived.
     */
    public void downloadPackage(final Package pack, final DownloadPackageCallback callback){
        // A 240-second read timeout, which gives 60 seconds to connect and 120 to write.
        downloadPackage(pack, 240, callback);
    }

    /*
      * Start to download "Rollo" package from Rollo Server.
      * @param pack                this is package object instance.
      * @param tcpReceiveTimeout   Timeout value for download packages.
      * @param callback            this will callback when response is arrived.
      */
    public void downloadPackage(final Package pack, final int tcpReceiveTimeout, final DownloadPackageCallback callback){

        // Fetches pack.URL directly rather than through dispatch, so the base URL and JSON parsing
        // are not used; the access token header is still added when one is set.
        Check.NonNull(pack);
        Check.NonNull(callback);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(pack.URL);
        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
        requestBuilder.method("GET", null);

        if(accessToken != null) {
            requestBuilder.addHeader("AccessToken", accessToken);
        }

        Request request = requestBuilder.build();

        OkHttpClient.Builder clientBuild = client.newBuilder();
        // All three timeouts come from one value by integer division: 240 gives 60 s connect, 120
        // s write and 240 s read; a value under 4 gives a connect timeout of 0, which OkHttp
        // treats as no timeout.
        clientBuild.connectTimeout(tcpReceiveTimeout/4, TimeUnit.SECONDS);
        clientBuild.writeTimeout(tcpReceiveTimeout/2, TimeUnit.SECONDS);
        clientBuild.readTimeout(tcpReceiveTimeout, TimeUnit.SECONDS);

        // The network interceptor wraps the response body so that reading it reports progress; the
        // reports come while bytes() below consumes the stream.
        clientBuild.addNetworkInterceptor(new Interceptor() {
            @Override public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(originalResponse.body(), callback))
                        .build();
            }
        });
        OkHttpClient newclient = clientBuild.build();

        Call call = newclient.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                OkCallback.onFailure_ENTER(call, e);
                callback.onError(new NetworkError());
                OkCallback.onFailure_EXIT();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Each return path below calls onResponse_EXIT, so it is paired with this
                // onResponse_ENTER.
                OkCallback.onResponse_ENTER(call, response);

                // The previous extracted content is deleted before the new zip is written; if
                // deletion fails, the response is closed and onError is reported with nothing else
                // changed.
                File targetDirectory = rolloLibraryPathFile();
                if(targetDirectory.exists()) {
                    if(deleteDirectory(targetDirectory) == false){
                        if(callback != null) callback.onError(new Error("Unexpected Error !"));
                        response.close();
                        OkCallback.onResponse_EXIT();
                        return;
                    }else {
                        targetDirectory.mkdirs();
                    }
                }else{
                    targetDirectory.mkdirs();
                }

                // The staging folder in the cache is recreated empty, so an older zip is never
                // extracted by mistake.
                File zipTargetDirectory = new File(context.getCacheDir(), "Rollo");
                if(zipTargetDirectory.exists()) {
                    if(deleteDirectory(zipTargetDirectory) == false){
                        callback.onError(new Error("Unexpected Error !"));
                        response.close();
                        OkCallback.onResponse_EXIT();
                        return;
                    }else{
                        if(zipTargetDirectory.mkdirs() == false){
                            callback.onError(new Error("Unexpected Error !"));
                            response.close();
                            OkCallback.onResponse_EXIT();
                            return;
                        }
                    }
                }else{
                    if(zipTargetDirectory.mkdirs() == false){
                        callback.onError(new Error("Unexpected Error !"));
                        response.close();
                        OkCallback.onResponse_EXIT();
                        return;
                    }
                }

                File zipTargetFile = new File(zipTargetDirectory, "Rollo.zip");
                if(zipTargetFile.exists() && zipTargetFile.delete() == false){
                    callback.onError(new Error("Unexpected Error !"));
                    response.close();
                    OkCallback.onResponse_EXIT();
                    return;
                }

                try {
                    FileOutputStream zip = new FileOutputStream(zipTargetFile);
                    try {
                        // bytes() loads the whole body into memory, drives onProgress through
                        // ProgressResponseBody and closes the body.
                        zip.write(response.body().bytes());
                    } finally {
                        zip.close();
                    }

                    // The zip password comes from EncryptionManager.genarateMD5 of the upper-cased
                    // platform identifier, so extraction depends on setup having set
                    // platformIdentifier.
                    String _pass = EncryptionManager.genarateMD5(platformIdentifier.toUpperCase());
                    ZipFile zipFile = new ZipFile(zipTargetFile);
                    zipFile.setPassword(_pass);
                    zipFile.extractAll(targetDirectory.getPath());

                    // The new version is recorded and the download is marked active only after
                    // extraction succeeds, so setup and checkPackage compare against it from then
                    // on.
                    RolloDataProvider.getInstance().setValue(RolloDataProvider.PackageVersion, pack.PackageVersion);
                    RolloDataProvider.getInstance().setValue(RolloDataProvider.AppVersion, String.valueOf(DeviceSoftware.AppVersionCode()));
                    RolloDataProvider.getInstance().setValue(RolloDataProvider.PackageIsBundle, false);
                    _isActiveRolloPathBundle = false;

                    callback.onComplete();
                }catch (Exception e){
                    e.printStackTrace();

                    // The earlier package was removed above, so the app falls back to the bundle.
                    if(targetDirectory.exists())
                        deleteDirectory(targetDirectory);
                    // Writing the bundled version back means checkPackage will offer the same
                    // package again on its next call.
                    resetDownloadedRolloPackage();
                    _isActiveRolloPathBundle = true;

                    callback.onError(new Error(e.getMessage()));
                }finally {
                    // The staging folder is removed on both success and failure, leaving only the
                    // extracted content.
                    if(zipTargetDirectory.exists())
                        deleteDirectory(zipTargetDirectory);
                }
                OkCallback.onResponse_EXIT();
            }
        });
    }

    /**
     * Does not touch _isActiveRolloPathBundle; setup reads the stored flag after calling this, and
     * downloadPackage sets the field itself.
     */
    private void resetDownloadedRolloPackage(){
        RolloDataProvider.getInstance().setValue(RolloDataProvider.PackageVersion, bundlePackageVersion);
        RolloDataProvider.getInstance().setValue(RolloDataProvider.PackageIsBundle, true);
        RolloDataProvider.getInstance().setValue(RolloDataProvider.AppVersion, String.valueOf(DeviceSoftware.AppVersionCode()));

        if(rolloLibraryPathFile().exists())
            deleteDirectory(rolloLibraryPathFile());
    }

    /**
     * getNotification answers through the single-message method, and getUnreadAndMarkAsRead
     * through the list method.
     */
    public interface GetNotificationCallback {
        void onNotificationDetailArrived(NotificationMessage message);
        void onNotificationDetailsArrived(ArrayList<NotificationMessage> messages);
        void onGetNotificationFailed(Error error);
    }

    /*
     * Get push notification details from push notification id.
     * @param pnID          push notification id from server.
     * @param callback      this will callback when response is arrived.
     */
    public void getNotification(final int pnID, final GetNotificationCallback callback){

        // Sends the id as a query parameter; any successful reply, whatever its parsed shape, is
        // passed to NotificationMessage together with the requested id.
        Check.NonNull(callback);

        HashMap<String, Object> data = new HashMap<>();
        data.put("pushNotificationId", pnID);

        this.dispatch("pushnotification/GetPushNotificationData", "GET", data, new APICallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onGetNotificationFailed(new NetworkError());
            }

            @Override
            public void onResponse(Call call, HTTPResponse response) {
                if(response.isSuccessful()){
                    callback.onNotificationDetailArrived(new NotificationMessage(response.body(), pnID));
                }else{
                    callback.onGetNotificationFailed(ApiError.parse(response));
                }
            }
        });
    }

    /*
      * Get unreaded notifications from server and mark all as read.
      * @param callback      this will callback when response is arrived.
      */
    public void getUnreadAndMarkAsRead(final GetNotificationCallback callback){

        // Sends readNotificationId 0 and expects a JSON array of objects; each object becomes a
        // NotificationMessage with id -1, since this request names no single notification. A
        // successful reply of any other shape is reported through ApiError.parse.
        Check.NonNull(callback);

        HashMap<String, Object> data = new HashMap<>();
        data.put("readNotificationId", 0);

        this.dispatch("pushnotification/GetUnreadAndMarkAsReadById", "GET", data, new APICallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onGetNotificationFailed(new NetworkError());
            }

            @Override
            public void onResponse(Call call, HTTPResponse response) {
                if(response.isSuccessful()) {
                    if(response.body() instanceof ArrayList) {
                        ArrayList<NotificationMessage> list = new ArrayList<>();
                        for (HashMap m : (ArrayList<HashMap>)response.body()) {
                            list.add(new NotificationMessage(m, -1));
                        }
                        callback.onNotificationDetailsArrived(list);
                    }else{
                        callback.onGetNotificationFailed(ApiError.parse(response));
                    }

                }else{
                    callback.onGetNotificationFailed(ApiError.parse(response));
                }
            }
        });
    }

    /**
     * The default form always parses the reply text as JSON.
     */
    private Call dispatch(String controller, String httpMethod, HashMap<String, Object> data, final APICallback callback){
        return dispatch(controller, httpMethod, data, callback, false);
    }

    /**
     * Builds and enqueues one request and returns its Call, or null when the form body could not
     * be built; with a null callback the Call is created but never enqueued, so nothing is sent.
     */
    private Call dispatch(String controller, String httpMethod, HashMap<String, Object> data, final APICallback callback, final boolean rawRespond){

        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);

        //region rawUrl
        Uri.Builder rawUrl = new Uri.Builder();
        // Only the scheme, authority and path of apiURL are copied, so any query or fragment is
        // dropped; path segments api and v1 with controller platform give the path
        // /api/v1/platform.
        rawUrl.scheme(apiURL.getScheme());
        rawUrl.authority(apiURL.getAuthority());

        for(String segment : apiURL.getPathSegments()) {
            rawUrl.appendEncodedPath(segment);
        }

        // appendEncodedPath takes the controller as already encoded, so
        // pushnotification/GetPushNotificationData adds two segments.
        rawUrl.appendEncodedPath(controller);
        //endregion

        if(data != null) {
            // Methods that allow a body, such as POST, send the data as a URL-encoded form; GET
            // sends each entry as a query parameter. Every value goes through toString, so
            // booleans become true or false and numbers become decimal text.
            if(HttpMethod.permitsRequestBody(httpMethod)) {
                try {
                    RequestBody _requestBody;
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    for (Map.Entry<String, Object> entry : data.entrySet()) {
                        formBuilder.add(entry.getKey(), entry.getValue().toString());
                    }
                    _requestBody = formBuilder.build();

                    requestBuilder.method(httpMethod, _requestBody);
                    requestBuilder.addHeader("Content-Type",formEncodedMediaType.toString());
                }catch (Exception e){
                    // This failure is reported to onFailure on the caller's thread with a null
                    // Call, before any network use.
                    e.printStackTrace();
                    callback.onFailure(null, new IOException(e.getMessage()));
                    return null;
                }
            }else {
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    rawUrl.appendQueryParameter(entry.getKey(), entry.getValue().toString());
                }
            }
        }

        // The header carries the in-memory token only, not the stored one.
        if(accessToken != null) {
            requestBuilder.addHeader("AccessToken", accessToken);
        }

        requestBuilder.url(rawUrl.build().toString());
        Request request = requestBuilder.build();

        Call call = client.newCall(request);

        if(callback != null) {
            FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    OkCallback.onFailure_ENTER(call, e);
                    callback.onFailure(call, e);
                    OkCallback.onFailure_EXIT();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    OkCallback.onResponse_ENTER(call, response);
                    // string() reads and closes the body, so the text is taken once here and
                    // reused below.
                    Object o = response.body().string();


                    // Non-empty text is parsed unless rawRespond is set; if parsing fails, o keeps
                    // the raw string, which is why callers check instanceof before casting.
                    if(o != null && (o.equals("") == false) && rawRespond == false) {
                        try {
                            o = JSON.parse((String)o);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    HTTPResponse rsp = new HTTPResponse(response, o);
                    // A 401 clears the stored token; authorize re-reads storage, so its next call
                    // posts for a new token instead of reusing the rejected one.
                    if(rsp.statusCode() == 401){
                        RolloDataProvider.getInstance().setValue(RolloDataProvider.AccessToken, null);
                    }

                    callback.onResponse(call, rsp);
                    OkCallback.onResponse_EXIT();
                }
            });
        }

        return call;
    }

    /**
     * Wraps a body so each read reports the running percentage to onProgress, while length and
     * media type pass straight through from the wrapped body.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final DownloadPackageCallback callback;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, DownloadPackageCallback callback) {
            this.responseBody = responseBody;
            this.callback = callback;
        }

        @Override public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override public long contentLength() {
            return responseBody.contentLength();
        }

        @Override public BufferedSource source() {
            // The buffered wrapper is created once, so repeated source() calls share one read
            // position and one running total.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                    // Progress is a percentage: 512 bytes read of 2048 gives 100 * 512 / 2048 =
                    // 25.0, and the float cast keeps the fraction.
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // A chunked body has no known length (-1), so no progress can be given.
                    if (responseBody.contentLength() > 0)
                        callback.onProgress((float) (100 * totalBytesRead) / responseBody.contentLength());
                    return bytesRead;
                }
            };
        }
    }

    /**
     * Deletes files and subfolders depth-first, then the folder itself. Results of child deletions
     * are ignored, but any child left behind makes the final delete, and so the return value,
     * false; a path that does not exist also returns false.
     */
    private boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }
}
