package com.evlario.funny.free.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A "ServerInfo" entry of the default-data JSON: the online default list of one country.
 */
public class Settings {

    private String country;
    private String pageId = "0";
    private List<Ring> ringtones = new ArrayList<>();

    public Settings(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * A missing "ringtones" key reads as an empty list.
     */
    public List<Ring> getRingtones() {
        return ringtones == null ? new ArrayList<Ring>() : ringtones;
    }
}
