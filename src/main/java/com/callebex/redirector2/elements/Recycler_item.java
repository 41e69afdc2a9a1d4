/*
 * Wraps one launchable activity found by the package manager, together with a license string, and
 * gives the list its display name, package name and icon. Names are resolved on demand from label
 * resources, preferring the US English string, while the icon is loaded once and cached. compareTo
 * orders items by that name.
 */
package com.callebex.redirector2.elements;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.util.Locale;

public class Recycler_item implements Comparable<Object> {

    private Context ctx;
    private String name;
    private PackageInfo pi = null;
    private String packageName;
    private ResolveInfo ri;
    private String appguardLicense;
    private Drawable icon = null;

    public Recycler_item(Context c, ResolveInfo ri, String appguardLicense) {
        this.ctx = c;
        this.ri = ri;
        this.appguardLicense = appguardLicense;

        try {

            // Looks up the installed package by the activity's package name with no extra flags.
            this.pi = ctx.getPackageManager().getPackageInfo(this.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            // pi stays null
        }
    }

    public String getActivityName() {
        return ri.activityInfo.name;
    }

    public String getPackageName() {
        return ri.activityInfo.packageName;
    }

    public String getAppguardLicense() {
        return appguardLicense;
    }

    @Override
    public int compareTo(Object another) {
        // An argument that is not a Recycler_item throws ClassCastException; names compare
        // case-sensitively in String order.
        Recycler_item app = (Recycler_item) another;
        return this.getName().compareTo(app.getName());
    }

    public String getName() {
        // When name is null, the label is resolved again on each call, and a package that cannot
        // be found falls back to the package name.
        if (null != name)
            return name;

        try {
            return getNameFromResolveInfo(ri);
        } catch (PackageManager.NameNotFoundException e) {
            return getPackageName();
        }
    }

    public String getNameFromResolveInfo(ResolveInfo ri) throws PackageManager.NameNotFoundException {

        String name = ri.resolvePackageName;
        if (ri.activityInfo != null) {
            Resources res = ctx.getPackageManager().getResourcesForApplication(ri.activityInfo.applicationInfo);
            Resources engRes = getEnglishResources(res);
            // labelRes 0 means the activity has no label of its own, so the application label is
            // loaded; otherwise the US English string is tried first and an empty result falls
            // back to the device-locale string.
            if (ri.activityInfo.labelRes != 0) {
                name = engRes.getString(ri.activityInfo.labelRes);
                if (name == null || name.equals("")) {
                    name = res.getString(ri.activityInfo.labelRes);
                }
            } else {
                name = ri.activityInfo.applicationInfo.loadLabel(ctx.getPackageManager()).toString();
            }
        }
        return name;
    }

    public ResolveInfo getResolveInfo() {
        return ri;
    }

    public Drawable getIcon() {
        if (null == icon) {
            icon = getResolveInfo().loadIcon(ctx.getPackageManager());
        }

        return icon;
    }

    public Resources getEnglishResources(Resources mainResources) {
        AssetManager am = mainResources.getAssets();
        DisplayMetrics metrics = mainResources.getDisplayMetrics();
        // Copying the configuration before setting the locale leaves the original Resources
        // unchanged; the new Resources shares its assets and metrics.
        Configuration conf = new Configuration(mainResources.getConfiguration());
        conf.locale = Locale.US;
        return new Resources(am, metrics, conf);
    }
}
