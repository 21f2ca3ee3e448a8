/*
 * Holds the signed-in user's profile: name, session and device, permission flags, merchant data,
 * the free-form info object with its shipping, billing and plate values, and the profile picture.
 * One instance lives on OptimumApplication; getInstance returns it or installs an empty one.
 * create builds it from a login response, persists it and then fetches the picture asynchronously
 * before reporting back. serializeSubscriber saves a JSON snapshot to private SharedPreferences
 * and deserializeSubscriber rebuilds the fields from it, with the image kept in a separate private
 * file. The plate list and the "parcheggi_targhe"/"parcheggi_labels" strings inside info are two
 * views of the same data, and addTarga/removeTarga keep them in step.
 */
package com.pelsavik.optimum.android.helper.subscriber;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelsavik.android.JSONUtils;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subscriber {

    private boolean logged = false;

    private String name = "";
    private String surname = "";
    private String email = "";
    private String base64Image = "";
    private String imageUrl = "";
    private int subscriberId = 0;
    private String sessionToken = "";
    private String deviceId = "";
    /**
     * -1 means no merchant: create sets it only when the "esercente" object has "enabled" equal to
     * 1.
     */
    private int esercenteId = -1;
    private String ragioneSociale = "";

    /**
     * Permission flags from the server; every has/can check below treats only the value 1 as
     * granted and a null object as no permissions.
     */
    private JSONObject permissions;

    /**
     * Raw "info" object. It also carries the '$'-joined plate and label strings and, after
     * serialization, the shipping and billing keys.
     */
    private JSONObject info = null;
    /**
     * Null when the server sent no app id or sent -1, since both create and deserializeSubscriber
     * map -1 to null.
     */
    private Integer appId;

    /**
     * Plates in the same order as the '$'-separated entries in info, so index i here matches entry
     * i of both strings.
     */
    private ArrayList<Targa> targhe = new ArrayList<>();

    /**
     * Flat copies of the shipping and billing keys taken from info; serialization merges them back
     * into info.
     */
    private JSONObject infoSpedizione;
    private JSONObject infoFatturazione;

    /**
     * Decoded picture. It is set by a successful download or read back from the stored file, and
     * it is not part of the preferences JSON.
     */
    private Bitmap bitmapImage = null;

    /**
     * Invoked from the image download listener, so it runs after create has returned.
     */
    public interface OnSubscriberCreatedCallback {

        public void onSubscriberCreated(boolean success);

    }

    /**
     * Protected so that callers go through getInstance or create, which register the instance on
     * the application.
     */
    protected Subscriber() {

    }

    /**
     * Synchronized so that two threads cannot each install a different empty Subscriber. The
     * instance returned by the first call has logged false until create or deserializeSubscriber
     * fills it.
     */
    public static synchronized Subscriber getInstance() {

        Subscriber s = OptimumApplication.getInstance().getSubscriber();
        if (s == null) {
            s = new Subscriber();
            OptimumApplication.getInstance().setSubscriber(s);
        }
        return s;

    }

    /**
     * Clears all three places the session lives: the application reference, the proxy's login
     * preferences, and the stored JSON together with the profile image file.
     */
    public static void destroy(Context context) {

        OptimumApplication.getInstance().setSubscriber(null);
        OptimumProxy.getInstance().destroyLoginPreferences();
        deleteSubscriberFromPreferences(context);

    }

    /**
     * A null json does nothing and never invokes the callback. Otherwise a new instance replaces
     * whatever the application held, with no reuse of the old fields.
     */
    public static void create(Context context, JSONObject json, OnSubscriberCreatedCallback callback) {
        if (json != null) {

            final Subscriber subc = new Subscriber();
            subc.name = json.optString("name");
            subc.surname = json.optString("surname");
            subc.email = json.optString("email");
            // optInt falls back to -1 when the key is missing or not numeric, and -1 is then
            // stored as null.
            subc.appId = json.optInt("app_id", -1);
            if (subc.appId == -1) {
                subc.appId = null;
            }

            JSONObject imageObject = json.optJSONObject("image");
            if (imageObject != null) {
                // The fixed size suffix is appended straight to the server URL, so the url value
                // must already end where the suffix can follow.
                subc.imageUrl = imageObject.optString("url") + "290X290Fcropped.jpg";
            }

            subc.subscriberId = json.optInt("subscriber_id");
            subc.permissions = json.optJSONObject("permissions");

            // The server may send "info" either as an object or as an array. For an array only the
            // first element is used, and an empty array gives null.
            JSONObject info = json.optJSONObject("info");
            if (info == null) {
                JSONArray infoArray = json.optJSONArray("info");
                info = infoArray != null ? infoArray.optJSONObject(0) : null;
            }

            if (info != null) {
                subc.info = info;
                subc.parseTarghe(subc.info);
            }
            else {
                // An empty object keeps info non-null, so the later addTarga and removeTarga calls
                // can write into it without a check.
                subc.info = new JSONObject();
            }
            // Runs even when info was empty, so both maps always hold their full key sets, with
            // empty strings for keys that are missing.
            subc.parseSpedizione(subc.info);
            subc.parseFatturazione(subc.info);

            JSONObject device = json.optJSONObject("device");
            if (device != null) {
                subc.sessionToken = device.optString("session_token", "");
                subc.deviceId = device.optString("device_id", "");
            }

            JSONObject esercente = json.optJSONObject("esercente");
            if (esercente != null) {
                if (esercente.optInt("enabled", 0) == 1) {
                    subc.esercenteId = esercente.optInt("esercente_id", -1);
                    subc.ragioneSociale = esercente.optString("ragione_sociale", "");
                }
            }

            // Persisted before the instance is published and before the image request. A restart
            // during the download therefore still restores the login, only without the picture.
            subc.logged = true;

            subc.serializeSubscriber(context);

            OptimumApplication.getInstance().setSubscriber(subc);

            // The callback fires only from the listener, so callers must wait for it before using
            // the image fields.
            loadProfileImage(subc, context, callback);

        }
    }

    /**
     * Copies ten fixed billing keys. optString returns an empty string for a missing key, so each
     * key ends up present and the null check never skips one.
     */
    private void parseFatturazione(JSONObject info) {
        infoFatturazione = new JSONObject();
        if (info != null) {
            String[] labels = {
                    "fatturazione_ragionesociale",
                    "fatturazione_partita_iva",
                    "fatturazione_telefono",
                    "fatturazione_indirizzo_1",
                    "fatturazione_indirizzo_2",
                    "fatturazione_citta",
                    "fatturazione_cap",
                    "fatturazione_provincia",
                    "fatturazione_paese",
                    "fatturazione_countrycode"
            };
            for (String s : labels) {
                String propertyValue = info.optString(s);
                if (propertyValue != null) {
                    try {
                        infoFatturazione.put(s, propertyValue);
                    } catch (JSONException e) {
                        String tag = getClass().getSimpleName();
                        Log.e(tag, String.format("%s(%s.java:%d)", e.getMessage(), tag, e.getStackTrace()[0].getLineNumber()));
                    }
                }
            }
        }
    }

    /**
     * Same copy as the billing map, but with the eight shipping keys.
     */
    private void parseSpedizione(JSONObject info) {
        infoSpedizione = new JSONObject();
        if (info != null) {
            String[] labels = {
                    "spedizione_nome_cognome",
                    "spedizione_indirizzo_1",
                    "spedizione_indirizzo_2",
                    "spedizione_citta",
                    "spedizione_cap",
                    "spedizione_provincia",
                    "spedizione_paese",
                    "spedizione_countrycode"
            };
            for (String s : labels) {
                String propertyValue = info.optString(s);
                if (propertyValue != null) {
                    try {
                        infoSpedizione.put(s, propertyValue);
                    } catch (JSONException e) {
                        String tag = getClass().getSimpleName();
                        Log.e(tag, String.format("%s(%s.java:%d)", e.getMessage(), tag, e.getStackTrace()[0].getLineNumber()));
                    }
                }
            }
        }
    }

    /**
     * Fetches imageUrl through the shared Volley ImageLoader. Any outcome of the request ends with
     * the callback being called with true.
     */
    private static void loadProfileImage(final Subscriber subc, final Context context, final OnSubscriberCreatedCallback callback) {
        ImageLoader mImageLoader = OptimumProxy.getInstance().getImageLoader();
        mImageLoader.get(subc.imageUrl, new ImageLoader.ImageListener() {

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                // Volley may first answer with isImmediate true and a null bitmap when the image
                // is not cached. That call is skipped, and the later call with the bitmap does the
                // work.
                if (bitmap != null) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    // Keeps a Base64 copy of a JPEG re-encode at quality 100, alongside the bitmap
                    // itself and the file written just below.
                    subc.base64Image = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    saveProfileImageToStorage(context, bitmap);
                    subc.bitmapImage = bitmap;

                    if (callback != null) {
                        callback.onSubscriberCreated(true);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(getClass().getSimpleName(), "onErrorResponse downloading Subscriber bitmap: "  + error.toString());
                // On failure only base64Image receives the bundled default picture. bitmapImage
                // stays null and no file is written, so a later deserializeSubscriber finds no
                // stored image.
                if (context.getResources() != null) {
                    Bitmap defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.circular_default_profile_image);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    defaultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    subc.base64Image = Base64.encodeToString(byteArray, Base64.DEFAULT);
                }

                if (callback != null) {
                    callback.onSubscriberCreated(true);
                }
            }
        });
    }

    /**
     * Rebuilds the plate list from info. Each plate starts with its own text as label, and the
     * labels are then applied by position.
     */
    private void parseTarghe(JSONObject info) {
        if (info != null) {
            targhe.clear();
            String targheStr = info.optString("parcheggi_targhe", "");
            if (!targheStr.isEmpty()) {
                // Pattern.quote is needed because split takes a regex and a bare "$" would match
                // only the end of input.
                String[] targheArray = targheStr.split(Pattern.quote("$"));
                for (String t : targheArray) {
                    targhe.add(new Targa(t, t));
                }

                String labelsStr = info.optString("parcheggi_labels", "");
                // With no labels stored, "".split yields one empty string. The first plate's label
                // becomes "" and the others keep their plate text. Example: "AB1$CD2" with labels
                // "Car" gives (Car, AB1) and (CD2, CD2). Extra labels beyond the plate count are
                // ignored.
                String[] labels = labelsStr.split(Pattern.quote("$"));
                for (int i=0; i<labels.length; i++) {
                    if (targhe.size() > i) {
                        Targa targa = targhe.get(i);
                        targa.setLabel(labels[i]);
                    }
                }
            }
        }
    }

    public boolean isLogged() {
        return logged;
    }

    public String getEmail() {
        return email;
    }

    public int getSubscriberId() {
        return subscriberId;
    }

    /**
     * Alias of getSubscriberId.
     */
    public int getId() {
        return getSubscriberId();
    }

    public String getBase64Image() {
        return base64Image;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getEsercenteId() {
        return esercenteId;
    }

    public String getRagioneSociale() {
        return ragioneSociale;
    }

    public JSONObject getInfo() {
        return info;
    }

    public Bitmap getBitmapImage() {
        return bitmapImage;
    }

    /**
     * ret is overwritten on both branches. A missing key makes optInt return 0, which counts as
     * not granted.
     */
    public boolean hasAdminConsolePermission() {
        boolean ret = true;
        if (permissions != null) {
            ret = (permissions.optInt("canopen_adminconsole") == 1);
        }
        else {
            ret = false;
        }
        return ret;
    }

    public boolean hasOptimumPermission() {
        boolean ret = true;
        if (permissions != null) {
            ret = (permissions.optInt("canopen_optimum") == 1);
        }
        else {
            ret = false;
        }
        return ret;
    }

    public boolean hasFidelityReadPermission() {
        boolean ret;

        if (permissions != null) {
            ret = (permissions.optInt("fidelity_saldo_read") == 1);
        } else {
            ret = false;
        }

        return ret;
    }

    public boolean hasFidelityAddPermission() {
        boolean ret;

        if (permissions != null) {
            ret = (permissions.optInt("fidelity_saldo_add") == 1);
        } else {
            ret = false;
        }

        return ret;
    }

    public boolean hasFidelitySubPermission() {
        boolean ret;

        if (permissions != null) {
            ret = (permissions.optInt("fidelity_saldo_sub") == 1);
        } else {
            ret = false;
        }

        return ret;
    }

    public boolean hasFidelityAsyncOperationsPermission() {
        boolean ret;

        if (permissions != null) {
            ret = (permissions.optInt("fidelity_async_operations") == 1);
        } else {
            ret = false;
        }

        return ret;
    }

    public boolean hasFidelityListExtendedPermission() {
        boolean ret;

        if (permissions != null) {
            ret = (permissions.optInt("fidelity_list_extended") == 1);
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Unlike the other checks, this one also requires the logged flag, so a restored but
     * logged-out instance reports false even when the flag is 1.
     */
    public boolean hasFidelityChangeDiscountToChargePermission() {
        boolean ret;

        if (isLogged() && permissions != null) {
            ret = (permissions.optInt("fidelity_change_discount_to_charge") == 1);
        } else {
            ret = false;
        }

        return ret;
    }

    public boolean canViewCalendar() {
        boolean ret = true;
        if (permissions != null) {
            ret = (permissions.optInt("can_viewcalendar") == 1);
        }
        else {
            ret = false;
        }
        return ret;
    }

    public Integer getAppId() {
        return appId;
    }

    public ArrayList<Targa> getTarghe() {
        return targhe;
    }

    /**
     * Builds the server-side key names, unlike the camelCase keys used by serializeSubscriber.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("subscriber_id", getSubscriberId());
            json.put("email", getEmail());
            json.put("name", getName());
            json.put("surname", getSurname());
            json.put("device_id", getDeviceId());
            json.put("session_token", getSessionToken());
            // org.json's put with a null value removes the key, so app_id is left out when appId
            // is null.
            json.put("app_id", getAppId());

            // Writes the shipping and billing values into the member info object itself,
            // overwriting keys already there. Calling toJson therefore changes the state that gets
            // persisted later.
            Iterator<String> keys = getInfoSpedizione().keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONUtils.safeJsonPut(info, key, getInfoSpedizione().opt(key));
            }

            keys = getInfoFatturazione().keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONUtils.safeJsonPut(info, key, getInfoFatturazione().opt(key));
            }

            json.put("info", info);

        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }

        return json;
    }

    /**
     * Removes the first plate equal to targa (same plate and label), which may come from an earlier
     * instance of the session.
     */
    public boolean removeTarga(Targa targa) {
        boolean ret = targhe.remove(targa);

        if (ret) {
            ArrayList<String> targhe = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            for (Targa t : getTarghe()) {
                targhe.add(t.getTarga());
                labels.add(t.getLabel());
            }
            // With no plates left, both joins give empty strings, and the keys are removed rather
            // than stored empty.
            String targheStr = StringUtils.join(targhe, '$');
            String labelsStr = StringUtils.join(labels, '$');
            try {
                if (targheStr.isEmpty() && labelsStr.isEmpty()) {
                    info.remove("parcheggi_targhe");
                    info.remove("parcheggi_labels");
                }
                else {
                    info.put("parcheggi_targhe", targheStr);
                    info.put("parcheggi_labels", labelsStr);
                }

            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }

        return ret;
    }

    /**
     * Appends to the list and to the two strings in info. info must be non-null, which create and
     * deserializeSubscriber arrange.
     */
    public void addTarga(Targa targa) {
        targhe.add(targa);

        String targheStr = info.optString("parcheggi_targhe", "");
        String labelsStr = info.optString("parcheggi_labels", "");

        // The separator depends only on the plate string and is reused for the labels. Example:
        // plates "AB1" and labels "Car" plus (Van, CD2) give "AB1$CD2" and "Car$Van".
        String separator = "";
        if (!targheStr.isEmpty()) {
            separator = "$";
        }

        try {
            info.put("parcheggi_targhe", targheStr + separator + targa.getTarga());
            info.put("parcheggi_labels", labelsStr + separator + targa.getLabel());
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Writes a full snapshot, replacing anything stored before. putOpt skips null values, so a
     * null appId or null permissions is simply absent and reads back as the defaults in
     * deserializeSubscriber.
     */
    public void serializeSubscriber(Context context) {
        JSONObject json = new JSONObject();

        try {
            json.putOpt("logged", logged);
            json.putOpt("name", this.name);
            json.putOpt("surname", surname);
            json.putOpt("email", email);
            json.putOpt("imageUrl", imageUrl);
            json.putOpt("subscriberId", subscriberId);
            json.putOpt("sessionToken", sessionToken);
            json.putOpt("deviceId", deviceId);
            json.putOpt("permissions", permissions);
            json.putOpt("esercenteId", esercenteId);
            json.putOpt("ragioneSociale", ragioneSociale);
            if (info == null) {
                info = new JSONObject();
            }

            JSONObject infoSpedizione = getInfoSpedizione();
            if (infoSpedizione != null) {
                JSONArray labels = infoSpedizione.names();
                for (int i=0; i<labels.length(); i++) {
                    String propertyLabel = labels.optString(i,"");
                    // Only adds keys that info lacks, so values already in info win. This is the
                    // reverse of toJson, which overwrites.
                    if (!propertyLabel.isEmpty() && !info.has(propertyLabel)) {
                        info.put(propertyLabel, infoSpedizione.opt(propertyLabel));
                    }
                }
            }

            JSONObject infoFatturazione = getInfoFatturazione();
            if (infoFatturazione != null) {
                JSONArray labels = infoFatturazione.names();
                for (int i=0; i<labels.length(); i++) {
                    String propertyLabel = labels.optString(i,"");
                    if (!propertyLabel.isEmpty() && !info.has(propertyLabel)) {
                        info.put(propertyLabel, infoFatturazione.opt(propertyLabel));
                    }
                }
            }

            json.putOpt("info", info);
            json.putOpt("appId", appId);

            // Plates are saved as objects in their own array, in addition to the '$' strings
            // inside info.
            JSONArray targheArray = new JSONArray();
            for (Targa targa : targhe) {
                targheArray.put(targa.serialize());
            }

            json.putOpt("targhe", targheArray);
            json.putOpt("infoSpedizione", infoSpedizione);
            json.putOpt("infoFatturazione", infoFatturazione);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        saveSubscriberInPreferences(context, json.toString());
    }

    /**
     * Must be called on an instance obtained from getInstance to restore a previous session. With
     * nothing stored, new JSONObject("") throws, the exception is caught, and every field keeps
     * its current value.
     */
    public void deserializeSubscriber(Context context) {
        try {
            JSONObject json = new JSONObject(readSubscriberFromPreferences(context));

            logged = json.optBoolean("logged", false);
            name = json.optString("name", "");
            surname = json.optString("surname", "");
            email = json.optString("email", "");
            imageUrl = json.optString("imageUrl", "");
            subscriberId = json.optInt("subscriberId", 0);
            sessionToken = json.optString("sessionToken", "");
            deviceId = json.optString("deviceId", "");
            permissions = json.optJSONObject("permissions");
            esercenteId = json.optInt("esercenteId", -1);
            ragioneSociale = json.optString("ragioneSociale", "");
            info = json.optJSONObject("info");
            appId = json.optInt("appId", -1);
            if (appId == -1) {
                appId = null;
            }
            JSONArray targhe = json.optJSONArray("targhe");
            this.targhe.clear();
            for (int i=0; i<targhe.length(); i++) {
                Targa currentTarga = new Targa((JSONObject) targhe.get(i));
                this.targhe.add(currentTarga);
            }

            // Snapshots written without the separate maps are handled by collecting the keys with
            // the "spedizione_" prefix from info. If nothing is found, an empty object is used.
            infoSpedizione = json.optJSONObject("infoSpedizione");
            if (infoSpedizione == null && info != null) {
                JSONArray labels = info.names();
                for (int i=0; i<labels.length(); i++) {
                    String propertyLabel = labels.optString(i,"");
                    if (propertyLabel.startsWith("spedizione_")) {
                        if (infoSpedizione == null) {
                            infoSpedizione = new JSONObject();
                        }
                        infoSpedizione.put(propertyLabel, info.optString(propertyLabel, ""));
                    }
                }
            }
            if (infoSpedizione == null) {
                infoSpedizione = new JSONObject();
            }

            infoFatturazione = json.optJSONObject("infoFatturazione");
            if (infoFatturazione == null && info != null) {
                JSONArray labels = info.names();
                for (int i=0; i<labels.length(); i++) {
                    String propertyLabel = labels.optString(i,"");
                    if (propertyLabel.startsWith("fatturazione_")) {
                        if (infoFatturazione == null) {
                            infoFatturazione = new JSONObject();
                        }
                        infoFatturazione.put(propertyLabel, info.optString(propertyLabel, ""));
                    }
                }
            }
            if (infoFatturazione == null) {
                infoFatturazione = new JSONObject();
            }

            // Null when the file does not exist, for example after a failed download or after
            // destroy.
            bitmapImage = loadProfileImageFromStorage(context);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * clear before put drops any other keys in this preferences file. apply writes to disk
     * asynchronously.
     */
    private void saveSubscriberInPreferences(Context context, String json) {
        SharedPreferences subscriberDetails = context.getSharedPreferences("subscriber_details", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = subscriberDetails.edit();

        // Save new details.
        editor.clear();
        editor.putString("json", json);
        editor.apply();
    }

    private String readSubscriberFromPreferences(Context context) {
        SharedPreferences subscriberDetails = context.getSharedPreferences("subscriber_details", Context.MODE_PRIVATE);
        return subscriberDetails.getString("json", "");
    }

    private static void deleteSubscriberFromPreferences(Context context) {
        SharedPreferences subscriberDetails = context.getSharedPreferences("subscriber_details", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = subscriberDetails.edit();

        // Clear all data and save changes.
        editor.clear();
        editor.apply();
        // The profile image file is removed together with the stored JSON, so a later restore
        // finds neither.
        context.deleteFile("profile_image.jpg");
    }

    public void setBase64Image(String base64Image) {
        this.base64Image = base64Image;
    }

    public void setBitmapImage(Bitmap bitmapImage) {
        this.bitmapImage = bitmapImage;
    }

    /**
     * Merges each key of the given object into the current info; putOpt skips null values. The
     * snapshot is rewritten after every key because the call sits in finally, so n keys give n
     * writes. An empty object has null names() and writes nothing.
     */
    public void updateInfo(Context context, JSONObject info) {
        JSONArray labels = info.names();
        if (labels != null) {
            for (int i=0; i<labels.length(); i++) {
                String currentLabel = labels.optString(i);
                try {
                    this.info.putOpt(currentLabel, info.opt(currentLabel));
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    serializeSubscriber(context);
                }
            }
        }
    }

    /**
     * Deletes any previous file first, then writes a quality-100 JPEG to the app-private file that
     * loadProfileImageFromStorage reads. Errors are only printed.
     */
    public static void saveProfileImageToStorage(Context context, Bitmap profileImage) {
        FileOutputStream fos = null;
        String filename = "profile_image.jpg";

        try {
            context.deleteFile(filename);
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            profileImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the file is missing. decodeStream may also return null for unreadable
     * content.
     */
    private Bitmap loadProfileImageFromStorage(Context context) {
        Bitmap bitmap;

        try {
            FileInputStream is = context.openFileInput("profile_image.jpg");
            try {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * A plate number with a display label. The two-string constructor takes the label first, then
     * the plate.
     */
    public static class Targa {

        private String label;
        private String targa;

        public Targa(String label, String targa) {

            this.label = label;
            this.targa = targa;

        }

        /**
         * Reads the keys written by serialize. A missing key becomes an empty string.
         */
        public Targa(JSONObject json) {

            label = json.optString("label", "");
            targa = json.optString("targa", "");

        }

        public String getLabel() {
            return label;
        }

        public String getTarga() {
            return targa;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        public boolean equals(Object o) {
            // Equality needs both label and plate to match. StringUtils.equals treats two nulls as
            // equal.
            return o instanceof Targa && StringUtils.equals(label, ((Targa) o).label) && StringUtils.equals(targa, ((Targa) o).targa);
        }

        @Override
        public int hashCode() {
            // Hashes only the plate. This stays consistent with equals, since equal objects share
            // a plate; defaultString maps a null plate to "".
            return StringUtils.defaultString(targa).hashCode();
        }

        public JSONObject serialize() {

            JSONObject json = new JSONObject();

            try {
                json.putOpt("label", label);
                json.putOpt("targa", targa);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;

        }

    }

    public JSONObject getInfoSpedizione() {
        return infoSpedizione;
    }

    public JSONObject getInfoFatturazione() {
        return infoFatturazione;
    }

    /**
     * Returns null when info is null or the key is missing, unlike the other getters, which return
     * defaults.
     */
    public String readStringInfoValue(String infoName) {
        String result = null;

        if (info != null) {
            result = info.optString(infoName, null);
        }

        return result;
    }

}
