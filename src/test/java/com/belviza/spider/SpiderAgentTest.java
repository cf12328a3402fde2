package com.belviza.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import com.belviza.httpd.ProxyServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpiderAgentTest {
    /**
     * The origin's handler thread adds while the test thread reads.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    private Context context;
    private HttpServer origin;
    private String base;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Port 0 takes any free port; base is built from the bound one after start.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.add(path);
            byte[] body = ("bytes of " + path).getBytes("UTF-8");
            if (path.equals("/config")) {
                body = ("{\"cntv\":{\"name\":\"cntv.jar\",\"url\":\"" + base + "/plugin.gz\",\"version\":3,"
                        + "\"ext\":\"gz\",\"entry\":\"plugin.PageCrawler\"}}").getBytes("UTF-8");
            } else if (path.equals("/plugin.gz")) {
                body = gzip("plugin");
            } else if (path.equals("/plugin.gzp")) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                // A five-byte prefix ahead of the gzip data, which prepareLibrary with ext "gz+"
                // must get past.
                packed.write(new byte[] {2, 'a', 'b', 1, 'c'});
                packed.write(gzip("plugin"));
                body = packed.toByteArray();
            } else if (path.equals("/page")) {
                body = ("<a href=\"" + base + "/stream.m3u8\">live</a>").getBytes("UTF-8");
            } else if (path.endsWith(".m3u8")) {
                body = playlist().getBytes("UTF-8");
            }
            int code = 200;
            // Segments under /g/ only succeed with this exact Referer, so a 200 proves the proxy
            // forwarded it.
            if (path.startsWith("/g/") && !"http://ref/".equals(exchange.getRequestHeaders().getFirst("Referer"))) {
                code = 403;
            }
            // Every body here is non-empty; to this server a length of 0 would mean chunked.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        base = "http://127.0.0.1:" + origin.getAddress().getPort();
        System.setProperty("spider.config", base + "/config");
    }

    @After
    public void tearDown() {
        // Runs after tests that already stopped the service, so stopService() must tolerate a
        // second call.
        SpiderAgent.stopService();
        origin.stop(0);
        System.clearProperty("spider.config");
    }

    private String playlist() {
        // Three segment forms, relative, root-relative and absolute, plus tags a rewrite may drop
        // or keep.
        return "#EXTM3U\n#EXT-X-PROGRAM-DATE-TIME:2026-01-01T00:00:00Z\n#EXT-LETV-START\n#EXT-X-DISCONTINUITY\n"
                + "#EXTINF:10,\nseg1.ts\n#EXTINF:10,\n/b/seg2.ts\n#EXTINF:10,\n" + base + "/c/seg3.ts\n";
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(text.getBytes("UTF-8"));
        gz.close();
        return out.toByteArray();
    }

    private static Bundle bundle(String cdeSwitch) {
        Bundle bundle = new Bundle();
        bundle.putString("packageName", "com.belviza.test");
        bundle.putString("appChannel", "test");
        bundle.putString("cdeSwitch", cdeSwitch);
        return bundle;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    // loadConfig, the last step of the start, has asked for the config
    private void start(String cdeSwitch) throws Exception {
        // Cleared so a /config hit from an earlier start can't satisfy the wait.
        hits.clear();
        SpiderAgent.startService(context, bundle(cdeSwitch));
        await(() -> hits.contains("/config"));
    }

    private static String proxy(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + ProxyServer.getPort() + path).openConnection();
        conn.setReadTimeout(10000);
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        return new String(in.readAllBytes(), "UTF-8");
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static int count(String text, String part) {
        // The limit -1 keeps a trailing empty piece, so a match at the very end counts; part is a
        // regex.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void startAndStopService() throws Exception {
        // A stale cache file that starting with cdeSwitch "off" must delete, recording
        // http_cache_clear.
        File cached = new File(context.getFileStreamPath("httpcache"), "old");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        start("off");
        assertFalse(cached.exists());
        assertTrue(context.getSharedPreferences("spider_prefs", Context.MODE_PRIVATE).getBoolean("http_cache_clear", false));
        // With "off" no help number is given.
        assertEquals("", SpiderAgent.getCDEHelpNumber("10.0.0.1"));
        SpiderAgent.stopService();

        start("on");
        assertEquals("OK", proxy("/"));
        assertFalse(SpiderAgent.getCDEHelpNumber("10.0.0.1").isEmpty());
        assertTrue(SpiderAgent.getCDEHelpNumberUrl("10.0.0.1").startsWith("http://127.0.0.1:" + SpiderAgent.getCDEPort() + "/"));

        SpiderAgent.stopService();
        assertEquals("", SpiderAgent.getCDEHelpNumber("10.0.0.1"));
        // Refused once stopService() returns, so stopping must close the listening port before it
        // returns.
        try {
            new Socket("127.0.0.1", ProxyServer.getPort()).close();
            fail("the proxy still listens");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void livePlaylist() throws Exception {
        start("on");
        String live = proxy("/live/tjgd.m3u8?vid=7");
        assertEquals(5, count(live, "#EXTINF"));
        assertEquals(5, count(live, "/ott/7/7_"));

        // An hour-old 60-second window comes back closed with #EXT-X-ENDLIST.
        long st = System.currentTimeMillis() / 1000 - 3600;
        String shift = proxy("/live/tjgd.m3u8?vid=7&st=" + st + "&et=" + (st + 60));
        assertEquals(6, count(shift, "#EXTINF"));
        assertTrue(shift.endsWith("#EXT-X-ENDLIST"));
    }

    @Test
    public void playThroughProxy() throws Exception {
        start("on");
        String list = proxy("/play?ext=m3u8&url=" + enc(base + "/a/list.m3u8"));
        // Plain /play keeps only the #EXTM3U and #EXTINF tags and makes every segment absolute.
        assertEquals("#EXTM3U\n#EXTINF:10,\n" + base + "/a/seg1.ts\n#EXTINF:10,\n" + base + "/b/seg2.ts\n#EXTINF:10,\n"
                + base + "/c/seg3.ts\n", list);
        String viaProxy = proxy("/play?ext=m3u8&td=true&url=" + enc(base + "/a/list.m3u8"));
        // With td=true each segment points back at the proxy's /play, its url left unencoded.
        assertTrue(viaProxy.contains("\nhttp://127.0.0.1:" + ProxyServer.getPort() + "/play?td=true&url=" + base + "/a/seg1.ts\n"));

        assertTrue(proxy("/play").contains("404 Not Found"));
        assertEquals("bytes of /file.bin", proxy("/play?url=" + enc(base + "/file.bin")));
    }

    @Test
    public void grtvWithReferer() throws Exception {
        start("on");
        String list = proxy("/grtv?url=" + enc(base + "/g/list.m3u8") + "&referer=" + enc("http://ref/"));
        String segment = "/g/seg1.ts?spider=grtv&auth=" + base.substring(7) + "&referer=" + enc("http://ref/");
        assertTrue(list, list.contains("\n" + segment + "\n"));
        assertEquals("bytes of /g/seg1.ts", proxy(segment));
    }

    @Test
    public void miguWapMakesLinesAbsolute() throws Exception {
        start("on");
        // /miguwap keeps every tag; only the first two segments change, the third already being
        // absolute.
        String expected = playlist().replace("\nseg1.ts", "\n" + base + "/a/seg1.ts").replace("\n/b/", "\n" + base + "/b/");
        assertEquals(expected, proxy("/miguwap?url=" + enc(base + "/a/list.m3u8")));
        assertEquals("", proxy("/miguwap"));
    }

    @Test
    public void crashLog() throws Exception {
        start("on");
        assertEquals("log file not exist", proxy("/console/crash.log"));
        File log = context.getFileStreamPath("log");
        log.mkdirs();
        Files.write(new File(log, "crash.log").toPath(), "first\nsecond".getBytes("UTF-8"));
        assertEquals("first\nsecond\n", proxy("/console/crash.log"));
    }

    @Test
    public void crawlThroughPlugin() throws Exception {
        start("on");
        // The cntv plugin may lag the config request, so wait until it points at this origin.
        await(() -> EntityFactory.getCntvLib() != null && EntityFactory.getCntvLib().getUrl().startsWith(base));
        String page = "cntv" + base.substring(4) + "/page";
        assertEquals(base + "/stream.m3u8", SpiderAgent.crawl(context, page));
        assertEquals(base + "/stream.m3u8", SpiderAgent.crawl(context, page, 5000));
        assertTrue(new File(context.getDir("dex", Context.MODE_PRIVATE), "cntv.jar").exists());
        assertEquals(3, EntityFactory.getCntvLib().getSavedVersion(context));
        // Two crawls, one download: the jar is kept under dex with the config's version 3.
        assertEquals(1, Collections.frequency(hits, "/plugin.gz"));

        // A URL no plugin handles comes back as is; one that isn't a URL gives "".
        assertEquals(base + "/a.mp4", SpiderAgent.crawl(context, base + "/a.mp4"));
        assertEquals("", SpiderAgent.crawl(context, "not a url"));
    }

    private static Plugin plugin(String name, String url, String ext) {
        Plugin plugin = new Plugin();
        plugin.setName(name);
        plugin.setType("dex");
        plugin.setUrl(url);
        plugin.setExt(ext);
        plugin.setVersion(1);
        return plugin;
    }

    @Test
    public void prepareLibraryFormatsAndBundledCopy() throws Exception {
        String packed = AssetsHelper.prepareLibrary(context, plugin("packed.jar", base + "/plugin.gzp", "gz+"));
        assertEquals("plugin", new String(Files.readAllBytes(new File(packed).toPath()), "UTF-8"));

        // Port 1 refuses the download, so the bundled copy is used.
        String bundled = AssetsHelper.prepareLibrary(context, plugin("bundled.jar", "http://127.0.0.1:1/bundled.jar", ""));
        assertEquals("bundled plugin\n", new String(Files.readAllBytes(new File(bundled).toPath()), "UTF-8"));
    }

    @Test
    public void streamFrom() {
        assertEquals("letv", SpiderAgent.streamFrom("letv://live/1"));
        assertEquals("letv", SpiderAgent.streamFrom("http://play.lecloud.com/live.m3u8"));
        assertEquals("", SpiderAgent.streamFrom(base + "/live.m3u8"));
    }
}
