/*
 * Models one ringtone: id, display name, remote url or local file, play status, list index and
 * online flag, with fluent setters returning this. Identity rests on code, the url's String hash,
 * which buildCode caches once url is non-null. After code becomes non-zero it is not recomputed,
 * even when path replaces the url. equals and hashCode both go through buildCode. Gson TypeToken
 * types for one item and for a list support JSON conversion, and toString renders the item as
 * JSON.
 */
package com.evlario.funny.free.model;

import com.evlario.funny.free.common.Commons;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class Ringtone {

    private String  	id      = "";
    private String  	name    = "";
    private String  	title   = "";
    private String  	url     = "";
    private String  	file    = "";
    private String      status  = Commons.Status.stop;
    private Integer     index   = 0;
    private boolean     online  = true;
    private boolean     isZing  = false;

    /**
     * 0 means not yet computed, so a url whose hash is 0 is rehashed on every buildCode call.
     */
    private int         code    = 0;

    public Ringtone() {
    }

    /**
     * Computes code at once, so equality holds without a separate buildCode call.
     */
    public Ringtone(String name, String url) {
        this.name = name;
        this.url = url;
        buildCode();
    }

    public static Type getType(){
        return new TypeToken<Ringtone>(){}.getType();
    }

    public static Type getListType() {
        return new TypeToken<List<Ringtone>>(){}.getType();
    }

    public static Ringtone newRingtone(String id, String name, String url) {
        Ringtone r = new Ringtone(name, url);
        return r.id(id).online(true);
    }

    public int buildCode() {
        if(code == 0 && url != null){
            this.code = url.hashCode();
        }
        return code;
    }

    public Ringtone id(String id) {
        this.id = id;
        return this;
    }

    public Ringtone zing(boolean isZing){
        this.isZing = isZing;
        return this;
    }

    public Ringtone title(String title) {
        this.name = title;
        return this;
    }

    public Ringtone file(String file) {
        this.file = file;
        return this;
    }

    public Integer getIndex() {
        return index;
    }

    public Ringtone setIndex(int index) {
        this.index = index;
        return this;
    }

    public Ringtone online(boolean online) {
        this.online = online;
        return this;
    }

    public Ringtone path(String path) {
        this.url = path;
        buildCode();
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        if(name == null || name.isEmpty()){
            return title;
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFile() {
        return file;
    }

    /**
     * Unlike file(String), this also marks the ringtone offline.
     */
    public Ringtone setFile(String file) {
        this.file = file;
        this.online = false;
        return this;
    }

    /**
     * Example: url "" with file "a.mp3" still counts; both null or empty gives false.
     */
    public boolean isRingtone() {
        return (url != null && !url.isEmpty()) || (file != null && !file.isEmpty());
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isZing() {
        return isZing;
    }

    public void setZing(boolean zing) {
        isZing = zing;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this, Ringtone.getType());
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) return true;

        if (obj instanceof Ringtone) {
            // Only a positive code is compared; a zero or negative code falls through to url
            // comparison, where a null url yields false.
            if(buildCode() > 0 ){
                return code == ((Ringtone) obj).code;
            }
            return url != null && url.equals(((Ringtone) obj).url);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A positive code is the hash; otherwise equals compares urls, so the url's hash is used,
        // and the identity hash without a url.
        return buildCode() > 0 ? code : url != null ? url.hashCode() : super.hashCode();
    }

    @Override
    public Ringtone clone() {
        // Built through newRingtone; online(online) then restores the source's flag, and
        // file(file) avoids setFile's offline reset. code is copied as is, while index, status and
        // isZing take their defaults.
        Ringtone item = newRingtone(id, getName(), url)
                .online(online)
                .file(file);
        item.code = code;
        return item;
    }
}
