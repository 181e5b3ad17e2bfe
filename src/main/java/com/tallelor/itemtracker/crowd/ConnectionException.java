/*
 * Checked exception that wraps another throwable as its cause, set at construction.
 */
package com.tallelor.itemtracker.crowd;

public class ConnectionException extends Exception {
    public ConnectionException(Throwable t) {
        super(t);
    }
}
