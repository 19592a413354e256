/*
 * Reads this app's package name, version name and version code from the package manager once, when
 * the object is constructed.
 */
package com.garrania.weighttracker.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {
    String packageName;
    String versionName;
    int versionCode;

    public AppInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        // Zero requests no optional package data; the version fields are filled regardless.
        int flags = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), flags);
            packageName = packageInfo.packageName;
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
            versionCode = 0;
            packageName = "";
        }
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
