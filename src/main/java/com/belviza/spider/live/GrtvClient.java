package com.belviza.spider.live;

import android.text.TextUtils;

import com.belviza.spider.SpiderUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GrtvClient {

    private static HttpURLConnection open(String url, String referer) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (!TextUtils.isEmpty(referer)) conn.setRequestProperty("Referer", referer);
        return conn;
    }

    // The playlist with each URI pointing back at the proxy: segments keep their path, playlists go through /grtv.
    public static String fetchPlaylist(String url, String referer) {
        BufferedReader reader = null;
        try {
            HttpURLConnection conn = open(url, referer);
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String ref = URLEncoder.encode(referer == null ? "" : referer, "UTF-8");
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (!TextUtils.isEmpty(line) && !line.startsWith("#")) {
                    // conn.getURL() reflects any followed redirect once the stream is open, so
                    // relative lines resolve against where the playlist came from.
                    URL abs = new URL(conn.getURL(), line.trim());
                    if (abs.getPath().contains(".ts")) {
                        line = abs.getPath() + "?spider=grtv&auth=" + abs.getAuthority() + "&referer=" + ref;
                    } else {
                        line = "/grtv?url=" + URLEncoder.encode(abs.toString(), "UTF-8") + "&referer=" + ref;
                    }
                }
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure gives an empty playlist.
            return "";
        } finally {
            SpiderUtils.closeQuietly(reader);
        }
    }

    /**
     * Null on failure; the caller closes the stream.
     */
    public static InputStream openStream(String url, String referer) {
        try {
            return open(url, referer).getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
