/*
 * Checked exception that carries an integer response code along with an optional message and
 * cause; only this package can construct it.
 */
package com.tallelor.itemtracker.crowd;

public class UnexpectedResponseException extends Exception {

    /**
     * Final, and set by every constructor.
     */
    private final int responseCode;

    UnexpectedResponseException(int responseCode) {
        this.responseCode = responseCode;
    }

    UnexpectedResponseException(String detailMessage, int responseCode) {
        super(detailMessage);
        this.responseCode = responseCode;
    }

    UnexpectedResponseException(String detailMessage, int responseCode, Throwable throwable) {
        super(detailMessage, throwable);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
