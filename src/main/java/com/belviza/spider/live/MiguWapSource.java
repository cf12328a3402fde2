package com.belviza.spider.live;

import android.text.TextUtils;

import com.belviza.spider.SpiderUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MiguWapSource {

    // The playlist with each URI made absolute against its final URL, since the player reads it from the proxy.
    public static String rewriteM3u8(String url) {
        // Null or empty url gives an empty playlist, as the bare /miguwap request in
        // SpiderAgentTest expects.
        if (TextUtils.isEmpty(url)) return "";
        BufferedReader reader = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (!TextUtils.isEmpty(line) && !line.startsWith("#")) {
                    // Resolved against the URL after redirects: from .../a/list.m3u8, "seg1.ts"
                    // becomes .../a/seg1.ts and "/b/seg2.ts" the origin's /b/seg2.ts. Tag lines
                    // stay as they are.
                    line = new URL(conn.getURL(), line.trim()).toString();
                }
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            SpiderUtils.closeQuietly(reader);
        }
    }
}
