// Stand-in for the transaction platform's HiETF, which can't be had here.
package com.brinofen.message;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message body: named nodes, each holding a value, which may be null.
 */
public class HiETF {
    private final Map<String, String> children = new LinkedHashMap<String, String>();

    public void setChildValue(String name, String value) {
        children.put(name, value);
    }

    /**
     * The nodes, in the order they were first set.
     */
    public Map<String, String> getChildValues() {
        return Collections.unmodifiableMap(children);
    }
}
