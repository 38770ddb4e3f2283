package unnamed;

import com.vallenix.security.application.SecurityApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in of the ad service: one manager per package, holding the ad that was loaded for
 * it. There is no ad network here, so no ad is ever loaded unless onAdLoaded is called.
 */
public class AdManager {
    public static final String TAG = "AdManager";

    private static final Map<String, AdManager> managers = new HashMap<>();

    private final String packageName;
    private NativeAd ad;

    private AdManager(String packageName) {
        this.packageName = packageName;
    }

    public static synchronized AdManager getInstance(String packageName) {
        AdManager manager = managers.get(packageName);
        if (manager == null) {
            manager = new AdManager(packageName);
            managers.put(packageName, manager);
        }
        return manager;
    }

    /** Where the ad network hands in a loaded ad; the views hear of it through AdLoadedEvent. */
    public void onAdLoaded(NativeAd ad) {
        this.ad = ad;
        SecurityApplication.getEventBus().post(new AdLoadedEvent(packageName, ad.getAdId()));
    }

    public boolean hasAd() {
        return ad != null;
    }

    public NativeAd getAd() {
        return ad;
    }

    public void release() {
        ad = null;
        synchronized (AdManager.class) {
            managers.remove(packageName);
        }
    }
}
