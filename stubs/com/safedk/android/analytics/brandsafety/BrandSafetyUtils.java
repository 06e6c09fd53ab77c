// Stand-in for the SafeDK ad-monitoring service: it watches ad clicks, and here has nothing to do.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String packageName) { }
}
