/*
 * Declares one constant, the C2D_MESSAGE permission name, inside a nested permission class.
 */
package com.brasatec.android.sdk.ads.provider.inmobi;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "android.appsflyer.sampleapp.permission.C2D_MESSAGE";
    }
}
