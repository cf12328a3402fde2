package com.belviza;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebRequest {
    private final HttpURLConnection connection;

    private WebRequest(String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
    }

    public static WebRequest get(String url) throws IOException {
        return new WebRequest(url);
    }

    public WebRequest connectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
        return this;
    }

    public WebRequest readTimeout(int timeout) {
        connection.setReadTimeout(timeout);
        return this;
    }

    /**
     * Only asks the server for this charset in a header; body() decodes with its own argument, not
     * this one.
     */
    public WebRequest charset(String charset) {
        connection.setRequestProperty("Accept-Charset", charset);
        return this;
    }

    /**
     * Buffers the whole response in memory before decoding; the connection is disconnected whether
     * reading succeeds or throws.
     */
    public String body(String charset) throws IOException {
        try {
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int read;
            while ((read = is.read(buf)) != -1) out.write(buf, 0, read);
            is.close();
            return out.toString(charset);
        } finally {
            connection.disconnect();
        }
    }
}
