package unnamed;

/**
 * Plain stand-in for the analytics upload: there is no analytics server here, so each event's
 * fields are logged under the tag {@link #TAG}.
 */
public final class StatReporter {
    public static final String TAG = "StatReporter";

    private StatReporter() {
    }

    public static void report(StatEvent event) {
        Logger.log(TAG, "name=" + event.name + " value=" + event.value + " entrance=" + event.entrance
                + " tab=" + event.tab + " remark=" + event.remark);
    }
}
