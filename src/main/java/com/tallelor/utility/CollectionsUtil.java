package com.tallelor.utility;

import java.util.Collection;
import java.util.Collections;

public class CollectionsUtil {

    /**
     * @return the collection itself, or an empty immutable List for null
     */
    public static <T> Collection<T> emptyIfNull(Collection<T> collection) {
        return collection != null ? collection : Collections.<T>emptyList();
    }
}
