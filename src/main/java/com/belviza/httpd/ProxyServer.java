/*
 * Runs a local HTTP proxy on the first free port from 8081 upward and serves it through one lazily
 * created static instance. serve() routes GET requests by path: it can build a live playlist,
 * relay a remote URL, return the crash log, or hand off to GrtvClient and MiguWapSource. Relayed
 * playlists are rewritten so that relative and absolute segment URIs point at the origin host, or
 * back through this proxy when td=true. Other relayed bodies are streamed to the client with the
 * upstream content type and range header.
 */
package com.belviza.httpd;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.belviza.spider.SpiderAgent;
import com.belviza.spider.SpiderUtils;
import com.belviza.spider.live.GrtvClient;
import com.belviza.spider.live.MiguWapSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class ProxyServer extends HttpServer{
    private static ProxyServer instance;
    /**
     * Static but assigned in the constructor, so it holds the port of the created instance;
     * getPort() returns 0 until getInstance() has run.
     */
    private static int port;
    private static final String TAG = "Httpd";

    private ProxyServer(int port) {
        super(port);
        this.port = port;
    }

    /**
     * Double-checked creation under the class lock, so concurrent callers normally share one
     * server and port. Each later call returns the same object.
     */
    private static ProxyServer getInstance() {
        if (instance == null) {
            synchronized (ProxyServer.class) {
                if (instance == null) {
                    // first free port from 8081 on
                    int tPort = 8081;
                    while (!SpiderUtils.isPortAvailable(tPort)) {
                        ++tPort;
                    }
                    instance = new ProxyServer(tPort);
                }
            }
        }
        return instance;
    }

    public static int getPort() {
        return port;
    }

    /**
     * Unlike stopServer(), this does nothing when no instance exists yet, so it never creates a
     * server just to end it.
     */
    public static void shutdown() {
        if (instance != null) {
            instance.terminate();
        }
    }

    public static void startServer() {
        try {
            getInstance().start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through getInstance(), so calling it before startServer() creates an instance (and
     * claims a port) before stopping it.
     */
    public static void stopServer() {
        try {
            getInstance().stop();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File getCrashLogFile(){
        Context context = SpiderAgent.getContext();
        if (context == null){
            return null;
        }
        // On emulated external storage the log lives in the app's external "log" folder; otherwise
        // it uses the internal file path named "log".
        File dir = Environment.isExternalStorageEmulated() ? context.getExternalFilesDir("log") : context.getFileStreamPath("log");
        return new File(dir, "crash.log");
    }

    /**
     * Returns the file's lines, each ending in a newline, or a fixed message when there is no
     * context, no file, or a read error, so the caller always gets a body to send.
     */
    private String readCrashLog(){
        File crashFile = getCrashLogFile();
        if (crashFile == null || !crashFile.exists()){
            return "log file not exist";
        }
        try {
            FileReader reader = new FileReader(crashFile);
            BufferedReader bReader = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String s = "";
            while ((s = bReader.readLine()) != null) {
                sb.append(s + "\n");
            }
            bReader.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "unknown error";
    }

    private String build404Page() {
        StringBuffer sb = new StringBuffer();
        sb.append("<html><head><title>404 Not Found</title></head>");
        sb.append("<body bgcolor=\"white\">");
        sb.append("<center>");
        sb.append("<h1>404 Not Found</h1>");
        sb.append("</center>");
        sb.append("<hr>");
        sb.append("<center>haha</center>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response resp = null;
        Method method = session.getMethod();
        String uri = session.getUri();
        Map<String, String> params = session.getParameters();
        Map<String, String> headers = session.getHeaders();
        Log.i(TAG, "Uri : " + uri);
        // Only GET is routed. Any other method, and any unmatched path, falls through to the plain
        // "OK" reply below.
        if (Method.GET == method){
            if("/live/tjgd.m3u8".equals(uri)){
                String playlist = buildLivePlaylist(params);
                resp = newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", playlist);
                resp.addHeader("Pragma", "no-cache");
                resp.addHeader("Cache-Control", "no-cache");
            }else if ("/play".equals(uri)){
                resp = servePlay(headers, params);
            }else if ("/console/crash.log".equals(uri)){
                resp = newFixedLengthResponse(Response.Status.OK, "application/text", readCrashLog());
            }else if (uri.startsWith("/grtv")
                    || (params.containsKey("spider") && "grtv".equals(params.get("spider")))){
                resp = serveSegment(uri, params);
            }else if (uri.startsWith("/miguwap")){
                String ret = MiguWapSource.rewriteM3u8(params.get("url"));
                resp = newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", ret);
            }
        }
        if (resp == null){
            resp = newFixedLengthResponse("OK");
        }
        return resp;
    }

    /**
     * Relays the remote resource named by the url parameter. Playlists (ext=m3u8) are read whole
     * and rewritten, while any other body is passed through as a stream.
     */
    private Response servePlay(Map<String, String> headers, Map<String, String> params) {
        Response resp = null;
        InputStream stream = null;
        int contentLength = 0;
        String url = params.get("url");
        HttpURLConnection connection = null;
        try {
            // Anything not starting with "http" (including https-less schemes and empty values)
            // gets the 404 page before any connection is opened.
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                resp = newFixedLengthResponse(
                        Response.Status.NOT_FOUND,
                        "text/html",
                        build404Page()
                );
                return resp;
            }

            URL url_ = new URL(url);
            String protocol = url_.getProtocol().toLowerCase();
            connection = (HttpURLConnection) url_.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "SampleClient/1.0");
            connection.setRequestProperty("Accept-Encoding", "none");
            connection.setRequestProperty("Accept", "*/*");
            // The client's Range header is forwarded unless range=false, which lets the upstream
            // answer 206 with a partial body.
            if (!"false".equals(params.get("range"))) {
                String range = headers.get("range");
                if (!TextUtils.isEmpty(range)) {
                    connection.setRequestProperty("Range", range);
                }
            }
            connection.setRequestProperty("Connection", "close");
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Only 200 and 206 count as success; every other status becomes a 404 with the fixed
            // page.
            if ((HttpURLConnection.HTTP_OK != responseCode) && (HttpURLConnection.HTTP_PARTIAL != responseCode)) {
                resp = newFixedLengthResponse(
                        Response.Status.NOT_FOUND,
                        "text/html",
                        build404Page()
                );
                return resp;
            }

            // Uses the URL after redirects, so relative playlist entries resolve against the final
            // location. For example, a path of /a/b/index.m3u8 gives baseFolder /a/b/, and the
            // port is kept in host only when it is explicit.
            URL realUrl = connection.getURL();
            String realPath = realUrl.getPath();
            int port = realUrl.getPort();
            String hostName = realUrl.getHost();
            String baseFolder =  "/";
            String host = port != -1 ? hostName + ":" + port : hostName;
            if(!TextUtils.isEmpty(realPath)){
                baseFolder =  realPath.substring(0, realPath.lastIndexOf("/")+1);
            }
            String cnt_type = connection.getContentType();
            if (TextUtils.isEmpty(cnt_type)) {
                cnt_type = "application/octet-stream";
            }

            if ("m3u8".equals(params.get("ext"))) {
                String td = params.get("td");
                String param = params.get("param");
                if (TextUtils.isEmpty(param)){
                    param = "";
                }
                String proxy = "";
                if ("true".equals(td)) {
                    // With td=true every rewritten entry is prefixed with this proxy's own /play
                    // address, taken from the client's Host header, so segments and nested
                    // playlists are fetched back through here.
                    proxy = String.format("http://%s/play?td=true&url=", headers.get("host"));
                }

                StringBuffer sb = new StringBuffer();
                StringBuffer raw = new StringBuffer();
                stream = connection.getInputStream();
                String prefix = proxy + protocol + "://" + host;
                boolean hasTag = false;
                // The body is unzipped here only when the server reports gzip, since the request
                // asked for no encoding.
                InputStream pIn = "gzip".equals(connection.getHeaderField("Content-Encoding"))?
                        new GZIPInputStream(stream) : stream;
                BufferedReader reader = new BufferedReader(new InputStreamReader(pIn));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    raw.append(line).append("\n");
                    // program date-time, LETV and discontinuity tags are dropped
                    if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME")){
                        continue;
                    } else if (line.startsWith("#EXT-LETV")) {
                        continue;
                    } else if (line.startsWith("#EXT-X-DISCONTINUITY")) {
                        continue;
                    } else if (line.startsWith("#")) {
                        hasTag = true;
                        sb.append(line).append("\n");
                        continue;
                    }
                    // relative URIs are resolved against the playlist's host and folder
                    if (!line.startsWith("http://") && !line.startsWith("https://")) {
                        if (line.startsWith("/")) {
                            sb.append(prefix).append(appendParams(td, line,param)).append("\n");
                        } else if (!TextUtils.isEmpty(line)){
                            sb.append(prefix).append(baseFolder).append(appendParams(td, line,param)).append("\n");
                        }
                    } else {
                        sb.append(proxy).append(appendParams(td, line,param)).append("\n");
                    }
                }

                reader.close();
                if (connection != null) {
                    connection.disconnect();
                }
                // A body with at least one tag line is treated as a playlist. An optional rp1→rp2
                // plain-text replacement is then applied to the rewritten text.
                if (hasTag) {
                    String rp1 = params.get("rp1");
                    String rp2 = params.get("rp2");
                    String plainText = sb.toString();
                    if (!TextUtils.isEmpty(rp1) && !TextUtils.isEmpty(rp2)) {
                        plainText = plainText.replace(rp1, rp2);
                    }
                    resp = newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", plainText);
                    return resp;
                }
                // no tags: not a playlist, so the body already read goes out as it came
                return newFixedLengthResponse(Response.Status.OK, cnt_type, raw.toString());
            }

            contentLength = connection.getContentLength();
            // Unknown or zero lengths (getContentLength returns -1 when unknown) are passed on as
            // 0.
            contentLength = (contentLength < 1) ? 0 : contentLength;

            String rangeString = connection.getHeaderField("Content-Range");
            stream = connection.getInputStream();
            // A 206 upstream is still answered with status OK. The partial nature is signalled
            // only by the copied Content-Range and Accept-Ranges headers.
            resp = newFixedLengthResponse(
                    Response.Status.OK,
                    cnt_type,
                    stream,
                    contentLength
            );
            if (!TextUtils.isEmpty(rangeString)) {
                resp.addHeader("Content-Range", rangeString);
                resp.addHeader("Accept-Ranges", "bytes");
            }
        } catch (Throwable e) {
            SpiderUtils.closeQuietly(stream);
            if (connection != null) connection.disconnect();
            resp = newFixedLengthResponse(
                    Response.Status.NOT_FOUND,
                    "text/html",
                    e.getMessage()
            );
        }

        return resp;
    }

    /**
     * Appends the extra param text to a playlist entry. With td=true every & is escaped as %26 so
     * the whole entry stays inside the proxy's url parameter; for example "s.ts?a=1&b=2" becomes
     * "s.ts?a=1%26b=2". The unescaped "&ext=m3u8" then becomes a parameter of the /play request
     * itself, so nested playlists are rewritten too.
     */
    private String appendParams(String td, String url, String params){
        StringBuffer sb = new StringBuffer();
        if ("true".equals(td)){
            sb.append(url.replace("&", "%26")).append(params.replace("&", "%26"));
        }else {
            sb.append(url).append(params);
        }
        if (url.contains(".m3u8")) {
            sb.append("&ext=m3u8");
        }
        return sb.toString();
    }

    /**
     * Builds a playlist of 10-second .ts entries for the channel in vid. Without vid, only the two
     * header lines are returned.
     */
    private String buildLivePlaylist(Map<String, String> params) {
        final String channelId = params.get("vid");
        StringBuffer playlist = new StringBuffer();
        playlist.append("#EXTM3U\r\n#EXT-X-VERSION:3");
        if (!TextUtils.isEmpty(channelId)) {
            String urlFormat = "http://zb.iptv.gd.cn:30001/111.30.78.145:9090/mpeg/mpeg1/rc/ott/%s/%s_%d.ts";
            Long currentTimestamp = SpiderUtils.getCurrentTimeMillis();
            // Seconds since epoch, shifted two minutes into the past.
            currentTimestamp = currentTimestamp / 1000 - 120;
            Long sqnum;
            Long end = 0l;
            if (params.containsKey("st") && params.containsKey("et")) {
                String ets = params.get("et");
                String sts = params.get("st");
                end = Long.valueOf(ets);
                // A 13-digit value is taken as milliseconds and reduced to seconds. Both st and et
                // must parse as longs.
                if (ets.length() == 13) {
                    end = end / 1000;
                }
                sqnum = Long.valueOf(sts);
                if (sts.length() == 13) {
                    sqnum = sqnum / 1000;
                }
                // A start seven days (604800 s) or more in the past is replaced by the current
                // shifted time. An end not after the start resets end to 0, which selects the live
                // branch below.
                if (sqnum <= (currentTimestamp - 604800)) {
                    sqnum = currentTimestamp;
                }
                if (end <= sqnum) {
                    end = 0l;
                }
            } else {
                sqnum = currentTimestamp;
            }

            // Dividing by 10 turns seconds into 10-second slot numbers, which serve as both the
            // media sequence and the segment index in the URL.
            sqnum = sqnum / 10;
            end = end / 10;
            playlist.append("\r\n#EXT-X-TARGETDURATION:10\r\n#EXT-X-MEDIA-SEQUENCE:").append(sqnum);
            // With a usable end the list is closed with ENDLIST and runs from the start slot up to
            // one before end. For example, st ending in 0 and et 60 seconds later give six
            // entries. The do-while always emits at least one entry.
            if (end > 1) {
                do {
                    playlist.append("\r\n#EXTINF:10.0,\r\n");
                    playlist.append(String.format(urlFormat, channelId, channelId, sqnum));
                } while (end > ++sqnum);
                playlist.append("\r\n#EXT-X-ENDLIST");
            } else {
                // Otherwise five consecutive slots from the start are listed with no ENDLIST, so
                // players keep reloading the playlist as live.
                for (int pos = 0; pos < 5; pos++) {
                    playlist.append("\r\n#EXTINF:10.0,\r\n");
                    playlist.append(String.format(urlFormat, channelId, channelId, sqnum));
                    ++sqnum;
                }
            }
        }
        return playlist.toString();
    }

    private Response serveSegment(String uri, Map<String, String> params) {
        Response resp = null;
        // Segment paths are streamed from the host given in auth with the given referer, with
        // length -1 since the size is unknown. Any other path is treated as a playlist URL and
        // fetched whole.
        if (uri.contains(".ts")) {
            String auth = params.get("auth");
            String referer = params.get("referer");
            InputStream stream = GrtvClient.openStream("http://" + auth + uri, referer);
            resp = new Response(Response.Status.OK, "video/mp2t", stream, -1L);
        }else {
            String referer = params.get("referer");
            String url = params.get("url");
            String playlist = GrtvClient.fetchPlaylist(url, referer);
            resp = newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", playlist);
        }
        return resp;
    }

    @Override
    public void stop() throws IOException {
        super.stop();
    }

}
