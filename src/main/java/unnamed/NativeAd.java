/*
 * Holds a loaded native ad's network object and its display assets. The object is kept untyped.
 * The isAdmob checks test it against the AdMob app-install and content formats, and the matching
 * getters cast it or return null when it is another type.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * A loaded native ad: the ad network's object and the assets the alert shows. Part of the ad
 * service's plain stand-in.
 */
public class NativeAd {
    private final int adId;
    /**
     * Any object is accepted; only the two AdMob format types are recognized by the checks below.
     */
    private final Object adObject;
    final String title;
    final String body;
    final Drawable icon;
    final Drawable cover;
    final String link;

    public NativeAd(int adId, Object adObject, String title, String body, Drawable icon, Drawable cover,
                    String link) {
        this.adId = adId;
        this.adObject = adObject;
        this.title = title;
        this.body = body;
        this.icon = icon;
        this.cover = cover;
        this.link = link;
    }

    public int getAdId() {
        return adId;
    }

    public Object getAdObject() {
        return adObject;
    }

    public boolean isAdmobAppInstall() {
        return adObject instanceof NativeAppInstallAd;
    }

    public boolean isAdmobContent() {
        return adObject instanceof NativeContentAd;
    }

    public NativeAppInstallAd getAdmobAppInstallAd() {
        // Returns null rather than throwing when the object is another format.
        return isAdmobAppInstall() ? (NativeAppInstallAd) adObject : null;
    }

    public NativeContentAd getAdmobContentAd() {
        return isAdmobContent() ? (NativeContentAd) adObject : null;
    }
}
