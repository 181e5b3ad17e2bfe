/*
 * Hands one outcome, a value or an exception, from one thread to others through the object's
 * monitor. waitUntilResultSet blocks until either setter runs and rethrows a stored exception
 * wrapped in a new Exception. getResult does not wait, so before any setter runs it returns null.
 */
package com.tallelor.common;

public class ResultWrapper<V> {
    private V result;
    private Exception e;
    private boolean isSet = false;

    public synchronized void waitUntilResultSet() throws InterruptedException, Exception {
        // The loop re-checks isSet after every wakeup, so spurious wakeups cannot end the wait
        // early.
        while (!isSet) {
            wait();
        }
        if (e != null) {
            throw new Exception(e);
        }
    }

    public synchronized void setResult(V value) {
        this.result = value;
        isSet = true;
        notifyAll();
    }

    public synchronized V getResult() throws Exception {
        if (e != null) {
            throw new Exception(e);
        }
        return result;
    }

    public synchronized void throwException(Exception ex) {
        this.e = ex;
        this.isSet = true;
        notifyAll();
    }
}
