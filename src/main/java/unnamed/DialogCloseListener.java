/*
 * Callback for a click on a dialog's close control, with that view.
 */
package unnamed;

import android.view.View;

public interface DialogCloseListener {
    void onDialogCloseClicked(View view);
}
