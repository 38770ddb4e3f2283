/*
 * Reports an analytics event that carries only a name and leaves its other fields null.
 */
package unnamed;

public final class StatisticsHelper {
    private StatisticsHelper() {
    }

    public static void report(String name) {
        StatEvent event = StatEvent.create();
        event.name = name;
        StatReporter.report(event);
    }
}
