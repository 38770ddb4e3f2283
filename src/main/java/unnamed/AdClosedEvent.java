package unnamed;

/**
 * Posted when the user closes an ad.
 */
public class AdClosedEvent {
    private final int adId;

    public AdClosedEvent(int adId) {
        this.adId = adId;
    }

    public int getAdId() {
        return adId;
    }
}
