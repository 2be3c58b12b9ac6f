// Stand-in for Google Play services' ConnectionResult (Play services is not on these machines).
package com.google.android.gms.common;

public class ConnectionResult {
}
