// Stand-in for the transaction platform's HiException, which can't be had here.
package com.brinofen.exception;

/**
 * The platform's checked exception.
 */
public class HiException extends Exception {
    public HiException(String message) {
        super(message);
    }

    public HiException(String message, Throwable cause) {
        super(message, cause);
    }
}
