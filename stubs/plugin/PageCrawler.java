/*
 * Stand-in for a crawler plugin: the real plugins are the maker's downloads and can't be had. It
 * reads the page behind the address (its scheme replaced by http) and answers the first http(s)
 * address in it.
 */
package plugin;

import android.content.Context;

import com.belviza.spider.Crawler;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageCrawler implements Crawler {
    private static final Pattern ADDRESS = Pattern.compile("https?://[^\\s\"'<>]+");

    @Override
    public String crawl(Context context, String url) {
        return crawl(context, url, 0);
    }

    @Override
    public String crawl(Context context, String url, long timeout) {
        try {
            URLConnection conn = new URL("http" + url.substring(url.indexOf(':'))).openConnection();
            conn.setConnectTimeout((int) timeout);
            conn.setReadTimeout((int) timeout);
            Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            Matcher matcher = ADDRESS.matcher(scanner.hasNext() ? scanner.next() : "");
            scanner.close();
            return matcher.find() ? matcher.group() : "";
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public String crawl(Context context, String url, long timeout, long timestamp) {
        return crawl(context, url, timeout);
    }
}
