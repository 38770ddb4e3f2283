/*
 * The callback through which AccelerateHelper.attach hands the loaded launchable apps over on the
 * UI thread.
 */
package unnamed;

import android.content.pm.ResolveInfo;

import java.util.List;

public interface AccelerateListener {
    void onAppsLoaded(List<ResolveInfo> apps);
}
