/*
 * Holds one app-wide Dagger object graph, built with the application object as its only module.
 * createGraph must run before any inject call, because inject fills a target's fields from that
 * graph.
 */
package com.tallelor.common;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

public class DaggerAndroid {
    private static ObjectGraph objectGraph;

    public static void inject(Object object) {
        objectGraph.inject(object);
    }

    public static void createGraph(Object application) {
        objectGraph = ObjectGraph.create(getModules(application).toArray());
        objectGraph.injectStatics();
    }

    private static List<Object> getModules(Object application) {
        return Arrays.asList(application);
    }
}
