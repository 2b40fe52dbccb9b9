package com.evlario.funny.free.model;

/**
 * An app of the more-apps list: its advert id, its name and the package id or web address that
 * opens it.
 */
public class App {

    private String id;
    private String name;
    private String packageName;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
