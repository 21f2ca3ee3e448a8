package com.fennera.app;

/** 
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Package-prefixed so the permission name is unique to this app.
         */
        public static final String C2D_MESSAGE="com.fennera.app.permission.C2D_MESSAGE";
    }
}
