/*
 * Keeps the read position of one download range and saves or restores it as text through
 * FileUtils. readFile turns any missing or malformed record into null, so a caller can treat that
 * as having no saved progress. The two fields are volatile, so a value written on one thread is
 * seen on another without locking.
 */
package ad.manager.download;

import java.io.File;
import java.io.IOException;

/**
 * One range of a download: the offset of its next byte and how many bytes are left. Saved as
 * "index,remaining" in the range's record file.
 */
class BreakPoint {
    volatile long index;
    volatile long remaining;

    BreakPoint(long index, long remaining) {
        this.index = index;
        this.remaining = remaining;
    }

    /**
     * @return the saved range, or null when the record is missing or unreadable
     */
    static BreakPoint readFile(String path) {
        try {
            // A record with fewer than two values throws ArrayIndexOutOfBoundsException, and a
            // value that is not a number throws NumberFormatException. Both are RuntimeExceptions
            // and end as null below. Values after the second are ignored, so "1,2,3" gives index 1
            // and remaining 2.
            String[] values = FileUtils.readString(new File(path)).split(",");
            return new BreakPoint(Long.parseLong(values[0]), Long.parseLong(values[1]));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Never throws: a record that cannot be written only makes the next start begin anew.
     */
    void writeFile(File file) {
        try {
            FileUtils.write(file, index + "," + remaining);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
