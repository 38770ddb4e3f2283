package unnamed;

public interface GameAccelerateListener {
    /**
     * @param percent the free memory after the boost, in percent of the total
     */
    void onAccelerateFinished(int percent);
}
