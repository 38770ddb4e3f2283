package unnamed;

/**
 * Posted when an ad for a package has been loaded.
 */
public class AdLoadedEvent {
    private final String packageName;
    private final int adId;

    public AdLoadedEvent(String packageName, int adId) {
        this.packageName = packageName;
        this.adId = adId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getAdId() {
        return adId;
    }
}
