/*
 * Finds a view by id in an activity's window or under a given view; the result is null when no
 * view matches.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static View findView(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static View findView(View view, int id) {
        return view.findViewById(id);
    }
}
