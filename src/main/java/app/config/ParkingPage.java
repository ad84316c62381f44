package app.config;

/**
 * The Zen parking screen to open, handed to ZenParkingActivity as the serializable "page" extra.
 * No extra opens the lot screen.
 */
public enum ParkingPage {
    ACTIVE_RESERVATION,
    ACTIVE_PARKING
}
