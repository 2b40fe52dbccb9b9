/*
 * Read-only model of a language code and storage locations. It has a Gson TypeToken type for JSON
 * mapping and a toString that serializes the object through Gson.
 */
package com.evlario.funny.free.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class OriginStorage {

    private String lang;
    private String folderSupport;
    private String storageOrigin;
    private String storageNCVN;

    public static Type getType(){
        return new TypeToken<OriginStorage>(){}.getType();
    }

    public String getLang() {
        // A null or empty lang reads as "en_OT", the same shape MyLocale.getLocale gives by
        // default.
        return TextUtils.isEmpty(lang) ? "en_OT" : lang;
    }

    public String getFolderSupport() {
        return folderSupport;
    }

    public String getStorageOrigin() {
        return storageOrigin;
    }

    public String getStorageNCVN() {
        return storageNCVN;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this, OriginStorage.getType());
    }
}
