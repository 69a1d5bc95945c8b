// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): takes the client id; grants no licence level and checks nothing.
package com.esri.android.runtime;

public class ArcGISRuntime {

    public static void setClientId(String clientId) {
    }
}
