// Stand-in for the transaction platform's HiLog, which can't be had here.
package com.brinofen.hilog4j;

public class HiLog {
    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
