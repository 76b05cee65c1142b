/*
 * Base class whose static helpers the test classes inherit; the timer is a single static start
 * time shared by every thread and test.
 */
package ca.MidaVik.Tests;

import java.util.Random;

/**
 * Base of the test classes: pauses, a shared timer and random picks.
 */
public class Tests {
    private static long timerStart = System.currentTimeMillis();

    public static void pause(long seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the pause just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    public static void testUtilStartTimer() {
        timerStart = System.currentTimeMillis();
    }

    /** Prints and returns the milliseconds since the last testUtilStartTimer. */
    public static long testUtilElapsedTime() {
        long elapsed = System.currentTimeMillis() - timerStart;
        System.out.println("[Info] Elapsed time: " + elapsed / 1000.0 + "s");
        return elapsed;
    }

    /** A random integer from min to max, both inclusive. */
    public static int getRandomInteger(int min, int max, Random random) {
        // Example: min 3, max 5 draws nextInt(3), giving 3, 4 or 5.
        return min + random.nextInt(max - min + 1);
    }
}
