package edu.lormedex.sdb.datasource;

/**
 * Timing aid for test drivers: Init() starts the clock, and each printStep()
 * prints the time since the previous step (or since Init) and the heap in use.
 */
public class AppMonitor {
    private static long lastTime = System.currentTimeMillis();

    public static void Init() {
        lastTime = System.currentTimeMillis();
    }

    public static void printStep() {
        long now = System.currentTimeMillis();
        Runtime r = Runtime.getRuntime();
        System.out.println("[AppMonitor] step: " + (now - lastTime) + " ms, memory used: "
                           + ((r.totalMemory() - r.freeMemory()) / 1024) + " KB");
        lastTime = now;
    }
}
