/*
 * Immutable record of one package's received and sent byte counts, set once in the constructor.
 */
package unnamed;

/**
 * One app's traffic since boot.
 */
public class AppTrafficInfo {
    public final String packageName;
    public final long rxBytes;
    public final long txBytes;

    public AppTrafficInfo(String packageName, long rxBytes, long txBytes) {
        this.packageName = packageName;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }
}
