package tracking;

/**
 * Stand-in for the analytics service's tracker. The app keeps a map of trackers but
 * CyraTixApplication.getTracker returns none, so this type only has to exist.
 */
public class AnalyticsTracker {
}
