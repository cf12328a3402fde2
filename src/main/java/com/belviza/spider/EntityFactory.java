package com.belviza.spider;

import android.util.Base64;
import android.util.Log;

import com.belviza.WebRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class EntityFactory {
    private static final String TAG = "EntityFactory";

    private static Plugin telecomLib;
    private static Plugin cntvLib;
    private static Plugin bstvLib;

    private static final String cntvLibName = new String(Base64.decode("Y250di5qYXI=", Base64.DEFAULT));
    private static final String bstvLibName = new String(Base64.decode("YnN0di5qYXI=", Base64.DEFAULT));

    private static final String cntvEntry = new String(Base64.decode("Y29tLmRpYW5zaGlqaWEuc3BpZGVyLmNudHYuU3BpZGVySW1wbA==", Base64.DEFAULT));
    private static final String bstvEntry = new String(Base64.decode("Y29tLmRpYW5zaGlqaWEuc3BpZGVyLmJzdHYuU3BpZGVySW1wbA==", Base64.DEFAULT));

    private static final String cntvUrl = new String(Base64.decode("aHR0cDovL2FseWRvd25sb2FkLmJvYm9wb3MuY29tL2Fzc2V0cy9jbnR2MjAxNzA3MTEuZ3o=", Base64.DEFAULT));
    private static final String bstvUrl = new String(Base64.decode("aHR0cDovL2FseWRvd25sb2FkLmJvYm9wb3MuY29tL2Fzc2V0cy9ic3R2MjAxNzA3MjguZ3o=", Base64.DEFAULT));

    private static Plugin parseLibrary(JSONObject json) throws JSONException {
        String name = json.getString("name");
        String url = json.getString("url");
        int version = json.getInt("version");
        String ext = json.getString("ext");
        String entry = json.getString("entry");

        Plugin lib = new Plugin();
        lib.setName(name);
        lib.setType("dex");
        lib.setExt(ext);
        lib.setLabel(entry);
        lib.setUrl(url);
        lib.setVersion(version);

        return lib;
    }

    static void loadConfig() {
        try {
            String config;
            String configUrl = System.getProperty("spider.config", "http://cdn.example/assets/config");
            config = WebRequest.get(configUrl).connectTimeout(2000).readTimeout(2000).charset("UTF-8").body("UTF-8");

            JSONObject json = new JSONObject(config);

            try {
                telecomLib = parseLibrary(json.getJSONObject("telecom"));
            } catch (JSONException e) {
                Log.e(TAG, "get telecom error", e);
            }

            try {
                cntvLib = parseLibrary(json.getJSONObject("cntv"));
            } catch (JSONException e) {
                Log.e(TAG, "get cntv error", e);
                cntvLib = fallbackCntvLib();
            }

            try {
                bstvLib = parseLibrary(json.getJSONObject("bstv"));
            } catch (JSONException e) {
                Log.e(TAG, "get bstv error", e);
                bstvLib = fallbackBstvLib();
            }
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
    }

    static Plugin defaultCntvLib() {
        Plugin cntvLib = new Plugin();
        cntvLib.setName(cntvLibName);
        cntvLib.setType("dex");
        cntvLib.setExt("gz+");
        cntvLib.setLabel(cntvEntry);
        cntvLib.setVersion(1);
        cntvLib.setUrl(cntvUrl);
        return cntvLib;
    }

    static Plugin getTelecomLib() {
        return telecomLib;
    }

    static Plugin getCntvLib() {
        return cntvLib;
    }
    static Plugin getBstvLib() {
        return bstvLib;
    }

    private static Plugin fallbackCntvLib() {
        Plugin cntvLib = new Plugin();
        cntvLib.setName(cntvLibName);
        cntvLib.setType("dex");
        cntvLib.setExt("gz+");
        cntvLib.setLabel(cntvEntry);
        cntvLib.setVersion(2);
        cntvLib.setUrl(cntvUrl);
        return cntvLib;
    }
    private static Plugin fallbackBstvLib() {
        Plugin bstvLib = new Plugin();
        bstvLib.setName(bstvLibName);
        bstvLib.setType("dex");
        bstvLib.setExt("gz+");
        bstvLib.setLabel(bstvEntry);
        bstvLib.setVersion(1);
        bstvLib.setUrl(bstvUrl);
        return bstvLib;
    }
}
