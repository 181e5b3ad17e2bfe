package com.tallelor.trackr.data;

/**
 * Thrown when reading or writing stored data through a persistor fails.
 */
public class PersistenceException extends Exception {

    public PersistenceException() {
        super();
    }

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
