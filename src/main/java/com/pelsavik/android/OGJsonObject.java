/*
 * JSONObject with chainable optPut overloads that call put and discard any JSONException, always
 * returning this so calls can be chained.
 */
package com.pelsavik.android;

import org.json.JSONException;
import org.json.JSONObject;

public class OGJsonObject extends JSONObject {
    public OGJsonObject optPut(String name, Object value){
        try {
            // A null value makes put remove the key instead of storing it.
            put(name, value);
        }catch(JSONException e){

        }
        return this;
    }
    public OGJsonObject optPut(String name, boolean value){
        try {
            put(name, value);
        }catch(JSONException e){

        }
        return this;
    }
    public OGJsonObject optPut(String name, int value){
        try {
            put(name, value);
        }catch(JSONException e){

        }
        return this;
    }
    public OGJsonObject optPut(String name, double value){
        // put rejects NaN and infinite doubles with JSONException, so such a value is silently not
        // stored.
        try {
            put(name, value);
        }catch(JSONException e){

        }
        return this;
    }
    public OGJsonObject optPut(String name, long value){
        try {
            put(name, value);
        }catch(JSONException e){

        }
        return this;
    }
}
