package com.tallelor.itemtracker.utility;

/*
* A mutable holder for a single value, e.g. for storing lambda results.
 */
public class Holder<T> {
    /**
     * Public and mutable, so a lambda can write its result back through a final reference.
     */
    public T value;

    public Holder(T defaultValue) {
        this.value = defaultValue;
    }
}
