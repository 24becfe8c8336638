/*
 * Decides whether a camera intent can be handed to a known camera app on this device. Both query
 * methods ask the package manager for default-matching activities and test each package name
 * against two static tables: a package-to-vendor map and, per vendor, the SDK levels on which that
 * vendor's camera is rejected. The static block fills the tables once, and the methods here only
 * read them.
 */
package com.ixvozo.vault.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CameraIntents {

    static final HashMap<String, CameraVendor> packageVendors = new HashMap<String, CameraVendor>();
    /**
     * Vendors without an entry here are accepted on every SDK level.
     */
    static final HashMap<CameraVendor, List<Integer>> excludedSdkVersions;

    static {
        packageVendors.put("com.android.camera", CameraVendor.GENERIC);
        packageVendors.put("com.google.android.gallery3d", CameraVendor.GENERIC_2);
        packageVendors.put("com.sec.android.app.camera", CameraVendor.SAMSUNG);
        packageVendors.put("com.sonyericsson.android.camera", CameraVendor.SONY_ERICSSON);
        packageVendors.put("com.motorola.Camera", CameraVendor.MOTOROLA);
        packageVendors.put("com.lge.camera", CameraVendor.LG);

        excludedSdkVersions = new HashMap<CameraVendor, List<Integer>>();
        // On SDK 9 or 10 the Samsung camera package counts as unsupported; on any other level it
        // is accepted.
        excludedSdkVersions.put(CameraVendor.SAMSUNG, Arrays.asList(10, 9));
        excludedSdkVersions.put(CameraVendor.SONY_ERICSSON, Arrays.asList(14, 15));
        excludedSdkVersions.put(CameraVendor.LG, Arrays.asList(16));
    }

    public static boolean isCameraActionSupported(Context context, String action) {
        // Builds a bare intent from the action, with no data or type, before resolving.
        return isCameraIntentSupported(context, new Intent(action));
    }

    public static boolean isCameraIntentSupported(Context context, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when any resolved activity is a supported camera, as findSupportedCameraComponent
        // finds it. An empty list gives false.
        for (Iterator<ResolveInfo> iter = resInfo.iterator(); iter.hasNext();) {
            ResolveInfo info = iter.next();
            Log.d("IntentUtils", "\t" + info.activityInfo.packageName + "\t" + info.activityInfo.targetActivity);

            if (isSupportedCameraPackage(info.activityInfo.packageName))
                return true;
        }

        return false;
    }

    public static ComponentName findSupportedCameraComponent(Context context, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Like isCameraIntentSupported, this scans every match; it returns the first supported
        // one, or null if none.
        for (ResolveInfo ri : resInfo) {
            Log.d("IntentUtils", ri.activityInfo.packageName + " " + ri.activityInfo.targetActivity);

            if (isSupportedCameraPackage(ri.activityInfo.packageName)) {
                // The component uses the activity's own name, not the targetActivity that is only
                // logged.
                return new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
        }

        return null;
    }

    private static boolean isSupportedCameraPackage(String packageName) {
        // A package missing from the map yields a null vendor and so false; an LG camera on SDK 16
        // also yields false, while Motorola passes on any level.
        CameraVendor vendor = packageVendors.get(packageName);
        if (vendor != null) {
            List<Integer> versions = excludedSdkVersions.get(vendor);
            if ((versions == null) || !versions.contains(Build.VERSION.SDK_INT)) {
                // known vendor, not excluded on the running SDK version
                return true;
            }
        }

        return false;
    }
}
