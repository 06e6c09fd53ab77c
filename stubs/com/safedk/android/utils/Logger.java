// Stand-in for the SafeDK ad-monitoring service's logger: it logs through android.util.Log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) { Log.d("SafeDK", message); }
}
