/*
 * Holds four request fields as strings and returns each one percent-encoded by Uri.encode, ready
 * to put into a URL.
 */
package com.evlario.funny.free.request;

import android.net.Uri;

public class ModelRequest {
    private String requestType;
    private String title;
    private String singer;
    private String email;

    /**
     * Each argument is converted with toString, so none may be null.
     */
    public ModelRequest(CharSequence requestType, CharSequence title, CharSequence singer, CharSequence email) {
        this.requestType = requestType.toString();
        this.title = title.toString();
        this.singer = singer.toString();
        this.email = email.toString();
    }

    public String getRequestType() {
        return Uri.encode(requestType);
    }

    public String getTitle() {
        return Uri.encode(title);
    }

    public String getSinger() {
        return Uri.encode(singer);
    }

    public String getEmail() {
        return Uri.encode(email);
    }
}
