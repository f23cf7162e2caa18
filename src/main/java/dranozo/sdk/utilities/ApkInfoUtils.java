package dranozo.sdk.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Version and size of the app's own package.
 */
public class ApkInfoUtils {
    private static final Log log = new Log("ApkInfoUtils");

    /**
     * The versionName, or "" when the package info cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.error("Unable to read the app version", e);
            return "";
        }
    }

    /**
     * The versionCode as a decimal string, or "0" when the package info cannot be read.
     */
    public static String getAppVersionCode(Context context) {
        try {
            return Integer.toString(getPackageInfo(context).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            log.error("Unable to read the app version code", e);
            return "0";
        }
    }

    /**
     * Size of the installed package file in whole megabytes (rounded down).
     */
    public static long getAppSizeInMB(Context context) throws PackageManager.NameNotFoundException {
        String sourceDir = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
        return new File(sourceDir).length() / (1024 * 1024);
    }

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
