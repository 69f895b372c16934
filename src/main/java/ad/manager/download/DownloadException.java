/*
 * A checked exception that carries a message and, optionally, the cause it wraps.
 */
package ad.manager.download;

public class DownloadException extends Exception {

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
