/*
 * Serves as the app's gateway to one backend: it builds endpoint URLs from a base URL plus
 * relative paths found in the client record, sends requests on one shared Volley queue and passes
 * parsed results to caller callbacks. initInstance creates the single instance, loads the client
 * record (whose "urls" object feeds most URL builders), registers the device and requests a token
 * before publishing the instance. Most JSON replies must carry "success" true and a "result"
 * value. Accepted replies are cached in files looked up by URL and replayed when a request fails.
 * Subscriber-bound calls add the subscriber id and session token.
 */
package com.pelsavik.optimum.android.communication;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.pelsavik.android.Callback;
import com.pelsavik.android.JSONUtils;
import com.pelsavik.android.MapUtils;
import com.pelsavik.android.OGJsonObject;
import com.pelsavik.android.StringUtils;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.gcm.GCMHandler;
import com.pelsavik.optimum.android.helper.CacheHelper;
import com.pelsavik.optimum.android.helper.TeamSystemException;
import com.pelsavik.optimum.android.helper.ecommerce.CountryAdapter;
import com.pelsavik.optimum.android.helper.ecommerce.Order;
import com.pelsavik.optimum.android.helper.gson.Fidelity;
import com.pelsavik.optimum.android.helper.gson.GsonPost;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptimumProxy {
    /**
     * SHA-1 fingerprints of signing certificates, in uppercase hex, that getSHA1Debug looks for.
     * When one matches, the constructor overrides baseUrl and saveDevice prints the assigned
     * device id at assert level.
     */
    public static String[] DebugSignatures = {
            "F11A0DC0B02B135384742C756800095551B3249E",
            "38F3B5CD0F009F91506D6D1AB6D21776212D3FF0",
    };

    /**
     * Root of every backend URL, taken from the optimum_baseurl string resource unless the APK is
     * signed with a certificate listed in DebugSignatures. Relative paths from clientUrlsJson and
     * fixed paths are joined to it with a single slash.
     */
    private String baseUrl;
    /**
     * Both ids are read once from integer resources. clientId is part of the client and events
     * URLs; appId is sent with device registration, login, signup, user update and password
     * requests.
     */
    private int clientId;
    private int appId;
    private Context context;
    private Resources res;
    /**
     * The "result" object of the last accepted client response from loadClientInfo. It stays null
     * until one is accepted, which leaves getClientCountries with nothing to read.
     */
    private JSONObject clientJson;
    /**
     * Relative paths keyed by feature name, such as "menus", "sedi" or "ordini", copied from
     * clientJson's "urls" object. It starts empty, so the URL builders return null rather than
     * fail while the client record is not loaded.
     */
    private JSONObject clientUrlsJson = new JSONObject();
    private CacheHelper cacheHelper;
    private DeviceHolder device;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    /**
     * Preferences holding the last login email and password. Only loginIfPreviousAccess assigns
     * it, so that method must run before a login succeeds or destroyLoginPreferences is called,
     * because both edit it.
     */
    private SharedPreferences userDetails;
    /**
     * Built lazily by getClientCountries and then reused as is.
     */
    private ArrayList<CountryAdapter.CountryEntry> countries;
    /**
     * Receives user-facing network errors from loadClientInfo and the two parse helpers; only the
     * resource-id overload is called in this class.
     */
    private ErrorDelegate errorDelegate;

    /**
     * Sets up configuration, the shared queue and the image cache without any network traffic. The
     * network steps (client info, device registration, token) are driven afterwards by
     * initInstance.
     */
    protected OptimumProxy(Context context, ErrorDelegate errorDelegate) {
        this.context = context;
        this.errorDelegate = errorDelegate;
        this.cacheHelper = new CacheHelper(context);
        this.res = context.getResources();
        this.baseUrl = res.getString(R.string.optimum_baseurl);
        // A non-null fingerprint means the APK is signed with one of DebugSignatures, and baseUrl
        // is then replaced by a hard-coded URL instead of the resource value.
        String sha1Debug = getSHA1Debug();
        if (sha1Debug != null) {
            if (sha1Debug.equals(DebugSignatures[1])) {
                this.baseUrl = "http://192.168.11.9:8080/Zero";
            } else {
                this.baseUrl = "http://192.168.11.9:8080/Zero";
            }
        }
        this.clientId = res.getInteger(R.integer.optimum_client_id);
        this.appId = res.getInteger(R.integer.optimum_app_id);
        this.device = new DeviceHolder(context);

        // One queue shared by every request in this class and exposed through getRequestQueue.
        // Requests run off the main thread, and Volley delivers their listeners on the main
        // thread.
        requestQueue = Volley.newRequestQueue(context);

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // Sizes are in kilobytes, and the cache gets one eighth of the heap limit. For
            // example, a 256 MB heap gives maxMemory 262144 KB and cacheSize 32768 KB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Measures each entry in kilobytes to match cacheSize. A 100x100 ARGB_8888
                    // bitmap is 40000 bytes and counts as 39, because integer division rounds
                    // down.
                    return value.getByteCount() / 1024;
                }
            };

            @Override
            public Bitmap getBitmap(String url) {
                // Entries are keyed by the URL string that ImageLoader passes in. LruCache evicts
                // the least recently used bitmaps once the summed sizes exceed cacheSize.
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Creates the process-wide instance once and stores it in the application object; later calls
     * do nothing, even with a different context or delegate. The instance is published only after
     * the steps below. Because loadClientInfo waits synchronously for up to 30 seconds, this call
     * can block its thread that long.
     */
    public synchronized static void initInstance(ContextWrapper context, ErrorDelegate errorDelegate) {
        OptimumApplication app = OptimumApplication.getInstance();
        if (app.getOptimumProxy() == null) {
            OptimumProxy oProxy = new OptimumProxy(context, errorDelegate);
            // Must come first among these steps, because the URL builders used afterwards read
            // clientUrlsJson, which this call fills.
            oProxy.loadClientInfo(context);
            oProxy.saveDevice(context);
            // The token arrives asynchronously. When it is non-empty, saveDevice runs a second
            // time with it, so the device may be posted twice during start-up.
            oProxy.startObtainGCMToken(context);
            app.setOptimumProxy(oProxy);
        }
    }

    /**
     * Returns null until initInstance has stored the instance. Both methods are static
     * synchronized on the class, so a call from another thread waits while initInstance is still
     * running.
     */
    public synchronized static OptimumProxy getInstance() {
        return OptimumApplication.getInstance().getOptimumProxy();
    }

    public synchronized static boolean hasInstance() {
        OptimumApplication app = OptimumApplication.getInstance();
        OptimumProxy oProxy = app.getOptimumProxy();
        return (oProxy != null);
    }

    /**
     * Builds the list once from clientJson's "countries" array and keeps it. A call made before
     * clientJson is loaded caches an empty list for the rest of the instance's life. Non-object
     * elements and entries without a non-empty "code" are skipped. Each entry gets an empty second
     * argument, and "zone" defaults to "".
     */
    public ArrayList<CountryAdapter.CountryEntry> getClientCountries() {
        if (this.countries == null) {
            this.countries = new ArrayList<>();
            JSONArray countries = clientJson != null ? clientJson.optJSONArray("countries") : null;
            if (countries != null) {
                for (int i = 0; i < countries.length(); i++) {
                    JSONObject countryJson = countries.optJSONObject(i);
                    if (countryJson != null) {
                        String code = countryJson.optString("code", "");
                        if (!code.isEmpty()) {
                            String zone = countryJson.optString("zone", "");
                            CountryAdapter.CountryEntry countryEntry = new CountryAdapter.CountryEntry(code, "", zone);
                            this.countries.add(countryEntry);
                        }
                    }
                }
            }
        }
        return this.countries;
    }


    /**
     * ottiene il sha1 del certificato con cui stato firmato, se e' uno dei certificati di debug
     */
    public String getSHA1Debug() {
        // Hashes each signing certificate with SHA-1 from the "BC" provider, hex-encodes it, and
        // returns the first fingerprint found in DebugSignatures. The match is a case-sensitive
        // string comparison against the uppercase entries. Any failure, such as missing package
        // info or a missing provider, is swallowed and reported as null, just like a non-listed
        // signature.
        try {
            List<String> debugSignatures = Arrays.asList(DebugSignatures);
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (Signature sig : signatures) {
                MessageDigest digest = MessageDigest.getInstance("SHA1", "BC");
                digest.update(sig.toByteArray());
                byte[] hashtext = digest.digest();
                String fingerSHA1 = StringUtils.bytesToHex(hashtext);
                if (debugSignatures.contains(fingerSHA1)) {
                    return fingerSHA1;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Shares the LRU bitmap cache built in the constructor with every caller.
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    private void loadCerts() {

        Map<Integer, String> certResMap = MapUtils.asMap(
                MapUtils.entry(R.raw.imirco_local, "imirco"),
                MapUtils.entry(R.raw.start, "start"),
                MapUtils.entry(R.raw.digi_cert_high_assurance_ca_3, "digicert"),
                MapUtils.entry(R.raw.gte_cybertrust_global_root2018, "gte_cybertrust"),
                MapUtils.entry(R.raw.maps_googleapis_com, "maps_googleapis_com")
        );

        HashMap<Certificate, String> certificates = new HashMap<>();
        for (int certResId : certResMap.keySet()) {
            // Load CAs from an InputStream
            // (could be from a resource or ByteArrayInputStream or ...)
            InputStream caInput = res.openRawResource(certResId);
            try {

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca;
                ca = cf.generateCertificate(caInput);
                caInput.close();
                certificates.put(ca, certResMap.get(certResId));
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Unable to load certificate for " + certResMap.get(certResId), e);
            }
        }

        if (certificates.size() > 0) {
            try {
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);

                for (Certificate certificate : certificates.keySet()) {
                    try {
                        keyStore.setCertificateEntry(certificates.get(certificate), certificate);
                    } catch (KeyStoreException e) {
                        Log.e(getClass().getSimpleName(), "Unable to store certificate for " + certificates.get(certificate), e);
                    }
                }
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);


                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, tmf.getTrustManagers(), null);

                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "There was error on manage certificates", e);
            }
        }

    }

    /**
     * Delegates to DeviceHolder; applyParams appends the same value as lang_code.
     */
    public String getLangCode() {
        return device.getLangCode();
    }

    /**
     * @return url per ottenere informazioni sul cliente
     */
    public String getClientUrl() {
        // A fixed path rather than a clientUrlsJson entry, since this is the request that loads
        // that object. The client id comes from the optimum_client_id resource and is formatted
        // with %d.
        return String.format("%s/clienti/%d", this.baseUrl, this.clientId);
    }

    public String getDeviceUrl() {
        return String.format("%s/devices", this.baseUrl);
    }

    /**
     * Puts the id under a caller-chosen key. For example, sedeId 5 and paramName "sede_id" give a
     * query holding sede_id=5 and lang_code, and a null sedeId becomes the text "null".
     * subscriber_id is added only for a logged-in subscriber. Parameter order follows HashMap
     * iteration and is not fixed.
     */
    public String getBraintreeClientTokenUrl(Integer sedeId, String paramName) {
        String urlBase = String.format("%s/extensions/braintree/token.php", this.baseUrl);
        HashMap<String, String> urlParams = MapUtils.asMap(new MapUtils.Entry<>(paramName, String.valueOf(sedeId)));
        Subscriber subscriber = Subscriber.getInstance();
        if (subscriber != null) {
            if (subscriber.isLogged()) {
                urlParams.put("subscriber_id", String.valueOf(subscriber.getId()));
            }
        }
        String url = applyParams(urlBase, urlParams);

        return url;
    }

    public String getLoginUrl() {
        return String.format("%s/login", this.baseUrl);
    }

    public String getSubscribersUrl() {
        return String.format("%s/iscritti", this.baseUrl);
    }

    /**
     * Signup posts to the same endpoint as getSubscribersUrl, and so does updateUser.
     */
    public String getSignupUrl() {
        return getSubscribersUrl();
    }

    public String getFormUrl(HashMap<String, String> params) {
        // Returns null when the client record has no "forms" path. A caller-supplied map is
        // modified in place, since applyParams puts lang_code into it.
        String finalUrl = this.clientUrlsJson.optString("forms", "");
        if (finalUrl.isEmpty()) {
            return null;
        }
        if (params == null) {
            params = new HashMap<>();
        }
        String url = String.format("%s/%s", this.baseUrl, finalUrl);
        url = applyParams(url, params);
        return url;
    }

    public String getTeamSystemFidelityUrl(HashMap<String, String> params) {
        // A fixed extension path, independent of clientUrlsJson. The query holds only the caller's
        // parameters plus lang_code.
        String finalUrl = String.format("%s/extensions/teamsystem/fidelity.php", this.baseUrl);
        if (finalUrl.isEmpty()) {
            return null;
        }
        if (params == null) {
            params = new HashMap<>();
        }
        String url = applyParams(finalUrl, params);
        return url;
    }

    /**
     * Ends with a slash so that getReportUrl can append a file name directly.
     */
    public String getReportRootUrl() {
        return String.format("%s/extensions/report/", this.baseUrl);
    }

    public String getReportUrl() {
        return String.format("%s%s", getReportRootUrl(), "index.php");
    }

    /**
     * Nested under the client URL, so it carries the client id without a query parameter.
     */
    public String getEventsUrl() {
        return String.format("%s/eventi", getClientUrl());
    }

    // CACHING
    private JSONObject fromCache(String url, JSONObject defValue) {
        // Reads the file that CacheHelper maps to this URL and parses it as one JSON object. Lines
        // are joined without separators, which is enough for JSON because raw newlines can only
        // appear as whitespace between tokens. A missing file or any read or parse error yields
        // defValue; errors are logged, never thrown.
        JSONObject ret = defValue;
        File cacheReq = cacheHelper.getFromUrl(url);
        if (cacheReq.exists()) {
            BufferedReader in = null;
            try {
                StringBuilder buffer = new StringBuilder();
                in = new BufferedReader(new InputStreamReader(new FileInputStream(cacheReq), "UTF-8"));
                String line;
                while ((line = in.readLine()) != null) {
                    buffer.append(line);
                }
                ret = new JSONObject(buffer.toString());
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Overwrites the URL's cache file with the whole response, including the success flag, so
     * fromCache later returns something the parse helpers accept. The lookup key is the full URL
     * string with its query, so values such as lang_code or session_token make it a different key.
     * Failures are logged and otherwise ignored.
     */
    private void toCache(String url, final JSONObject json) {
        BufferedWriter out = null;
        try {
            File cacheReq = cacheHelper.getFromUrl(url);

            if (!cacheReq.exists()) {
                cacheReq.createNewFile();
            }
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cacheReq), "UTF-8"));
            out.write(json.toString());
            // Closing and nulling inside the try flushes a successful write here, so the finally
            // block only cleans up after an exception.
            out.close();
            out = null;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Fetches the client record synchronously through a RequestFuture and falls back to the cached
     * copy on any failure. Only a response with success true is accepted; it is re-cached, and its
     * "result" and "urls" replace clientJson and clientUrlsJson. Otherwise both keep their
     * previous values and the delegate shows the generic network error.
     */
    public void loadClientInfo(Context context) {

        String url = getClientUrl();

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // An empty JSONObject is the body. The future is both listener and error listener, so get
        // below either returns the response or throws.
        GZipJsonObjectRequest request = new GZipJsonObjectRequest(GZipJsonObjectRequest.Method.GET, url, new JSONObject(), future, future);
        Request<JSONObject> task = requestQueue.add(request);
        future.setRequest(task);

        JSONObject cacheResponse;
        try {
            // Waits at most 30 seconds. A timeout, an interruption or a request error all go to
            // the catch block, which reads the last cached response, or an empty object when none
            // exists; an empty object then fails the success check.
            cacheResponse = future.get(30, TimeUnit.SECONDS);

        } catch (Exception e) {
            cacheResponse = fromCache(url, new JSONObject());
        }


        try {
            JSONObject response = cacheResponse;


            // default not success
            boolean success = response.optBoolean("success", false);
            if (!success) {
                String errorMessage = String.format("%s:%s", response.optString("errorCode", "NO_CODE"), response.optString("errorMessage", "no error message from server"));
                Log.e(getClass().getSimpleName(), errorMessage);
                errorDelegate.showError(R.string.generic_network_error_message);
            } else {
                // Writes the accepted response back, so a reply that came from the cache simply
                // rewrites the same content.
                toCache(url, response);
                this.clientJson = response.optJSONObject("result");
                // Without a "urls" key the map is reset to empty, and every URL builder that reads
                // it then returns null.
                if (this.clientJson != null && this.clientJson.has("urls")) {
                    this.clientUrlsJson = this.clientJson.optJSONObject("urls");
                } else {
                    this.clientUrlsJson = new JSONObject();

                }
            }


        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), String.format("%s(%s.java:%d)", e.getMessage(), getClass().getSimpleName(), e.getStackTrace()[0].getLineNumber()));
            errorDelegate.showError(R.string.generic_network_error_message);
        }
    }

    /**
     * aggiunge i parametri (e il lang_code) all'url
     *
     * @param params: la mappa si chiave-valore dei parametri
     */
    private String applyParams(String url, HashMap<String, String> params) {
        // Adds lang_code from the device unless the map already holds one.
        return applyParams(url, params, true);
    }

    /**
     * Appends each map entry as key=value, with the value URL-encoded in UTF-8 and the pairs
     * joined by "&"; keys are not encoded. The query starts with "?" or continues an existing one
     * with "&". For example, "a/menus" with {code: "x y"} becomes "a/menus?code=x+y&lang_code=it",
     * in HashMap order. The given map is modified, because lang_code is put into it.
     */
    private String applyParams(String url, HashMap<String, String> params, boolean usesOptimumLangCode) {
        if (params == null) {
            params = new HashMap<>();
        }

        // With usesOptimumLangCode false nothing is added, which lets startLoadAlpine send its own
        // "lang" key instead.
        if (!params.containsKey("lang_code") && usesOptimumLangCode) {
            params.put("lang_code", device.getLangCode());
        }

        ArrayList<String> pieces = new ArrayList<>();
        for (String key : params.keySet()) {
            try {
                pieces.add(String.format("%s=%s", key, URLEncoder.encode(params.get(key), "utf-8")));
            } catch (UnsupportedEncodingException e) {
                pieces.add(String.format("%s=%s", key, params.get(key)));
            }
        }
        // With no pieces the URL is returned untouched, for example when usesOptimumLangCode is
        // false and the map is empty.
        if (pieces.size() > 0) {
            if (!url.contains("?")) {
                url += "?";
            } else {
                url += "&";
            }
            url += org.apache.commons.lang3.StringUtils.join(pieces, "&");
        }
        return url;
    }

    /**
     * ottiene l'url russponsabile per mandare la richiesta del menu di una app
     *
     * @param params: i parametri
     */
    private String getAppMenuUrl(HashMap<String, String> params) {
        // Relies on the "menus" path from the client record. The menu code defaults to the
        // optimum_menu_code resource when the caller gave no "code".
        String finalUrl = this.clientUrlsJson.optString("menus", "");
        if (finalUrl.isEmpty()) {
            return null;
        }
        if (params == null) {
            params = new HashMap<>();
        }
        if (!params.containsKey("code")) {
            params.put("code", res.getString(R.string.optimum_menu_code));
        }
        String url = String.format("%s/%s", this.baseUrl, finalUrl);
        url = applyParams(url, params);
        return url;
    }

    private String getGalleryUrl(String galleryCode) {
        // Always builds a fresh map, so the query holds only the gallery code and lang_code.
        // Without a "gallerie" path in clientUrlsJson the result is null.
        String finalUrl = this.clientUrlsJson.optString("gallerie", "");
        if (finalUrl.isEmpty()) {
            return null;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("code", galleryCode);

        String url = String.format("%s/%s", this.baseUrl, finalUrl);
        url = applyParams(url, params);
        return url;
    }


    // INIZIO METODI LEGATI AI JSON PROVENIENTI DA CLIENT

    /**
     * ottiene l'url indicato dalla chiave negli urls del cliente
     *
     * @param params: le esistenti
     */
    private String getUrlByClientJson(String keyPath, HashMap<String, String> params) {
        // Generic builder for any feature path in clientUrlsJson. It returns null when the key is
        // missing or empty; otherwise it joins baseUrl, a slash and the path, then adds the params
        // plus lang_code. The loaders for sedi, parcheggi, ecommerce, ordini, soste and
        // notifications use it.
        String finalUrl = this.clientUrlsJson.optString(keyPath, "");
        if (finalUrl.isEmpty()) {
            return null;
        }
        if (params == null) {
            params = new HashMap<>();
        }
        String url = String.format("%s/%s", this.baseUrl, finalUrl);
        url = applyParams(url, params);
        return url;
    }

    /**
     * ottiene l'url russponsabile per mandare la richiesta della fideliy card
     *
     * @param params: i parametri
     */
    private String getFidelityUrl(HashMap<String, String> params) {
        // Uses a fixed relative path instead of a client-record key.
        String finalUrl = "fidelity";
        if (finalUrl.isEmpty()) {
            return null;
        }
        if (params == null) {
            params = new HashMap<>();
        }
        String url = String.format("%s/%s", this.baseUrl, finalUrl);
        url = applyParams(url, params);
        return url;
    }

    /**
     * ottiene l'url russponsabile per mandare la richiesta della fideliy card per uso amministratore
     *
     * @param params: i parametri
     */
    private String getFidelityForAdminUrl(HashMap<String, String> params) {
        // Fixed admin path under the same "fidelity" root, used both for the card lookups and for
        // posting balance changes.
        String finalUrl = "fidelity/saldo";
        if (finalUrl.isEmpty()) {
            return null;
        }
        if (params == null) {
            params = new HashMap<>();
        }
        String url = String.format("%s/%s", this.baseUrl, finalUrl);
        url = applyParams(url, params);
        return url;
    }

    /**
     * ottiene l'url russponsabile per mandare la richiesta dei Template per le card
     *
     * @param params: i parametri
     */
    private String getCardTemplatesUrl(HashMap<String, String> params) {
        // Null when the client record has no "cards" path; startLoadCardTemplates then answers
        // with an empty array.
        String finalUrl = this.clientUrlsJson.optString("cards", "");
        if (finalUrl.isEmpty()) {
            return null;
        }
        if (params == null) {
            params = new HashMap<>();
        }
        String url = String.format("%s/%s", this.baseUrl, finalUrl);
        url = applyParams(url, params);
        return url;
    }


    // FINE

    private JSONArray parseForJsonArrayResult(JSONObject response) {
        // Shared check for list replies. If "success" is missing or false, it logs errorCode and
        // errorMessage, asks the delegate to show the generic network error, and returns null. On
        // success it returns the "result" array, or logs and returns null when "result" is absent
        // or not an array. An empty object, as fromCache returns without a file, takes the failure
        // branch.
        JSONArray jsonResult = null;
        boolean success = response.optBoolean("success", false);
        if (!success) {
            String errorMessage = String.format("%s:%s", response.optString("errorCode", "NO_CODE"), response.optString("errorMessage", "no error message from server"));
            Log.e(getClass().getSimpleName(), errorMessage);
            errorDelegate.showError(R.string.generic_network_error_message);
        } else {
            jsonResult = response.optJSONArray("result");
            if (jsonResult == null) {
                Log.e(getClass().getSimpleName(), "\"result\" not found on response: " + response.toString());
                jsonResult = null;
            }
        }
        return jsonResult;
    }

    /**
     * Same rules as parseForJsonArrayResult, but for an object-valued "result". An array-valued
     * "result" counts as missing here.
     */
    private JSONObject parseForJsonObjectResult(JSONObject response) {
        JSONObject jsonResult = null;
        boolean success = response.optBoolean("success", false);
        if (!success) {
            String errorMessage = String.format("%s:%s", response.optString("errorCode", "NO_CODE"), response.optString("errorMessage", "no error message from server"));
            Log.e(getClass().getSimpleName(), errorMessage);
            errorDelegate.showError(R.string.generic_network_error_message);
        } else {
            jsonResult = response.optJSONObject("result");
            if (jsonResult == null) {
                Log.e(getClass().getSimpleName(), "\"result\" not found on response: " + response.toString());
                jsonResult = null;
            }
        }
        return jsonResult;
    }

    /**
     * Leaves absolute URLs (anything starting with "http", which includes https) untouched.
     * Relative paths get baseUrl and a slash in front, so "eventi" becomes baseUrl + "/eventi".
     */
    private String prepareUrlForRequest(String url) {
        return url.startsWith("http") ? url : String.format("%s/%s", this.baseUrl, url);
    }

    /**
     * Sends a request whose reply carries a "result" array. On success with such an array it
     * caches the full reply under the final URL and calls back; if parsing fails, the delegate
     * shows the error and the callback is not called. On a network error it replays the cached
     * reply for the same URL, and if that yields no array the callback gets an empty JSONArray.
     */
    private void startJsonRequest(Context context, String url, final JsonArrayResultCallback callback, int method, JSONObject postParams) {
        final String fUrl = prepareUrlForRequest(url);
        final OptimumProxy proxy = this;
        GZipJsonObjectRequest jsonObjReq = new GZipJsonObjectRequest(method, fUrl, postParams, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                JSONArray jsonResult = proxy.parseForJsonArrayResult(response);
                if (jsonResult != null) {
                    // Caching here follows a successful parse, so a failed or result-less reply
                    // never replaces an earlier good cache entry.
                    proxy.toCache(fUrl, response);
                    callback.call(jsonResult);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(proxy.getClass().getSimpleName(), String.valueOf(error));
                JSONObject response = proxy.fromCache(fUrl, new JSONObject());
                JSONArray jsonResult = proxy.parseForJsonArrayResult(response);
                if (jsonResult != null) {
                    callback.call(jsonResult);
                } else {
                    callback.call(new JSONArray());
                }
            }
        });
        requestQueue.add(jsonObjReq);
    }


    /**
     * Defaults to parsing the "success"/"result" envelope; pass isParsingNeeded false to get the
     * raw reply.
     */
    private void startJsonRequest(Context context, String url, final JsonResultCallback callback, int method, JSONObject postParams) {
        startJsonRequest(context, url, callback, method, postParams, true);
    }

    /**
     * Object-result counterpart of the array version. With isParsingNeeded false, every response
     * is cached and passed on whole. The error path, however, always runs the cached body through
     * parseForJsonObjectResult, so a replay delivers only the "result" part, or an empty object
     * when it cannot be parsed.
     */
    private void startJsonRequest(Context context, String url, final JsonResultCallback callback, int method, JSONObject postParams, final boolean isParsingNeeded) {
        final String fUrl = prepareUrlForRequest(url);
        final OptimumProxy proxy = this;
        GZipJsonObjectRequest jsonObjReq = new GZipJsonObjectRequest(method, fUrl, postParams, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Parsing is skipped for endpoints whose body has no success/result envelope, and
                // the response is passed on as is.
                JSONObject jsonResult = isParsingNeeded ? proxy.parseForJsonObjectResult(response) : response;
                if (jsonResult != null) {
                    proxy.toCache(fUrl, response);
                    callback.call(jsonResult);
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(proxy.getClass().getSimpleName(), String.valueOf(error));
                JSONObject response = proxy.fromCache(fUrl, new JSONObject());
                JSONObject jsonResult = proxy.parseForJsonObjectResult(response);
                if (jsonResult != null) {
                    callback.call(jsonResult);
                } else {
                    callback.call(new JSONObject());
                }
            }
        });
        requestQueue.add(jsonObjReq);
    }

    /**
     * Requests the menu list and forwards only its first element. The callback is not called when
     * the client record has no "menus" path or the list has no first object.
     */
    public void startLoadMenu(Context context, final JsonResultCallback callback) {
        String url = this.getAppMenuUrl(null);
        if (url == null) {
            return;
        }
        final OptimumProxy proxy = this;
        startJsonRequest(context, url, new JsonArrayResultCallback() {
            @Override
            public void call(JSONArray result) {

                // optJSONObject returns null for an empty array or a non-object first element. The
                // error path replays an empty array, which also ends here with only a log line.
                JSONObject menuResult = result.optJSONObject(0);
                if (menuResult == null) {
                    Log.e(proxy.getClass().getSimpleName(), String.format("Menu \"%s\" not found: %s", res.getString(R.string.optimum_menu_code), result.toString()));
                } else {
                    callback.call(menuResult);
                }
            }

        }, Request.Method.GET, null);
    }

    /**
     * Posts app_id plus whatever DeviceHolder.applyParams adds, and on success merges the server's
     * "result" into the device holder. Failures are only logged. There is no callback, so callers
     * cannot wait for completion, and nothing is cached or replayed.
     */
    public void saveDevice(final Context context) {
        String url = getDeviceUrl();
        RequestQueue queue = requestQueue;
        OGJsonObject jsonRequest = new OGJsonObject();
        jsonRequest.optPut("app_id", this.appId);
        this.device.applyParams(jsonRequest);
        final OptimumProxy proxy = this;
        GZipJsonObjectRequest jsonObjReq = new GZipJsonObjectRequest(Request.Method.POST, url, jsonRequest, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // default not success
                boolean success = response.optBoolean("success", false);
                if (!success) {
                    String errorMessage = response.optString("errorMessage", "no error message from server");
                    Log.e(proxy.getClass().getSimpleName(), errorMessage);
                } else {
                    JSONObject deviceResponseInfo = response.optJSONObject("result");
                    device.update(deviceResponseInfo);
                    // The signature check is recomputed on each successful save. In debug-signed
                    // builds the assigned device id is printed at ASSERT priority, so any log
                    // filter shows it.
                    if (proxy.getSHA1Debug() != null) {
                        Log.println(Log.ASSERT, proxy.getClass().getSimpleName(), String.format("Your device_id is %d", device.getDeviceId()));
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(proxy.getClass().getSimpleName(), error.getMessage(), error);
            }
        });
        queue.add(jsonObjReq);

    }

    /**
     * Posts the credentials together with the device uid and os. On success the subscriber is
     * built from "result", and the callback fires from Subscriber.create's completion rather than
     * from this listener. The email and password are then stored in userDetails, replacing its
     * content. A refusal or network error reports false with the server or Volley message.
     * callback may be null.
     */
    public void login(Context context, final String username, final String password, final LoginCallback callback) {
        String url = getLoginUrl();
        RequestQueue queue = requestQueue;
        OGJsonObject jsonRequest = new OGJsonObject();
        jsonRequest.optPut("app_id", this.appId);
        jsonRequest.optPut("email", username);
        jsonRequest.optPut("password", password);
        jsonRequest.optPut("uid", this.device.getDeviceUid());
        jsonRequest.optPut("os", this.device.getOs());
        final OptimumProxy proxy = this;
        GZipJsonObjectRequest jsonObjReq = new GZipJsonObjectRequest(Request.Method.POST, url, jsonRequest, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // default not success
                boolean success = response.optBoolean("success", false);
                if (!success) {
                    String errorMessage = response.optString("errorMessage", "no error message from server");
                    Log.e(proxy.getClass().getSimpleName(), errorMessage);
                    Log.e(proxy.getClass().getSimpleName(), "SetLogged false called from OptimumProxy.login !success");
                    if (callback != null) {
                        callback.onLoginResult(success, errorMessage);
                    }
                } else {
                    Log.e(proxy.getClass().getSimpleName(), "SetLogged true called from OptimumProxy.login success");
                    JSONObject subscriberResponseInfo = response.optJSONObject("result");
                    Subscriber.create(context, subscriberResponseInfo, new Subscriber.OnSubscriberCreatedCallback() {
                        @Override
                        public void onSubscriberCreated(boolean isSuccess) {
                            if (callback != null) {
                                callback.onLoginResult(isSuccess, "");
                            }
                        }
                    });

                    // userDetails is null unless loginIfPreviousAccess has run on this instance.
                    SharedPreferences.Editor userDetailsEditor = userDetails.edit();
                    userDetailsEditor.clear();
                    userDetailsEditor.putString("email", username);
                    userDetailsEditor.putString("password", password);

                    userDetailsEditor.apply();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(proxy.getClass().getSimpleName(), error.getMessage(), error);
                Log.e(proxy.getClass().getSimpleName(), "SetLogged false called from OptimumProxy.login Volley error");
                if (callback != null) {
                    callback.onLoginResult(false, error.getMessage());
                }
            }
        });
        queue.add(jsonObjReq);
    }

    /**
     * Asks GCMHandler for a token. A non-empty token is stored on the device and re-registered
     * through saveDevice; an empty one leaves the device unchanged.
     */
    public void startObtainGCMToken(final ContextWrapper context) {
        GCMHandler gcm = new GCMHandler();
        final OptimumProxy proxy = this;
        gcm.obtainToken(context, new GCMHandler.ObtainTokenCallback() {
            @Override
            public void call(String token) {
                if (!token.isEmpty()) {
                    device.setToken(token);
                    proxy.saveDevice(context);
                }
            }
        });
    }

    /**
     * avvia la rechiesta per la galleria di immagini
     *
     * @param context:      objetto che ha chiamato il task
     * @param callback:     calback executed
     */
    public void startLoadGallery(Context context, String galleryCode, final JsonResultCallback callback) {
        // Null when the client record has no "gallerie" path, and the callback is then never
        // invoked.
        String url = getGalleryUrl(galleryCode);
        if (url == null) {
            return;
        }
        final OptimumProxy proxy = this;
        startJsonRequest(context, url, new JsonArrayResultCallback() {
            @Override
            public void call(JSONArray result) {

                // Only the first gallery object of the result array is passed on; an empty array
                // ends with a log line and no callback.
                JSONObject menuResult = result.optJSONObject(0);
                if (menuResult == null) {
                    Log.e(proxy.getClass().getSimpleName(), String.format("Gallery \"%s\" not found: %s", galleryCode, result.toString()));
                } else {
                    callback.call(menuResult);
                }
            }

        }, Request.Method.GET, null);
    }

    public void startLoadSedi(Context context, HashMap<String, String> params, boolean tokenRequired, final JsonArrayResultCallback callback) {
        // Resolves the "sedi" path from the client record and delegates with the same params map.
        String url = getUrlByClientJson("sedi",params);

        startLoadSedi(context, url, params, tokenRequired, callback);
    }

    /**
     * avvia la rechiesta per la lista delle sedi
     *
     * @param context:      l'oggetto che ha chiamato il task
     * @param params:       extra params
     * @param tokenRequired true se e' necessario fare la richiesta avendo un oggetto subscriber loggato active
     * @param callback:     il callback che viene eseguito a fine chiamata
     */
    public void startLoadSedi(Context context, String url, HashMap<String, String> params, boolean tokenRequired, final JsonArrayResultCallback callback) {
        // A missing path answers at once with an empty array. "_order_by" defaults to "titolo"
        // when the caller chose no order.
        if (url ==null || url.isEmpty()) {
            callback.call(new JSONArray());
            return;
        }
        if (params == null) {
            params = new HashMap<>();
        }
        if (!params.containsKey("_order_by")) {
            params.put("_order_by", "titolo");
        }

        OptimumProxy proxy;
        // With tokenRequired, the request goes through the subscriber path as a POST.
        // subscriber_id and session_token travel in the JSON body, and the other params stay in
        // the query string.
        if (tokenRequired) {
            // token necessario
            _startSubscriberRequest(context, applyParams(url, params), callback, Request.Method.POST, null);

        } else {
            // token facoltativo (passa il subscriber_id se loggato)

            if (Subscriber.getInstance().isLogged()) {
                // A logged-in subscriber's id goes into the query; otherwise the GET carries no
                // subscriber data.
                params.put("subscriber_id", String.valueOf(Subscriber.getInstance().getId()));
            }

            proxy = this;
            startJsonRequest(context, applyParams(url, params), new JsonArrayResultCallback() {
                @Override
                public void call(JSONArray sediArray) {
                    if (sediArray == null) {
                        Log.e(proxy.getClass().getSimpleName(), "Error on loading Sedi");
                    } else {
                        callback.call(sediArray);
                    }
                }
            }, Request.Method.GET, null);
        }
    }


    /**
     * Adds subscriber_id for a logged-in subscriber before building the "parcheggi" URL, so it
     * ends up in the query. Without that path the callback gets an empty array at once.
     */
    public void startLoadParcheggi(Context context, HashMap<String, String> params, final JsonArrayResultCallback callback) {
        if (params == null) {
            params = new HashMap<>();
        }

        if (Subscriber.getInstance().isLogged()) {
            params.put("subscriber_id", String.valueOf(Subscriber.getInstance().getId()));
        }

        String url = getUrlByClientJson("parcheggi", params);
        if (url == null || url.isEmpty()) {
            callback.call(new JSONArray());
            return;
        }

        final OptimumProxy proxy = this;
        startJsonRequest(context, url, new JsonArrayResultCallback() {

            @Override
            public void call(JSONArray array) {
                if (array == null) {
                    Log.e(proxy.getClass().getSimpleName(), "Error on loading Parcheggi");
                }
                callback.call(array);
            }
        }, Request.Method.GET, null);
    }

    /**
     * avvia la rechiesta per la lista dei prodotti
     *
     * @param context:  l'oggetto che ha chiamato il task
     * @param callback: il callback che viene eseguito a fine chiamata
     */
    public void startLoadProducts(Context context, String url, final JsonArrayResultCallback callback) {
        // url must be a path relative to baseUrl, since it is joined below without going through
        // prepareUrlForRequest. Null or empty answers with an empty array.
        if (url == null || url.isEmpty()) {
            callback.call(new JSONArray());
            return;
        }

        OptimumProxy proxy = this;

        // applyParams with a null map adds only lang_code.
        startJsonRequest(context, applyParams(baseUrl + "/" + url, null), new JsonArrayResultCallback() {
            @Override
            public void call(JSONArray productsArray) {
                if (productsArray == null) {
                    Log.e(proxy.getClass().getSimpleName(), "Error on loading Products");
                } else {
                    callback.call(productsArray);
                }
            }
        }, Request.Method.GET, null);
    }

    /**
     * avvia la rechiesta per la lista delle ricette
     *
     * @param context:  l'oggetto che ha chiamato il task
     * @param callback: il callback che viene eseguito a fine chiamata
     */
    public void startLoadRecipes(Context context, String url, final GsonPostListResponse callback) {


        // Filled on a pool thread by doInBackground and read by onPostExecute on the main thread;
        // AsyncTask orders these two steps, so no extra locking is used.
        final ArrayList<GsonPost> recipesList = new ArrayList<>();

        // The path is joined to baseUrl with no lang_code or other query parameters. Unlike the
        // Volley loaders, this one has no cache or error delegate.
        final String finalUrl = baseUrl + "/" + url;


        if (finalUrl.isEmpty()) {
            callback.call(recipesList);
        } else {

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {

                    URL FeedURL = null;

                    InputStream is = null;
                    // An open failure is logged and leaves is null, so the callback receives an
                    // empty list.
                    try {
                        // create a url object
                        FeedURL = new URL(finalUrl);

                        is = FeedURL.openStream();


                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (is != null) {
                        Gson gson = new Gson();
                        JsonReader jsonReader = null;
                        try {
                            jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));

                            // Expects the reply to be one JSON object. The values of "success",
                            // "errorCode" and "errorMessage" are read and discarded, so a refused
                            // request reaches the callback as an empty list.
                            jsonReader.beginObject();

                            while (jsonReader.hasNext()) {
                                String jsonParam = jsonReader.nextName();

                                if (jsonParam.equals("success")) {
                                    boolean param_bool = jsonReader.nextBoolean();
                                }
                                if (jsonParam.equals("errorCode") || jsonParam.equals("errorMessage")) {
                                    String param_str = jsonReader.nextString();
                                }

                                // Gson reads each element of the "result" array straight from the
                                // same reader into a GsonPost, which advances the reader past that
                                // element.
                                if (jsonParam.equals("result")) {
                                    jsonReader.beginArray();


                                    while (jsonReader.hasNext()) {

                                        String data = jsonReader.toString();

                                        GsonPost gsonPost = gson.fromJson(jsonReader, GsonPost.class);
                                        recipesList.add(gsonPost);

                                    }
                                    jsonReader.endArray();
                                }

                            }
                            jsonReader.endObject();
                            jsonReader.close();
                        } catch (IOException e) {
                            // An IOException in the middle of the stream keeps the posts parsed so
                            // far, so the callback may receive a partial list.
                            e.printStackTrace();
                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Runs on the main thread with whatever the background step collected; this is
                    // the method's only callback call.
                    callback.call(recipesList);
                }
            };

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * avvia la rechiesta per la lista degli articoli
     *
     * @param context:       l'oggetto che ha chiamato il task
     * @param tokenRequired: true se il task necesita del token di sessione
     * @param callback:      il callback che viene eseguito a fine chiamata
     */
    public void startLoadPosts(final Context context, String url, boolean tokenRequired, final JsonArrayResultCallback callback) {
        // Null or empty url answers with an empty array immediately.
        if (url == null || url.isEmpty()) {
            callback.call(new JSONArray());
            return;
        }
        String fUrl = url;
        // Token-bound posts go through the subscriber path as a POST, with id and token in the
        // body. Otherwise a GET is sent, carrying subscriber_id in the query only when the
        // subscriber is logged in.
        if (tokenRequired) {
            startSubscriberRequest(context, fUrl, callback, Request.Method.POST, null);
        } else {
            if (Subscriber.getInstance().isLogged()) {
                fUrl = applyParams(fUrl, MapUtils.asMap(new MapUtils.Entry<>("subscriber_id", String.valueOf(Subscriber.getInstance().getId()))));
            } else {
                fUrl = applyParams(fUrl, null);
            }
            final OptimumProxy proxy = this;
            startJsonRequest(context, fUrl, new JsonArrayResultCallback() {
                @Override
                public void call(JSONArray postArray) {
                    if (postArray == null) {
                        Log.e(proxy.getClass().getSimpleName(), "Error on loading Post");
                    } else {
                        callback.call(postArray);
                    }
                }
            }, Request.Method.GET, null);


        }
    }

    /**
     * avvia la rechiesta per un articolo
     *
     * @param context:       l'oggetto che ha chiamato il task
     * @param tokenRequired: true se il task necesita del token di sessione
     * @param callback:      il callback che viene eseguito a fine chiamata
     */
    public void startLoadPost(final Context context, String url, boolean tokenRequired, final JsonResultCallback callback) {
        // Single-post variant of startLoadPosts with the same token rules. The url may be relative
        // or absolute, because prepareUrlForRequest resolves it later.
        if (url == null || url.isEmpty()) {
            callback.call(new JSONObject());
            return;
        }
        if (tokenRequired) {
            startSubscriberRequest(context, url, callback, Request.Method.POST, null);
        } else {
            if (Subscriber.getInstance().isLogged()) {
                url = applyParams(url, MapUtils.asMap(new MapUtils.Entry<>("subscriber_id", String.valueOf(Subscriber.getInstance().getId()))));
            } else {
                url = applyParams(url, null);
            }
            final OptimumProxy proxy = this;
            startJsonRequest(context, url, new JsonResultCallback() {
                @Override
                public void call(JSONObject postObject) {
                    if (postObject == null) {
                        Log.e(proxy.getClass().getSimpleName(), "Error on loading Post");
                    } else {
                        callback.call(postObject);
                    }
                }
            }, Request.Method.GET, null);


        }
    }

    /**
     * avvia la rechiesta per le informazioni sullasattuale fidelity card
     *
     * @param context:       l'oggetto che ha chiamato il task
     * @param callback:      il callback che viene eseguito a fine chiamata
     */
    public void startLoadFidelity(Context context, final JsonArrayResultCallback callback) {
        // The subscriber id and session token are sent as query parameters on a GET, so they are
        // part of the URL string used as the cache key.
        String url = getFidelityUrl(MapUtils.asMap(
                new MapUtils.Entry<>("session_token", Subscriber.getInstance().getSessionToken()),
                new MapUtils.Entry<>("subscriber_id", String.valueOf(Subscriber.getInstance().getId()))
        ));
        if (url == null || url.isEmpty()) {
            callback.call(new JSONArray());
            return;
        }
        OptimumProxy proxy = this;
        startJsonRequest(context, url, new JsonArrayResultCallback() {
            @Override
            public void call(JSONArray fidelityArray) {
                if (fidelityArray == null) {
                    Log.e(proxy.getClass().getSimpleName(), "Error on loading Fidelity");
                } else {
                    callback.call(fidelityArray);
                }
            }
        }, Request.Method.GET, null);
    }

    /**
     * avvia la rechiesta per i template delle card
     *
     * @param context:       l'oggetto che ha chiamato il task
     * @param callback:      il callback che viene eseguito a fine chiamata
     */
    public void startLoadCardTemplates(Context context, final JsonArrayResultCallback callback) {
        // A missing "cards" path answers with an empty array; otherwise the templates array is
        // passed on unchanged.
        String url = getCardTemplatesUrl(null);
        if (url == null || url.isEmpty()) {
            callback.call(new JSONArray());
            return;
        }
        OptimumProxy proxy = this;
        startJsonRequest(context, url, new JsonArrayResultCallback() {
            @Override
            public void call(JSONArray fidelityArray) {
                if (fidelityArray == null) {
                    Log.e(proxy.getClass().getSimpleName(), "Error on loading Cards");
                } else {
                    callback.call(fidelityArray);
                }
            }
        }, Request.Method.GET, null);
    }

    /**
     * avvia la rechiesta per il form di registrazione
     *
     * @param context:       l'oggetto che ha chiamato il task
     * @param callback:      il callback che viene eseguito a fine chiamata
     */
    public void startLoadForm(Context context, final JsonResultCallback callback) {
        // Asks for the form named "registrazione" and passes on only the first element of the
        // returned array, which is null when the array is empty. A missing "forms" path gives an
        // empty object.
        String url = getFormUrl(MapUtils.asMap(
                new MapUtils.Entry<>("name", "registrazione")
        ));
        if (url == null || url.isEmpty()) {
            callback.call(new JSONObject());
            return;
        }
        final OptimumProxy proxy = this;
        startJsonRequest(context, url, new JsonArrayResultCallback() {
            @Override
            public void call(JSONArray formArray) {
                if (formArray == null) {
                    Log.e(proxy.getClass().getSimpleName(), "Error on loading Form form");
                } else {
                    JSONObject form = formArray.optJSONObject(0);
                    callback.call(form);
                }
            }
        }, Request.Method.GET, null);
    }


    /**
     * richiede la singup dell'utente
     *
     * @param context:   l'oggetto che ha chiamato il task
     * @param signupData: i data della form
     * @param callback:  il callback che viene eseguito a fine chiamata
     */
    public void signup(final Context context, final OGJsonObject signupData, final SignupCallback callback) {
        // Adds app_id as a string to the caller's object, changing it in place, before posting. A
        // server refusal reports its errorMessage. On success the user is logged in with the
        // submitted email and password, and the login result becomes the signup result.
        String url = getSignupUrl();
        RequestQueue queue = requestQueue;

        signupData.optPut("app_id", String.valueOf(this.appId));

        final OptimumProxy proxy = this;
        GZipJsonObjectRequest jsonObjReq = new GZipJsonObjectRequest(Request.Method.POST, url, signupData, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // default not success
                boolean success = response.optBoolean("success", false);
                if (!success) {
                    String errorMessage = response.optString("errorMessage", "no error message from server");
                    Log.e(proxy.getClass().getSimpleName(), errorMessage);
                    callback.onSignupResult(success, response.optString("errorMessage", "No error message"));

                } else {
                    String username = signupData.optString("email");
                    String password = signupData.optString("password");
                    if (username != null && password != null) {
                        login(context, username, password, new LoginCallback() {
                            @Override
                            public void onLoginResult(boolean isSuccess, String errorMessage) {
                                callback.onSignupResult(isSuccess, "");
                            }
                        });
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(proxy.getClass().getSimpleName(), error.toString(), error);

                // The Handler binds to the thread delivering the error, which for Volley listeners
                // is the main thread. After 5000 ms, an error whose text contains "TimeoutError"
                // leads to a login attempt with the submitted credentials, and that result is
                // reported. Any other error reports failure with the error text.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (error.toString().contains("TimeoutError")) {
                            String username = signupData.optString("email");
                            String password = signupData.optString("password");
                            if (username != null && password != null) {
                                login(context, username, password, new LoginCallback() {
                                    @Override
                                    public void onLoginResult(boolean isSuccess, String errorMessage) {
                                        callback.onSignupResult(isSuccess, "");
                                    }
                                });
                            }
                        } else {
                            Log.e(proxy.getClass().getSimpleName(), "SetLogged false called from OptimumProxy.signup with callback Volley error");
                            callback.onSignupResult(false, error.toString() );
                        }
                    }

                }, 5000);
               

            }
        });
        queue.add(jsonObjReq);
    }

    /**
     * aggiorna i dati dell'utente
     *
     * @param context:   l'oggetto che ha chiamato il task
     * @param signupData: i data della form
     * @param callback:  il callback che viene eseguito a fine chiamata
     */
    public void updateUser(final Context context, final JSONObject signupData, final UpdateUserCallback callback) {
        // Overwrites identity fields in the caller's object with the current subscriber's email,
        // name, surname, device id, session token and id, plus app_id, then posts it to the
        // subscribers endpoint. The callback gets the server's success flag, or false on a network
        // error.
        String url = getSignupUrl();

        RequestQueue queue = requestQueue;

        try {
            signupData.put("email", Subscriber.getInstance().getEmail());
            signupData.put("name", Subscriber.getInstance().getName());
            signupData.put("surname", Subscriber.getInstance().getSurname());
            signupData.put("device_id", Subscriber.getInstance().getDeviceId());
            signupData.put("session_token", Subscriber.getInstance().getSessionToken());
            signupData.put("subscriber_id", String.valueOf(Subscriber.getInstance().getId()));
            signupData.put("app_id", String.valueOf(this.appId));

        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }

        final OptimumProxy proxy = this;
        GZipJsonObjectRequest jsonObjReq = new GZipJsonObjectRequest(Request.Method.POST, url, signupData, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // default not success
                boolean success = response.optBoolean("success", false);
                if (!success) {
                    String errorMessage = response.optString("errorMessage", "no error message from server");
                    Log.e(proxy.getClass().getSimpleName(), errorMessage);
                    callback.updated(success);
                } else {

                    callback.updated(success);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(proxy.getClass().getSimpleName(), error.getMessage(), error);
                callback.updated(false);
            }
        });
        queue.add(jsonObjReq);
    }

    /**
     * Assigns userDetails, so it must run before login succeeds or destroyLoginPreferences is
     * called. When a network is available, it replays stored credentials through login without a
     * callback; offline, it restores the subscriber through deserializeSubscriber. With a network
     * but no stored credentials, nothing further happens.
     */
    public void loginIfPreviousAccess(Context context) {
        userDetails = context.getSharedPreferences("user_details", Context.MODE_PRIVATE);
        if (connectionAvailable()) {
            String username = userDetails.getString("email", null);
            String password = userDetails.getString("password", null);

            if (username != null && password != null) {
                login(context, username, password, null);
            }

        } else {
            Subscriber.getInstance().deserializeSubscriber(this.context);
        }


    }

    public void destroyLoginPreferences() {
        // Clears the stored credentials. userDetails must have been set by loginIfPreviousAccess.
        SharedPreferences.Editor userDetailsEditor = userDetails.edit();
        userDetailsEditor.clear();
        userDetailsEditor.apply();
    }

    /**
     * ottiene il "codice fidelity" di TeamSystem
     *
     * @param callbackSuccess, callbackError: 2 callback utilizzate per gli esiti positivi/errore
     * @param shopCode        : codice sede
     */
    public void obtainTeamSystemFidelityCode(final Context context, String shopCode, final Callback<String> callbackSuccess, final Callback<TeamSystemException> callbackError) {

        // Runs two steps on pool threads. createUser reads the external account id, then
        // createCard reads the card number, and callbackSuccess receives "accountId::cardNumber";
        // for example "A1" and "99" give "A1::99". Each failure goes to callbackError with a
        // generic exception, or to callbackSuccess with null when callbackError is null.
        OptimumProxy proxy = this;
        final String urlCreateUser = getTeamSystemFidelityUrl(MapUtils.asMap(
                new MapUtils.Entry<>("op", "createUser"),
                new MapUtils.Entry<>("nome", Subscriber.getInstance().getName()),
                new MapUtils.Entry<>("cognome", Subscriber.getInstance().getSurname()),
                new MapUtils.Entry<>("email", Subscriber.getInstance().getEmail()),
                new MapUtils.Entry<>("shopCode", shopCode) // sede corrente (fissata)
        ));
        if (urlCreateUser == null || urlCreateUser.isEmpty()) {
            if (callbackError != null) {
                callbackError.call(null);
            } else {
                callbackSuccess.call(null);
            }
        }

        // Declared before createUser because createUser's onPostExecute starts it. An AsyncTask
        // can be executed only once, so each call builds fresh tasks.
        final AsyncTask<String, Void, JSONObject> createCard = new AsyncTask<String, Void, JSONObject>() {

            private String externalAccountID = null;

            @Override
            protected JSONObject doInBackground(String... params) {
                JSONObject json = null;
                // lo utilizzo per post-creazione "carta"
                externalAccountID = params[0];
                // The account id arrives as the single execute argument. Without it no request is
                // made, and onPostExecute reports the error.
                if ((externalAccountID == null) || externalAccountID.isEmpty()) {// non previsto stato
                    return null;
                }

                String urlCreateCard = getTeamSystemFidelityUrl(MapUtils.asMap(
                        new MapUtils.Entry<>("op", "createCard"),
                        new MapUtils.Entry<>("externalAccountID", externalAccountID) // l'ObjectID restituito da "createUser"
                ));

                if ((urlCreateCard != null) && !urlCreateCard.isEmpty()) {
                    try {
                        // readJsonFromUrl blocks, which is why it runs inside doInBackground.
                        json = readJsonFromUrl(urlCreateCard);//--Blocking Method
                    } catch (Exception ex) {
                        Log.e(proxy.getClass().getSimpleName(), ex.getMessage(), ex);
                    }
                }

                return json;
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                super.onPostExecute(json);
                if ((json != null)) {
                    String cardNumber = json.optString("CardNumber", "");
                    if (cardNumber != null && !cardNumber.isEmpty()) {
                        // externalAccountID was saved in doInBackground and is read here on the
                        // main thread; AsyncTask makes that write visible before onPostExecute
                        // runs.
                        String teamSystemId = String.format("%s::%s", this.externalAccountID, cardNumber);

                        callbackSuccess.call(teamSystemId);
                    } else {
                        if (callbackError != null) {
                            callbackError.call(new TeamSystemException(context.getResources().getString(R.string.team_system_error_message), 0));
                        } else {
                            callbackSuccess.call(null);
                        }
                    }
                } else {
                    if (callbackError != null) {
                        callbackError.call(new TeamSystemException(context.getResources().getString(R.string.team_system_error_message), 0));
                    } else {
                        callbackSuccess.call(null);
                    }

                }
            }
        };

        // create user
        final AsyncTask<Void, Void, JSONObject> createUser = new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject json = null;
                try {

                    json = readJsonFromUrl(urlCreateUser);

                } catch (Exception ex) {

                    Log.e(proxy.getClass().getSimpleName(), ex.getMessage(), ex);
                }
                return json;
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                super.onPostExecute(json);

                if ((json != null)) {
                    String externalAccountID = json.optString("externalAccountID", "");
                    if ((externalAccountID != null) && !externalAccountID.isEmpty()) {
                        // Chains the second request from the main thread once the account id is
                        // known.
                        createCard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, externalAccountID);
                    } else {
                        if (callbackError != null) {
                            callbackError.call(new TeamSystemException(context.getResources().getString(R.string.team_system_error_message), 0));
                        } else {
                            callbackSuccess.call(null);
                        }
                    }
                } else {
                    if (callbackError != null) {
                        callbackError.call(new TeamSystemException(context.getResources().getString(R.string.team_system_error_message), 0));
                    } else {
                        callbackSuccess.call(null);
                    }
                }
            }
        };

        createUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return;

    }


    /**
     * get total Fidelity of the current Order (TeamSystem)
     *
     * @param context                 : contesto per le risorse.
     * @param registerId              : identifica la fidelity traForTeamSystem, di conseguenza la card tra sedi dello stesso gruppo.
     * @param successCallback         : se non va in errore ottiene la risposta.
     * @param callbackWhenExceptional : serve per lanciare un errore se ce qualcosa che non va.
     */
    public void obtainTeamSystemFidelityAmount(final Context context, String registerId, final JsonResultCallback successCallback, final Callback<TeamSystemException> callbackWhenExceptional) {

        // Reads the balance with a blocking GET on a pool thread. The whole JSON reply goes to
        // successCallback unparsed. A null read (network or parse failure) goes to
        // callbackWhenExceptional, or to successCallback as null when there is no exception
        // callback.
        final String urlgetSaldo = getTeamSystemFidelityUrl(MapUtils.asMap(
                new MapUtils.Entry<>("op", "getSaldo"),
                new MapUtils.Entry<>("externalAccountID", registerId)
        ));

        if (urlgetSaldo == null || urlgetSaldo.isEmpty()) {
            if (callbackWhenExceptional != null) {
                callbackWhenExceptional.call(null);
            } else {
                successCallback.call(null);
                successCallback.call(new JSONObject());
            }
            return;
        }

        final OptimumProxy proxy = this;
        final AsyncTask<Void, Void, JSONObject> getTotalAmount = new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject json = null;
                try {

                    json = readJsonFromUrl(urlgetSaldo);

                } catch (Exception ex) {
                    Log.e(proxy.getClass().getSimpleName(), ex.getMessage(), ex);
                }
                return json;
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                super.onPostExecute(json);
                if ((json != null)) {
                    successCallback.call(json);
                } else {
                    if (callbackWhenExceptional != null) {
                        callbackWhenExceptional.call(new TeamSystemException(context.getResources().getString(R.string.team_system_error_message), 0));
                    } else {
                        successCallback.call(null);
                    }
                }
            }
        };

        getTotalAmount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Create Fidelity User/Account
     *
     * @param context     : il contesto
     * @param template_id : il template da utilizzare
     * @param sedeId      : la sede di riferimento
     * @param callback    : il callback da utilizzare
     */
    public void createFidelity(Context context, String template_id, String sedeId, String externalAccountId, JsonResultCallback callback) {

        // Posts the creation payload through the subscriber path, which fills subscriber_id and
        // session_token only if they are empty; here they are already set from the subscriber. The
        // optional account id uses the lowercase key "externalaccountid" and is omitted when null
        // or empty, and "type" is fixed to "points".
        String urlCreateFidelity = getFidelityUrl(null);
        JSONObject payload = new JSONObject();
        try {
            payload.putOpt("session_token", Subscriber.getInstance().getSessionToken());
            payload.putOpt("subscriber_id", String.valueOf(Subscriber.getInstance().getId()));
            payload.putOpt("template_id", template_id);
            payload.putOpt("sede_id", sedeId);
            payload.putOpt("type", "points");
            if (externalAccountId != null && !externalAccountId.isEmpty()) {
                payload.putOpt("externalaccountid", externalAccountId);
            }

        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
        _startSubscriberRequest(context, urlCreateFidelity, callback, Request.Method.POST, payload);

    }

    /**
     * read JSON from an URL. Is a blocking method so it must be put in a background thread.
     *
     * @param url
     * @return il json letto, null in caso di errore
     * @throws IOException
     * @throws JSONException
     */
    public JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
        // Opens a plain URLConnection with 30-second connect and read timeouts and must not run on
        // the main thread. Failures while reading or parsing are logged and return null. Only
        // errors from building or opening the URL, or from closing the stream, reach the caller as
        // exceptions.
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(30 * 1000);
        InputStream is = null;
        JSONObject json = null;
        try {
            is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            json = new JSONObject(jsonText);
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
        } finally {
            if (is != null) {
                is.close();
                is = null;
            }
        }
        return json;
    }

    /**
     * Copies the reader in chunks of up to 100 chars until read returns -1; for example, 250 chars
     * may arrive as reads of 100, 100 and 50, appended in order. The reader is not closed here;
     * readJsonFromUrl closes the underlying stream.
     */
    private String readAll(Reader reader) throws IOException {
        int buffSize = 100;
        int charsRead = 0;
        StringBuilder builder = new StringBuilder();
        char buffer[] = new char[buffSize];
        while ((charsRead = reader.read(buffer, 0, buffSize)) != -1) {
            builder.append(buffer, 0, charsRead);
        }
        return builder.toString();
    }


    /**
     * avvia la rechiesta per le informazioni sullasattuale fidelity card per un admin
     *
     * @param context:       l'oggetto che ha chiamato il task
     * @param callback:      il callback che viene eseguito a fine chiamata
     * @param cardId:        code card da cercare
     */
    public void startLoadFidelityProfile(Context context, String cardId, final JsonResultCallback callback) {
        // Admin lookup of one card by number, with the subscriber id and token in the query of a
        // GET. Only the first element of the result array is passed on.
        String url = getFidelityForAdminUrl(MapUtils.asMap(
                new MapUtils.Entry<>("session_token", Subscriber.getInstance().getSessionToken()),
                new MapUtils.Entry<>("subscriber_id", String.valueOf(Subscriber.getInstance().getId())),
                new MapUtils.Entry<>("card_number", cardId)
        ));
        if (url == null || url.isEmpty()) {
            callback.call(new JSONObject());
            return;
        }
        OptimumProxy proxy = this;
        startJsonRequest(context, url, new JsonArrayResultCallback() {
            @Override
            public void call(JSONArray formArray) {
                if (formArray == null) {
                    Log.e(proxy.getClass().getSimpleName(), "Error on loading Fidelity profile");
                } else {
                    JSONObject form = formArray.optJSONObject(0);
                    callback.call(form);
                }
            }
        }, Request.Method.GET, null);
    }


    /**
     * Action che serve a modificare il saldo della card
     *
     * @param context:   l'oggetto che ha chiamato il task
     * @param newAddendum: il data della form
     * @param callback:  il callback che viene eseguito a fine chiamata
     */
    public void postNewAddendumValue(Context context, OGJsonObject newAddendum, final JsonResultCallback callback) {
        // Posts the caller's object unchanged to the admin balance path, with only lang_code added
        // to the query. The callback always runs: with the raw reply, whose success flag is only
        // logged, or with an empty object on a network error. Nothing is cached.
        final RequestQueue queue = requestQueue;
        String url = getFidelityForAdminUrl(null);
        if (url == null || url.isEmpty()) {
            callback.call(new JSONObject());
            return;
        }

        final OptimumProxy proxy = this;
        GZipJsonObjectRequest jsonObjReq = new GZipJsonObjectRequest(Request.Method.POST, url, newAddendum, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {

                // default not success
                boolean success = jsonResponse.optBoolean("success", false);
                if (!success) {
                    Log.e(proxy.getClass().getSimpleName(), jsonResponse.optString("errorMessage", "no error message from server"));
                }
                callback.call(jsonResponse);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(proxy.getClass().getSimpleName(), String.valueOf(error));
                callback.call(new JSONObject());
            }
        });
        queue.add(jsonObjReq);
    }

    /**
     * avvia la rechiesta per le informazioni sulle fidelity card per un admin
     *
     * @param context:       l'oggetto che ha chiamato il task
     * @param callback:      il callback che viene eseguito a fine chiamata
     */
    public void startLoadFidelityForAdmin(Context context, AsyncResponse callback) {

        // Uses the same streaming reader as startLoadRecipes, but binds the admin list to Fidelity
        // objects; the subscriber id and session token travel in the query.
        final ArrayList<Fidelity> fidelityList = new ArrayList<>();

        String url = getFidelityForAdminUrl(MapUtils.asMap(
                new MapUtils.Entry<>("session_token", Subscriber.getInstance().getSessionToken()),
                new MapUtils.Entry<>("subscriber_id", String.valueOf(Subscriber.getInstance().getId()))
        ));

        final String finalUrl = url;

        if (finalUrl == null || finalUrl.isEmpty()) {
            callback.call(fidelityList);
        } else {

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {

                    URL FeedURL = null;

                    InputStream is = null;
                    try {
                        // create a url object
                        FeedURL = new URL(finalUrl);

                        is = FeedURL.openStream();


                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (is != null) {
                        Gson gson = new Gson();
                        JsonReader jsonReader = null;
                        try {
                            jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));

                            jsonReader.beginObject();

                            while (jsonReader.hasNext()) {
                                String jsonParam = jsonReader.nextName();

                                if (jsonParam.equals("success")) {
                                    boolean param_bool = jsonReader.nextBoolean();
                                }
                                if (jsonParam.equals("errorCode") || jsonParam.equals("errorMessage")) {
                                    String param_str = jsonReader.nextString();
                                }

                                if (jsonParam.equals("result")) {
                                    jsonReader.beginArray();


                                    while (jsonReader.hasNext()) {

                                        Fidelity fidelity = gson.fromJson(jsonReader, Fidelity.class);
                                        fidelityList.add(fidelity);

                                    }
                                    jsonReader.endArray();
                                }

                            }
                            jsonReader.endObject();
                            jsonReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Runs on the main thread. An open or read failure yields an empty or partial
                    // list and never an error callback.
                    callback.call(fidelityList);
                }
            };

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    }

    /**
     * GET form of subscriber identification: the id and session token go into the query string
     * together with lang_code.
     */
    private String buildUrlForSubscriberRequest(String url) {
        String fUrl = applyParams(url, MapUtils.asMap(
                new MapUtils.Entry<>("session_token", Subscriber.getInstance().getSessionToken()),
                new MapUtils.Entry<>("subscriber_id", String.valueOf(Subscriber.getInstance().getId()))
        ));
        return fUrl;
    }

    /**
     * Routes subscriber-bound requests. GET puts the id and token in the query. Other methods add
     * lang_code to the query and fill subscriber_id and session_token into the JSON body only
     * where they are missing or empty, keeping caller values. The callback's runtime type then
     * selects the array or object parser; a JsonCallback implementing neither interface gets no
     * request and no answer.
     */
    private void _startSubscriberRequest(Context context, String url, final JsonCallback callback, int method, JSONObject postParams) {
        String fUrl = null;
        if (method == Request.Method.GET) {
            fUrl = buildUrlForSubscriberRequest(url);
        } else {
            fUrl = applyParams(url, null);
            try {
                if (postParams == null) {
                    // A null body is replaced so the identification fields have somewhere to go. A
                    // caller's own object, when given, is modified.
                    postParams = new JSONObject();
                }
                if ((postParams.optString("subscriber_id") == null) || postParams.optString("subscriber_id").isEmpty()) {
                    postParams.putOpt("subscriber_id", String.valueOf(Subscriber.getInstance().getId()));
                }
                if ((postParams.optString("session_token") == null) || postParams.optString("session_token").isEmpty()) {
                    postParams.putOpt("session_token", Subscriber.getInstance().getSessionToken());
                }
            } catch (JSONException ex) {
                Log.e(getClass().getSimpleName(), String.format("%s(%s.java:%d)", ex.getMessage(), getClass().getSimpleName(), ex.getStackTrace()[0].getLineNumber()));
            }
        }
        // An empty URL answers with an empty value of the callback's kind instead of sending a
        // request.
        if (fUrl == null || fUrl.isEmpty()) {
            if (callback instanceof JsonResultCallback) {
                ((JsonResultCallback) callback).call(new JSONObject());
            } else if (callback instanceof JsonArrayResultCallback) {
                ((JsonArrayResultCallback) callback).call(new JSONArray());
            }
        } else {
            final String finalUrl = fUrl;
            OptimumProxy proxy;
            if (callback instanceof JsonResultCallback) {
                proxy = this;
                // The wrapper keeps a null result from reaching the caller's callback and logs
                // which URL failed.
                JsonResultCallback callbackWrapp = new JsonResultCallback() {

                    @Override
                    public void call(JSONObject json) {
                        if (json == null) {
                            Log.e(proxy.getClass().getSimpleName(), "Error on loading " + finalUrl);
                        } else {
                            ((JsonResultCallback) callback).call(json);
                        }
                    }
                };
                startJsonRequest(context, fUrl, callbackWrapp, method, postParams);
            } else if (callback instanceof JsonArrayResultCallback) {
                proxy = this;
                JsonArrayResultCallback callbackWrapp = new JsonArrayResultCallback() {

                    @Override
                    public void call(JSONArray json) {
                        if (json == null) {
                            Log.e(proxy.getClass().getSimpleName(), "Error on loading " + finalUrl);
                        } else {
                            ((JsonArrayResultCallback) callback).call(json);
                        }
                    }
                };
                startJsonRequest(context, fUrl, callbackWrapp, method, postParams);
            }
        }
    }

    /**
     * The overload picked at compile time fixes whether the reply is parsed as an object or as an
     * array.
     */
    public void startSubscriberRequest(Context context, String url, final JsonResultCallback callback, int method, JSONObject postParams) {
        _startSubscriberRequest(context, url, callback, method, postParams);
    }

    public void startSubscriberRequest(Context context, String url, final JsonArrayResultCallback callback, int method, JSONObject postParams) {
        _startSubscriberRequest(context, url, callback, method, postParams);
    }

    /**
     * Posts a form-encoded body with one field, "json", holding the caller's object as text, and
     * returns the HTML as a string. Any network error yields "", so callers cannot tell an error
     * from an empty page. No lang_code or subscriber data is added.
     */
    public void startLoadReport(Context context, final HtmlResultCallback callback, final JSONObject postParams) {
        String url = getReportUrl();
        StringRequest htmlRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.call(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.call("");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("json", postParams.toString());
                return params;
            }
        };
        RequestQueue queue = requestQueue;
        queue.add(htmlRequest);
    }

    public void startLoadSoste(final Context context, final JsonArrayResultCallback callback) {
        // A missing "soste" path answers with an empty array; otherwise the list comes from a
        // subscriber-bound POST.
        String modalsUrl = getUrlByClientJson("soste", null);
        if (modalsUrl == null) {
            callback.call(new JSONArray());
            return;
        }
        startSubscriberRequest(context, modalsUrl, callback, Request.Method.POST, null);
    }


    /**
     * The three payment pages are fixed paths under baseUrl and carry no query parameters.
     */
    public String getXPayurl() {
        return String.format("%s/%s", this.baseUrl, "extensions/xpay/pay.php");
    }

    public String getXPayOkUrl() {
        return String.format("%s/%s", this.baseUrl, "extensions/xpay/payment_ok.php");
    }

    public String getXPayKoUrl() {
        return String.format("%s/%s", this.baseUrl, "extensions/xpay/payment_ko.php");
    }


    /**
     * Posts the current subscriber's JSON to the subscribers endpoint and rebuilds the subscriber
     * from the parsed result through Subscriber.create, without a creation callback.
     */
    public void startUpdateCurrentSubscriber(final Context context, final Callback<Boolean> callback) {
        // richiedo il subscriber al server e creo un subscriber
        String url = getSubscribersUrl();
        Subscriber subscriber = Subscriber.getInstance();
        JSONObject json = subscriber.toJson();
        startJsonRequest(context, url, new JsonResultCallback() {
            @Override
            public void call(JSONObject json) {
                if (json != null) {
                    Subscriber.create(context, json, null);
                }
                if (callback != null) {
                    callback.call(json != null);
                }
            }
        }, Request.Method.POST, json);
    }

    public void forgotPassword(final Context context, String email, final Callback<Boolean> callback) {
        // A missing "forgot_password" path answers false. The callback gets true only for a
        // non-null, non-empty result object, so the error path's empty object (for example with no
        // cached reply) gives false.
        String url = getUrlByClientJson("forgot_password", null);
        if (url == null) {
            if (callback != null) {
                callback.call(false);
            }
            return;
        }
        JSONObject jsonToPost = new JSONObject();
        try {
            jsonToPost.putOpt("email", email);
            jsonToPost.putOpt("app_id", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startJsonRequest(context, url, new OptimumProxy.JsonResultCallback() {

            @Override
            public void call(JSONObject json) {
                String email = null;
                if (json != null) {
                    email = json.optString("email");
                }
                if (callback != null) {
                    callback.call(json != null && json.length() > 0);
                }
            }

        }, Request.Method.POST, jsonToPost);
    }

    /**
     * Asks ConnectivityManager for the active network. A network that is still connecting counts
     * as available, so true does not promise that a request will succeed.
     */
    public boolean connectionAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Opens a connection only to read the Content-Type header, which getHeaderField fetches
     * implicitly. It answers true when the header contains "pdf" in any case, as in
     * "application/pdf". The callback runs on the pool thread, not the main thread, so UI work
     * there must be posted back. An IOException answers false.
     */
    public void isPDF(final String urlString, final Callback<Boolean> callback) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                URL url;
                try {
                    url = new URL(urlString);
                    URLConnection conn;
                    conn = url.openConnection();
                    HttpURLConnection httpConn = (HttpURLConnection) conn;
                    String contentType = httpConn.getHeaderField("Content-Type");
                    httpConn.disconnect();
                    if (contentType != null && contentType.toLowerCase().contains("pdf")) {
                        callback.call(true);
                    } else {
                        callback.call(false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.call(false);
                }
                return null;
            }


        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds subscriber_id for a logged-in subscriber, then resolves the "ecommerce" path with those
     * params in its query.
     */
    public void startLoadEcommerce(final Context context, HashMap<String, String> params, JsonResultCallback callback) {
        Subscriber subscriber = Subscriber.getInstance();
        if (subscriber != null) {
            if (subscriber.isLogged()) {
                if (params == null) {
                    params = new HashMap<>();
                }
                params.put("subscriber_id", String.valueOf(subscriber.getId()));
            }
        }
        String url = getUrlByClientJson("ecommerce", params);
        startLoadEcommerce(context, url, params, callback);
    }

    /**
     * Sends one GET and passes the raw reply on, without checking success or caching. A missing
     * url or any network failure yields an object with success false and errorMessage set to
     * "client error" or to Volley's message. The error listener overwrites the message in that
     * same errorJson object.
     */
    public void startLoadEcommerce(final Context context, String url, HashMap<String, String> params, final JsonResultCallback callback) {
        final JSONObject errorJson = new JSONObject();
        try {
            errorJson.put("success", false);
            errorJson.put("errorMessage", "client error");
        } catch (JSONException ex) {
            Log.e(getClass().getSimpleName(), String.format("%s(%s.java:%d)", ex.getMessage(), getClass().getSimpleName(), ex.getStackTrace()[0].getLineNumber()));
        }
        if (url == null || url.isEmpty()) {
            callback.call(errorJson);
        } else {
            if (params == null) {
                params = new HashMap<>();
            }

            final String fUrl = prepareUrlForRequest(url);
            final OptimumProxy proxy = this;
            GZipJsonObjectRequest request = new GZipJsonObjectRequest(Request.Method.GET, fUrl, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject json) {
                    callback.call(json);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(proxy.getClass().getSimpleName(), error.getMessage(), error);
                    try {
                        errorJson.put("errorMessage", error.getMessage());
                    } catch (JSONException ex) {
                        Log.e(proxy.getClass().getSimpleName(), ex.getMessage(), ex);
                    }
                    callback.call(errorJson);
                }
            });
            // DefaultRetryPolicy takes timeout, retry count and backoff: 30000 ms per attempt and
            // 0 retries mean a single attempt.
            request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue queue = requestQueue;
            queue.add(request);
        }
    }


    /**
     * Builds the order POST from the subscriber and the order, sent to the "ordini" path with
     * lang_code in the query. The reply is passed on raw. A missing path gives errorMessage
     * "NO_URL_FOUND" and a network error gives Volley's message, both with success false.
     */
    public void startPlaceOrder(final Order order, JsonResultCallback callback) {

        String url = getUrlByClientJson("ordini", null);
        final JSONObject errorJson = new JSONObject();
        JSONUtils.safeJsonPut(errorJson, "success", false);
        JSONUtils.safeJsonPut(errorJson, "errorMessage", "CLIENT_ERROR");
        if (url == null || url.isEmpty()) {
            JSONUtils.safeJsonPut(errorJson, "errorMessage", "NO_URL_FOUND");
            callback.call(errorJson);
        } else {
            url = applyParams(url, null);

            // Reads the subscriber from the application object rather than from
            // Subscriber.getInstance, unlike the other methods here.
            Subscriber subscriber = OptimumApplication.getInstance().getSubscriber();
            JSONObject params = new JSONObject();

            JSONUtils.safeJsonPut(params, "subscriber_id", String.valueOf(subscriber.getId()));
            JSONUtils.safeJsonPut(params, "session_token", subscriber.getSessionToken());
            JSONUtils.safeJsonPut(params, "tipo_consegna", order.getDeliveryMethod().getValue());
            // intValue drops any fractional part of the grand total.
            JSONUtils.safeJsonPut(params, "prezzo", order.getGrandTotal(true).intValue());
            JSONUtils.safeJsonPut(params, "tipo_pagamento", order.getPaymentMethod().getValue());
            JSONUtils.safeJsonPut(params, "tipo_pagamento_spec", order.getPaymentMethodSpec().toString());
            JSONUtils.safeJsonPut(params, "note", "");
            JSONUtils.safeJsonPut(params, "sede_id", order.getUniqueShopId());
            JSONUtils.safeJsonPut(params, "payload", order.getPayload().toString());
            JSONUtils.safeJsonPut(params, "nome", subscriber.getName());
            JSONUtils.safeJsonPut(params, "cognome", subscriber.getSurname());
            String telefono = "";
            // Phone priority: "fatturazione_telefono" from the billing data when present, then the
            // subscriber's "registrazione_telefono", else an empty string.
            if (order.getFatturazione() != null && order.getFatturazione().length() > 0) {
                telefono = order.getFatturazione().optString("fatturazione_telefono");
            }
            if (telefono.isEmpty() && subscriber.getInfo() != null) {
                telefono = subscriber.getInfo().optString("registrazione_telefono");
            }
            JSONUtils.safeJsonPut(params, "telefono", telefono);
            JSONUtils.safeJsonPut(params, "indirizzo", "");

            OptimumProxy proxy = this;
            GZipJsonObjectRequest request = new GZipJsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject json) {
                    callback.call(json);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error text replaces "CLIENT_ERROR" in the errorJson object before it is
                    // returned.
                    Log.e(proxy.getClass().getSimpleName(), String.format("%s(%s.java:%d)", error.getMessage(), proxy.getClass().getSimpleName(), error.getStackTrace()[0].getLineNumber()));
                    JSONUtils.safeJsonPut(errorJson, "errorMessage", error.getMessage());
                    callback.call(errorJson);
                }
            });
            RequestQueue queue = requestQueue;
            queue.add(request);
        }
    }

    /**
     * Fetches the token as plain text with a GET. The callback gets either the token or a string
     * starting with "ERROR_RESPONSE_": "ERROR_RESPONSE_EMPTY" for an empty body, otherwise the
     * upper-cased Volley message, so a null message gives "ERROR_RESPONSE_NULL". Callers must
     * check that prefix.
     */
    private void startObtainBraintreeClientToken(Integer sedeId, String paramName, final Callback<String> callback) {
        String url = getBraintreeClientTokenUrl(sedeId, paramName);
        StringRequest tokenRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (org.apache.commons.lang3.StringUtils.isEmpty(response)) {
                    callback.call("ERROR_RESPONSE_EMPTY");
                } else {
                    callback.call(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                callback.call("ERROR_RESPONSE_" + String.valueOf(error.getMessage()).toUpperCase());
            }
        });
        RequestQueue queue = requestQueue;
        queue.add(tokenRequest);
    }

    /**
     * Sends the id under the "sede_id" key.
     */
    public void startObtainBraintreeClientTokenBySedeId(Integer sedeId, final Callback<String> callback) {
        startObtainBraintreeClientToken(sedeId, "sede_id", callback);
    }

    /**
     * Sends the id under the "esercente_id" key.
     */
    public void startObtainBraintreeClientTokenByEsercenteId(Integer esercenteId, final Callback<String> callback) {
        startObtainBraintreeClientToken(esercenteId, "esercente_id", callback);
    }

    /**
     * Subscriber-bound POST to the "ordini_iscritto" path, asking for the newest first through
     * "_order_by" set to "created DESC".
     */
    public void startLoadOrders(Context context, final JsonArrayResultCallback callback) {
        JSONObject params = new JSONObject();
        JSONUtils.safeJsonPut(params, "_order_by", "created DESC");
        startSubscriberRequest(context, getUrlByClientJson("ordini_iscritto", null), callback, Request.Method.POST, params);
    }

    /**
     * Same subscriber POST pattern for notifications, with an empty body that gains only the
     * identification fields.
     */
    public void startLoadNotifiche(Context context, final JsonArrayResultCallback callback) {
        JSONObject params = new JSONObject();
        startSubscriberRequest(context, getUrlByClientJson("iscritto_notifiche", null), callback, Request.Method.POST, params);
    }

    public DeviceHolder getDevice() {
        return this.device;
    }

    /**
     * Marks notifications as read by posting operation "mark_as_read" with the ids joined by
     * commas; for example [3, 7] gives "3,7". A null or empty list sends nothing and calls back
     * with null at once.
     */
    public void startMarkNotificationsAsRead(Context context, ArrayList<Integer> notifyIds, final JsonArrayResultCallback callback) {
        if ((notifyIds != null) && (notifyIds.size() > 0)) {
            JSONObject params = new JSONObject();
            try {
                params.put("operation", "mark_as_read");
                params.put("notify_id", org.apache.commons.lang3.StringUtils.join(notifyIds, ","));
            } catch (JSONException ex) {

            }
            startSubscriberRequest(context, getUrlByClientJson("iscritto_notifiche", null), callback, Request.Method.POST, params);
        } else {
            callback.call(null);
        }
    }

    /**
     * Same handling as the GCMHandler callback: a non-empty token is stored and the device
     * re-registered.
     */
    public void applyFirebaseToken(final Context context, String token) {
        if (token != null && !token.isEmpty()) {
            this.device.setToken(token);
            this.saveDevice(context);
        }

    }

    public String getMoreInfoUrl() {
        return String.format("%s/contenuti", this.getClientUrl());
    }

    /**
     * Sends the product ids joined by commas in "products_ids" on a GET under the client's
     * contenuti path; for example [12, 40] gives "12,40".
     */
    public void startLoadMoreInfo(final Context context, ArrayList<Integer> productsIds, final JsonArrayResultCallback callback) {
        String url = this.getMoreInfoUrl();
        HashMap<String, String> params = new HashMap<>();
        params.put("products_ids", org.apache.commons.lang3.StringUtils.join(productsIds, ","));
        url = this.applyParams(url, params);

        OptimumProxy proxy = this;

        startJsonRequest(context, url, new JsonArrayResultCallback() {
            @Override
            public void call(JSONArray moreInfoArray) {
                if (moreInfoArray == null) {
                    Log.e(proxy.getClass().getSimpleName(), "Error on loading More Info(s)");
                } else {
                    callback.call(moreInfoArray);
                }
            }
        }, Request.Method.GET, null);
    }

    /**
     * Calls a URL outside the usual envelope. The language goes as "lang" instead of lang_code,
     * and the reply is taken whole. A null reply, or one whose "status" is "ko" in any letter
     * case, gives the callback null; a missing url gives an empty object.
     */
    public void startLoadAlpine(final Context context, String url, final JsonResultCallback callback) {
        if (url == null || url.isEmpty()) {
            callback.call(new JSONObject());
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("lang", device.getLangCode());
            final OptimumProxy proxy = this;
            startJsonRequest(context, applyParams(url, params, false), new JsonResultCallback() {
                @Override
                public void call(JSONObject alpineJson) {
                    if ((alpineJson == null) || (alpineJson != null && alpineJson.optString("status").equalsIgnoreCase("ko"))) {
                        Log.e(proxy.getClass().getSimpleName(), "Error on loading Alpine");
                        callback.call(null);
                    } else {
                        callback.call(alpineJson);
                    }
                }
            }, Request.Method.GET, null, false);
        }
    }

    public int getClientId() {
        return clientId;
    }

    /**
     * Sink for user-visible errors. This class calls only showError(int), with the generic network
     * error string resource.
     */
    public interface ErrorDelegate {
        void showError(int code);

        void showError(String message);
    }

    /**
     * Marker type that lets _startSubscriberRequest accept both callback kinds and choose one by
     * instanceof.
     */
    public interface JsonCallback {
    }

    public interface JsonResultCallback extends JsonCallback {
        public void call(JSONObject json);
    }

    public interface JsonArrayResultCallback extends JsonCallback {
        public void call(JSONArray jsonArray);
    }

    public interface HtmlResultCallback {
        public void call(String html);
    }

    /**
     * Receives the admin fidelity list from startLoadFidelityForAdmin on the main thread, possibly
     * empty or partial.
     */
    public interface AsyncResponse {
        void call(ArrayList<Fidelity> fidelities);
    }

    /**
     * Receives the post list from startLoadRecipes on the main thread, possibly empty or partial.
     */
    public interface GsonPostListResponse {
        void call(ArrayList<GsonPost> posts);
    }

    /**
     * Receives the server or Volley message on failure, and "" on success.
     */
    public interface LoginCallback {
        void onLoginResult(boolean success, String message);
    }

    /**
     * Receives the server's errorMessage or the error text on failure, and "" when reporting the
     * follow-up login result.
     */
    public interface SignupCallback {
        void onSignupResult(boolean success, String message);
    }

    public interface UpdateUserCallback {
        void updated(boolean success);
    }
}
