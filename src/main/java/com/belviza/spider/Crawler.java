package com.belviza.spider;

import android.content.Context;

public interface Crawler {
    String crawl(Context context, String url);
    String crawl(Context context, String url, long timeout);
    String crawl(Context context, String url, long timeout, long timestamp);
}
