/*
 * Holds permission name strings as constants in a nested permission class.
 */
package com.tallelor.itemtracker;

public final class Manifest {
        public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.tallelor.itemtracker.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE="com.tallelor.insite.permission.MAPS_RECEIVE";
}
}
