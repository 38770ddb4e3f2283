/*
 * Wraps an ActivityManager memory snapshot taken on construction and refreshed by update. The
 * getters return the last snapshot, not live values.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import com.vallenix.security.application.SecurityApplication;

/**
 * The device's memory, read from ActivityManager; update() reads it again.
 */
public class MemoryInfo {
    private final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();

    MemoryInfo() {
        update();
    }

    public void update() {
        ActivityManager am = (ActivityManager) SecurityApplication.getAppContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(info);
    }

    public long getTotalMemory() {
        return info.totalMem;
    }

    public long getFreeMemory() {
        // availMem is the memory the system reports as available, in bytes.
        return info.availMem;
    }
}
