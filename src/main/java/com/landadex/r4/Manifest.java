/*
 * Declares the app's map permission name as a string constant.
 */
package com.landadex.r4;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.landadex.r4.permission.MAPS_RECEIVE";
    }
}
