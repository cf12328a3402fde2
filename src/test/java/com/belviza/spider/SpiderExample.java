package com.belviza.spider;

import android.content.Context;
import android.os.Bundle;

import com.belviza.httpd.ProxyServer;

import java.io.IOException;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, under Robolectric: starts the service, asks the proxy for -Dpath, crawls -Durl, stops.
 * mvn -B test -Dtest=SpiderExample -Dsurefire.failIfNoSpecifiedTests=false -Dpath=/live/tjgd.m3u8?vid=7
 */
@RunWith(RobolectricTestRunner.class)
public class SpiderExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        bundle.putString("packageName", context.getPackageName());
        bundle.putString("appChannel", "example");
        SpiderAgent.startService(context, bundle);

        // Without -Dpath the live playlist for vid 7 is asked for.
        String path = System.getProperty("path", "/live/tjgd.m3u8?vid=7");
        String answer = null;
        // The proxy may not listen yet right after startService, so retry up to 100 times 50 ms
        // apart; answer stays null if it never replies.
        for (int i = 0; answer == null && i < 100; i++) {
            try {
                answer = new String(new URL("http://127.0.0.1:" + ProxyServer.getPort() + path).openStream().readAllBytes(), "UTF-8");
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        System.out.println("proxy port: " + ProxyServer.getPort());
        System.out.println("GET " + path + ":\n" + answer);
        String url = System.getProperty("url");
        // Crawls only when -Durl is given.
        if (url != null) System.out.println("crawl " + url + ": " + SpiderAgent.crawl(context, url));
        SpiderAgent.stopService();
    }
}
