// Stand-in for the transaction platform's Logger, which can't be had here.
package com.brinofen.hilog4j;

/**
 * Writes every message to standard error, behind the logger's name.
 */
public class Logger {
    private final String name;

    public Logger(String name) {
        this.name = name;
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public void info(Object message) {
        System.err.println("[" + name + "] INFO " + message);
    }

    public void error(Object message) {
        System.err.println("[" + name + "] ERROR " + message);
    }
}
