package unnamed;

/**
 * Posted when a full-screen or landscape app comes up.
 */
public class ScreenChangeEvent {
}
