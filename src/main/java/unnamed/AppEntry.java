/*
 * A plain holder for one installed app's package name, icon, label and version name, all fixed at
 * construction. The size can be set again after the entry exists.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the app lists show it.
 */
public class AppEntry {
    private final String packageName;
    private final Drawable icon;
    private final String appName;
    private final String versionName;
    /**
     * The only field that can change, so a size can be filled in or corrected after the entry is
     * already listed.
     */
    private long size;

    public AppEntry(String packageName, Drawable icon, String appName, String versionName, long size) {
        this.packageName = packageName;
        this.icon = icon;
        this.appName = appName;
        this.versionName = versionName;
        this.size = size;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersionName() {
        return versionName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
