package com.bellera.buyer;

/**
 * Permission name constants for this package.
 */
public final class Manifest {

    public static final class permission {
        /**
         * Allows an application to receive C2DM messages.
         */
        public static final String C2D_MESSAGE = "com.bellera.buyer.activity.permission.C2D_MESSAGE";
    }


}
