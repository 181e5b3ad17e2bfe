/*
 * Holds a Context and one GroupPersistor and one PlacePersistor, built once in the constructor.
 * Groups, places and observers in this package all reach storage through it.
 */
package com.tallelor.trackr.data;

import android.content.Context;

public class Persistor {
    private final Context context;
    private final GroupPersistor groupPersistor;
    private final PlacePersistor placePersistor;

    public Persistor(Context context) {
        this.context = context;
        groupPersistor = new GroupPersistor(context);
        placePersistor = new PlacePersistor(context);
    }

    /**
     * Package-private, so only classes in this package can reach the persistors directly.
     */
    GroupPersistor getGroupPersistor() {
        return groupPersistor;
    }

    PlacePersistor getPlacePersistor() {
        return placePersistor;
    }

    Context getContext() {
        return context;
    }
}
