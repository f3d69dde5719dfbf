/*
 * Returns device time in whole seconds plus the shared timeOffset.
 */
package app.util;

public class ServerClock {

    public static long timeOffset;

    public static long currentServerTime() {
        return System.currentTimeMillis() / 1000L + timeOffset;
    }
}
