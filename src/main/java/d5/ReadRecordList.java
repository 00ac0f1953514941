/*
 * Wraps the record list. getRecords returns null when the JSON has no "records" key.
 */
package d5;

import java.util.List;

/**
 * The stats JSON as Gson reads it: {"records":[...]}.
 */
public class ReadRecordList {
    private List<ReadRecord> records;

    public List<ReadRecord> getRecords() {
        return records;
    }
}
