/*
 * Stand-in for the P2P streaming engine's SDK (com.letv.pp.service), native outside code that no
 * registry serves: only what SpiderAgent uses. It keeps whether it is started; while started, the
 * help number comes from the client IP and AppChannel and its URL is on 127.0.0.1:UtpPort.
 */
package com.letv.pp.service;

import android.content.Context;

public class LeService {
    public static String AppChannel = "";
    public static int UtpPort = 6990;
    public static String CDEVersion = "stub-1.0";

    private static LeService instance;
    private boolean started;

    public static void setContext(Context context) {
        // the stand-in needs no context
    }

    public static synchronized LeService getInstance() {
        if (instance == null) instance = new LeService();
        return instance;
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void stop() {
        started = false;
    }

    public void stopPlay(String url) {
        // the stand-in plays nothing
    }

    public synchronized String getHelpNumber(String clientIp) {
        return started ? String.valueOf(Math.abs((clientIp + AppChannel).hashCode()) % 1000000) : "";
    }

    public synchronized String getHelpNumberUrl(String clientIp) {
        return started ? "http://127.0.0.1:" + UtpPort + "/help?number=" + getHelpNumber(clientIp) : "";
    }
}
