package com.evlario.funny.free.model;

/**
 * A server notification: what it shows, and the search keyword or app that tapping it opens.
 */
public class Notify {

    private String id;
    private String title;
    private String message;
    private String keyword;
    private String app;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getApp() {
        return app;
    }
}
