/*
 * Groups a list of Settings entries with one CommonInfo as a single settings document; getType
 * builds the Gson TypeToken type for this class, for converting JSON to or from it.
 */
package com.evlario.funny.free.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonSetting {

    private List<Settings> ServerInfo;
    private CommonInfo commonInfo;

    public static Type getType(){
        return new TypeToken<JsonSetting>(){}.getType();
    }

    public List<Settings> getServerInfo() {
        return ServerInfo;
    }

    public void setServerInfo(List<Settings> serverInfo) {
        ServerInfo = serverInfo;
    }

    public CommonInfo getCommonInfo() {
        return commonInfo;
    }

    public void setCommonInfo(CommonInfo commonInfo) {
        this.commonInfo = commonInfo;
    }
}
