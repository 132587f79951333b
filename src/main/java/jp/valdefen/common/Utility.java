/*
 * Looks up installed-package metadata by package name through the PackageManager.
 */
package jp.valdefen.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class Utility {

    public static PackageInfo findPackageInfo(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Flags 0 ask for basic info only; a package that is not installed makes this method
            // return null instead of throwing.
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo;
    }

}
