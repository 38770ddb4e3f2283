/*
 * Returns a fresh MemoryInfo, read from the system when created.
 */
package unnamed;

public final class MemoryHelper {
    private MemoryHelper() {
    }

    public static MemoryInfo getMemoryInfo() {
        return new MemoryInfo();
    }
}
