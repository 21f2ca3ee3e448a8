/*
 * Gathers app and device facts once, at construction, and writes them into a request JSON through
 * applyParams. Most fields are final; deviceId and sessionToken come from a server reply through
 * update, and token comes from setToken, which applyParams adds only when it is non-empty. The
 * owner name is read from the contacts profile only when READ_CONTACTS is granted.
 */
package com.pelsavik.optimum.android.communication;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.pelsavik.android.OGJsonObject;
import com.pelsavik.optimum.android.OptimumApplication;

import java.util.Locale;

import org.json.JSONObject;

public class DeviceHolder {

    private final String appVersion;
    private final String deviceUid;
    private final String deviceName;
    private final String os;
    private final String osVersion;
    private final String enviroment;
    private final String langCode;
    private final String board;
    private final String brand;
    private final String ownerName;

    private String sessionToken;
    /**
     * Stays 0 until update stores a device_id, and goes back to 0 whenever a reply lacks one.
     */
    private int deviceId = 0;
    private String token;

    public DeviceHolder(Context context) {
        this.appVersion = readAppVersion(context);
        this.deviceUid = readDeviceUid(context);
        this.deviceName = Build.MODEL;
        this.os = "android";
        this.osVersion = Build.VERSION.RELEASE;
        this.enviroment = "production";
        // Keeps the language part of the default locale: en_US splits to en, and a locale with no
        // country, such as it, stays it.
        this.langCode = Locale.getDefault().toString().split("_")[0].toLowerCase();
        this.board = Build.BOARD;
        this.brand = Build.MANUFACTURER;
        this.ownerName = readOwnerName(context);

        this.sessionToken = "";
        // Empty rather than null so the isEmpty check in applyParams works before setToken is
        // called.
        this.token = "";
    }

    /**
     * Answers an empty string when the package lookup fails.
     */
    private String readAppVersion(Context context) {
        String verName = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            verName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
        return verName;
    }

    private String readDeviceUid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getLangCode() {
        return langCode;
    }

    public String getOs() {
        return os;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    /**
     * Permission is checked on the application instance and the query runs on the given context.
     * The loop reads display_name from each profile row and stops at the first non-empty one; if
     * every row is blank, the last row's value is returned, which may be null.
     */
    public String readOwnerName(Context context) {
        String retVal = "";

        if (ActivityCompat.checkSelfPermission(OptimumApplication.getInstance(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            try {
                Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
                // The query answers null where no contacts provider is installed.
                if (c != null && c.moveToFirst()) {
                    do
                    {
                        retVal = c.getString(c.getColumnIndex("display_name"));
                    }
                    while((retVal == null || retVal.equals("")) && c.moveToNext());
                }
                if (c != null) c.close();
            }
            catch(SecurityException e)
            {
                String className = getClass().getSimpleName();
                // Logs the message with the first stack frame's line, as
                // message(DeviceHolder.java:N).
                Log.e(className, String.format("%s(%s.java:%d)", e.getMessage(), className, e.getStackTrace()[0].getLineNumber()));
                retVal = "";
            }
        }

        return  retVal;
    }

    public void applyParams(OGJsonObject json) {
        json.optPut("app_version", this.appVersion);
        json.optPut("uid", this.deviceUid);
        json.optPut("name", this.ownerName);
        json.optPut("model", this.deviceName);
        json.optPut("os", this.os);
        json.optPut("version", this.osVersion);
        json.optPut("enviroment", this.enviroment);
        json.optPut("lang_code", this.langCode);
        json.optPut("status", "active");
        json.optPut("board", board);
        json.optPut("brand", brand);

        if (!token.isEmpty()) {
            json.optPut("token", token);
        }
    }

    /**
     * Missing keys reset the values to 0 and an empty string, so a reply without them clears
     * earlier ones.
     */
    public void update(JSONObject json) {
        deviceId = json.optInt("device_id", 0);
        sessionToken = json.optString("session_token", "");
    }

    public void setToken(String token) {
        this.token = token;

    }

    public int getDeviceId() {
        return deviceId;
    }
}
