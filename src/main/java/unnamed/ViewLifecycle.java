package unnamed;

/**
 * A view that its owner must tear down when it takes the view away.
 */
public interface ViewLifecycle {
    void onDestroy();
}
