package com.belviza.spider;

import android.content.Context;
import android.content.SharedPreferences;

public class LibraryInfo {

    private static final String PREFS_NAME = "spider_lib";
    private static final String VERCODE_PREFIX = "vercode_";

    protected String type;
    protected String name;
    protected int version;
    protected String url;
    protected String ext;
    protected String entry;

    public int getSavedVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(VERCODE_PREFIX + name, 0);
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void saveVersion(Context context, int version) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(VERCODE_PREFIX + name, version).apply();
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
