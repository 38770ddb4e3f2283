package unnamed;

/**
 * One analytics event: its name and the fields that qualify it.
 */
public class StatEvent {
    public String name;
    public String value;
    public String entrance;
    public String tab;
    public String remark;

    public static StatEvent create() {
        return new StatEvent();
    }
}
