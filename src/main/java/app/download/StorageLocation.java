/*
 * Pairs the two storage choices with the string codes kept in the storage_location preference.
 */
package app.download;

public enum StorageLocation {
    INTERNAL("0"),
    EXTERNAL("1");

    private final String value;

    StorageLocation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
