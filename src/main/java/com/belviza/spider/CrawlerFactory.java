package com.belviza.spider;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import dalvik.system.DexClassLoader;

public class CrawlerFactory {
    private static final String TAG = "CrawlerFactory";

    // The URL's scheme names the plugin; its label names the crawler's class.
    public static Crawler getCrawler(String url) {
        if (TextUtils.isEmpty(url)) return null;
        String scheme = Uri.parse(url).getScheme();
        Plugin plugin = null;
        if ("telecom".equals(scheme)) {
            plugin = EntityFactory.getTelecomLib();
        } else if ("cntv".equals(scheme)) {
            plugin = EntityFactory.getCntvLib() != null ? EntityFactory.getCntvLib() : EntityFactory.defaultCntvLib();
        } else if ("bstv".equals(scheme)) {
            plugin = EntityFactory.getBstvLib();
        }
        if (plugin == null) return null;

        Context context = SpiderAgent.getContext();
        String path = AssetsHelper.prepareLibrary(context, plugin);
        if (TextUtils.isEmpty(path) || !new File(path).exists()) return null;
        try {
            File optimized = context.getDir(plugin.getType(), Context.MODE_PRIVATE);
            DexClassLoader loader = new DexClassLoader(path, optimized.getAbsolutePath(), null, CrawlerFactory.class.getClassLoader());
            // The parent loader shares Crawler with the plugin, so the cast can succeed; a missing
            // class or wrong type is logged and gives null.
            return (Crawler) loader.loadClass(plugin.getLabel()).newInstance();
        } catch (Throwable e) {
            Log.e(TAG, "load crawler error", e);
            return null;
        }
    }
}
