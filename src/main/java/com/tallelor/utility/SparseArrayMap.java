/*
 * Presents an Android SparseArray as a Map<Integer, T>, with each Map method forwarding to the
 * public sparseArray field. Object keys are cast to Integer, so a null key throws
 * NullPointerException and a key of another type throws ClassCastException. entrySet, keySet and
 * values build new collections on every call, so editing them leaves the map unchanged.
 */
package com.tallelor.utility;

import android.util.SparseArray;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SparseArrayMap<T> implements Map<Integer, T> {
    // Map<Integer, T> backed by a SparseArray

    public final SparseArray<T> sparseArray = new SparseArray<T>();

    @Override
    public void clear() {
        sparseArray.clear();

    }

    @Override
    public boolean containsKey(Object key) {
        return -1 < sparseArray.indexOfKey((Integer) key);
    }

    @Override
    public boolean containsValue(Object value) {
        try {
            // SparseArray.indexOfValue compares with == rather than equals, so an equal but
            // distinct object reports false.
            return -1 < sparseArray.indexOfValue((T) value);
        } catch (ClassCastException cce) {
            return false;
        }
    }

    @Override
    public Set<Map.Entry<Integer, T>> entrySet() {
        HashSet<Map.Entry<Integer, T>> entrySet = new HashSet<Map.Entry<Integer, T>>();
        for (int index = 0; index < sparseArray.size(); index++) {
            entrySet.add(new AbstractMap.SimpleImmutableEntry<Integer, T>(
                    sparseArray.keyAt(index), sparseArray.valueAt(index)));
        }
        return entrySet;
    }

    @Override
    public T get(Object key) {
        return sparseArray.get(((Integer) key).intValue());
    }

    @Override
    public boolean isEmpty() {
        return sparseArray.size() <= 0;
    }

    @Override
    public Set<Integer> keySet() {
        HashSet<Integer> keySet = new HashSet<Integer>();
        for (int index = 0; index < sparseArray.size(); index++) {
            keySet.add(sparseArray.keyAt(index));
        }
        return keySet;
    }

    @Override
    public T put(Integer key, T value) {
        // The old value is read before the overwrite so it can be returned; it is null when the
        // key was absent, as Map.put requires.
        T oldValue = sparseArray.get(key.intValue());
        sparseArray.put(key, value);
        return oldValue;
    }

    @Override
    public void putAll(Map<? extends Integer, ? extends T> map) {
        for (Map.Entry<? extends Integer, ? extends T> entry : map
                .entrySet()) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public T remove(Object key) {
        // Fetched before removal so it can be returned; null when the key was absent.
        T oldValue = sparseArray.get(((Integer) key).intValue());
        sparseArray.remove((Integer) key);
        return oldValue;
    }

    @Override
    public int size() {
        return sparseArray.size();
    }

    @Override
    public Collection<T> values() {

        ArrayList<T> valueList = new ArrayList<T>();
        for (int index = 0; index < sparseArray.size(); index++) {
            valueList.add((sparseArray.valueAt(index)));
        }
        return valueList;
    }

}
