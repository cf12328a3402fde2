package com.belviza.spider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.belviza.httpd.ProxyServer;
import com.belviza.spider.live.LetvSource;
import com.letv.pp.service.CdeService;
import com.letv.pp.service.LeService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SpiderAgent {

    private static Context context;
    private static final String TAG = SpiderAgent.class.getSimpleName();
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private static void syncTimeDiff(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("http://www.baidu.com");
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    long gmt = conn.getDate();
                    ((HttpURLConnection) conn).disconnect();
                    long diff = gmt - System.currentTimeMillis();
                    SharedPreferences preferences = context.getSharedPreferences("LIVE_CONFIG",Context.MODE_PRIVATE);
                    preferences.edit().putString("time_diff", String.valueOf(diff)).apply();
                    Log.i(TAG, "ld---->>>>time diff:" + preferences.getString("time_diff",""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void clearOldHttpCache(Context context) {
        SharedPreferences sp = context.getSharedPreferences("spider_prefs", Context.MODE_PRIVATE);
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = pi.versionCode;
        } catch (Exception e) {

        }

        if (versionCode <= 200 && !sp.getBoolean("http_cache_clear", false)) {
            Log.i(TAG, "Execute cache crash fix");

            File cacheDir = context.getFileStreamPath("httpcache");
            if (cacheDir.exists()) {
                for (File file : cacheDir.listFiles()) {
                    Log.i(TAG, "Delete cache file : " + file.getName());
                    if (file.exists() && file.isFile()) file.delete();
                }
            }

            sp.edit().putBoolean("http_cache_clear", true).apply();
        }
    }

    private static void initCde(Bundle arg) {
        if (arg == null) return;
        if ("off".equals(arg.getString("cdeSwitch"))) {
            Log.i(TAG, "Cde is off");
            return;
        }

        String packageName = arg.getString("packageName");
        if (!TextUtils.isEmpty(packageName)) CdeService.PackageName = packageName;

        String appChannel = arg.getString("appChannel");
        if (!TextUtils.isEmpty(appChannel)) LeService.AppChannel = appChannel;

        LeService.setContext(context);
        LeService.getInstance().start();
    }

    private static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getAuthority();
            if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static class IpLookupTask implements Runnable {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            BufferedReader br = null;
            if (TextUtils.isEmpty(SpiderUtils.ip)) {
                try {
                    conn = (HttpURLConnection) new URL("http://ip.taobao.com/service/getIpInfo.php?ip=myip").openConnection();
                    conn.setRequestProperty("User-Agent","Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
                    conn.setRequestProperty("Connection", "close");
                    conn.connect();
                    long gmt = conn.getDate();
                    long diff = gmt - System.currentTimeMillis();
                    SpiderUtils.timeDiff = diff;
                    int code = conn.getResponseCode();
                    if (HttpURLConnection.HTTP_OK != code && HttpURLConnection.HTTP_PARTIAL != code) return;
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line = "";
                    StringBuffer sb = new StringBuffer();
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    String response = sb.toString();
                    if (!TextUtils.isEmpty(response) && response.contains("\"code\":0,")) {
                        parseIpInfo(response.trim());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    SpiderUtils.closeQuietly(br);
                    if (conn != null) conn.disconnect();
                }
            }
        }
    }

    private static void parseIpInfo(final String response) {
        if(TextUtils.isEmpty(response)||!response.contains("\"data\":{")) return;
        try {
            StringBuffer stringBuffer = new StringBuffer();
            JSONObject jsonObject = new JSONObject(response).optJSONObject("data");
            if(jsonObject==null) return;
            if(jsonObject.has("ip")) SpiderUtils.ip = jsonObject.optString("ip");
            if(jsonObject.has("country")) stringBuffer.append(jsonObject.getString("country"));
            if(jsonObject.has("region")) stringBuffer.append(jsonObject.getString("region"));
            if(jsonObject.has("city")) stringBuffer.append(jsonObject.getString("city"));
            if(jsonObject.has("county")) stringBuffer.append(jsonObject.getString("county"));
            if(jsonObject.has("isp")) stringBuffer.append(jsonObject.getString("isp"));
            if(!TextUtils.isEmpty(stringBuffer.toString())) SpiderUtils.location = stringBuffer.toString();
            synchronized (scheduler){
                if(scheduler!=null&&!scheduler.isShutdown()){
                    scheduler.shutdown();
                    scheduler = null;
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public static String crawl(Context context, String url) {
        SpiderAgent.context = context;
        Crawler crawler = CrawlerFactory.getCrawler(url);

        if (crawler != null) {
            url = crawler.crawl(context, url);
        }
        return isValidUrl(url) ? url : "";
    }

    public static String crawl(Context context, String url, long timeout) {
        SpiderAgent.context = context;
        Crawler crawler = CrawlerFactory.getCrawler(url);

        if (crawler != null) {
            url = crawler.crawl(context, url, timeout);
        }
        return isValidUrl(url) ? url : "";
    }

    public static String crawl(Context context, String url, long timeout, long timestamp) {
        SpiderAgent.context = context;
        Crawler crawler = CrawlerFactory.getCrawler(url);

        if (crawler != null) {
            url = crawler.crawl(context, url, timeout, timestamp);
        }
        return isValidUrl(url) ? url : "";
    }

    public static String getCDEHelpNumber(String clientIp) {
        return LeService.getInstance().getHelpNumber(clientIp);
    }

    public static String getCDEHelpNumberUrl(String clientIp) {
        return LeService.getInstance().getHelpNumberUrl(clientIp);
    }

    public static long getCDEPort() {
        return LeService.UtpPort;
    }

    public static String getCDEVersion() {
        return LeService.CDEVersion;
    }

    public static Context getContext() {
        return context;
    }

    public static void startService(Context ctx, final Bundle bundle) {
        context = ctx;
        syncTimeDiff(ctx);
        clearOldHttpCache(ctx);
        // repeats until parseIpInfo shuts the scheduler down
        if (scheduler != null) scheduler.scheduleWithFixedDelay(new IpLookupTask(), 0, 30, TimeUnit.SECONDS);

        new Thread() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                ProxyServer.startServer();
                SpiderAgent.initCde(bundle);
                EntityFactory.loadConfig();
                Log.i(TAG, "Start le service cost : " + (System.currentTimeMillis() - start));
            }
        }.start();
    }

    public static void stopPlay(String localUrl) {
        LeService.getInstance().stopPlay(localUrl);
    }

    public static void stopService() {
        LeService.getInstance().stop();
        ProxyServer.stopServer();
    }

    public static String streamFrom(String url) {
        if (TextUtils.isEmpty(url)) return "";

        if (url.startsWith("letv://") || (url.contains(LetvSource.hostFilterA)||url.contains(LetvSource.hostFilterB)||url.contains(LetvSource.hostFilterC))) {
            return "letv";
        } else {
            return "";
        }
    }

}
