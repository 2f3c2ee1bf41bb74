// Stand-in for the terminal maker's comm helper library, which can't be had here: see README.
package com.pax.gl.commhelper.exception;

public class CommException extends Exception {

    public CommException(String message) {
        super(message);
    }
}
