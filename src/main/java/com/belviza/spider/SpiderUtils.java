package com.belviza.spider;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;

public class SpiderUtils {
    public static String ip;
    public static String location;
    // the server's clock less this one
    public static long timeDiff;

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds and closes at once: true only means the port was free at that moment.
     */
    public static boolean isPortAvailable(int port) {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket(port);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(socket);
        }
    }

    /**
     * Adjusted to the server's clock; local time while timeDiff is 0.
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis() + timeDiff;
    }
}
