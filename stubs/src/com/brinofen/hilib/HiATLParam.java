// Stand-in for the transaction platform's HiATLParam, which can't be had here.
package com.brinofen.hilib;

import java.util.HashMap;
import java.util.Map;

/**
 * The arguments that the platform hands a component, by name.
 */
public class HiATLParam {
    private final Map<String, String> values = new HashMap<String, String>();

    public void put(String name, String value) {
        values.put(name, value);
    }

    /**
     * The value of the argument, or null when it is absent.
     */
    public String get(String name) {
        return values.get(name);
    }
}
