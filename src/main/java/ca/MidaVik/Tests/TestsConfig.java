/*
 * Static settings read by the tests; both start at 1 and are changed through the setters before
 * the tests that read them.
 */
package ca.MidaVik.Tests;

/**
 * Settings shared by all tests. Durations are in seconds.
 */
public class TestsConfig {
    private static int minCacheDuration = 1;
    private static int clientsCount = 1;

    /** The pause between tests, long enough for the servers' reply caches to be cleared. */
    public static int getInterTestsPausePeriod() {
        // The same value as getMinCacheDuration, so changing the cache duration also changes the
        // pause between tests.
        return minCacheDuration;
    }

    public static int getMinCacheDuration() {
        return minCacheDuration;
    }

    public static void setMinCacheDuration(int seconds) {
        minCacheDuration = seconds;
    }

    public static int getClientsCount() {
        return clientsCount;
    }

    public static void setClientsCount(int count) {
        clientsCount = count;
    }
}
