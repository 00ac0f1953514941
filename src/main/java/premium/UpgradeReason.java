/*
 * Reasons for showing the upgrade prompt, each tagged with a number from 1 to 4.
 */
package premium;

public enum UpgradeReason {
    SEARCH(1), PLAYLIST(2), KINDLE(3), OFFLINE(4);

    private final int value;

    UpgradeReason(int newmode) {
        value = newmode;
    }
}
