package com.evlario.funny.free.model;

/**
 * One ringtone of a "ServerInfo" entry in the default-data JSON.
 */
public class Ring {

    private String id;
    private String name;
    private String path;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
