// Stand-in for the transaction platform's HiArgUtils, which can't be had here.
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

public class HiArgUtils {
    /**
     * The value of a required argument; a HiException naming it when it is absent or empty.
     */
    public static String getStringNotNull(HiATLParam args, String name) throws HiException {
        String value = args.get(name);
        if (value == null || value.length() == 0) {
            throw new HiException("argument [" + name + "] is empty");
        }
        return value;
    }
}
