package com.belviza.spider;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class AssetsHelper {
    private static final String TAG = "AssetsHelper";
    private static final String USER_AGENT = "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)";

    public static String prepareLibrary(Context context, LibraryInfo info) {
        if (TextUtils.isEmpty(info.getName())) return "";
        File cacheDir = context.getDir(TextUtils.isEmpty(info.getType()) ? "libs" : info.getType(), Context.MODE_PRIVATE);
        if (!cacheDir.exists()) cacheDir.mkdirs();
        File output = new File(cacheDir, info.getName());
        if (info.getSavedVersion(context) == info.getVersion() && output.exists()) {
            Log.i(TAG, info.getName() + " already is the latest version");
            return output.getAbsolutePath();
        }
        try {
            if (downloadLibrary(context, info, output)) {
                Log.i(TAG, info.getName() + " upgrade successfully. version : " + info.getVersion() );
                info.saveVersion(context, info.getVersion());
            } else {
                // no download: a copy on disk stays, else the copy bundled in the jar
                extractAsset(info.getName(), output, "gz+".equals(info.getExt()));
            }
            return output.getAbsolutePath();
        } catch (Throwable e) {
            Log.e(TAG, "", e);
            return "";
        }
    }

    private static String extractAsset(String assetName, File out, boolean gzip) {
        try {
            if (!out.exists()) {
                InputStream is = AssetsHelper.class.getResourceAsStream("/ext/" + assetName);
                if (is == null) {
                    Log.i(TAG, "Resource file not exists");
                    return null;
                }
                if (gzip) is = new GZIPInputStream(new HeaderSkippingStream(is));
                copyStream(is, out.getAbsolutePath());
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return null;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static final void copyStream(InputStream input, String outFileName) throws IOException {
        BufferedInputStream bufInput = null;
        BufferedOutputStream bufOut = null;
        try {
            bufInput = new BufferedInputStream(input);
            bufOut = new BufferedOutputStream(new FileOutputStream(outFileName));
            byte[] buf = new byte[8192];
            int read;
            while ((read = bufInput.read(buf)) != -1) bufOut.write(buf, 0, read);
        } finally {
            closeQuietly(bufInput);
            closeQuietly(bufOut);
        }
    }

    private static boolean downloadLibrary(Context context, LibraryInfo libraryInfo, File output) {
        try {
            File tmp = new File(context.getCacheDir(), libraryInfo.getName() + ".tmp");
            boolean succeed = downloadToFile(libraryInfo.getUrl(), tmp, libraryInfo.getExt());
            if (succeed && tmp.exists())
                succeed = tmp.renameTo(output);
            return succeed;
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean downloadToFile(String urlStr, File file, String ext) {
        if (file.exists()) file.delete();

        boolean ret = false;
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection urlGet = null;
        try {
            URL url = new URL(urlStr);
            urlGet = (HttpURLConnection) url.openConnection();
            urlGet.setUseCaches(false);
            urlGet.setInstanceFollowRedirects(true);
            urlGet.setRequestProperty("User-Agent", USER_AGENT);
            urlGet.setRequestProperty("Connection", "close");
            int code = urlGet.getResponseCode();

            if (HttpURLConnection.HTTP_OK != code) return false;

            if (ext != null && ext.equals("gz")) {
                is = new GZIPInputStream(urlGet.getInputStream());
            } else if(ext != null && ext.equals("gz+")) {
                is = new GZIPInputStream(new HeaderSkippingStream( urlGet.getInputStream()));
            } else {
                is = urlGet.getInputStream();
            }

            byte[] bytes = new byte[1024];
            int read;
            os = new FileOutputStream(file);
            while ((read = is.read(bytes)) != -1) {
                os.write(bytes, 0, read);
            }
            ret = true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
            closeQuietly(os);
            if (urlGet != null) urlGet.disconnect();
        }
        return ret;
    }

    // Before the first byte, skips two blocks that are each prefixed with a one-byte length.
    private static class HeaderSkippingStream extends InputStream {
        private InputStream is = null;
        private int cnt = 0;

        public HeaderSkippingStream(InputStream _is) {
            is = _is;
        }

        @Override
        public int read() throws IOException {
            if ( cnt == 0 ) {
                int nStrip = is.read();
                int i = 0;

                for ( i = 0; i < nStrip; ++i ) is.read();

                nStrip = is.read();
                for ( i = 0; i < nStrip; ++i ) is.read();
            }
            cnt++;
            return is.read();
        }
    }
}
