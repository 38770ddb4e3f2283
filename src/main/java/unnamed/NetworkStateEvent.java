package unnamed;

/**
 * Posted on the bus on each connectivity change.
 */
public class NetworkStateEvent {
    private final int networkType;
    private final boolean enabled;
    private final boolean screenOn;

    /**
     * @param networkType the active network's ConnectivityManager type, -1 without one
     */
    public NetworkStateEvent(int networkType, boolean enabled, boolean screenOn) {
        this.networkType = networkType;
        this.enabled = enabled;
        this.screenOn = screenOn;
    }

    public int getNetworkType() {
        return networkType;
    }

    /** Whether the active network is connected. */
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isScreenOn() {
        return screenOn;
    }
}
