package unnamed;

/**
 * Posted on the bus when the user turns data protection off.
 */
public class VpnStopEvent {
}
