/*
 * Wraps JSONObject.put so that a JSONException is logged rather than thrown.
 */
package com.pelsavik.android;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    /**
     * The log tag is the simple class name from the exception's second stack frame, so "com.x.Foo"
     * becomes "Foo". It falls back to JSONUtils when there is only one frame or no class name, and
     * the message ends with that class and the frame's line number.
     */
    public static void safeJsonPut(JSONObject json ,String key,Object value){
        try {
            json.put(key, value);
        } catch (JSONException e) {
            String classSimpleName = JSONUtils.class.getSimpleName();
            StackTraceElement traceElement = e.getStackTrace()[0];
            if (e.getStackTrace().length > 1){
                traceElement = e.getStackTrace()[1];
                classSimpleName = traceElement.getClassName();
                if (classSimpleName == null || classSimpleName.isEmpty()){
                     classSimpleName = JSONUtils.class.getSimpleName();
                }else {
                    String[] path = org.apache.commons.lang3.StringUtils.split(classSimpleName, '.');
                    if (path.length > 0){
                        classSimpleName = path[path.length - 1];
                    }
                }
            }
            Log.e(classSimpleName, String.format("%s(%s.java:%d)", e.getMessage(),classSimpleName, traceElement.getLineNumber()));
        }
    }

}
