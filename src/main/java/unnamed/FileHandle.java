package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

/**
 * One file opened through {@link StreamUtils}: its id, its file:/// URL, the connection and the
 * input stream once one is opened.
 */
public final class FileHandle {

    public int id;
    public String path;
    public FileConnection connection;
    public DataInputStream stream;

    public FileHandle(int id, String path, FileConnection connection) {
        this.id = id;
        this.path = path;
        this.connection = connection;
    }

    /**
     * Opens the connection's input stream on first use and returns the same stream afterwards;
     * null when it cannot be opened.
     */
    public DataInputStream openStream() {
        // The open is tried only while no stream is held, so a failed attempt is tried again on
        // the next call.
        if (stream == null && connection != null) {
            try {
                stream = connection.openDataInputStream();
            } catch (IOException e) {
                // A failure leaves the field null rather than half-set, which lets the next call
                // retry.
                stream = null;
            }
        }
        return stream;
    }
}
