// Stand-in for the IronSource SDK: IntegrationHelper, which checks that the app declares the permissions the SDK needs.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        try {
            String[] declared = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            List<String> have = declared == null ? Arrays.<String>asList() : Arrays.asList(declared);
            // Only these two permissions are checked; the SDK's helper also checks adapters,
            // activities and other manifest entries.
            for (String p : new String[] { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE" })
                Log.i("IntegrationHelper", p + (have.contains(p) ? " - VERIFIED" : " - MISSING"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("IntegrationHelper", "Package not found: " + e.getMessage());
        }
    }
}
