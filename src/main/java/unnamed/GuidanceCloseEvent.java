package unnamed;

/**
 * Posted when the user closes the feature guide for good.
 */
public class GuidanceCloseEvent {
}
