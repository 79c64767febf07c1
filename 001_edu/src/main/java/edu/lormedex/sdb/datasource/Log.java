package edu.lormedex.sdb.datasource;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up the named logger of an application run. The level runs from 0
 * (nothing is logged) to 4 (everything): 1 severe, 2 warnings, 3 information.
 */
public class Log {
    private static Logger logger = Logger.getLogger("edu.lormedex.sdb");

    public static void init(String name, int level) {
        logger = Logger.getLogger(name);
        Level[] levels = { Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.ALL };
        logger.setLevel(levels[Math.max(0, Math.min(level, levels.length - 1))]);
    }
}
