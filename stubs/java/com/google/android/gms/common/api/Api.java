/* Stand-in for a Google Play services API key: see ConnectionResult. */
package com.google.android.gms.common.api;

public class Api {
}
