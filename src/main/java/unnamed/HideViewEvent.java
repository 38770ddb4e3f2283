package unnamed;

/**
 * Posted by an alert view that asks its owner to take it away.
 */
public class HideViewEvent {
}
