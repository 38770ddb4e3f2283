/*
 * Callback for a switch's new checked state, passed as check.
 */
package unnamed;

public interface AppSwitchListener {
    void onAppSwitchChanged(boolean check);
}
