/*
 * A manifest or downloaded file that is not what the server promised.
 */
package app.updater;

import java.io.IOException;

public final class InvalidResponseException extends IOException {
    public InvalidResponseException() {
    }
}
