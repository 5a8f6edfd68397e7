// Stand-in for Google Play services (play-services-base) ConnectionResult: the result codes the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
