package com.evlario.funny.free.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The {"data":[...]} envelope of the server's list answers.
 */
public class ObjectJson<T> {

    private List<T> data;

    public static Type getType(Class<?> itemClass) {
        return TypeToken.getParameterized(ObjectJson.class, itemClass).getType();
    }

    /**
     * A missing "data" key reads as an empty list.
     */
    public List<T> getData() {
        return data == null ? new ArrayList<T>() : data;
    }
}
