package com.belviza.httpd;

import com.belviza.spider.SpiderUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A small HTTP/1.1 server: one request per connection, each connection on its own thread.
 */
public abstract class HttpServer {

    /**
     * A method not listed here still reaches serve(), with getMethod() returning null.
     */
    public enum Method {
        GET, HEAD, POST, PUT, DELETE, OPTIONS, PATCH
    }

    public interface IHTTPSession {
        Method getMethod();

        String getUri();

        Map<String, String> getParameters();

        Map<String, String> getHeaders();
    }

    public static class Response {
        public enum Status {
            OK(200, "OK"), NOT_FOUND(404, "Not Found");

            private final int code;
            private final String description;

            Status(int code, String description) {
                this.code = code;
                this.description = description;
            }
        }

        private final Status status;
        private final String mimeType;
        private final InputStream data;
        /**
         * Negative means no Content-Length: data is copied to its end.
         */
        private final long length;
        private final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Response(Status status, String mimeType, InputStream data, long length) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.length = length;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        private void send(OutputStream out) throws IOException {
            StringBuilder sb = new StringBuilder();
            sb.append("HTTP/1.1 ").append(status.code).append(' ').append(status.description).append("\r\n");
            sb.append("Content-Type: ").append(mimeType).append("\r\n");
            if (length >= 0) sb.append("Content-Length: ").append(length).append("\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            // Every response closes the connection, which is what ends a body sent without
            // Content-Length.
            sb.append("Connection: close\r\n\r\n");
            out.write(sb.toString().getBytes("UTF-8"));
            if (data != null) {
                try {
                    byte[] buf = new byte[8192];
                    long left = length < 0 ? Long.MAX_VALUE : length;
                    int read;
                    // Copies at most length bytes, cutting a longer stream short; the min keeps
                    // the int cast in range. For length 10000: reads of 8192, then 1808.
                    while (left > 0 && (read = data.read(buf, 0, (int) Math.min(buf.length, left))) != -1) {
                        out.write(buf, 0, read);
                        left -= read;
                    }
                } finally {
                    // data is closed even if writing fails, so a Response can be sent only once.
                    SpiderUtils.closeQuietly(data);
                }
            }
            out.flush();
        }
    }

    private final int port;
    private ServerSocket serverSocket;
    private Thread acceptor;
    /**
     * Workers add and remove from their own threads; iterating needs the set's lock, as
     * terminate() takes.
     */
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());

    public HttpServer(int port) {
        this.port = port;
    }

    public abstract Response serve(IHTTPSession session);

    public static Response newFixedLengthResponse(String msg) {
        return newFixedLengthResponse(Response.Status.OK, "text/html", msg);
    }

    public static Response newFixedLengthResponse(Response.Status status, String mimeType, String txt) {
        byte[] bytes = (txt == null ? "" : txt).getBytes(StandardCharsets.UTF_8);
        return newFixedLengthResponse(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }

    public static Response newFixedLengthResponse(Response.Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(status, mimeType, data, totalBytes);
    }

    public void start() throws IOException {
        final ServerSocket ss = new ServerSocket();
        // Set before bind, as it only takes effect then, so the port can be bound again right
        // after stop().
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(port));
        serverSocket = ss;
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        handle(ss.accept());
                    } catch (IOException e) {
                        // the listening socket was closed
                    }
                }
            }
        }, "HttpServer:" + port);
        // Daemon, so a server never stopped doesn't keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    // returns once the port is closed: the socket only closes when its accepting thread leaves accept()
    public void stop() throws IOException {
        if (serverSocket == null) return;
        serverSocket.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void terminate() {
        try {
            stop();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A worker's remove() waits on this same lock until the loop ends.
        synchronized (connections) {
            for (Socket socket : connections) SpiderUtils.closeQuietly(socket);
            connections.clear();
        }
    }

    /**
     * One thread per accepted connection, with no cap on how many run at once.
     */
    private void handle(final Socket socket) {
        connections.add(socket);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IHTTPSession session = readSession(socket.getInputStream());
                    // A null session or any exception, such as URLDecoder rejecting a bad escape,
                    // closes the connection with no response.
                    if (session != null) serve(session).send(socket.getOutputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    connections.remove(socket);
                    SpiderUtils.closeQuietly(socket);
                }
            }
        });
        worker.setDaemon(true);
        worker.start();
    }

    private static IHTTPSession readSession(InputStream in) throws IOException {
        // ISO-8859-1 maps each byte to one char, so no header byte is rejected while decoding.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
        String requestLine = reader.readLine();
        if (requestLine == null) return null;
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) return null;
        Method method = null;
        for (Method m : Method.values()) {
            if (m.name().equals(parts[0])) method = m;
        }
        String target = parts[1];
        // The path keeps its percent-escapes; only query names and values are decoded.
        int q = target.indexOf('?');
        final String uri = q < 0 ? target : target.substring(0, q);
        final Map<String, String> parameters = new HashMap<String, String>();
        if (q >= 0) {
            // Empty pairs are skipped, a bare name gets "", and a repeated name keeps its last
            // value: "?a=1&b&&a=2" gives a=2, b="".
            for (String pair : target.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                parameters.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        final Map<String, String> headers = new HashMap<String, String>();
        String line;
        // Stops at the blank line; a request body is never read.
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            // Names are lowercased, so lookups need lowercase keys; a repeated header keeps its
            // last value.
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
        }
        final Method requestMethod = method;
        return new IHTTPSession() {
            @Override
            public Method getMethod() {
                return requestMethod;
            }

            @Override
            public String getUri() {
                return uri;
            }

            @Override
            public Map<String, String> getParameters() {
                return parameters;
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
    }
}
