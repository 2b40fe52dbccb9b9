package com.evlario.funny.free.defaultdata;

import android.content.Context;

import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.model.Ringtone;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The bundled default lists (assets/default_data.json) that the top lists and the keyword trends
 * fall back to when the server gives nothing.
 */
public class DefaultDataLoader {
    private static final String DATA_FILE = "default_data.json";
    private static List<Ringtone> topnew = new ArrayList<>();
    private static List<Ringtone> topdown = new ArrayList<>();
    private static List<String> keywords = new ArrayList<>();

    public static void initializationDataManager(Context context) {
        try {
            String json = Commons.getString(context.getAssets().open(DATA_FILE));
            topnew = Commons.stringToItems(json, "topnew", Ringtone.getListType());
            topdown = Commons.stringToItems(json, "topdown", Ringtone.getListType());
            keywords = Commons.stringToItems(json, "keywords", new TypeToken<List<String>>() {
            }.getType());
        } catch (IOException e) {
            Commons.LOG(e, "DefaultDataLoader");
        }
    }

    /**
     * Each call returns fresh copies, since the lists shown are changed in place.
     */
    public static List<Ringtone> loadDefaultRingtonesTopnew() {
        return copy(topnew);
    }

    public static List<Ringtone> loadDefaultRingtonesTopDown() {
        return copy(topdown);
    }

    /**
     * Shaped like HttpGetService.getKeywords: a "search_trends" header, then one row per keyword.
     */
    public static List<Ringtone> loadDefaultKeywords() {
        List<Ringtone> result = new ArrayList<>();
        if (!keywords.isEmpty()) {
            result.add(Ringtone.newRingtone("", Commons.KEY_SEARCH_TRENDS, null));
            for (String keyword : keywords) {
                result.add(Ringtone.newRingtone("", keyword, ""));
            }
        }
        return result;
    }

    private static List<Ringtone> copy(List<Ringtone> list) {
        List<Ringtone> result = new ArrayList<>();
        for (Ringtone ringtone : list) {
            result.add(ringtone.clone());
        }
        return result;
    }
}
